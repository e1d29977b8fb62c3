package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.goose.soulgold.Game;

/**
 * A row with a 96dp-wide cover on the left and, to its right, a title (up to 3 lines), summary,
 * badge, value text and a "⋯" button.
 */
public final class SettingRowView extends LinearLayout {
    public final CoverView2 iconView;
    public final GameLibraryView page;
    public final boolean enabled;
    public final TextView titleView;
    public final TextView summaryView;
    public final TextView badgeView;
    public final TextView valueText;
    public GameEntry setting;

    public SettingRowView(GameLibraryView gameLibraryView) {
        super(gameLibraryView.game);
        this.page = gameLibraryView;
        Game context = gameLibraryView.game;
        this.enabled = true;
        this.setOrientation(0);
        this.setBackground(UiHelper.rippleBackground(new ColorDrawable(0), context, 12.0f));
        this.iconView = new CoverView2(context);
        this.titleView = UiHelper.createTextView(context, "", 15.0f, -790556, true);
        this.summaryView = UiHelper.createTextView(context, "", 11.0f, -875718, false);
        this.badgeView = UiHelper.createTextView(context, "", 10.0f, -1, true);
        this.badgeView.setPadding(UiHelper.dp(context, 6.0f), UiHelper.dp(context, 1.0f), UiHelper.dp(context, 6.0f), UiHelper.dp(context, 1.0f));

        this.valueText = UiHelper.createTextView(context, "", 11.0f, -6970445, false);
        this.valueText.setSingleLine();

        TextView moreButton = UiHelper.createTextView(context, "⋯", 18.0f, -6970445, true);
        // Gravity 17 is CENTER.
        moreButton.setGravity(17);
        moreButton.setContentDescription("更多操作");
        moreButton.setBackground(UiHelper.rippleBackground(new ColorDrawable(0), context, 16.0f));

        ViewGroup row2 = UiHelper.createHorizontalLayout(context);

        row2.addView(this.badgeView);

        // Width 0 with weight 1 lets the value text take the leftover width, keeping the 36x32dp
        // "⋯" button at the right edge.
        LinearLayout.LayoutParams lParamsValueText = new LinearLayout.LayoutParams(0, -2, 1.0f);
        lParamsValueText.leftMargin = UiHelper.dp(context, 6.0f);
        row2.addView(this.valueText, lParamsValueText);
        row2.addView(moreButton, new LinearLayout.LayoutParams(UiHelper.dp(context, 36.0f), UiHelper.dp(context, 32.0f)));

        // Gravity 16 is CENTER_VERTICAL, so the cover and text column align on their middles.
        this.setGravity(16);
        this.setPadding(UiHelper.dp(context, 4.0f), UiHelper.dp(context, 6.0f), UiHelper.dp(context, 4.0f), UiHelper.dp(context, 6.0f));

        LinearLayout.LayoutParams iconLParams = new LinearLayout.LayoutParams(UiHelper.dp(context, 96.0f), -2);
        this.addView(this.iconView, iconLParams);
        ViewGroup textCtns = UiHelper.createVerticalLayout(context);

        textCtns.addView(this.titleView);
        textCtns.addView(this.summaryView);

        LinearLayout.LayoutParams lParamsRow2 = new LinearLayout.LayoutParams(-1, -2);
        lParamsRow2.topMargin = UiHelper.dp(context, 2.0f);

        textCtns.addView(row2, lParamsRow2);
        this.titleView.setMaxLines(3);

        LinearLayout.LayoutParams funcLParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        funcLParams.leftMargin = UiHelper.dp(context, 12.0f);
        this.addView(textCtns, funcLParams);
        this.setClickable(true);
        this.setFocusable(true);
        // Tap and long-press on the row use index 0, and the "⋯" button uses 1, so
        // SlotClickListener can tell the two tap sources apart.
        final int idx = 0;
        this.setOnClickListener(new SlotClickListener(this, idx));
        this.setOnLongClickListener(new SlotLongClickListener(this, idx));
        UiHelper.bindClick(moreButton, new SlotClickListener(this, 1));
    }
}
