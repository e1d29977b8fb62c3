/*
 * Draws a density-scaled card frame. A rounded shadow slab sits under a rounded face lifted above
 * it, an outline at least one pixel wide runs round the face, and four corner studs each get a
 * small dark offset below. One Paint and one RectF are reused across draw calls, so the paint's
 * style and color change mid-draw and must be reset in the order shown.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** 卡片框背景：底部一圈阴影、深色圆角面、细描边和四角的圆点。 */
public final class CardFrameDrawable extends Drawable {

    public final Paint paint;
    public final RectF scratchRect = new RectF();
    public final int color;
    public final float density;

    public CardFrameDrawable(Context context) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.density = context.getResources().getDisplayMetrics().density;
        this.color = 0xFF262D37;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        float density = this.density;
        float radius = density * 14.0f;
        float shadow = density * 3.0f;
        // The translate makes every coordinate relative to the bounds; restore undoes it so the
        // caller's canvas is left as it was.
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        Paint paint = this.paint;
        // 向下错开的阴影层
        paint.setColor(0xFF11151B);
        // The slab spans shadow..height while the face spans 0..height-shadow, so a band of shadow
        // height shows under the face; at density 2 that band is 6 px.
        canvas.drawRoundRect(0.0f, shadow, width, height, radius, radius, paint);
        paint.setColor(color);
        RectF rect = this.scratchRect;
        float faceBottom = height - shadow;
        rect.set(0.0f, 0.0f, width, faceBottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.0f, density));
        paint.setColor(0x24FFFFFF);
        // Insetting by half of density keeps the outline inside the face edge instead of
        // straddling it, for densities of 1 and above where the stroke is density pixels wide.
        rect.inset(density * 0.5f, 0.5f * density);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Back to FILL: the next call draws the slab and face without setting a style, so it
        // relies on this reset.
        paint.setStyle(Paint.Style.FILL);
        float dotInset = 7.0f * density;
        float dotRadius = 2.2f * density;
        float[][] dots = new float[4][];
        dots[0] = new float[]{dotInset, dotInset};
        float right = width - dotInset;
        dots[1] = new float[]{right, dotInset};
        // Bottom studs are placed from faceBottom, not height, so they sit on the face rather than
        // over the shadow band.
        float bottom = faceBottom - dotInset;
        dots[2] = new float[]{dotInset, bottom};
        dots[3] = new float[]{right, bottom};
        for (int i = 0; i < 4; i++) {
            float[] dot = dots[i];
            // Each stud is a dark circle shifted 0.6 density down, with the lighter stud drawn
            // over it.
            paint.setColor(0x66000000);
            canvas.drawCircle(dot[0], 0.6f * density + dot[1], dotRadius, paint);
            paint.setColor(0xFF4A5563);
            canvas.drawCircle(dot[0], dot[1], dotRadius, paint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) { }
    @Override
    public void setColorFilter(ColorFilter colorFilter) { }
    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
