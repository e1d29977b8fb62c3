/*
 * Confirms two kinds of dialog. Mode 0 saves the screen scale settings and the borderless switch,
 * then refreshes the label, the surface layout and the frame. Any other mode treats which as a
 * fast-forward tier and offers the preset speeds that fall between its neighbouring tiers, picked
 * through FastForwardStopListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.util.ArrayList;

public final class ScaleDialogListener implements DialogInterface.OnClickListener {

    public final Game game;
    public final TextView label;
    /**
     * For mode 0, data is int[]{screenMode, landscapeScale, portraitScale} and options is the
     * borderless Switch; otherwise data is the float tier speeds and options the tier titles.
     */
    public final Object options, data;
    public final int mode;

    public ScaleDialogListener(Game game, Object scaleValues, Object options, TextView textView, int mode) {
        this.mode = mode;
        this.game = game;
        this.data = scaleValues;
        this.options = options;
        this.label = textView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // which is not used in this mode; every value comes from data and the switch.
                Game g = game;
                //apply scale
                SharedPreferences.Editor e = g.settings.edit();
                int[] scales = (int[]) data;
                e.putInt("screenMode", scales[0]);
                e.putInt("landscapeScale", scales[1]);
                e.putInt("portraitScale", scales[2]);
                Switch swBorderless = (Switch) options;
                e.putBoolean("borderless", swBorderless.isChecked());
                e.apply();
                label.setText(g.getStatusText());
                if (g.surfaceView != null) {
                    g.updateSurfaceLayout();
                }
                if (g.themeView != null) {
                    g.themeView.invalidate();
                }
                break;
            default:
                // Tier 0 has no lower neighbour, and tier 4 is treated as the last, with 99 as its
                // open upper bound.
                float minSpeed = which == 0 ? 0f : ((float[]) data)[which - 1];
                float maxSpeed = which == 4 ? 99f : ((float[]) data)[which + 1];
                float[] ALL_SPEEDS = {0.2f, 0.25f, 0.3f, 0.4f, 0.5f, 0.6f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f, 3.5f, 4f, 5f, 6f, 7f, 8f, 10f, 12f, 14f, 16f};
                ArrayList<Float> combos = new ArrayList<>();
                for (float s : ALL_SPEEDS) {
                    // Both bounds are exclusive; for example, tiers {0.5, 1, 2, 4, 8} with which 2
                    // give a range of 1 to 4, offering 1.25 up to 3.5.
                    if (s > minSpeed && s < maxSpeed) combos.add(s);
                }
                String[] absStrings = new String[combos.size()];
                for (int i = 0; i < absStrings.length; i++)
                    absStrings[i] = Game.formatFloat(combos.get(i)) + "×";
                if (absStrings.length == 0) {
                    Toast.makeText(game, "和相邻档位之间没有可选的速度，先调整相邻的档位", Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(game).setTitle(((String[]) options)[which]).setItems(absStrings, new FastForwardStopListener(game, which, combos, label)).show();
                }
        }
    }
}
