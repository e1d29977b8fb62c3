/*
 * Adapts a Runnable, here a CaptureCallback, into an animator listener that runs it when the
 * animation ends; other animator events keep the adapter's empty defaults.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationEndListener extends AnimatorListenerAdapter {
	public final Runnable callback;

	public AnimationEndListener(CaptureCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public final void onAnimationEnd(Animator a) {
		callback.run();
	}
}
