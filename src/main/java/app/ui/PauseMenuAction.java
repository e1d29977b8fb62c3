package app.ui;

import android.app.AlertDialog;

import cn.goose.soulgold.Game;

/**
 * Runs one action chosen by kind. Every kind but 0 sets flags[0]. Kind 0 clears paused only while
 * flags[0] is still false.
 */
public final class PauseMenuAction implements Runnable {
	public final int kind;
	public final boolean[] flags;
	public final Game game;

	public PauseMenuAction(boolean[] flags, Game game, int kind) {
		this.kind = kind;
		this.flags = flags;
		this.game = game;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				boolean[] flags = this.flags;
				Game game = this.game;
				if (!flags[0]) game.paused = false;
				game.hideSystemUi();
				break;
			}
			case 1: {
				this.flags[0] = true;
				this.game.showCheatMenu();
				break;
			}
			case 2: {
				this.flags[0] = true;
				CheatUtils.showMemorySearch(this.game);
				break;
			}
			case 3: {
				this.flags[0] = true;
				Game game = this.game;
				CheatUtils.showSaveTypeMenu(game, game.romIndex);
				break;
			}
			case 4: {
				this.flags[0] = true;
				CheatUtils.showLayoutMenu(this.game);
				break;
			}
			case 5: {
				this.flags[0] = true;
				this.game.showSettings();
				break;
			}
			case 6: {
				this.flags[0] = true;
				Game game = this.game;
				CheatUtils.showSaveManager(game, game.romIndex);
				break;
			}
			case 7: {
				boolean[] flags = this.flags;
				Game game = this.game;
				flags[0] = true;
				game.paused = true;
				game.pendingCommand = 3;
				break;
			}
			default: {
				boolean[] flags = this.flags;
				Game game = this.game;
				flags[0] = true;
				game.paused = true;
				// Outside a game only paused is turned back on. In a game, running2 is cleared
				// before CaptureCallback starts on its own thread, behind a dialog the user cannot
				// cancel.
				if (!game.inGame) break;
				AlertDialog progress = new AlertDialog.Builder(game)
					.setMessage("\u6b63\u5728\u4fdd\u5b58\u5e76\u8fd4\u56de\u2026").setCancelable(false).show();
				game.running2 = false;
				Thread gameThread = game.gameThread;
				new Thread(new CaptureCallback(game, gameThread, progress, 3), "GooseLeave").start();
				break;
			}
		}
	}
}
