/*
 * Paints a toggle switch track whose look follows the checked state. onStateChange sets on from
 * state_checked and invalidates only when it changes, and draw picks its fill and stroke colours
 * from on. The height is clamped to the intrinsic size inside the bounds, while the width spans
 * the full bounds minus 1dp on each side.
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

// 开关底图：选中时填充加深的 accent 并用 accent 描边，未选中为深色。固有尺寸 52x26dp
public final class ToggleDrawable extends Drawable {
        public final int w, h, accent;
        public final float density;
        public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public boolean on;

        public ToggleDrawable(Context ctx, int accent) {
            this.density = ctx.getResources().getDisplayMetrics().density;
            this.w = Math.round(52 * density);
            this.h = Math.round(26 * density);
            this.accent = accent;
        }

        @Override public int getIntrinsicWidth() { return w; }
        @Override public int getIntrinsicHeight() { return h; }
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            float cy = b.exactCenterY();
            // Take bounds of 52×26dp at density 2. Then hh = 52 − 4 = 48px and the rect is inset
            // 2px on each side. The corner radius is 48 / 2.6 ≈ 18.5px, a little less than fully
            // round.
            float hh = Math.min(b.height(), h) - density * 2;
            RectF r = new RectF(b.left + density, cy - hh / 2, b.right - density, cy + hh / 2);
            float cr = hh / 2.6f;
            p.setColor(0x26FFFFFF);
            // A light copy 1dp lower forms the bottom highlight under the body.
            c.drawRoundRect(r.left, r.top + density, r.right, r.bottom + density, cr, cr, p);
            // When checked, the fill is TouchPadView.shadeColor applied to the accent with −0.45;
            // when unchecked it is a fixed dark color.
            p.setColor(on ? TouchPadView.shadeColor(accent, -0.45f) : 0xFF070B10);
            c.drawRoundRect(r, cr, cr, p);
            // The black gradient covers only the top half, fading to transparent at the middle.
            p.setShader(new LinearGradient(0, r.top, 0, r.top + hh * 0.5f, 0x99000000, 0x00000000, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, cr, cr, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, density));
            p.setColor(on ? accent : 0xFF2C3540);
            c.drawRoundRect(r, cr, cr, p);
            p.setStyle(Paint.Style.FILL);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Always stateful, so the framework passes every state change to onStateChange.
         */
        @Override public boolean isStateful() { return true; }
        @Override public boolean onStateChange(int[] s) {
            boolean nowOn = false;
            for (int x : s) if (x == android.R.attr.state_checked) nowOn = true;
            if (nowOn != on) { on = nowOn; invalidateSelf(); return true; }
            return false;
        }
    }
