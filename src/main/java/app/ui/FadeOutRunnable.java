/*
 * Fades the given layout to full transparency over the stored duration with an accelerating curve.
 * When the animation ends, it hands the view and its container to an ActionRunnable of kind 12.
 * Being a Runnable, it can be posted with a delay.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class FadeOutRunnable implements Runnable {
    public final LinearLayout view;
    public final long duration;
    public final FrameLayout container;

    public FadeOutRunnable(LinearLayout view, long duration, FrameLayout container)
    {
        this.view = view;
        this.duration = duration;
        this.container = container;
    }

    @Override
    public final void run()
    {
        View target = this.view;
        long d = this.duration;
        FrameLayout parent = this.container;
        target.animate().alpha(0.0F).setDuration(d).setInterpolator(UiHelper.ACCELERATE_INTERPOLATOR).withEndAction(new ActionRunnable(target, parent, 12)).start();
    }
}
