/*
 * Implements a three-second press-and-hold on a view. A press starts a linear 0-to-1 animator
 * whose CountdownAnimListener shares the progress, pressed and done cells plus the drawable,
 * label, sheet and game. On release or cancel the animator stops, and if pressed[0] is still false
 * the progress and the drawable are reset and the label goes back to its default text.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import cn.goose.soulgold.Game;

public final class HoldTouchListener implements View.OnTouchListener {

    public final TextView label;
    public final Drawable drawable;
    /**
     * Single-element arrays act as mutable cells shared with the animation listener.
     */
    public final float[] progress;
    public final boolean[] done, pressed;
    public final ValueAnimator[] animators;
    public final Game game;
    public final BottomSheetDialog panel;

    public HoldTouchListener(boolean[] pressed,
                      float[] progress, ValueAnimator[] animators,
                      FrameDrawable drawable, TextView label,
                      boolean[] done, BottomSheetDialog panel,
                      Game game
    ) {
        this.pressed = pressed;
        this.progress = progress;
        this.animators = animators;
        this.drawable = drawable;
        this.label = label;
        this.done = done;
        this.panel = panel;
        this.game = game;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        boolean consumed;
        if (action == MotionEvent.ACTION_DOWN) {
            //hold
            pressed[0] = false;
            progress[0] = 0;
            // A new animator replaces the slot on each press; the previous one was cancelled on
            // its release.
            animators[0] = ValueAnimator.ofFloat(0, 1);
            animators[0].setDuration(3000);
            animators[0].setInterpolator(new LinearInterpolator());
            animators[0].addUpdateListener(new CountdownAnimListener(progress, (FrameDrawable)drawable, label, pressed, v, done, panel, game));
            animators[0].start();
            consumed = pressed[0];
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            //release
            if (animators[0] != null) animators[0].cancel();
            if (!pressed[0]) {
                progress[0] = 0;
                drawable.invalidateSelf();
                // The label is optional and is only reset when it is present.
                if (label != null) label.setText("截图");
            }
            consumed = pressed[0];
        } else {
            consumed = pressed[0];
        }
        return consumed;
    }
}
