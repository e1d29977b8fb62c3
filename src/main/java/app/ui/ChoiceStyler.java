/*
 * Restyles a row of choice buttons after the selection changes. The button whose index is in
 * selection[0] gets Game's button background and dark text, and the others get a stroked rounded
 * background and light text. It then shows the help entry for that index, taken from
 * Game.cheatFormatHelp when multiLine is true and from Game.codeFormatHelp otherwise, followed by
 * a fixed note.
 */
package app.ui;

import android.widget.TextView;

import cn.goose.soulgold.Game;

public final class ChoiceStyler implements Runnable {
    public final Game game;
    public final TextView[] buttons;
    public final int[] selection;
    public final TextView hintView;
    public final boolean multiLine;

    public ChoiceStyler(Game game, TextView[] buttons, int[] selection, TextView hintView, boolean multiLine) {
        this.game = game;
        this.buttons = buttons;
        this.selection = selection;
        this.hintView = hintView;
        this.multiLine = multiLine;
    }

    @Override
    public final void run() {
        Game game = this.game;
        game.getClass();
        for (int i = 0; i < buttons.length; i++) {
            boolean sel = i == selection[0];
            buttons[i].setBackground(sel ? game.createButtonBackground() : UiHelper.strokedRoundRect(0xFF202B38, 10f, 0x1FFFFFFF, game));
            buttons[i].setTextColor(sel ? 0xFF1A1206 : 0xFFF2F3E5);
        }
        // selection[0] must be a valid index into the chosen help array as well as into buttons.
        String tip = (multiLine ? Game.cheatFormatHelp : Game.codeFormatHelp)[selection[0]]
                + "\n\u591a\u6761\u4ee3\u7801\u6bcf\u884c\u4e00\u6761\uff0c\u4e00\u6761\u91d1\u624b\u6307\u53ef\u4ee5\u6709\u591a\u884c";
        hintView.setText(tip);
    }
}
