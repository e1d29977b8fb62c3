/*
 * ArchiveSlotListener runs this either directly or after a confirmation prompt. It only records
 * the request in the game's pending fields and leaves the work itself to whatever reads
 * pendingCommand and pendingIndex.
 */
package app.ui;

import cn.goose.soulgold.Game;

/**
 * Closes the dialog and records the slot in pendingIndex. Kind 0 sets pendingCommand to 2 and any
 * other kind sets it to 1.
 */
public final class SlotApplyRunnable implements Runnable {
    public final int kind;
    public final BottomSheetDialog owner;
    public final Game game;
    public final int slot;

    public SlotApplyRunnable(BottomSheetDialog dialog, Game game, int slot, int kind) {
        this.kind = kind;
        this.owner = dialog;
        this.game = game;
        this.slot = slot;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            BottomSheetDialog loadDialog = owner;
            Game loadGame = game;
            int loadSlot = slot;
            loadDialog.dismiss();
            loadGame.pendingIndex = loadSlot;
            // ArchiveSlotListener creates kind 0 only from its confirm-only branch, and kind 1
            // from the branch that may run without a prompt.
            loadGame.pendingCommand = 2;
            break;
        default:
            BottomSheetDialog saveDialog = owner;
            Game saveGame = game;
            int saveSlot = slot;
            saveDialog.dismiss();
            saveGame.pendingIndex = saveSlot;
            saveGame.pendingCommand = 1;
            break;
        }
    }
}
