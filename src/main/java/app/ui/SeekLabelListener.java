/*
 * Shows a seek bar's value in a label and reports it to an IntCallback, both only for changes the
 * user makes. Kind 0 shows base plus progress followed by the suffix. Kind 1 has base 0 and writes
 * its fixed string before the number. Touch start and stop need no handling.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekLabelListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final TextView label;
    public final int base;
    public final String suffix;
    public final IntCallback callback;

    /**
     * base shifts the bar's 0-based range; for example, base 50 with progress 30 shows and reports
     * 80.
     */
    public SeekLabelListener(TextView label, int base, String suffix, IntCallback callback) {
        kind = 0;
        this.label = label;
        this.base = base;
        this.suffix = suffix;
        this.callback = callback;
    }

    /**
     * The IntHolder acts as the callback and, with base 0, receives the raw progress.
     */
    public SeekLabelListener(TextView label, IntHolder callback) {
        kind = 1;
        this.label = label;
        this.base = 0;
        this.suffix = "\u4e0d\u900f\u660e\u5ea6";
        this.callback = callback;
    }

    private void onSeekStarted(SeekBar seekBar) {}

    private void onSeekPaused(SeekBar seekBar) {}

    private void onSeekResumed(SeekBar seekBar) {}

    private void onSeekStopped(SeekBar seekBar) {}

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (kind) {
        case 0:
            // setProgress calls made from code are skipped, so the starting value does not fire
            // the callback.
            if (fromUser) {
                StringBuilder sb = new StringBuilder();
                sb.append(base + progress);
                sb.append(suffix);
                label.setText(sb.toString());
                callback.onValueChanged(base + progress);
            }
            break;
        default:
            if (fromUser) {
                // The text is the fixed string, two spaces, then the value, the same form
                // KeyMenuListener uses for the label's starting text.
                label.setText(suffix + "  " + (base + progress));
                callback.onValueChanged(base + progress);
            }
            break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (kind) {
        case 0:
            // no-op
            break;
        default:
            // no-op
            break;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (kind) {
        case 0:
            // no-op
            break;
        default:
            // no-op
            break;
        }
    }
}
