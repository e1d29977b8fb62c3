/*
 * A library list cell that shows either a single game or a group of games, with a header card, a
 * title, a subtitle and a bottom row holding a badge, a detail line and a ⋯ menu button. Which it
 * shows depends on items: when it is non-null the row stands for a group, otherwise for the single
 * entry in item. Taps on the header, on the menu button and on the row itself each use a
 * RowClickListener with its own mode, and a long press uses SlotLongClickListener.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.goose.soulgold.Game;

import java.util.ArrayList;

public final class ItemRow extends LinearLayout {
    public final GameLibraryView parent;
    public final CardContainer header;
    public final TextView title;
    public final TextView subtitle;
    public final TextView badge;
    public final TextView detail;
    public final TextView menuButton;
    /**
     * item and items are set after construction; a non-null items marks a group row and wins over
     * item in both openMenu and onTap.
     */
    public GameEntry item;
    public ArrayList items;

    public ItemRow(GameLibraryView parent) {
        super(parent.game);
        this.parent = parent;
        Game game = parent.game;
        setOrientation(LinearLayout.VERTICAL);
        header = new CardContainer(parent);
        addView(header, new LinearLayout.LayoutParams(-1, -2));
        header.setOnClickListener(new RowClickListener(this, 0));
        title = UiHelper.createTextView(game, "", 16f, -790556, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = UiHelper.dp(game, 8);
        titleParams.leftMargin = titleParams.rightMargin = UiHelper.dp(game, 4);
        addView(title, titleParams);
        subtitle = UiHelper.createTextView(game, "", 13f, -875718, false);
        subtitle.setSingleLine();
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2);
        subParams.leftMargin = UiHelper.dp(game, 2);
        addView(subtitle, subParams);
        ViewGroup bottomRow = UiHelper.createHorizontalLayout(game);
        badge = UiHelper.createTextView(game, "", 10f, -1, true);
        badge.setPadding(UiHelper.dp(game, 6), UiHelper.dp(game, 1), UiHelper.dp(game, 6), UiHelper.dp(game, 1));
        bottomRow.addView(badge);
        detail = UiHelper.createTextView(game, "", 11f, -6970445, false);
        detail.setSingleLine();
        detail.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets detail take the space left between the badge and the fixed
        // 40×34 dp menu button, ending in an ellipsis when it runs out.
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, -2, 1f);
        detailParams.leftMargin = UiHelper.dp(game, 6);
        bottomRow.addView(detail, detailParams);
        menuButton = UiHelper.createTextView(game, "⋯", 18f, -790556, true);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setContentDescription("更多操作");
        menuButton.setBackground(UiHelper.rippleBackground(new ColorDrawable(0), game, 16));
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(UiHelper.dp(game, 40), UiHelper.dp(game, 34));
        bottomRow.addView(menuButton, menuParams);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(-1, -2);
        bottomParams.leftMargin = UiHelper.dp(game, 2);
        addView(bottomRow, bottomParams);
        UiHelper.bindClick(menuButton, new RowClickListener(this, 1));
        // The row itself is clickable too, apart from the header, through RowClickListener mode 2.
        setClickable(true);
        setOnClickListener(new RowClickListener(this, 2));
        setOnLongClickListener(new SlotLongClickListener(this, 1));
    }

    /**
     * A group opens its group sheet anchored on the header's card; a single game opens the game
     * menu for item.slot, so item must be set whenever items is null.
     */
    public final void openMenu() {
        if (items != null) {
            GameLibraryView.showGroupSheet(parent, items, header.card);
        } else {
            GameLibraryView.showGameMenu(parent.game, item.slot);
        }
    }

    /**
     * In multi-select mode a tap only toggles selection, and only for a row with an item.
     * Otherwise a group opens its sheet and a single game starts from the header's card; a row
     * with no card does nothing.
     */
    public final void onTap() {
        GameLibraryView pg = parent;
        if (pg.multiSelect) {
            if (item != null) pg.toggleGroupSelection(item);
        } else if (items != null) {
            GameLibraryView.showGroupSheet(pg, items, header.card);
        } else if (header.card != null) {
            pg.startGame(header.card, header.card.gameId);
        }
    }
}
