/*
 * One click listener type serves two roles, chosen by which constructor is used. Kind 0 highlights
 * a tab in a tab bar and scrolls a content box to the matching section. Kind 1 applies a touch-pad
 * key adjustment that can be undone. The fields container, target, text and payload hold different
 * objects for each kind and are cast back in onClick.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

public final class MenuOptionClickListener implements View.OnClickListener {
    public final int kind;
    public final View container;
    public final Game game;
    public final String text;
    public final Object target;
    public final Object payload;

    /**
     * label must equal the text of the first TextView in one of contentBox's sections for this tab
     * to scroll anywhere.
     */
    public MenuOptionClickListener(Game game, LinearLayout tabBar, LinearLayout contentBox, String label, ScrollView scroll) {
        this.kind = 0;
        this.game = game;
        this.container = tabBar;
        this.target = contentBox;
        this.text = label;
        this.payload = scroll;
    }

    public MenuOptionClickListener(TouchPadView view, Game game, String str, ViewState viewState, ScanTask scanTask) {
        this.kind = 1;
        this.container = view;
        this.game = game;
        this.text = str;
        this.target = viewState;
        this.payload = scanTask;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                game.getClass();
                // Every tab-bar child is cast to TextView and restyled. Only the clicked one gets
                // the theme color, bold type and a theme-colored outline.
                for (int i = 0; i < ((LinearLayout) container).getChildCount(); i++) {
                    TextView textView = (TextView) ((LinearLayout) container).getChildAt(i);
                    boolean selected = textView == view;
                    textView.setTextColor(selected ? game.getThemeColor() : -790556);
                    textView.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    textView.setBackground(UiHelper.rippleBackground(UiHelper.strokedRoundRect(-15261653, 16.0f, selected ? game.getThemeColor() : 536870911, game), game, 16.0f));
                }
                for (int i = 0; i < ((LinearLayout) target).getChildCount(); i++) {
                    View section = ((LinearLayout) target).getChildAt(i);
                    // A section matches when it is a LinearLayout whose first child is a TextView
                    // with text equal to label. The first match is scrolled to its top and the
                    // loop stops. If nothing matches, the scroll position stays where it was.
                    if ((section instanceof LinearLayout) && ((LinearLayout) section).getChildCount() > 0 && (((LinearLayout) section).getChildAt(0) instanceof TextView) && text.equals(((TextView) ((LinearLayout) section).getChildAt(0)).getText().toString())) {
                        ((ScrollView) payload).smoothScrollTo(0, section.getTop());
                        return;
                    }
                }
                return;
            // Any kind other than 0 takes this branch.
            default:
                TouchPadView touchPadView = (TouchPadView) container;
                // The current layout is saved before text is stored as padUndo, which is what the
                // undo action restores.
                touchPadView.saveLayout();
                SharedPreferences.Editor editor = game.settings.edit();
                editor.putString(touchPadView.prefKey("padUndo"), text);
                editor.apply();
                // The stats are looked up by the key's count. Their four values are zeroed and
                // saved, so hit tracking for the adjusted key starts over. A key with no stats
                // skips this step.
                float[] stats = touchPadView.hitStats.get(((ViewState) target).count);
                if (stats != null) {
                    stats[3] = 0.0f;
                    stats[2] = 0.0f;
                    stats[1] = 0.0f;
                    stats[0] = 0.0f;
                    CheatUtils.saveHitStats(touchPadView);
                }
                ((Runnable) payload).run();
                Toast.makeText(game, "已调整" + CheatUtils.keyName(((ViewState) target).count) + "，可在菜单里撤销", Toast.LENGTH_LONG).show();
                return;
        }
    }
}
