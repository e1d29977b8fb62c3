/*
 * Paints a metal grip face centered in its bounds. Its intrinsic size is the requested width in dp
 * by 26dp. The drawable reports itself stateful only when circular is true. In that case
 * onStateChange copies state_checked into down and invalidates when it changes. Drawing goes
 * shadow, gradient face, edge stroke, then three engraved lines, all with one reused Paint.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// 金属拉手样式的拨柄底图：投影 + 缎面渐变 + 镜缘描边 + 三道细竖纹
public final class GripDrawable extends Drawable {
        public final int w, h;
        public final boolean circular;
        public final float density;
        public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public boolean down;

        /**
         * Sizes are converted with the display density and rounded. For example, at density 2.75 a
         * 40dp width gives 110px, and the 26dp height gives 71.5, which rounds to 72px.
         */
        public GripDrawable(Context ctx, int vwDp, boolean circular) {
            this.density = ctx.getResources().getDisplayMetrics().density;
            this.w = Math.round(vwDp * density);
            this.h = Math.round(26 * density);
            this.circular = circular;
        }

        @Override public int getIntrinsicWidth() { return w; }
        @Override public int getIntrinsicHeight() { return h; }
        @Override public boolean isStateful() { return circular; }
        /**
         * Any state set containing state_checked counts as down. It returns true only when the
         * value flips, which tells the framework a redraw is needed.
         */
        @Override public boolean onStateChange(int[] s) {
            boolean nowDown = false;
            for (int x : s) if (x == android.R.attr.state_checked) nowDown = true;
            if (nowDown != down) { down = nowDown; invalidateSelf(); return true; }
            return false;
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            // The face is clamped to the smaller of the bounds and the intrinsic size, then
            // reduced by 1dp on each side.
            float ww = Math.min(b.width(), w) - density * 2;
            float hh = Math.min(b.height(), h) - density * 2;
            RectF r = new RectF(cx - ww / 2, cy - hh / 2, cx + ww / 2, cy + hh / 2);
            // The corner radius is 28% of the shorter side; a 108×70px face gets 19.6px.
            float cr = Math.min(ww, hh) * 0.28f;
            p.setShader(null);
            p.setColor(0x8C000000);
            // The shadow is the same rounded rect shifted down 1.5dp. The shader is cleared first
            // so the flat translucent color applies.
            c.drawRoundRect(r.left, r.top + 1.5f * density, r.right, r.bottom + 1.5f * density, cr, cr, p);
            // 缎面：上亮下暗
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom, new int[]{0xFF6B7683, 0xFF46515E, 0xFF2A333D}, new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, cr, cr, p);
            p.setShader(null);
            // 镜缘
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, density));
            p.setColor(0xFF7D8996);
            // The stroke is inset by half a dp, so a stroke about 1dp wide sits on the inner edge
            // of the face.
            c.drawRoundRect(r.left + density / 2, r.top + density / 2, r.right - density / 2, r.bottom - density / 2, cr, cr, p);
            // 三道细竖纹
            for (int i = -1; i <= 1; i = i + 1) {
                float gx = GeometryUtil.scaleAndOffset(i, ww, 0.18f, cx);
                p.setColor(0x99141A21);
                c.drawLine(gx, r.top + hh * 0.3f, gx, r.bottom - hh * 0.3f, p);
                p.setColor(0x33FFFFFF);
                c.drawLine(gx + density, r.top + hh * 0.3f, gx + density, r.bottom - hh * 0.3f, p);
            }
            // The Paint is shared across draw calls, so the style returns to FILL before the next
            // shadow and gradient pass.
            p.setStyle(Paint.Style.FILL);
        }

        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
