/*
 * Rebuilds a cheat-code list inside container each time it runs: it clears the container, reloads
 * the codes as a JSON array from the Game, and adds an add button, a memory-search button while in
 * a game, then one card per code with a name, a one-line code preview and an on/off switch. The
 * same codes array and the shared reloader array go to the add button and to every row's
 * listeners, so they all work on one copy. sheet is used only by the memory-search button.
 */
package app.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.goose.soulgold.Game;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CodeListRenderer implements Runnable {
    public final Game game;
    public final LinearLayout container;
    /**
     * The array itself is shared with the listeners created in run(), so a Runnable stored in it
     * later is visible to all of them.
     */
    public final Runnable[] reloader;
    public final Dialog sheet;

    public CodeListRenderer(Game game, LinearLayout container, Runnable[] reloader, Dialog sheet) {
        this.game = game;
        this.container = container;
        this.reloader = reloader;
        this.sheet = sheet;
    }

    @Override
    public final void run() {
        Game g = game;
        // Clearing first makes run() repeatable: each call redraws from the currently stored codes
        // instead of appending to the old rows.
        container.removeAllViews();
        JSONArray codes = g.loadJsonArray();

        TextView addBtn = UiHelper.createButton(g, "＋ 添加作弊码", true, new ActionClickListener2(g, codes, reloader, 1));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(-1, g.dp(52));
        addParams.topMargin = g.dp(4); addParams.bottomMargin = g.dp(8);
        container.addView(addBtn, addParams);

        if (g.inGame) {
            TextView memBtn = UiHelper.createButton(g, "⌕ 内存搜索", false, new DialogActionListener(g, sheet, 0));
            container.addView(memBtn, new LinearLayout.LayoutParams(-1, g.dp(48)));
        }

        // The empty-state text and the footer hint below never show together: the first needs no
        // entries, the second at least one.
        if (codes.length() == 0) {
            TextView empty = g.createTextView("还没有金手指。点上面的“＋ 添加作弊码”输入代码，保存后立即生效。", 13, -6970445);
            empty.setPadding(g.dp(4), g.dp(14), g.dp(4), 0);
            container.addView(empty);
        }
        for (int i = 0; i < codes.length(); i++) {
            JSONObject obj = codes.optJSONObject(i);
            // Entries that are not JSON objects are skipped, but i still counts them, so the
            // indexes given to listeners are positions in codes, not visible row numbers.
            if (obj == null) continue;
            LinearLayout row = new LinearLayout(g);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(g.dp(16), g.dp(8), g.dp(10), g.dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(-15326673); bg.setCornerRadius(g.dp(6));
            bg.setStroke(Math.max(1, g.dp(1)), 352321535);
            row.setBackground(bg);
            Drawable base = new CardFrameDrawable(g);
            Drawable ripple = UiHelper.rippleBackground(new ColorDrawable(0), g, 14);
            row.setBackground(new LayerDrawable(new Drawable[]{base, ripple}));
            row.setPadding(g.dp(18), g.dp(14), g.dp(14), g.dp(17));
            ViewGroup text = g.newVerticalLayout();
            TextView nameText = g.createTextView(obj.optString("name", "金手指"), 15, -855067);
            nameText.setTypeface(Typeface.DEFAULT_BOLD); text.addView(nameText);
            // Multi-line codes are trimmed and joined with " · " so they fit one ellipsized line;
            // "A\nB\n" becomes "A · B".
            String oneLine = obj.optString("code").trim().replace("\n", " · ");
            TextView codeText = g.createTextView(oneLine, 12, -6970445);
            codeText.setTypeface(Typeface.MONOSPACE);
            codeText.setSingleLine(); codeText.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(codeText);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            Switch toggle = new Switch(g);
            // A code with no "on" key counts as enabled.
            toggle.setChecked(obj.optBoolean("on", true));
            // The checked state set must come first: ColorStateList uses the first matching set,
            // and the empty set matches every state.
            int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
            toggle.setThumbTintList(new ColorStateList(states, new int[]{g.getThemeColor(), -4602932}));
            toggle.setTrackTintList(new ColorStateList(states, new int[]{-1997364422, 1442840575}));
            // The listener identifies its entry by position i in this same codes array.
            toggle.setOnCheckedChangeListener(new CheatToggleListener(g, codes, i));
            row.addView(toggle);
            int index = i;
            // Tapping the row hands KeyMenuListener the same position and the shared reloader
            // array.
            row.setOnClickListener(new KeyMenuListener(g, codes, index, reloader));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = g.dp(8); container.addView(row, rp);
        }
        if (codes.length() > 0) {
            TextView hint = g.createTextView("开关即生效；点一条可修改或删除", 12, -10061942);
            hint.setPadding(g.dp(4), g.dp(10), 0, 0);
            container.addView(hint);
        }
    }
}
