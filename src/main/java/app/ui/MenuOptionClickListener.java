package app.ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

/**
 * kind selects the behavior: 0 is a tab bar that scrolls to a section, 1 adjusts a touch pad key.
 * container, target and payload hold different types for each kind.
 */
public final class MenuOptionClickListener implements View.OnClickListener {
    public final int kind;
    public final View container;
    public final Game game;
    public final String text;
    public final Object target;
    public final Object payload;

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
        Object obj = this.payload;
        Object obj2 = this.target;
        String str = this.text;
        Game game = this.game;
        Object obj3 = this.container;
        switch (this.kind) {
            case 0:
                String[] strArr = Game.modeKeys;
                game.getClass();
                // Every tab bar child is cast to TextView, so any other child type throws
                // ClassCastException. Only the clicked tab gets the theme color, bold text and a
                // themed stroke.
                for (int i = 0; i < ((LinearLayout) obj3).getChildCount(); i++) {
                    TextView textView = (TextView) ((LinearLayout) obj3).getChildAt(i);
                    boolean z = textView == view;
                    textView.setTextColor(z ? game.getThemeColor() : -790556);
                    textView.setTypeface(z ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    textView.setBackground(UiHelper.rippleBackground(UiHelper.strokedRoundRect(-15261653, 16.0f, z ? game.getThemeColor() : 536870911, game), game, 16.0f));
                }
                // Scrolls to the first section whose first child is a TextView with text equal to
                // the label. With no match, the scroll position stays put.
                for (int i2 = 0; i2 < ((LinearLayout) obj2).getChildCount(); i2++) {
                    View childAt = ((LinearLayout) obj2).getChildAt(i2);
                    if ((childAt instanceof LinearLayout) && ((LinearLayout) childAt).getChildCount() > 0 && (((LinearLayout) childAt).getChildAt(0) instanceof TextView) && str.equals(((TextView) ((LinearLayout) childAt).getChildAt(0)).getText().toString())) {
                        ((ScrollView) obj).smoothScrollTo(0, childAt.getTop());
                        return;
                    }
                }
                return;
            default:
                TouchPadView touchPadView = (TouchPadView) obj3;
                // The current layout is saved before str is stored as padUndo, which is what the
                // undo action restores.
                touchPadView.saveLayout();
                SharedPreferences.Editor edit = game.settings.edit();
                ((PrefsEditor) edit).putString(touchPadView.prefKey("padUndo"), str);
                ((PrefsEditor) edit).apply();
                // Hit stats are keyed by ViewState.count. All four counters are zeroed and saved.
                // A missing entry skips the save but still runs the task.
                float[] fArr = (float[]) touchPadView.hitStats.get(((ViewState) obj2).count);
                if (fArr != null) {
                    fArr[3] = 0.0f;
                    fArr[2] = 0.0f;
                    fArr[1] = 0.0f;
                    fArr[0] = 0.0f;
                    CheatUtils.saveHitStats(touchPadView);
                }
                ((Runnable) obj).run();
                Toast.makeText(game, "已调整" + CheatUtils.keyName(((ViewState) obj2).count) + "，可在菜单里撤销", 1).show();
                return;
        }
    }
}
