/*
 * Starts a save import from a bottom-sheet row. It dismisses the sheet and builds a
 * FilePickRunnable for the slot and index. When confirm is set, an AlertDialog that names
 * Game.slotLabel(index) asks first and hands the runnable to InstallClickListener mode 2 for its
 * positive button, while the negative button only closes. Without confirm, the runnable runs at
 * once.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import cn.goose.soulgold.Game;

public final class ImportClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final Game game;
    public final int slot;
    public final int index;
    public final boolean confirm;

    public ImportClickListener(BottomSheetDialog dialog, Game game, int slot, int index, boolean confirm) {
        this.dialog = dialog;
        this.game = game;
        this.slot = slot;
        this.index = index;
        this.confirm = confirm;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        Game game = this.game;
        int slot = this.slot;
        int index = this.index;
        boolean confirm = this.confirm;
        game.getClass();
        FilePickRunnable r = new FilePickRunnable(game, slot, index);
        if (confirm) {
            new AlertDialog.Builder(game)
                    .setMessage("\u5bfc\u5165\u540e\u4f1a\u66ff\u6362" + Game.slotLabel(index) + "\u91cc\u7684\u5185\u5bb9\uff0c\u7ee7\u7eed\u5417\uff1f")
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u9009\u62e9\u6587\u4ef6", new InstallClickListener(r, 2)).show();
        } else r.run();
    }
}
