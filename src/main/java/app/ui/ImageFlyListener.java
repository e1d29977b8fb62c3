/*
 * When the fly animation starts, the bitmap becomes the card's photo, its offset is taken from the
 * start rect, the temporary ImageView leaves the container and the insert sound plays. All of this
 * runs at the start of the animation, not at its end.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.goose.soulgold.Game;

/** 飞行动画开始时:把位图和起始顶边交给 host,移除临时的 ImageView,再调 GameEffects.playInsertSound。 */
public final class ImageFlyListener extends AnimatorListenerAdapter {
    public final Bitmap bitmap;
    public final RectF bounds;
    public final FrameLayout container;
    public final ImageView imageView;
    public final Game game;
    public final GooseCardView host;
    public ImageFlyListener(GooseCardView host, Bitmap bitmap, RectF startBounds, FrameLayout container, ImageView imageView, Game game) { this.host = host; this.bitmap = bitmap; bounds = startBounds; this.container = container; this.imageView = imageView; this.game = game; }
    @Override
    public final void onAnimationStart(Animator animator) {
        host.photo = bitmap;
        // Only the top edge of the start bounds is passed on; for example, a start rect whose top
        // is 240 sets photoOffset to 240.
        host.photoOffset = bounds.top;
        container.removeView(imageView);
        GameEffects.playInsertSound(game);
    }
}
