/*
 * Frames an image with three nested rounded rectangles drawn behind it. The image fills the padded
 * area, fit-centered on a dark background.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;
import android.widget.ImageView;

// 带三层圆角描边的图片框
public final class RoundedFrameLayout extends FrameLayout {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedFrameLayout(Context context, ImageView image) {
        super(context);
        // A FrameLayout skips onDraw by default; this enables it so the frame layers are painted.
        setWillNotDraw(false);
        // The 7dp padding keeps the image inside the inner layer, which starts 4–5dp in.
        int inset = UiHelper.dp(context, 7f);
        setPadding(inset, inset, inset, inset);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xFF0B1119);
        addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        float scale = getResources().getDisplayMetrics().density;
        paint.setColor(0xFF515D69);
        // Layers are drawn from the outside in. Each inner layer is inset 1dp more at the top than
        // at the other edges, giving a slightly heavier top rim.
        canvas.drawRoundRect(0, 0, width, height, 8f * scale, 8f * scale, paint);
        paint.setColor(0xFF080D13);
        canvas.drawRoundRect(scale, 2f * scale, width - scale, height - scale, 7f * scale, 7f * scale, paint);
        paint.setColor(0xFF1B2632);
        canvas.drawRoundRect(4f * scale, 5f * scale, width - 4f * scale, height - 4f * scale, 4f * scale, 4f * scale, paint);
    }
}
