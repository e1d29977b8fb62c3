/*
 * Static helpers for building views in code: dp conversion, layouts, text views and buttons,
 * rounded and ripple backgrounds, animation timing and a relative time label. Drawables are
 * layered. roundRect is the base that strokedRoundRect and rippleBackground build on, and
 * createButton combines them with bindClick.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class UiHelper {
    /**
     * Cubic Bezier curves: the first starts fast and slows into its end, the second starts slowly
     * and speeds up.
     */
    public static final PathInterpolator DECELERATE_INTERPOLATOR = new PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f);
    public static final PathInterpolator ACCELERATE_INTERPOLATOR = new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f);

    public static boolean isReduceMotion(Context context) {
        // Motion counts as reduced when the system has turned animators off or the reduceMotion
        // flag in the settings preferences is on.
        return !ValueAnimator.areAnimatorsEnabled() || context.getSharedPreferences("settings", 0).getBoolean("reduceMotion", false);
    }

    public static long getAnimDuration(Context context, int base) {
        // Returns 0 under reduced motion, so a caller can pass the result straight to an animator
        // and get an instant change.
        return isReduceMotion(context) ? 0 : base;
    }

    public static void bindClick(View v, View.OnClickListener listener) {
        // Focusable as well as clickable, so keys can reach the view and the focused ring from
        // rippleBackground can show.
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(listener);
    }

    public static int dp(Context context, float value) {
        // Rounds to the nearest pixel: at density 2.75, 14dp is 38.5 and becomes 39.
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    public static boolean isLandscape(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // A square screen counts as portrait.
        return dm.widthPixels > dm.heightPixels;
    }

    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        return linearLayout;
    }

    public static TextView createTextView(Context context, CharSequence text, float size, int textColor, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        // Text follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setTextColor(textColor);
        textView.setIncludeFontPadding(true);
        if (bold) {
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return textView;
    }

    public static int colorForTag(String tag) {
        // Only the exact lowercase tags gb and gbc get their own colors; any other tag, null
        // included, gets the default.
        if ("gb".equals(tag)) return 0xFF6B8FE0;
        if ("gbc".equals(tag)) return 0xFF52B375;
        return 0xFFE0605A;
    }

    public static TextView createButton(Context context, String label, boolean primary, View.OnClickListener listener) {
        TextView textView = createTextView(context, label, 14.0f, primary ? -15003130 : -790556, true);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(dp(context, 14.0f), dp(context, 8.0f), dp(context, 14.0f), dp(context, 8.0f));
        textView.setMinHeight(dp(context, 40.0f));
        // Primary buttons get a filled background and others a stroked one; both use radius 20,
        // matching the ripple radius passed below.
        Drawable background = primary ? roundRect(-875718, 20.0f, context) : strokedRoundRect(-14669000, 20.0f, 536870911, context);
        textView.setBackground(rippleBackground(background, context, 20.0f));
        bindClick(textView, listener);
        return textView;
    }

    public static RippleDrawable rippleBackground(Drawable content, Context context, float radiusDp) {
        float r = dp(context, radiusDp);
        GradientDrawable focusBg = new GradientDrawable();
        focusBg.setColor(0);
        focusBg.setCornerRadius(r);
        focusBg.setStroke(dp(context, 2.0f), -875718);
        StateListDrawable states = new StateListDrawable();
        // When focused, a 2dp ring is layered over the content.
        states.addState(new int[]{android.R.attr.state_focused}, new LayerDrawable(new Drawable[]{content, focusBg}));
        // The empty state set matches anything, so it must come after the focused state, because
        // StateListDrawable uses the first match.
        states.addState(new int[0], content);
        // The mask limits the ripple to the same rounded shape; only the mask's alpha matters, so
        // an opaque color fills it.
        return new RippleDrawable(ColorStateList.valueOf(872415231), states, roundRect(-1, radiusDp, context));
    }

    public static GradientDrawable strokedRoundRect(int fillColor, float radiusDp, int strokeColor, Context context) {
        GradientDrawable drawable = roundRect(fillColor, radiusDp, context);
        // The stroke is at least one pixel even when 1dp rounds to 0, as at density 0.4.
        drawable.setStroke(Math.max(1, dp(context, 1.0f)), strokeColor);
        return drawable;
    }

    public static GradientDrawable roundRect(int color, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static String formatTimeAgo(long timeMillis) {
        // Zero or negative timestamps mean never played.
        if (timeMillis <= 0) return "未玩过";

        // A time in the future gives a negative delta and reads as just now.
        long delta = (System.currentTimeMillis() - timeMillis) / 1000;
        if (delta < 60) return "刚刚";
        if (delta < 3600) return (delta / 60) + " 分钟前";
        if (delta < 86400) return (delta / 3600) + " 小时前";
        // Days count elapsed 24-hour spans, not calendar days: 30 hours ago is 1 day and shows 昨天,
        // while 50 hours shows 2 天前. From 30 days on, the date is printed in the default time
        // zone.
        long days = delta / 86400;
        if (days == 1) return "昨天";
        return days < 30 ? days + " 天前" : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(timeMillis));
    }
}
