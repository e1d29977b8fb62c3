/*
 * Handles taps from the touch-pad editing menu and from a cheat list. Kind 0 uses menuMode to
 * choose an action on a TouchPadView. The actions are: add a key or a combination key, delete the
 * selected key, shrink or grow it, save, close, set opacity, or export and import the layout
 * through the system document picker. Kind 1 only passes the JSON array, the mode and the first
 * runnable to Game.showCheatDialog. The selection is read from TouchPadView.dragKey, where -1
 * means nothing is selected and -4 stands for the first four keys as one group.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.util.Arrays;

import org.json.JSONArray;

public final class KeyMenuListener implements View.OnClickListener {
    public final int kind;
    public final int menuMode;
    public final Game game;
    public final Object keyboard;
    public final Object extra;

    /**
     * Constructor for kind 0; only modes 6 and 7 use the dialog, which they dismiss.
     */
    public KeyMenuListener(int menuMode, Game game, TouchPadView v, Dialog dialog) {
        kind = 0;
        this.menuMode = menuMode;
        this.game = game;
        keyboard = v;
        extra = dialog;
    }

    /**
     * Constructor for kind 1; on click only element 0 of cheatToggle is read.
     */
    public KeyMenuListener(Game game, JSONArray keys, int mode, Runnable[] cheatToggle) {
        kind = 1;
        this.game = game;
        keyboard = keys;
        menuMode = mode;
        extra = cheatToggle;
    }

    @Override
    public final void onClick(View view) {
        int mode = menuMode;
        switch (kind) {
        case 0: {
            String keyLabels[] = TouchPadView.keyLabels;
            TouchPadView keyboardView = (TouchPadView) keyboard;
            if (mode < 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(game);
                // Mode 1 offers keyLabels 4..9 and mode 0 offers 4..11. KeyAddListener adds the 4
                // back, so item i becomes key code i + 4.
                String displayItems[] = (mode == 1)
                        ? Arrays.copyOfRange(keyLabels, 4, 10)
                        : Arrays.copyOfRange(keyLabels, 4, 12);
                builder.setTitle("\u9009\u62e9\u6620\u5c04").setItems(displayItems, new KeyAddListener(keyboardView, mode)).show();
            } else if (mode == 2) {
                // The checked array is shared: MultiChoiceListener writes each toggle into it, and
                // DialogChoiceListener gets the same array when the add button is pressed. Its ten
                // entries match the ten labels taken in keyOrder order.
                boolean checked[] = new boolean[10];
                String displayItems[] = new String[10];
                for (int i = 0; i < 10; i++) {
                    displayItems[i] = keyLabels[TouchPadView.keyOrder[i]];
                }
                AlertDialog dialog = (new AlertDialog.Builder(game).setTitle(
                        "\u7ec4\u5408\u952e\uff1a\u9009\u62e9\u8981\u540c\u65f6\u6309\u4e0b\u7684\u952e"
                )).setMultiChoiceItems(displayItems, checked, new MultiChoiceListener(checked)).setNegativeButton(
                        "\u53d6\u6d88", null).setPositiveButton(
                        "\u6dfb\u52a0", new DialogChoiceListener(checked, game, keyboardView)).create();
                dialog.show();
            } else if (mode == 3) {
                // Only keys at index 10 and above can be removed; lower indexes, including -1 and
                // -4, get a toast, so the first ten keys stay.
                if (keyboardView.dragKey >= 10) {
                    keyboardView.keys.remove(keyboardView.dragKey);
                    keyboardView.dragKey = -1;
                    keyboardView.invalidate();
                } else {
                    Toast.makeText(game, "\u53ea\u80fd\u5220\u9664\u81ea\u5df1\u6dfb\u52a0\u7684\u6309\u952e", Toast.LENGTH_SHORT).show();
                }
            } else if (mode == 4 || mode == 5) {
                if (keyboardView.dragKey == -1) {
                    Toast.makeText(game, "\u8bf7\u5148\u70b9\u9009\u8981\u8c03\u6574\u7684\u6309\u952e", Toast.LENGTH_SHORT).show();
                } else {
                    // Each tap adds or removes 10 percent before the clamp. For example, a grow
                    // tap at 195 gives 200, and a shrink tap at 55 gives 50.
                    int delta = (mode == 4) ? -10 : 10;
                    if (keyboardView.dragKey == -4) {
                        // With the group selection -4, all of the first four keys change size
                        // together.
                        for (int i = 0; i < 4; i++) {
                            KeyEntry entry = keyboardView.keys.get(i);
                            entry.sizePercent = Math.max(50, Math.min(200, entry.sizePercent + delta));
                        }
                    } else {
                        // Any other selection is looked up through keyById, not used directly as a
                        // list index.
                        KeyEntry entry = keyboardView.keyById(keyboardView.dragKey);
                        entry.sizePercent = Math.max(50, Math.min(200, entry.sizePercent + delta));
                    }
                    keyboardView.invalidate();
                }
            } else {
                Dialog dialog = (Dialog) extra;
                if (mode == 6) {
                    // After saving, the second pad, when there is one, reloads its layout so it
                    // shows what was just saved.
                    keyboardView.saveLayout();
                    TouchPadView otherPad = game.emulator2;
                    if (otherPad != null) {
                        otherPad.loadLayout();
                    }
                    dialog.dismiss();
                } else if (mode == 7) {
                    dialog.dismiss();
                } else if (mode == 10 || mode == 11) {
                    // Mode 10 needs a selected key. Mode 11 works on speedKey and needs no
                    // selection.
                    if (mode == 10 && keyboardView.dragKey == -1) {
                        Toast.makeText(game, "\u8bf7\u5148\u70b9\u9009\u6309\u952e", Toast.LENGTH_SHORT).show();
                    } else {
                        KeyEntry targetKey = null;
                        // For mode 11, targetKey stays null, and that null is what
                        // DialogChoiceListener receives.
                        if (mode != 11) {
                            if (keyboardView.dragKey == -4) {
                                targetKey = keyboardView.keys.get(0);
                            } else {
                                targetKey = keyboardView.keyById(keyboardView.dragKey);
                            }
                        }
                        ViewGroup container = game.newVerticalLayout();
                        // Without a target key the starting opacity comes from speedKey. For the
                        // group -4 it is read from the first key only.
                        int initialOpacity = (targetKey == null) ? keyboardView.speedKey.alphaPercent : targetKey.alphaPercent;
                        // The same one-element array is given to IntHolder and to
                        // DialogChoiceListener, so the two share the current opacity value.
                        int initialVals[] = {initialOpacity};
                        IntHolder opacityHolder = new IntHolder(initialVals);
                        TextView opacityLabel = new TextView(game);
                        opacityLabel.setText("\u4e0d\u900f\u660e\u5ea6  " + initialOpacity);
                        container.addView(opacityLabel);
                        SeekBar seekBar = new SeekBar(game);
                        // The 0..100 range matches alphaPercent, which starts at 100.
                        seekBar.setMax(100);
                        seekBar.setProgress(initialOpacity);
                        container.addView(seekBar);
                        SeekLabelListener opacityChangeListener = new SeekLabelListener(opacityLabel, opacityHolder);
                        seekBar.setOnSeekBarChangeListener(opacityChangeListener);
                        (new AlertDialog.Builder(game).setTitle(
                                (mode == 11) ? "\u5feb\u8fdb\u952e\u900f\u660e\u5ea6" : "\u6309\u952e\u900f\u660e\u5ea6"
                        ).setView(container).setPositiveButton("\u786e\u5b9a",
                                new DialogChoiceListener(targetKey, keyboardView, initialVals, 0))
                                .setNegativeButton("\u53d6\u6d88", null)).show();
                    }
                } else if (mode >= 8) {
                    int requestCode;
                    String action;
                    String mimeType;
                    boolean isSave = (mode == 8);
                    // Mode 8 creates a new document, and every other mode that reaches here opens
                    // an existing one. The request codes 250 and 251 let onActivityResult tell the
                    // two apart.
                    if (isSave) {
                        requestCode = 250;
                        action = "android.intent.action.CREATE_DOCUMENT";
                        mimeType = "application/json";
                    } else {
                        requestCode = 251;
                        action = "android.intent.action.OPEN_DOCUMENT";
                        mimeType = "*/*";
                    }
                    Intent intent = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType);
                    if (isSave) {
                        // EXTRA_TITLE only proposes a file name for the new document.
                        intent.putExtra(Intent.EXTRA_TITLE, "GOOSE BOY \u6309\u952e\u5e03\u5c40.json");
                    }
                    game.startActivityForResult(intent, requestCode);
                }
            }
            return ;
        }
        default:
            // Only the first runnable in the array is passed on.
            Runnable cheatToggle = ((Runnable[]) extra)[0];
            game.showCheatDialog((JSONArray) keyboard, mode, cheatToggle);
            return ;
        }
    }
}
