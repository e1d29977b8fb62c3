package app.ui;

import android.app.AlertDialog;
import android.net.Uri;

import cn.goose.soulgold.Game;

import java.util.ArrayList;

/**
 * Posted by ScanTask kind 0 on the UI thread when an import ends: closes the progress dialog,
 * remembers a scanned folder, rebuilds the library and reports how many files were new, already
 * in the library or failed (with up to 3 duplicate and 5 error lines).
 */
public final class ImportResultDialog implements Runnable {
    public final Game game;
    public final AlertDialog progress;
    public final ArrayList<Uri> files;
    public final Uri tree;
    public final int imported;
    public final int duplicates;
    public final String duplicateLines;
    public final int failed;
    public final String errorLines;

    public ImportResultDialog(Game game, AlertDialog progress, ArrayList<Uri> files, Uri tree, GameEntry lastEntry, int imported, int duplicates, String duplicateLines, int failed, String errorLines) {
        this.game = game;
        this.progress = progress;
        this.files = files;
        this.tree = tree;
        this.imported = imported;
        this.duplicates = duplicates;
        this.duplicateLines = duplicateLines;
        this.failed = failed;
        this.errorLines = errorLines;
    }

    @Override
    public void run() {
        try {
            // dismiss may throw if the dialog's window is already gone.
            progress.dismiss();
        } catch (Exception ignored) {
        }
        StringBuilder message = new StringBuilder();
        if (files == null || files.isEmpty()) {
            message.append(tree != null ? "这个文件夹里没有找到游戏文件（.gba / .gb / .gbc / .zip）" : "没有找到游戏文件");
        } else {
            message.append("新加入 ").append(imported).append(" 款游戏");
            if (duplicates > 0) {
                message.append("\n\n").append(duplicates).append(" 个文件已在游戏库中：").append(duplicateLines);
            }
            if (failed > 0) {
                message.append("\n\n").append(failed).append(" 个文件导入失败：").append(errorLines);
            }
        }
        // Rebuilds the library, then shows the alert unless the activity is finishing.
        new DialogTask(game, message.toString(), 0).run();
    }
}
