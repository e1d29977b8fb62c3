/*
 * Each edit of the search field is copied into the static GameLibraryView.searchText, and the host
 * refreshes its list, so the library filters on every keystroke.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/** 搜索框的文本监听:记下 searchText,文本为空时隐藏 view,再刷新列表(refresh())。 */
public final class FieldTextWatcher implements TextWatcher {
    public final GameLibraryView host;
    public final TextView view;
    public FieldTextWatcher(GameLibraryView host, TextView view) { this.host = host; this.view = view; }
    /**
     * Only afterTextChanged does any work; the two earlier callbacks are left empty.
     */
    @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public final void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override public final void afterTextChanged(Editable s) {
        // searchText is stored before refresh(), so the filter reads the new text.
        int visibility = (GameLibraryView.searchText = s.toString()).isEmpty() ? View.GONE : View.VISIBLE; view.setVisibility(visibility);
        host.refresh();   // 实时过滤
    }
}
