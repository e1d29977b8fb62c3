/*
 * When the dialog is dismissed, clears the game's gameList reference and then runs the supplied
 * callback. That order means the callback already sees gameList as null.
 */
package app.ui;

import android.content.DialogInterface;

import cn.goose.soulgold.Game;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Game game;
    public final Runnable onDismissCallback;

    public DismissListener(Game game, GameActionTask2 onDismissCallback)
    {
        this.game = game;
        this.onDismissCallback = onDismissCallback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        this.game.gameList = null;
        this.onDismissCallback.run();
    }
}
