/*
 * Refreshes a recording-time label twice a second with a blinking symbol and the elapsed minutes
 * and seconds. It reposts itself on the label and stops once the game's recordingOverlay no longer
 * refers to this label.
 */
package app.ui;

import android.widget.TextView;

import cn.goose.soulgold.Game;

import java.util.Locale;

public final class RecordingTicker implements Runnable {
    public final Game game;
    public final TextView label;
    public final long startTime;

    public RecordingTicker(Game _game, TextView _label, long _start)
    {
        this.game = _game;
        this.label = _label;
        this.startTime = _start;
    }

    @Override
    public final void run()
    {
        // This identity check ends the loop once the overlay is replaced or cleared.
        if (this.game.recordingOverlay != this.label)
        {
            return;
        }
        long usedSeconds = (System.currentTimeMillis() - this.startTime) / 1000L;
        String symbol;
        // The symbol alternates on whole seconds, so with posts every 500 ms each symbol stays for
        // about two ticks.
        if (usedSeconds % 2L == 0L)
        {
            symbol = "\u25cf";
        }
        else
        {
            symbol = "\u25cb";
        }
        long minutes = usedSeconds / 60L;
        // For example, 125 seconds elapsed gives 02:05, and Locale.ROOT keeps the digits ASCII.
        long seconds = usedSeconds % 60L;
        this.label.setText(String.format(Locale.ROOT,
                "%s \u5f55\u5236\u4e2d %02d:%02d \u00b7 \u70b9\u6b64\u505c\u6b62",
                symbol, minutes, seconds));
        this.label.postDelayed(this, 500L);
    }
}
