/*
 * Click handler for a SettingRowView. Action 0 toggles group selection in multi-select mode or
 * otherwise restores the row's slot. Any other action opens the game menu for that slot. A row
 * whose setting is null does nothing.
 */
package app.ui;

import android.view.View;

public final class SlotClickListener implements View.OnClickListener {
    public final int action;
    public final SettingRowView holder;
    public SlotClickListener(SettingRowView holder, int action) {
        this.action = action;
        this.holder = holder;
    }
    @Override
    public final void onClick(View v) {
        SettingRowView h = holder;
        switch (action) {
            case 0: {
                // In multi-select a tap never restores a slot, even when setting is null.
                if (h.page.multiSelect) {
                    if (h.setting != null) h.page.toggleGroupSelection(h.setting);
                    break;
                }
                if (h.setting != null) h.page.game.restoreSlot(h.setting.slot, true);
                break;
            }
            default: {
                if (h.setting != null) GameLibraryView.showGameMenu(h.page.game, h.setting.slot);
                break;
            }
        }
    }
}
