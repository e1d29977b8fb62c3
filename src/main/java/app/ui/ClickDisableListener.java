package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.FrameLayout;

/** 动画结束:去掉 layout 的点击监听并设为不可点击,再执行 onEnd。 */
public final class ClickDisableListener extends AnimatorListenerAdapter {
    public final FrameLayout layout;
    public final Runnable onEnd;
    public ClickDisableListener(FrameLayout l, Runnable r) { layout = l; onEnd = r; }
    @Override
    public final void onAnimationEnd(Animator animator) { View v = layout; v.setOnClickListener(null); v.setClickable(false); onEnd.run(); }
}
