/*
 * Dialog click handler with two modes. Mode 0 applies a SharedPreferences.Editor, reloads the key
 * layout in whichever game views exist, redraws the theme view and confirms with a toast. Any
 * other mode asks a GooseUpdater to install the APK file held in target.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.File;

public final class KeyClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object source;
    public final Object target;

    public KeyClickListener(Object source, Object target, int mode) {
        this.mode = mode;
        this.source = source;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                ((SharedPreferences.Editor) this.source).apply();
                Game game = (Game) this.target;
                // Each view is null-checked, so the import still completes when only some screens
                // have been built.
                if (game.gameList != null) {
                    game.gameList.dragKey = -1;
                    game.gameList.loadLayout();
                }
                if (game.emulator2 != null) {
                    game.emulator2.loadLayout();
                }
                if (game.themeView != null) {
                    game.themeView.invalidate();
                }
                Toast.makeText(game, "已导入按键布局", Toast.LENGTH_LONG).show();
                break;
            default:
                ((GooseUpdater) this.source).installApk((File) this.target);
                break;
        }
    }
}
