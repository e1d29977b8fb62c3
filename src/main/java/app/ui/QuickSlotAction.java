/*
 * Handles the quick-slot buttons of a bottom sheet, with mode choosing the action. Mode 1 closes
 * the sheet and ends recording. The other modes leave a pending command on the game instead of
 * acting directly.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import cn.goose.soulgold.Game;

/**
 * Mode 0 and default both set pendingIndex to 0 and differ only in the pendingCommand value, 2
 * or 1. Mode 0 does this only when slot 0 has a save.
 */
public final class QuickSlotAction implements View.OnClickListener {

    public final Game game;
    public final BottomSheetDialog slots;
    public final int mode;

    public QuickSlotAction(BottomSheetDialog slot, Game game, int mode) {
        this.mode = mode;
        this.slots = slot;
        this.game = game;
    }

    /**
     * Always builds a mode 0 listener.
     */
    public QuickSlotAction(Game game, BottomSheetDialog sheet) {
        mode = 0;
        this.game = game;
        this.slots = sheet;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                if (CheatUtils.hasSlotSave(game, 0)) {
                    slots.dismiss();
                    game.pendingIndex = 0;
                    game.pendingCommand = 2;
                } else {
                    // With no save in slot 0 the sheet stays open and only a toast is shown.
                    Toast.makeText(game, "快速存档槽还是空的", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                slots.dismiss();
                game.finishRecording();
                break;
            default:
                slots.dismiss();
                game.pendingIndex = 0;
                game.pendingCommand = 1;
        }
    }
}
