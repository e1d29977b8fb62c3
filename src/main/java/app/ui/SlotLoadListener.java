/*
 * Click handler for a dialog that loads a saved slot into a Game, taking the slot, index and mode
 * when it is built.
 */
package app.ui;

import android.content.DialogInterface;

import cn.goose.soulgold.Game;

public final class SlotLoadListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Game game;
    public final int slot;
    public final int index;

    public SlotLoadListener(Game game, int slot, int index, int mode) {
        this.mode = mode;
        this.game = game;
        this.slot = slot;
        this.index = index;
    }

    /**
     * For every mode value and any button pressed, the click calls loadSlotFile(slot, index).
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        final int slot = this.slot;
        final Game g = game;
        switch (mode) {
            case 0: {
                g.loadSlotFile(slot, index);
                return;
            }
            default: {
                g.loadSlotFile(slot, index);
                return;
            }
        }
    }
}
