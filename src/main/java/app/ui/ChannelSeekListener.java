/*
 * Writes the user's seek bar position, plus 50, into one of two shared array cells and then runs
 * the callback. altFlag[0] chooses cell 2 over cell 1, so one bar can drive either value; progress
 * 0 stores 50 and progress 100 stores 150.
 */
package app.ui;

import android.widget.SeekBar;

public final class ChannelSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final boolean[] altFlag;
    public final int[] values;
    public final Runnable onChanged;

    public ChannelSeekListener(boolean[] altFlag, int[] values, ScreenSizeUpdater onChanged) {
        this.altFlag = altFlag;
        this.values = values;
        this.onChanged = onChanged;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is ignored, so setting the bar programmatically neither changes
        // the array nor runs the callback.
        if (fromUser) {
            if (altFlag[0]) {
                values[2] = progress + 50;
            } else {
                values[1] = progress + 50;
            }
            onChanged.run();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }
}
