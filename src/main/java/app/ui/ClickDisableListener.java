/*
 * Once the animation finishes, the layout drops its click handler and becomes non-clickable, so
 * later taps reach nothing; only after that does onEnd run.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.FrameLayout;

/** 动画结束:去掉 layout 的点击监听并设为不可点击,再执行 onEnd。 */
public final class ClickDisableListener extends AnimatorListenerAdapter {
    public final FrameLayout layout;
    public final Runnable onEnd;
    public ClickDisableListener(FrameLayout layout, Runnable onEnd) { this.layout = layout; this.onEnd = onEnd; }
    @Override
    public final void onAnimationEnd(Animator animator) { layout.setOnClickListener(null); layout.setClickable(false); onEnd.run(); }
}
