/*
 * Drives a countdown from an animator whose value is expected to run up to 1. Each frame it stores
 * the value in alpha[0], redraws the background drawable and shows the whole seconds left on the
 * label. When the value reaches 1 it closes the dialog, unpauses the game and schedules
 * GameActionTask with code 27. The caller shares its state through one-element arrays.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import cn.goose.soulgold.Game;

public final class CountdownAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final float[] alpha;
    public final Drawable background;
    public final TextView countdownLabel;
    public final boolean[] doneFlag;
    public final View view;
    public final boolean[] pressedFlag;
    public final BottomSheetDialog owner;
    public final Game game;

    public CountdownAnimListener(float alpha[], FrameDrawable drawable, TextView countdownLabel, boolean done[], View view, boolean pressed[], BottomSheetDialog dialog, Game game) {
        this.alpha = alpha;
        this.background = drawable;
        this.countdownLabel = countdownLabel;
        this.doneFlag = done;
        this.view = view;
        this.pressedFlag = pressed;
        this.owner = dialog;
        this.game = game;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float a[] = alpha;
        Drawable d = background;
        TextView tv = countdownLabel;
        boolean done[] = doneFlag;
        View v = view;
        boolean pressed[] = pressedFlag;
        BottomSheetDialog dlg = owner;
        Game g = game;
        a[0] = ((Float) animation.getAnimatedValue()).floatValue();
        d.invalidateSelf();
        // The label changes only past 0.12, and ceil(3 - 3a) counts 3, 2, 1: a = 0.5 gives
        // ceil(1.5) = 2, and a = 0.9 gives 1.
        if (tv != null && a[0] > 0.12F) {
            tv.setText("\u5f55\u5c4f " + (int) Math.ceil(3F - a[0] * 3F));
        }
        // doneFlag makes this block run once, even if later frames still report a value of 1.
        if (a[0] >= 1.0F && !done[0]) {
            done[0] = true;
            v.setPressed(false);
            pressed[0] = true;
            dlg.dismiss();
            g.paused = false;
            // The delay is UiHelper.getAnimDuration for 220 ms plus another 40 ms.
            v.postDelayed(new GameActionTask(g, 27), UiHelper.getAnimDuration(g, 220) + 40L);
        }
    }
}
