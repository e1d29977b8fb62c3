/*
 * Runnable with two uses: mode 0 shows a one-button alert with the stored message over the game,
 * and any other mode passes that message and the game to RomLibrary.deleteRomFiles.
 */
package app.ui;

import android.app.AlertDialog;

import cn.goose.soulgold.Game;

public final class DialogTask implements Runnable {
    public final int mode;
    public final Game game;
    public final String message;

    public DialogTask(Game game, String message, int mode) {
        this.mode = mode;
        this.game = game;
        this.message = message;
    }

    @Override
    public final void run() {
        String message = this.message;
        Game game = this.game;
        switch (this.mode) {
            case 0:
                // Mode 0 does nothing once the activity is finishing, because the alert needs a
                // live activity as its context.
                if (!game.isFinishing()) {
                    game.buildLayout();
                    new AlertDialog.Builder(game).setMessage(message).setPositiveButton("确定", null).show();
                    return;
                }
                return;
            default:
                RomLibrary.deleteRomFiles(game, message);
                return;
        }
    }
}
