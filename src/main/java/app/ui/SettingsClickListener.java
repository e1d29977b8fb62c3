/*
 * Dialog button handler whose fixed which picks the action. 0 clears controller key bindings and
 * resets game state, 1 finishes the activity, 2 opens a bind prompt for the clicked item, 3
 * resumes play, and any other value restores the current core's defaults. The clicked item is only
 * used by 2.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.util.ArrayList;

/** 按 which 分发对话框按钮回调 */
public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final Game game;
    public SettingsClickListener(Game game, int which) {
        this.which = which;
        this.game = game;
    }
    @Override public void onClick(DialogInterface dialog, int item) {
        switch (which) {
            case 0:
                SharedPreferences.Editor e = game.settings.edit();
                // Keys come from the delegate's full map; each one starting with controller.key.
                // is removed through a single editor that is applied once.
                for (String k : game.settings.delegate.getAll().keySet())
                    if (k.startsWith("controller.key.")) e.remove(k);
                e.apply();
                game.resetGameState();
                break;
            case 1:
                game.finish();
                break;
            case 2: {
                // 弹窗等待按键，为所选功能绑定
                final int act = item;
                AlertDialog bind = new AlertDialog.Builder(game)
                    .setTitle(Game.BUTTON_NAMES[act])
                    .setMessage("请按下要绑定的手柄或掌机按键")
                    .setNegativeButton("取消", null)
                    .create();
                bind.setOnKeyListener(new BindKeyListener(game, act, bind));
                bind.show();
                break;
            }
            case 3: {
                Game g = game;
                g.paused = false;
                g.hideSystemUi();
                break;
            }
            default: {
                Game g = game;
                // Example: if coreName returns X, the prefix is g.X., so g.X.scale is removed and
                // g.Y.scale is kept. Keys are copied into a list before the loop, and
                // loadSettings(true) is called only after apply.
                String pref = "g." + Game.coreName(g.romIndex) + ".";
                SharedPreferences.Editor ee = g.settings.delegate.edit();
                for (String k : new ArrayList<>(g.settings.delegate.getAll().keySet()))
                    if (k.startsWith(pref)) ee.remove(k);
                ee.apply();
                g.loadSettings(true);
                g.paused = false;
                g.hideSystemUi();
                Toast.makeText(g, "已恢复默认", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
