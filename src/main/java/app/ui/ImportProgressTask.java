/*
 * A Runnable whose constructor picks one of two jobs. The progress form rewrites the dialog
 * message as a one-based position over the list size, e.g. index 2 of 5 items shows 3 / 5. The
 * completion form sets finished[0] and then opens the save manager at index.
 */
package app.ui;

import android.app.AlertDialog;

import cn.goose.soulgold.Game;

import java.util.ArrayList;

// 两用任务：kind 0 更新批量导入进度，kind 1 标记完成并打开存档管理
public final class ImportProgressTask implements Runnable {
    /**
     * Chosen by the constructor overload; run treats 0 as progress and any other value as
     * completion.
     */
    public final int kind;
    public final Object target;
    public final Object data;
    public final int index;

    public ImportProgressTask(AlertDialog dialog, int index, ArrayList<?> items) {
        kind = 0;
        target = dialog;
        this.index = index;
        data = items;
    }

    public ImportProgressTask(boolean[] finished, Game game, int index) {
        kind = 1;
        this.target = finished;
        data = game;
        this.index = index;
    }

    @Override
    public final void run() {
        int index = this.index;
        switch (kind) {
            case 0:
                AlertDialog dialog = (AlertDialog) target;
                dialog.setMessage("正在导入 " + (index + 1) + " / " + ((ArrayList<?>) data).size());
                break;
            default:
                boolean[] finished = (boolean[]) target;
                // Set before the save manager opens, so the flag is already true when it shows.
                finished[0] = true;
                CheatUtils.showSaveManager((Game) data, index);
                break;
        }
    }
}
