/*
 * Stores the clicked row's position as the preview's theme index and redraws it;
 * DialogChoiceListener kind 3 later saves that index.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ItemSelectListener implements AdapterView.OnItemClickListener {

    public final ScreenPreviewView picker;

    public ItemSelectListener(ScreenPreviewView picker) {
        this.picker = picker;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.picker.theme = position;
        this.picker.invalidate();
    }
}
