/*
 * Long-press handler shared by two row kinds: action 0 treats holder as a SettingRowView, any
 * other action as an ItemRow. In multi-select mode it toggles group selection; otherwise it opens
 * the row's menu.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

public final class SlotLongClickListener implements View.OnLongClickListener {
    public final int action;
    public final LinearLayout holder;
    public SlotLongClickListener(LinearLayout linearLayout, int i) {
        this.action = i;
        this.holder = linearLayout;
    }
    @Override
    public final boolean onLongClick(View v) {
        LinearLayout lay = holder;
        switch (action) {
            case 0: {
                // For action 0 the holder must be a SettingRowView, or this cast throws
                // ClassCastException.
                SettingRowView h = (SettingRowView) lay;
                boolean consumed = true;
                if (h.page.multiSelect) {
                    if (h.setting != null) h.page.toggleGroupSelection(h.setting);
                } else {
                    if (h.setting != null) GameLibraryView.showGameMenu(h.page.game, h.setting.slot);
                    // Outside multi-select, an empty row returns false so the long press is not
                    // consumed. In multi-select it is always consumed, even with a null setting.
                    if (h.setting == null) consumed = false;
                }
                return consumed;
            }
            default: {
                // Any action other than 0 requires an ItemRow holder.
                ItemRow h = (ItemRow) lay;
                boolean consumed = true;
                if (h.parent.multiSelect) {
                    if (h.item != null) h.parent.toggleGroupSelection(h.item);
                } else {
                    if (h.item != null) h.openMenu();
                    // This applies the same rule as the SettingRowView branch: only an empty row
                    // outside multi-select returns false.
                    if (h.item == null) consumed = false;
                }
                return consumed;
            }
        }
    }
}
