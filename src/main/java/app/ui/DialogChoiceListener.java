/*
 * Handles choices made in several dialogs, with kind choosing the behaviour and target, view and
 * extra cast per case. Kind 0 applies a confirmed transparency value to touch-pad keys, and kind 1
 * turns checked keys into a new combo key. Kind 2 saves the screen orientation and rebuilds the
 * offset settings. Kind 3 saves the frame theme shown in a preview, and any other kind renames a
 * game and rebuilds the layout.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final View view;
    public final Object extra;
    public final int kind;

    public DialogChoiceListener(Object target, View view, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.extra = extra;
    }

    /**
     * Always builds a kind 1 combo composer: target is the checked-state array, extra the Game and
     * view the pad.
     */
    public DialogChoiceListener(boolean[] selected, Game game, TouchPadView pad) {
        kind = 1;
        target = selected;
        extra = game;
        view = pad;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                //confirm alpha
                final KeyEntry ok = (KeyEntry) target;
                final TouchPadView okPad = (TouchPadView)view;
                final int keyslen = 4;
                // values[0] is read at confirm time, so whatever last wrote into the shared array
                // decides the alpha.
                int[] values = (int[])extra;
                // A null key means the speed key is being edited; dragKey -4 applies the value to
                // the first four entries of keys, which must exist.
                if (ok == null) {
                    okPad.speedKey.alphaPercent = values[0];
                } else if (okPad.dragKey == -4) {
                    for (int i = 0; i < keyslen; i++)  ((KeyEntry) okPad.keys.get(i)).alphaPercent = values[0];
                } else {
                    ok.alphaPercent = values[0];
                }
                okPad.invalidate();
                break;
            case 1:
                //compose combo
                boolean[] selected = (boolean[]) this.target;
                int count = 0, layer = 0;
                for (int j = 0; j < selected.length; j++) {
                    if (!selected[j]) continue;
                    // Each checked row j sets bit KEY_BITS[COMBO_KEYS[j]]; for example, rows
                    // mapping to bits 0 and 3 give layer 1 | 8 = 9.
                    layer |= 1 << TouchPadView.KEY_BITS[TouchPadView.COMBO_KEYS[j]];
                    count++;
                }
                Game game = (Game) this.extra;
                // count is the number of checked rows, and fewer than two shows a toast and adds
                // nothing.
                if (count < 2) {
                    Toast.makeText(game, "组合键至少选择两个键", Toast.LENGTH_SHORT).show();
                } else {
                    TouchPadView pad = (TouchPadView) this.view;
                    KeyEntry combo = new KeyEntry(12, false, 0.5f, 0.5f);
                    combo.comboMask = layer;
                    pad.keys.add(combo);
                    // The new combo is appended last and made the dragged key, so the user moves
                    // it next.
                    pad.dragKey = pad.keys.size() - 1;
                    pad.invalidate();
                }
                break;
            case 2:
                //apply orientation
                Game oriGame = (Game) target;
                SharedPreferences.Editor oriEditor = oriGame.settings.edit();
                // which is saved both as the orientation index and as portrait, which is true only
                // for index 1.
                oriEditor.putInt("orientation", which);
                oriEditor.putBoolean("portrait", which == 1);
                oriEditor.apply();
                String[] labels = Game.orientationLabels;
                String label = labels[which];
                ((TextView)view).setText(label);
                dialogInterface.dismiss();
                // apply() updates the in-memory preferences at once, so applyOrientation already
                // sees the new value.
                oriGame.applyOrientation();
                LinearLayout oriDialog = (LinearLayout) this.extra;
                // The container is cleared and refilled so the offset controls match the new
                // orientation.
                oriDialog.removeAllViews();
                oriGame.addScreenOffsetSettings(oriDialog);
                break;
            case 3:
                Game td = (Game) target;
                // The theme comes from the preview view, which ItemSelectListener sets, not from
                // which.
                int theme = ((ScreenPreviewView)view).theme;
                SharedPreferences.Editor editor = td.settings.edit();
                editor.putInt("frameStyle", theme);
                editor.apply();
                String tname = ThemeView.themeNames[theme];
                ((TextView)extra).setText(tname);
                if (td.themeView != null) {
                    td.themeView.invalidate();
                }
                break;
            default:
                //confirm rom name
                GameEntry entry = (GameEntry) this.target;
                String newName = ((EditText) this.view).getText().toString();
                // The EditText text is passed as is, empty or not, with the entry's slot;
                // buildLayout then redraws the list.
                RomLibrary.renameGame(newName, entry.slot);
                ((Game) this.extra).buildLayout();
        }
    }
}
