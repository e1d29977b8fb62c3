/*
 * A one-shot pre-draw hook on root's tree. It waits until the card view is at least 2 px wide,
 * then removes itself and starts the insert animation with a LaunchAction built from this listener
 * and mode.
 */
package app.ui;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.goose.soulgold.Game;

/** 等 view 排好版(宽度不小于 2)后摘掉自己,再启动 GameEffects.playInsertAnimation。 */
public final class PreDrawLayoutListener implements ViewTreeObserver.OnPreDrawListener {
    public final GameLibraryView host;
    public final GooseCardView view;
    public final FrameLayout root;
    public final FrameLayout overlay;
    public final GameCoverView target;
    public final int mode;
    public PreDrawLayoutListener(GameLibraryView h, GooseCardView v, FrameLayout r, FrameLayout overlay, GameCoverView target, int mode) { host = h; view = v; root = r; this.overlay = overlay; this.target = target; this.mode = mode; }
    @Override public final boolean onPreDraw() {
        if (view.getWidth() < 2) return true;   // 还没排好版,等下一帧(尺寸 <2 视为未就绪)
        root.getViewTreeObserver().removeOnPreDrawListener(this);   // 摘掉自己,只触发一次
        Game game = host.game;
        GameEffects.playInsertAnimation(game, root, view, overlay, target, new LaunchAction(this, mode, 1));
        // Returning true lets the current frame draw; the animation starts in the same pass that
        // removes the listener.
        return true;
    }
}
