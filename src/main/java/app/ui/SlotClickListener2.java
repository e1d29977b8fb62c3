package app.ui;

import android.view.View;
import android.widget.Toast;

import cn.goose.soulgold.Game;

/**
 * Mode 0 and default both set pendingIndex to 0 and differ only in the fps value, 2 or 1. Mode 0
 * does this only when slot 0 has a save.
 */
public final class SlotClickListener2 implements View.OnClickListener {

    public final Game game;
    public final BottomSheetDialog slots;
    public final int mode;

    public SlotClickListener2(BottomSheetDialog slot, Game game, int mode) {
        this.mode = mode;
        this.slots = slot;
        this.game = game;
    }

    /**
     * This constructor always uses mode 0.
     */
    public SlotClickListener2(Game game, BottomSheetDialog sheet) {
        mode = 0;
        this.game = game;
        this.slots = sheet;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                Game qs_game = game;
                BottomSheetDialog qs_slots = slots;
                if (CheatUtils.hasSlotSave(qs_game, 0)) {
                    qs_slots.dismiss();
                    qs_game.pendingIndex = 0;
                    qs_game.fps = 2;
                } else {
                    Toast.makeText(qs_game, "快速存档槽还是空的", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                // The sheet closes before recording is finished.
                slots.dismiss();
                game.finishRecording();
                break;
            default:
                BottomSheetDialog s = slots;
                Game g = game;
                s.dismiss();
                g.pendingIndex = 0;
                g.fps = 1;
        }
    }
}
