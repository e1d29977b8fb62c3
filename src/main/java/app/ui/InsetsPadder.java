/*
 * Pads a layout by the display cutout's safe insets each time window insets are applied, so its
 * content is kept inside the area clear of the cutout.
 */
package app.ui;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public final class InsetsPadder implements View.OnApplyWindowInsetsListener {
    public final LinearLayout layout;

    public InsetsPadder(LinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int left = 0, top = 0, right = 0, bottom = 0;
        // Before API 28, or when there is no cutout, all four paddings are reset to 0 rather than
        // left as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            left = cutout.getSafeInsetLeft();
            top = cutout.getSafeInsetTop();
            right = cutout.getSafeInsetRight();
            bottom = cutout.getSafeInsetBottom();
        }
        this.layout.setPadding(left, top, right, bottom);
        // The insets are returned unconsumed, so they still pass on to other views.
        return insets;
    }
}
