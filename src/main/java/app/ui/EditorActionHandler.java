/*
 * Hides the soft keyboard for the text view that fires an editor action and returns true so the
 * event counts as handled.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

// 输入框的编辑动作交给游戏库处理，并消费该事件
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final GameLibraryView owner;

    public EditorActionHandler(GameLibraryView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        owner.hideKeyboard(v);
        return true;
    }
}
