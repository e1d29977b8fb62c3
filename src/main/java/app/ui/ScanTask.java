/*
 * Runs either a ROM import pass or the close of a touch-layout preview, chosen by kind, with the
 * four Object fields cast per kind. Kind 0 gathers URIs from a folder tree or a given list,
 * imports each one while posting progress to the UI thread, counts imported, duplicate and failed
 * files, and posts a summary dialog. Any other kind removes a preview panel, restores the touch
 * pad's display state and resumes the game.
 */
package app.ui;

import android.app.AlertDialog;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.goose.soulgold.Game;

import java.util.ArrayList;
import java.util.Set;

public final class ScanTask implements Runnable {
    public final int kind;
    public final Game game;
    public final Object first;
    public final Object second;
    public final KeyEvent.Callback view;
    public final Object flags;

    public ScanTask(Game game, Object first, Object second, KeyEvent.Callback view, Object flags, int kind) {
        this.kind = kind;
        this.game = game;
        this.first = first;
        this.second = second;
        this.view = view;
        this.flags = flags;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Uri tree = (Uri) first;
                ArrayList<Uri> files;
                // A non-null tree means a folder was chosen and is scanned from its root document
                // at depth 0; otherwise second supplies the list of picked files.
                if (tree != null) {
                    files = new ArrayList<>();
                    RomLibrary.scanFolder(game, tree, DocumentsContract.getTreeDocumentId(tree), 0, files);
                } else {
                    files = (ArrayList<Uri>) second;
                }
                AlertDialog dialog = (AlertDialog) view;
                GameEntry lastEntry = null;
                int importedCount = 0;
                int duplicateCount = 0;
                StringBuilder errors = new StringBuilder();
                StringBuilder duplicates = new StringBuilder();
                int failedCount = 0;
                for (int i = 0; i < files.size(); i++) {
                    // Progress for file i is posted before that file is imported, so the dialog
                    // updates ahead of each import.
                    game.runOnUiThread(new ImportProgressTask(dialog, i, files));
                    // Files from a scanned folder are always flagged; picked files only when listed in the set
                    boolean fastImport = true;
                    if (tree == null) {
                        fastImport = ((Set) flags).contains(files.get(i));
                    }
                    try {
                        boolean fromPicker = (tree == null);
                        boolean isNewlyDownloaded = fastImport;
                        SettingState importResult = RomLibrary.importRom(game, files.get(i), isNewlyDownloaded, fromPicker);
                        GameEntry last = importResult.setting;
                        // lastEntry ends as the entry from the last file that imported without
                        // throwing, duplicates included.
                        lastEntry = last;
                        if (importResult.checked) {
                            duplicateCount++;
                            // Only the first three duplicate labels are listed, but duplicateCount
                            // covers every duplicate.
                            if (duplicateCount <= 3) {
                                duplicates.append("\n· ").append(lastEntry.label);
                            }
                        } else {
                            importedCount++;
                        }
                    } catch (Exception error) {
                        failedCount++;
                        // Only the first five error messages are kept; seven failures give
                        // failedCount 7 with five listed reasons.
                        if (failedCount <= 5) {
                            errors.append("\n· ").append(error.getMessage());
                        }
                    }
                }
                // The summary is built on the UI thread from the totals; with an empty list it
                // still appears, with lastEntry null and every count zero.
                game.runOnUiThread(new ImportResultDialog(game, dialog, files, tree, lastEntry, importedCount, duplicateCount, duplicates.toString(), failedCount, errors.toString()));
                break;
            default:
                FrameLayout frameLayout = (FrameLayout) first;
                LinearLayout linearLayout = (LinearLayout) second;
                TouchPadView touchPadView = (TouchPadView) view;
                boolean[] booleanOptions = (boolean[]) flags;
                // The preview is taken down: its cancel hook is cleared, the panel leaves the
                // frame, the highlight resets to Integer.MIN_VALUE and showHitZones takes the
                // value in flags[0].
                game.previewCancel = null;
                frameLayout.removeView(linearLayout);
                touchPadView.highlightedKey = Integer.MIN_VALUE;
                touchPadView.showHitZones = booleanOptions[0];
                touchPadView.invalidate();
                // The game state is reset, then play resumes with the system UI hidden again.
                game.resetGameState();
                game.paused = false;
                game.hideSystemUi();
        }
    }
}
