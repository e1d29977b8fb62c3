/*
 * Click handler for bottom-sheet rows that always dismisses the sheet first. Mode 0 loads a slot
 * through Game.loadSlotFile(index, value). Any other mode exports slot value for the game at
 * index.
 */
package app.ui;

import android.view.View;

import cn.goose.soulgold.Game;

public final class DialogAction implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final Game game;
    public final int index;
    public final int value;
    public final int mode;

    public DialogAction(BottomSheetDialog dialog, Game game, int index, int value, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.game = game;
        this.index = index;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                this.dialog.dismiss();
                this.game.loadSlotFile(this.index, this.value);
                break;
            }
            default: {
                this.dialog.dismiss();
                Game game = this.game;
                // Temporarily switch the current game while exporting
                int prev = game.romIndex;
                game.romIndex = this.index;
                try {
                    game.exportSlot(this.value);
                } finally {
                    // The finally block restores romIndex even if exportSlot throws, so the
                    // current game is unchanged after the call.
                    game.romIndex = prev;
                }
                break;
            }
        }
    }
}
