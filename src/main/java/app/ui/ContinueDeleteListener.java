/*
 * Click handler that asks for confirmation through CheatUtils.confirmDelete before the
 * continue-screen save is deleted. Every constructor argument is stored and forwarded unchanged on
 * click.
 */
package app.ui;

import cn.goose.soulgold.Game;

import java.io.File;

public final class ContinueDeleteListener implements android.view.View.OnClickListener {
    public final Game game;
    public final BottomSheetDialog dialog;
    public final boolean[] flags;
    public final File saveFile;
    public final String saveName;
    public final int mode;
    public ContinueDeleteListener(Game game, BottomSheetDialog dialog, boolean[] flags, File saveFile, String saveName, int mode) {
        this.game = game;
        this.dialog = dialog;
        this.flags = flags;
        this.saveFile = saveFile;
        this.saveName = saveName;
        this.mode = mode;
    }
    /**
     * A new DeleteFilesTask is built on each click with kind 1, where DeleteSaveClickListener
     * passes 0 for the in-game save.
     */
    @Override public void onClick(android.view.View v) {
        CheatUtils.confirmDelete(game, dialog, flags, "删除继续画面？", "下次点这款游戏会从游戏内存档启动。",
            new DeleteFilesTask(saveFile, game, saveName, 1), mode);
    }
}
