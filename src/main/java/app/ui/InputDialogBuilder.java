/*
 * Assembles a bottom-sheet dialog for the game. Each button or input field added becomes one row
 * of the dialog. Taps and dismissal are routed through ActionRunnable objects that carry this
 * builder: mode 1 for buttons, and mode 2 with the game for dismissal.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;

import cn.goose.soulgold.Game;

/**
 * Builds an option dialog with text fields and buttons. The constructor sets paused and resets
 * game state at once, before the dialog exists.
 */
public final class InputDialogBuilder {
    public final Game game;
    public final BottomSheetDialog dialog;
    public boolean confirmed;

    public InputDialogBuilder(Game game, String title, String subtitle) {
        this.game = game;
        game.paused = true;
        game.resetGameState();
        this.dialog = new BottomSheetDialog(game, title, subtitle);
        this.dialog.dismissAction = new ActionRunnable(this, game, 2);
    }

    public final void addButton(String title, String subtitle, Runnable action) {
        // The caller's action is not run directly: it is wrapped with this builder in mode 1, and
        // the first argument to addOption is empty.
        dialog.addOption("", title, subtitle, -790556, new ActionRunnable(this, action, 1));
    }

    public final EditText createInputField(String hint, String initialValue) {
        Game game = this.game;
        EditText editText = new EditText(game);
        editText.setSingleLine();
        editText.setHint(hint);
        // A null initialValue leaves the field empty, so only the hint shows.
        if (initialValue != null) editText.setText(initialValue);
        editText.setTextColor(-790556);
        editText.setHintTextColor(-10061942);
        editText.setBackground(UiHelper.strokedRoundRect(-14669000, 12.0f, 536870911, game));
        editText.setPadding(UiHelper.dp(game, 12.0f), UiHelper.dp(game, 10.0f), UiHelper.dp(game, 12.0f), UiHelper.dp(game, 10.0f));
        LinearLayout wrapper = UiHelper.createVerticalLayout(game);
        // The padded wrapper gives the field 12 dp of side space and 6 dp above and below within
        // its row.
        wrapper.setPadding(UiHelper.dp(game, 12.0f), UiHelper.dp(game, 6.0f), UiHelper.dp(game, 12.0f), UiHelper.dp(game, 6.0f));
        wrapper.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.dialog.addRow(wrapper);
        // The field is returned so the caller can read the entered text when a button runs.
        return editText;
    }

}
