/*
 * A cover view whose height follows its width. onDraw clips to a rounded rect and paints either
 * the bitmap, center-cropped, or a placeholder coloured from label. It then restores the clip and
 * strokes a faint border. A single Paint serves both fill and stroke, so each pass resets what the
 * previous one left behind.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/** 库卡片上的封面。有图时按比例铺满并居中裁切;无图时按 label 画色块、角标和平台名。<br>
 四角用 clipPath 裁成圆角,最后描一圈半透明细边;高度 = 宽度 * aspectRatio。 */
public final class ListCoverView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path clipPath = new Path();   // 复用,省每次 onDraw 新建
    public final RectF bounds = new RectF();
    public final float radius;   // 圆角半径
    /**
     * With the default 2/3 ratio, a view 300 px wide measures 200 px high; the height spec is
     * ignored.
     */
    public float aspectRatio = 0.6666667f;   // 高/宽
    public Drawable badge;   // 无图时画的角标,取不到为 null
    public Bitmap image;   // 封面图,null 时画占位
    public String label = "gba";   // 平台标签,决定占位配色和文字
    public String subtitle;

    public ListCoverView(Context context) {
        super(context);
        radius = UiHelper.dp(context, 10f);
        // getIdentifier returns 0 when the drawable is absent, so badge stays null and the
        // placeholder has no glyph.
        int mr = context.getResources().getIdentifier("goose_mark", "drawable", context.getPackageName());
        Drawable taken = null;
        if (mr != 0) try { taken = context.getDrawable(mr); } catch (Exception ignore) {}
        badge = taken;
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, Math.round(width * aspectRatio));
    }

    @Override public final void onDraw(Canvas canvas) {
        final float width = getWidth(), height = getHeight();
        bounds.set(0, 0, width, height);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        if (image != null) {   // 有图:铺满并居中裁切
            // Taking the larger scale fills the view and crops the overflow: a 400x400 image in a
            // 300x200 view gets scale max(0.75, 0.5)=0.75, is drawn 300x300 from y=-50 to 250, and
            // loses 50 px at the top and bottom.
            float scale = Math.max(width / image.getWidth(), height / image.getHeight());
            float drawWidth = image.getWidth() * scale, drawHeight = image.getHeight() * scale;
            canvas.drawColor(0xff000000);   // 先铺黑底
            paint.setAlpha(0xff);   // 上次描边留下的半透明,图要不透明
            canvas.drawBitmap(image, null,
                    new RectF((width - drawWidth) / 2, (height - drawHeight) / 2, (width + drawWidth) / 2, (height + drawHeight) / 2), paint);
        } else {
            int tint = UiHelper.colorForTag(label);
            // Clears any shader on the shared paint so the flat colours below are drawn as set.
            paint.setShader(null);
            paint.setColor(TouchPadView.shadeColor(tint, -0.62f));   // 底色
            canvas.drawRect(bounds, paint);
            paint.setColor(TouchPadView.shadeColor(tint, -0.48f));   // 右下角的大圆
            canvas.drawCircle(width * 0.86f, height * 0.95f, height * 0.78f, paint);

            Drawable glyph = badge;   // 角标放在右下角
            if (glyph != null) {
                int gsh = Math.round(height * 0.95f);
                // The glyph is a square of side 0.95*height that overhangs the bottom-right
                // corner. For a 300x200 view: side 190, gx=round(125.2)=125, gy=round(36.6)=37, so
                // it reaches 315x227 and the clip trims it.
                int gx = Math.round(width - 0.92f * gsh), gy = Math.round(height - gsh * 0.86f);
                glyph.setBounds(gx, gy, gx + gsh, gy + gsh);
                glyph.setAlpha(0xEB);
                glyph.draw(canvas);
            }
            paint.setColor(0xffffffff);
            paint.setTextSize(height * 0.20f);
            paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
            canvas.drawText(RomLibrary.platformLabel(label), width * 0.08f, height * 0.32f, paint);   // 左上角的平台名
        }
        canvas.restore();
        // The clip is already restored, so the border is not cut by the rounded path; FILL is
        // reset at the end because the next onDraw reuses paint.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, UiHelper.dp(getContext(), 1f)));
        paint.setColor(0x1fffffff);   // 半透明白色描边
        bounds.inset(0.5f, 0.5f);   // 内缩半像素,描边不被裁掉
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
