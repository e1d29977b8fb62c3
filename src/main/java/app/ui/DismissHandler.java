package app.ui;

import android.content.DialogInterface;

import cn.goose.soulgold.Game;

public final class DismissHandler implements DialogInterface.OnDismissListener {
	public final int mode;
	public final Game game;

	public DismissHandler(Game game, int mode) {
		this.mode = mode;
		this.game = game;
	}

	@Override
	public final void onDismiss(DialogInterface d) {
		// Mode 0 also clears game.dialog and sets busy when not fullscreen. Every other mode only
		// clears paused and hides the system UI.
		switch (mode) {
			case 0: {
				Game game = this.game;
				if (!game.fullscreen) game.busy = true;
				game.paused = false;
				game.dialog = null;
				game.hideSystemUi();
				break;
			}
			default: {
				Game game = this.game;
				game.paused = false;
				game.hideSystemUi();
				return;
			}
		}
	}

}
