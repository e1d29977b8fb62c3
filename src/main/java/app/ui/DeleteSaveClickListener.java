/*
 * Click handler for deleting the in-game save. While gameRunningSlot is true it only shows a long
 * toast refusing the delete. Otherwise it goes through the same CheatUtils.confirmDelete prompt as
 * the continue-screen delete, with a DeleteFilesTask of kind 0.
 */
package app.ui;

import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.File;

public final class DeleteSaveClickListener implements android.view.View.OnClickListener {
    public final boolean gameRunningSlot;
    public final Game game;
    public final BottomSheetDialog prompt;
    public final boolean[] shown;
    public final File saveFile;
    public final String saveName;
    public final int stage;
    public DeleteSaveClickListener(boolean gameRunningSlot, Game game, BottomSheetDialog prompt, boolean[] shown,
            File saveFile, String saveName, int stage) {
        this.gameRunningSlot = gameRunningSlot;
        this.game = game;
        this.prompt = prompt;
        this.shown = shown;
        this.saveFile = saveFile;
        this.saveName = saveName;
        this.stage = stage;
    }
    @Override public void onClick(android.view.View v) {
        // gameRunningSlot is fixed at construction, so a listener built while a game ran keeps
        // refusing even after the game stops.
        if (gameRunningSlot) {
            Toast.makeText(game, "游戏运行中不能删除游戏内存档，请回到游戏库再删", Toast.LENGTH_LONG).show();
        } else {
            CheatUtils.confirmDelete(game, prompt, shown,
                "删除游戏内存档？", "游戏里“记录”保存的进度会被删除，下次启动从头开始。即时存档不受影响。",
                new DeleteFilesTask(saveFile, game, saveName, 0), stage);
        }
    }
}
