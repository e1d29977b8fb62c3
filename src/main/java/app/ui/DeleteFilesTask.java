/*
 * Deletes a game's files when run. Mode 0 removes the given file and the same name's .sav.bak in
 * the app files directory; any other mode removes the file and the continue image GameLibraryView
 * resolves for that name.
 */
package app.ui;

import cn.goose.soulgold.Game;

import java.io.File;

public final class DeleteFilesTask implements Runnable {
	public final int mode;
	public final File file;
	public final Game game;
	public final String name;

	public DeleteFilesTask(File file, Game game, String name, int mode) {
		this.mode = mode;
		this.file = file;
		this.game = game;
		this.name = name;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				file.delete();
				new File(game.getFilesDir(), name + ".sav.bak").delete();
				break;
			}
			default: {
				file.delete();
				GameLibraryView.continueImageFile(game, name).delete();
				break;
			}
		}
	}

}
