package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.goose.soulgold.Game;

/**
 * Key listener of the "bind a key" dialog: the first key pressed is bound to action (an index
 * into Game.BUTTON_NAMES) under "controller.key.&lt;keyCode&gt;". Back is left to the dialog so
 * it still cancels.
 */
public final class BindKeyListener implements DialogInterface.OnKeyListener {
    public final Game game;
    public final int action;
    public final AlertDialog dialog;

    public BindKeyListener(Game game, int action, AlertDialog dialog) {
        this.game = game;
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            // The matching up event (and repeats) of a handled key are swallowed as well.
            return true;
        }
        SharedPreferences.Editor editor = game.settings.edit();
        editor.putInt("controller.key." + keyCode, action);
        editor.apply();
        dialog.dismiss();
        Toast.makeText(game, "已绑定 " + KeyEvent.keyCodeToString(keyCode) + " → " + Game.BUTTON_NAMES[action], Toast.LENGTH_SHORT).show();
        game.resetGameState();
        return true;
    }
}
