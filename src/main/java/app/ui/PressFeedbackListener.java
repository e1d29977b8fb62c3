/*
 * Gives a view a press effect. It shrinks to 96% on touch down and returns to full size on up or
 * cancel, using a duration from UiHelper.getAnimDuration with a base of 120. Every path returns
 * false, so the touch is not consumed and the view's own click handling still receives the events.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class PressFeedbackListener implements View.OnTouchListener {
    public final CardContainer holder;

    public PressFeedbackListener(CardContainer cardContainer) {
        this.holder = cardContainer;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        CardContainer cardContainer = this.holder;
        int actionMasked = motionEvent.getActionMasked();
        long animDuration = UiHelper.getAnimDuration(cardContainer.owner.game, 120);
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(animDuration).setInterpolator(UiHelper.DECELERATE_INTERPOLATOR).start();
            return false;
        }
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(animDuration).setInterpolator(UiHelper.DECELERATE_INTERPOLATOR).start();
        }
        return false;
    }
}
