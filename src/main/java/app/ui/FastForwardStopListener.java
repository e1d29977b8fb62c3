/*
 * Stores the speed picked for one fast-forward stop under the key ffStop plus index. It then
 * rebuilds the label text from all stops, reloaded through SpeedSlider.loadStops, and redraws the
 * slider if one exists.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import cn.goose.soulgold.Game;

import java.util.ArrayList;

public final class FastForwardStopListener
        implements DialogInterface.OnClickListener {
    public final Game game;
    public final int index;
    public final ArrayList values;
    public final TextView label;

    public FastForwardStopListener(Game game, int index, ArrayList values, TextView label) {
        this.game = game;
        this.index = index;
        this.values = values;
        this.label = label;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        this.game.settings.edit()
                .putFloat("ffStop" + this.index, (float) this.values.get(which)).apply();
        float[] stops = SpeedSlider.loadStops(this.game);
        StringBuilder sb = new StringBuilder();
        // Exactly five stops are joined, so loadStops must return at least five values.
        for (int i = 0; i < 5; i++) {
            float stop = stops[i];
            if (sb.length() > 0) sb.append(" · ");
            sb.append(Game.formatFloat(stop)).append("×");
        }
        this.label.setText(sb.toString());
        if (this.game.speedSlider != null) this.game.speedSlider.invalidate();
    }
}
