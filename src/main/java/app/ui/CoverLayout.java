package app.ui;

import android.graphics.RectF;

/**
 * Screen layout from ThemeView.computeFrameRects: src is the game screen rectangle and dst the
 * outer device-frame rectangle, both in view pixels.
 */
public final class CoverLayout {
    public final RectF src = new RectF();
    public final RectF dst = new RectF();
}
