package app.ui;

import android.content.DialogInterface;

import cn.goose.soulgold.Game;

/**
 * Clears paused on dismiss unless CaptureCallback kind 10 already set resultFlag[0].
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Game game;
    public final boolean restoreOnDismiss;
    public final boolean[] resultFlag;

    public DialogDismissListener(Game game, boolean restoreOnDismiss, boolean[] resultFlag) {
        this.game = game;
        this.restoreOnDismiss = restoreOnDismiss;
        this.resultFlag = resultFlag;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Game thisGame = this.game;
        boolean shouldRestoreDrawing = this.restoreOnDismiss;
        boolean[] flags = this.resultFlag;
        if (shouldRestoreDrawing) {
            // A true flag means a key preview took over, so paused must stay on.
            if (!flags[0]) {
                thisGame.paused = false;
            }
        }
        // Runs on every dismiss, whatever the flag says.
        thisGame.hideSystemUi();
    }
}
