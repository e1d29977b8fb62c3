/*
 * A FrameLayout that holds one child at full width and wrapped height and never measures taller
 * than maxHeight.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class MaxHeightFrameLayout extends FrameLayout {
    public final int maxHeight;

    public MaxHeightFrameLayout(Context context, LinearLayout child, int maxHeight) {
        super(context);
        this.maxHeight = maxHeight;
        addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the measured height at maxHeight
        int h = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
        // AT_MOST lets short content wrap below the cap; for example, a parent size of 2000 with a
        // maxHeight of 1560 becomes AT_MOST 1560.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    }
}
