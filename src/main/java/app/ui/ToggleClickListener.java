/*
 * Click handler whose mode picks the target type: mode 0 ends an AnimatorSet, mode 1 toggles a
 * Switch, and any other mode ends a ValueAnimator.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.Switch;

public final class ToggleClickListener implements View.OnClickListener {
    public final Object target;
    public final int mode;

    public ToggleClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                ((AnimatorSet) target).end();
                break;
            }
            case 1: {
                ((Switch) target).toggle();
                break;
            }
            default: {
                ((ValueAnimator) target).end();
                break;
            }
        }
    }
}
