/*
 * Builds one horizontal list row: a fixed-width cover on the left, and to its right a column with
 * title, summary and a bottom line holding a badge, a value text and a "more" button. Tapping the
 * row and long-pressing it go to slot listeners with index 0, and the "more" button goes to a slot
 * click listener with index 1.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.goose.soulgold.Game;

public final class SettingRowView extends LinearLayout {
    public final ListCoverView iconView;
    public final GameLibraryView page;
    /**
     * Set to true in the constructor and never changed there.
     */
    public final boolean enabled;
    public final TextView titleView;
    public final TextView summaryView;
    public final TextView badgeView;
    public final TextView valueText;
    /**
     * Not assigned in the constructor, so it stays null until it is set from outside.
     */
    public GameEntry setting;

    public SettingRowView(GameLibraryView gameLibraryView) {
        super(gameLibraryView.game);
        this.page = gameLibraryView;
        Game context = gameLibraryView.game;
        this.enabled = true;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setBackground(UiHelper.rippleBackground(new ColorDrawable(Color.TRANSPARENT), context, 12.0f));
        this.iconView = new ListCoverView(context);
        this.titleView = UiHelper.createTextView(context, "", 15.0f, -790556, true);
        this.summaryView = UiHelper.createTextView(context, "", 11.0f, -875718, false);
        this.badgeView = UiHelper.createTextView(context, "", 10.0f, Color.WHITE, true);
        this.badgeView.setPadding(UiHelper.dp(context, 6.0f), UiHelper.dp(context, 1.0f), UiHelper.dp(context, 6.0f), UiHelper.dp(context, 1.0f));

        this.valueText = UiHelper.createTextView(context, "", 11.0f, -6970445, false);
        // One line keeps the bottom row's height fixed whatever the value text is.
        this.valueText.setSingleLine();

        TextView moreButton = UiHelper.createTextView(context, "⋯", 18.0f, -6970445, true);
        moreButton.setGravity(Gravity.CENTER);
        moreButton.setContentDescription("更多操作");
        moreButton.setBackground(UiHelper.rippleBackground(new ColorDrawable(Color.TRANSPARENT), context, 16.0f));

        ViewGroup row2 = UiHelper.createHorizontalLayout(context);

        row2.addView(this.badgeView);

        // Zero width with weight 1 lets the value text fill whatever the badge and the 36 dp
        // "more" button leave.
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        valueParams.leftMargin = UiHelper.dp(context, 6.0f);
        row2.addView(this.valueText, valueParams);
        row2.addView(moreButton, new LinearLayout.LayoutParams(UiHelper.dp(context, 36.0f), UiHelper.dp(context, 32.0f)));

        // The cover and text column align on their middles.
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setPadding(UiHelper.dp(context, 4.0f), UiHelper.dp(context, 6.0f), UiHelper.dp(context, 4.0f), UiHelper.dp(context, 6.0f));

        // The cover has a fixed 96 dp width, and its height wraps its content.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(UiHelper.dp(context, 96.0f), LinearLayout.LayoutParams.WRAP_CONTENT);
        this.addView(this.iconView, iconParams);
        ViewGroup textColumn = UiHelper.createVerticalLayout(context);

        textColumn.addView(this.titleView);
        textColumn.addView(this.summaryView);

        LinearLayout.LayoutParams row2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row2Params.topMargin = UiHelper.dp(context, 2.0f);

        textColumn.addView(row2, row2Params);
        // Titles wrap to at most three lines.
        this.titleView.setMaxLines(3);

        // Weight 1 with zero width gives the text column all the row width left after the cover
        // and its 12 dp margin.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        textParams.leftMargin = UiHelper.dp(context, 12.0f);
        this.addView(textColumn, textParams);
        this.setClickable(true);
        this.setFocusable(true);
        // Slot index 0 marks the whole-row actions, keeping them apart from the "more" button's
        // index 1.
        final int idx = 0;
        this.setOnClickListener(new SlotClickListener(this, idx));
        this.setOnLongClickListener(new SlotLongClickListener(this, idx));
        UiHelper.bindClick(moreButton, new SlotClickListener(this, 1));
    }
}
