/*
 * Handles the positive button of confirmation dialogs. Modes 0 and 1 install imported save bytes
 * as the .sav file of a core slot and restart that game; mode 0 also deletes the slot's .continue
 * file, and mode 1 leaves it. Mode 2, built from a GameLibraryView, removes each selected game,
 * deleting its ROM files when a library entry exists. It then leaves multi-select mode and
 * rebuilds the layout.
 */
package app.ui;

import android.content.DialogInterface;
import android.system.Os;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final Object data;
    public final int slot;
    public final int mode;

    public ConfirmClickListener(int slot, int mode, Game game, byte[] data) {
        this.mode = mode;
        this.owner = game;
        this.slot = slot;
        this.data = data;
    }

    public ConfirmClickListener(GameLibraryView owner, ArrayList<Integer> data, int count) {
        this.mode = 2;
        this.owner = owner;
        this.data = data;
        this.slot = count;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        int s = this.slot;
        Object data = this.data;
        Object owner = this.owner;
        switch (mode) {
            case 0: {
                byte[] bytes = (byte[]) data;
                Game game = (Game) owner;
                game.getClass();
                // The save name comes from Game.coreName for the slot, and the bytes are first
                // written to a sibling .import file.
                File target = new File(game.getFilesDir(), Game.coreName(s) + ".sav");
                File incoming = new File(game.getFilesDir(), target.getName() + ".import");
                try {
                    try (FileOutputStream out = new FileOutputStream(incoming)) {
                        out.write(bytes);
                        // sync flushes the bytes to storage before any rename, so the live save is
                        // replaced only by a fully written file.
                        out.getFD().sync();
                    }
                    // An existing save is kept by renaming it to .before-import; as with POSIX
                    // rename, this replaces any earlier file of that name.
                    if (target.isFile()) {
                        Os.rename(target.getPath(), target.getPath() + ".before-import");
                    }
                    // Os.rename throws ErrnoException on failure, which the catch below handles in
                    // the same way as a write error.
                    Os.rename(incoming.getPath(), target.getPath());
                    // File.delete returns false rather than throwing when there is no .continue
                    // file, so slots without one import normally.
                    new File(game.getFilesDir(), Game.coreName(s) + ".continue").delete();
                    game.buffer = null;
                    game.startGame(s);
                } catch (Exception e) {
                    incoming.delete();
                    Toast.makeText(game, "\u5bfc\u5165\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                byte[] bytes = (byte[]) data;
                Game game = (Game) owner;
                game.getClass();
                File target = new File(game.getFilesDir(), Game.coreName(s) + ".sav");
                File incoming = new File(game.getFilesDir(), target.getName() + ".import");
                try {
                    try (FileOutputStream out = new FileOutputStream(incoming)) {
                        out.write(bytes);
                        out.getFD().sync();
                    }
                    if (target.isFile()) {
                        Os.rename(target.getPath(), target.getPath() + ".before-import");
                    }
                    // Unlike mode 0, this path leaves the slot's .continue file in place.
                    Os.rename(incoming.getPath(), target.getPath());
                    game.buffer = null;
                    game.startGame(s);
                } catch (Exception e) {
                    incoming.delete();
                    Toast.makeText(game, "\u5bfc\u5165\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                GameLibraryView view = (GameLibraryView) owner;
                view.getClass();
                Iterator<Integer> iterator = ((ArrayList<Integer>) data).iterator();
                while (iterator.hasNext()) {
                    int slotIndex = iterator.next();
                    GameEntry entry = RomLibrary.findById(slotIndex);
                    // ROM files are deleted only when findById returns an entry for the id, while
                    // removeGame runs for every id.
                    if (entry != null) {
                        RomLibrary.deleteRomFiles(view.game, entry.key);
                    }
                    RomLibrary.removeGame(view.game, slotIndex);
                }
                // s is the count passed to the constructor; it is not recomputed from the list.
                Toast.makeText(view.game, "\u5df2\u79fb\u51fa " + s + " \u6b3e\u5e76\u6e05\u9664\u5b58\u6863", Toast.LENGTH_SHORT).show();
                // Multi-select state is reset before buildLayout so that the rebuilt screen shows
                // no selection.
                view.multiSelect = false;
                view.selectedIds.clear();
                view.game.buildLayout();
                break;
            }
        }
    }
}
