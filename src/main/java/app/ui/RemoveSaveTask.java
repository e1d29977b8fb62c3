/*
 * Acts on a GameLibraryView's selected games. Mode 0, built by the (owner, items, count)
 * constructor, removes every id in items from RomLibrary, shows a toast with the count, clears
 * multi-select and rebuilds the layout. Mode 1, built by the (owner, slot, items) constructor,
 * removes nothing itself. It opens an AlertDialog about clearing saves for that many games and
 * hands the list to ConfirmClickListener, which does the removal only if the user confirms.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public final class RemoveSaveTask implements Runnable {
    public final GameLibraryView owner;
    public final int slot;
    public final ArrayList<Integer> items;
    public final int mode;

    public RemoveSaveTask(GameLibraryView owner, int slot, ArrayList<Integer> items) {
        this.mode = 1;
        this.owner = owner;
        this.slot = slot;
        this.items = items;
    }

    public RemoveSaveTask(GameLibraryView owner, ArrayList<Integer> items, int count) {
        this.mode = 0;
        this.owner = owner;
        this.items = items;
        this.slot = count;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                GameLibraryView view = this.owner;
                Iterator<Integer> iterator = items.iterator();
                while (iterator.hasNext()) {
                    int slotIndex = iterator.next();
                    // This path only removes library entries and does not call
                    // RomLibrary.deleteRomFiles.
                    RomLibrary.removeGame(view.game, slotIndex);
                }
                Toast.makeText(view.game, "\u5df2\u79fb\u51fa " + slot + " \u6b3e\u6e38\u620f", Toast.LENGTH_SHORT).show();
                // These resets match ConfirmClickListener's library branch, so both paths leave
                // the view in the same state.
                view.multiSelect = false;
                view.selectedIds.clear();
                view.game.buildLayout();
                break;
            }
            // Here slot holds the game count, which is shown in the title and passed on as
            // ConfirmClickListener's count; the negative button has no listener, so cancelling
            // only closes the dialog.
            default: {
                GameLibraryView view = this.owner;
                new AlertDialog.Builder(view.game)
                        .setTitle("\u6e05\u9664 " + this.slot + " \u6b3e\u6e38\u620f\u7684\u5b58\u6863\uff1f")
                        .setMessage("\u6e38\u620f\u5185\u5b58\u6863\uff08.sav\uff09\u3001\u5373\u65f6\u5b58\u6863\u548c\u201c\u7ee7\u7eed\u6e38\u620f\u201d\u7684\u753b\u9762\u90fd\u4f1a\u88ab\u5220\u9664\uff0c\u5220\u9664\u540e\u65e0\u6cd5\u6062\u590d\u3002\u5efa\u8bae\u5148\u5bfc\u51fa\u9700\u8981\u7684\u5b58\u6863\u3002")
                        .setNegativeButton("\u53d6\u6d88", null)
                        .setPositiveButton("\u79fb\u51fa\u5e76\u6e05\u9664", new ConfirmClickListener(view, items, this.slot)).show();
                break;
            }
        }
    }
}
