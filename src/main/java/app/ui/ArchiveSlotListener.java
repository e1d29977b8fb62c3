/*
 * Handles a tap on one save-state slot. Kind 0 builds a SlotApplyRunnable of kind 1, and kind 1
 * builds one of kind 0. When needsConfirm is set, the runnable goes to CheatUtils.confirmAction
 * with a prompt that names the slot through Game.slotLabel, so it runs only after the user agrees.
 * Kind 0 without confirmation runs its task at once.
 */
package app.ui;

import android.view.View;

import cn.goose.soulgold.Game;

public final class ArchiveSlotListener implements View.OnClickListener {
    public final int kind; public final BottomSheetDialog owner; public final Game game; public final int slot; public final boolean needsConfirm;

    /**
     * Only the order of the parameters separates this constructor from the other, and that order
     * decides the kind, 0 here.
     */
    public ArchiveSlotListener(BottomSheetDialog dialog, Game game, int slot, boolean needsConfirm) {
        this.kind = 0; this.owner = dialog; this.game = game; this.slot = slot; this.needsConfirm = needsConfirm;
    }

    public ArchiveSlotListener(boolean needsConfirm, Game game, int slot, BottomSheetDialog dialog) {
        this.kind = 1; this.needsConfirm = needsConfirm; this.game = game; this.slot = slot; this.owner = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
        case 0: {
            // Kind 1 makes the runnable set pendingCommand to 1 after it closes the dialog.
            SlotApplyRunnable saveTask = new SlotApplyRunnable(owner, game, slot, 1);
            if (needsConfirm) {
                game.getClass();
                StringBuilder title = new StringBuilder("\u8986\u76d6\u201c").
                        append(Game.slotLabel(slot)).append(
                                "\u201d\u91cc\u7684\u5373\u65f6\u5b58\u6863\uff1f");
                CheatUtils.confirmAction(game, title.toString(), "\u8986\u76d6\u4fdd\u5b58", saveTask);
                return ;
            } else {
                saveTask.run();
                return ;
            }
        }
        default: if (needsConfirm) {
            game.getClass();
            StringBuilder title = new StringBuilder("\u8bfb\u53d6\u201c").append(Game.slotLabel(slot)).
                    append("\u201d\uff1f\u73b0\u5728\u8fd8\u6ca1\u4fdd\u5b58\u7684\u8fdb\u5ea6\u4f1a\u4e22\u5931\u3002");
            // Kind 0 makes the runnable set pendingCommand to 2, so the two listener kinds request
            // different commands for the same slot.
            CheatUtils.confirmAction(game, title.toString(), "\u8bfb\u53d6", new SlotApplyRunnable(
                            owner, game, slot, 0));
        }
        return ;
        }
    }
}
