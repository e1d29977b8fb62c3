/*
 * Drawable whose constructor fixes three things together: the mode, the type of owner and what
 * data holds. draw casts owner and data back by mode, so these three must stay matched. In mode 0
 * the shapes follow the owning entry's platform colour, and one RectF is kept in data and reused
 * on every draw. In mode 1 the fill reads the caller's array each time it draws.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import cn.goose.soulgold.Game;

/**
 * Draws one of two shapes chosen by mode. Mode 0 draws a raised frame for a GameLibraryView. Mode 1
 * fills part of the bounds from the left, by the fraction in progressHolder[0].
 */
public final class FrameDrawable extends Drawable {
    public final int mode;
    /**
     * GameLibraryView in mode 0, Game in mode 1; draw uses it to convert dp to pixels, and in mode
     * 0 also to get the colour.
     */
    public final Object owner;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch RectF in mode 0. In mode 1 it is the caller's own array, so writing a new value into
     * element 0 and invalidating changes the fill on the next draw.
     */
    public final Object data;

    public FrameDrawable(float[] progressHolder, Game game) {
        super();
        this.mode = 1;
        this.data = progressHolder;
        this.owner = game;
    }

    public FrameDrawable(GameLibraryView entry) {
        super();
        this.mode = 0;
        this.owner = entry;
        this.data = new RectF();
    }

	private final void applyTint(ColorFilter colorFilter) {
	}

	private final void applyFilter(ColorFilter colorFilter) {
	}

    @Override
    public final void draw(Canvas canvas) {
        float[] progressHolder;
        switch (this.mode) {
            case 0:
                Rect rect = getBounds();
                float w = (float) rect.width();
                float h = (float) rect.height();
                float stroke = UiHelper.dp(((GameLibraryView) this.owner).game, 1.0f);
                float radius = UiHelper.dp(((GameLibraryView) this.owner).game, 14.0f);
                float depth = UiHelper.dp(((GameLibraryView) this.owner).game, 3.0f);
                int platformColor = GameLibraryView.platformColor((GameLibraryView) this.owner);
                canvas.save();
                // Translate so every shape below uses local coordinates from (0,0) to (w,h);
                // restore at the end undoes it.
                canvas.translate((float) rect.left, (float) rect.top);
                // The lower layer spans depth to h and the face drawn next spans 0 to h - depth,
                // so a darker strip depth tall shows under the face; with h 100 px and depth 9 px
                // the strip covers 91 to 100.
                this.paint.setColor(TouchPadView.shadeColor(platformColor, -0.5f));
                canvas.drawRoundRect(0.0f, depth, w, h, radius, radius, this.paint);
                this.paint.setColor(platformColor);
                RectF rectF = (RectF) this.data;
                rectF.set(0.0f, 0.0f, w, h - depth);
                canvas.drawRoundRect(rectF, radius, radius, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(Math.max(1.0f, stroke));
                this.paint.setColor(620756991);
                // A stroke is centred on its path, so insetting by half the stroke keeps the
                // outline inside the face.
                rectF.inset(0.5f * stroke, 0.5f * stroke);
                canvas.drawRoundRect(rectF, radius, radius, this.paint);
                // paint is shared by every later draw, so leaving STROKE set would outline the
                // markers and the next frame's lower layer.
                this.paint.setStyle(Paint.Style.FILL);
                float markerInset = UiHelper.dp(((GameLibraryView) this.owner).game, 7.0f);
                float markerRadius = UiHelper.dp(((GameLibraryView) this.owner).game, 2.2f);
                // One marker per corner of the face, markerInset in from its edges; the bottom
                // pair uses h - depth so they sit on the face and not on the strip.
                for (float[] point : new float[][]{new float[]{markerInset, markerInset}, new float[]{w - markerInset, markerInset}, new float[]{markerInset, (h - depth) - markerInset}, new float[]{w - markerInset, (h - depth) - markerInset}}) {
                    this.paint.setColor(1711276032);
                    // Each marker is a dark circle shifted down by 0.6 of a stroke, then a lighter
                    // circle at 80 percent of the radius on top of it.
                    canvas.drawCircle(point[0], point[1] + (stroke * 0.6f), markerRadius, this.paint);
                    this.paint.setColor(TouchPadView.shadeColor(platformColor, 0.35f));
                    canvas.drawCircle(point[0], point[1], markerRadius * 0.8f, this.paint);
                }
                canvas.restore();
                return;
            default:
                progressHolder = (float[]) this.data;
                // Nothing is drawn for zero or negative progress.
                if (!(progressHolder[0] <= 0.0f)) {
                    Rect bounds = getBounds();
                    float cornerRadius = UiHelper.dp((Game) this.owner, 14.0f);
                    canvas.save();
                    // The clip carries the progress, not the shape: the full rounded rect is drawn
                    // and only its left fraction shows, so the left corners stay round and the
                    // right edge is cut straight. At 0.25 on bounds 400 px wide the visible part
                    // ends 100 px from bounds.left.
                    canvas.clipRect((float) bounds.left, (float) bounds.top, ((float) bounds.left) + (((float) bounds.width()) * progressHolder[0]), (float) bounds.bottom);
                    this.paint.setColor(1725515327);
                    canvas.drawRoundRect((float) bounds.left, (float) bounds.top, (float) bounds.right, (float) bounds.bottom, cornerRadius, cornerRadius, this.paint);
                    canvas.restore();
                    return;
                }
                return;
        }
    }

	private final void setOffset(int i) {
	}

	private final void applyAlpha(int i) {
	}

    @Override
    public final void setAlpha(int i) {
        switch (this.mode) {

            default:
                return;
        }
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        switch (this.mode) {

            default:
                return;
        }
    }

    /**
     * Both modes report -3, which is PixelFormat.TRANSLUCENT.
     */
    @Override
    public final int getOpacity() {
        switch (this.mode) {
            case 0:
                return -3;
            default:
                return -3;
        }
    }

}
