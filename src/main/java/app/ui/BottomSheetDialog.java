/*
 * Builds a full-screen translucent Dialog that shows a panel anchored at the bottom with rounded
 * top corners. The panel holds a drag handle, an optional title and subtitle, and a scrollable
 * column that callers fill through addOption, addRow and addDivider before calling show. show()
 * fades the dimmed backdrop in and posts a slide-up of the panel. dismiss() fades the backdrop,
 * slides the panel out and then runs a TaskRunnable. The dismissing flag makes that exit start
 * only once, however many times dismiss is called.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class BottomSheetDialog {
    public final Context context;
    public final Dialog dialog;
    public final FrameLayout root;
    public final LinearLayout sheet;
    public final LinearLayout content;
    /**
     * Set by the first dismiss call and never cleared here, so a sheet plays its exit once.
     */
    public boolean dismissing;
    public Runnable dismissAction;

    public BottomSheetDialog(Context context, CharSequence title, CharSequence subtitle) {
        this.context = context;
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.root = new FrameLayout(context);
        // The root fills the whole window, so any tap outside the sheet lands on this dimmed
        // backdrop and its click listener.
        root.setBackgroundColor(0x99000000);
        root.setOnClickListener(new SimpleActionListener(this, 1));
        sheet = UiHelper.createVerticalLayout(context);
        // Making the sheet clickable keeps taps inside it from falling through to the root's
        // listener.
        sheet.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF17202B);
        float r = UiHelper.dp(context, 20f);
        // Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        sheet.setBackground(bg);
        sheet.setPadding(0, UiHelper.dp(context, 8f), 0, UiHelper.dp(context, 12f));
        View handle = new View(context);
        handle.setBackground(UiHelper.roundRect(0x40FFFFFF, 2f, context));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(UiHelper.dp(context, 36f), UiHelper.dp(context, 4f));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = UiHelper.dp(context, 6f);
        sheet.addView(handle, handleLp);
        // A subtitle is added only when a title is present; a subtitle passed alone is ignored.
        if (title != null) {
            TextView t = UiHelper.createTextView(context, title, 17f, 0xFFF3EFE4, true);
            t.setPadding(UiHelper.dp(context, 20f), UiHelper.dp(context, 4f), UiHelper.dp(context, 20f), 0);
            sheet.addView(t);
            if (subtitle != null) {
                TextView s = UiHelper.createTextView(context, subtitle, 12f, 0xFF95A3B3, false);
                s.setPadding(UiHelper.dp(context, 20f), UiHelper.dp(context, 2f), UiHelper.dp(context, 20f), UiHelper.dp(context, 4f));
                sheet.addView(s);
            }
        }
        this.content = UiHelper.createVerticalLayout(context);
        content.setPadding(UiHelper.dp(context, 8f), UiHelper.dp(context, 4f), UiHelper.dp(context, 8f), 0);
        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = Math.min(metrics.widthPixels, UiHelper.dp(context, 560f));
        // The height cap is 90% of the screen height in landscape and 78% otherwise; for example,
        // a 2400 px tall portrait screen gives round(1872.0) = 1872 px.
        int maxHeight = Math.round(metrics.heightPixels * (UiHelper.isLandscape(context) ? 0.90f : 0.78f));
        FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(width, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Wrapping the sheet in MaxHeightFrameLayout keeps tall content scrolling inside the
        // ScrollView instead of growing past maxHeight.
        root.addView(new MaxHeightFrameLayout(context, sheet, maxHeight), sheetLp);
        dialog.setContentView(root);
        dialog.setOnKeyListener(new BackKeyListener(this));
        Window window = dialog.getWindow();
        // getWindow can return null, so the full-window layout, the transparent background and the
        // zero window animation are applied only when a window exists.
        if (window != null) {
            window.setLayout(-1, -1);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setSystemUiVisibility(5894);
            window.setWindowAnimations(0);
        }
    }

    /**
     * Adds a tappable row made of a fixed 32dp column for the index text and a label with an
     * optional hint that fills the rest. When color equals the grey used for hints, the label
     * switches to the title colour and only the index stays grey; any other colour tints both the
     * index and the label.
     */
    public final void addOption(String index, String label, String hint, int color, Runnable action) {
        Context ctx = context;
        LinearLayout row = UiHelper.createHorizontalLayout(ctx);
        row.setPadding(UiHelper.dp(ctx, 12f), UiHelper.dp(ctx, 10f), UiHelper.dp(ctx, 12f), UiHelper.dp(ctx, 10f));
        row.setMinimumHeight(UiHelper.dp(ctx, 52f));
        row.setBackground(UiHelper.rippleBackground(UiHelper.roundRect(0, 12f, ctx), ctx, 12f));
        TextView num = UiHelper.createTextView(ctx, index, 17f, color, false);
        num.setGravity(Gravity.CENTER);
        row.addView(num, new LinearLayout.LayoutParams(UiHelper.dp(ctx, 32f), -2));
        LinearLayout texts = UiHelper.createVerticalLayout(ctx);
        TextView lb = UiHelper.createTextView(ctx, label, 15f, color == 0xFF95A3B3 ? 0xFFF3EFE4 : color, false);
        texts.addView(lb);
        if (hint != null) {
            texts.addView(UiHelper.createTextView(ctx, hint, 12f, 0xFF95A3B3, false));
        }
        // Zero width with weight 1 lets the text column take all the space left after the index
        // column.
        LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0, -2, 1f);
        textsLp.leftMargin = UiHelper.dp(ctx, 8f);
        row.addView(texts, textsLp);
        UiHelper.bindClick(row, new ActionClickListener2(this, action, row, 5));
        addRow(row);
    }

    public final void addRow(View view) {
        content.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    public final void dismiss() {
        if (dismissing) return;
        dismissing = true;
        // The exit runs for three quarters of the duration UiHelper gives for 220; for example,
        // 220 gives 220 * 3 / 4 = 165 ms.
        long duration = UiHelper.getAnimDuration(context, 220) * 3L / 4L;
        TaskRunnable task = new TaskRunnable(this, 3);
        // With a zero duration the finishing task runs at once and nothing is animated.
        if (duration == 0) {
            task.run();
            return;
        }
        root.animate().alpha(0f).setDuration(duration).setInterpolator(UiHelper.ACCELERATE_INTERPOLATOR).start();
        // The sheet slides down by its own height, and only this animation carries the end action;
        // because both animations share one duration, the task runs when the fade has also
        // finished.
        sheet.animate().translationY(sheet.getHeight()).setDuration(duration).setInterpolator(UiHelper.ACCELERATE_INTERPOLATOR).withEndAction(task).start();
    }

    public final void addDivider() {
        Context ctx = context;
        View line = new View(ctx);
        line.setBackgroundColor(0x1FFFFFFF);
        // Math.max keeps the divider at least 1 px tall even if dp rounds 1 to 0.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, UiHelper.dp(ctx, 1f)));
        lp.setMargins(UiHelper.dp(ctx, 12f), UiHelper.dp(ctx, 4f), UiHelper.dp(ctx, 12f), UiHelper.dp(ctx, 4f));
        content.addView(line, lp);
    }

    public final void show() {
        dialog.show();
        long duration = UiHelper.getAnimDuration(context, 220);
        // With a zero duration the sheet simply appears in place.
        if (duration == 0) return;
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(duration).setInterpolator(UiHelper.DECELERATE_INTERPOLATOR).start();
        // The slide is posted because the sheet's height is known only after layout, and
        // SlideInRunnable needs that height as its start offset.
        sheet.post(new SlideInRunnable(this, duration));
    }
}
