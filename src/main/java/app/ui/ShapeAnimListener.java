/*
 * Copies a ValueAnimator's current float into one animated field of a GooseCardView and redraws
 * it, with mode choosing the field: 0 sets liftFraction, 1 sets photoOffset, 2 sets flip, and any
 * other value sets the glow and logo pair.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class ShapeAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final GooseCardView target;
    public final int mode;

    public ShapeAnimListener(GooseCardView target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        switch (mode) {
            case 0: {
                // The animator must produce Float values, because an integer animator would fail
                // this cast.
                float value = (float) anim.getAnimatedValue();
                GooseCardView target = this.target;
                target.liftFraction = value;
                // invalidate is needed because setting a plain field does not trigger a redraw by
                // itself.
                target.invalidate();
                break;
            }
            case 1: {
                float value = (float) anim.getAnimatedValue();
                GooseCardView target = this.target;
                target.photoOffset = value;
                target.invalidate();
                break;
            }
            case 2: {
                float value = (float) anim.getAnimatedValue();
                GooseCardView target = this.target;
                target.flip = value;
                target.invalidate();
                break;
            }
            default: {
                float value = (float) anim.getAnimatedValue();
                // ledGlow rises three times as fast as the value and caps at 1: 0.2 gives 0.6, and
                // any value from 1/3 upward gives 1, while logoAlpha follows the value directly.
                float led = Math.min(1.0f, value * 3.0f);
                GooseCardView target = this.target;
                target.ledGlow = led;
                target.logoAlpha = value;
                target.invalidate();
                break;
            }
        }
    }
}
