/*
 * Handles a tap on one save-state slot's delete control by building a title from the slot label
 * and passing it to CheatUtils.confirmDelete. It also passes the shared confirmed array, the list
 * position, and a CaptureCallback built from the slot's save, thumbnail and progress files with
 * selector 11. This listener deletes nothing itself; it only holds the values until the tap.
 */
package app.ui;

import android.view.View;

import cn.goose.soulgold.Game;

import java.io.File;

public final class DeleteArchiveClick implements View.OnClickListener {
	public final int slotIndex;
	public final File thumbFile;
	public final File progressFile;
	public final Game game;
	public final BottomSheetDialog archive;
	public final boolean[] confirmed;
	public final File saveFile;
	public final int position;

	public DeleteArchiveClick(Game game, BottomSheetDialog archive, boolean[] confirmed, int slotIndex, File saveFile, File thumbFile, File progressFile, int position) {
		this.game = game;
		this.archive = archive;
		this.confirmed = confirmed;
		this.slotIndex = slotIndex;
		this.saveFile = saveFile;
		this.thumbFile = thumbFile;
		this.progressFile = progressFile;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {
		Game game = this.game;
		String title = "删除「" + Game.slotLabel(slotIndex) + "」？";
		CheatUtils.confirmDelete(game, archive, confirmed, title, "这个即时存档的画面和进度会被删除。", new CaptureCallback(saveFile, thumbFile, progressFile, 11), position);
	}

}
