/*
 * The list position is kept in static fields, so it is shared by every GameLibraryView rather than
 * tied to host.
 */
package app.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

/** 库列表的滚动监听:记下顶部条目下标(scrollIndex)和它相对容器顶的像素偏移(scrollOffset);
   列表一滚动就收起键盘。scrollIndex/scrollOffset 是 GameLibraryView 的静态字段。 */
public final class ScrollTracker implements AbsListView.OnScrollListener {
    public final GameLibraryView host;
    public ScrollTracker(GameLibraryView g) { host = g; }
    @Override
    public final void onScroll(AbsListView v, int firstVisible, int visibleCount, int totalCount) {
        GameLibraryView.scrollIndex = firstVisible;
        View top = v.getChildAt(0);
        // An empty list has no child 0, so the offset falls back to 0; a top row that is partly
        // scrolled out gives a negative offset.
        GameLibraryView.scrollOffset = top == null ? 0 : top.getTop();
    }
    @Override
    public final void onScrollStateChanged(AbsListView v, int state) {
        // Any non-idle state, touch scroll or fling, hides the keyboard, but only when an EditText
        // holds focus.
        if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            View focus = host.game.getCurrentFocus();
            if (focus instanceof EditText) host.hideKeyboard(focus);
        }
    }
}
