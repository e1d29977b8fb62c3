/*
 * Handles taps on an ItemRow, with kind picking the behaviour. Kind 0 opens the import menu only
 * for an empty row, and kind 1 opens the row's menu only for a filled row. Any other kind toggles
 * group selection in multi-select mode, or otherwise taps the item. An empty row falls back to the
 * import menu, except in multi-select mode, where it does nothing.
 */
package app.ui;

import android.view.View;

public final class RowClickListener implements View.OnClickListener {
    public final int kind;
    public final ItemRow owner;

    public RowClickListener(ItemRow owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                if (this.owner.item == null) {
                    this.owner.parent.showImportMenu();
                    break;
                }
                break;
            case 1:
                if (this.owner.item != null) {
                    this.owner.openMenu();
                    break;
                }
                break;
            default:
                GameLibraryView parentWidget = this.owner.parent;
                if (parentWidget.multiSelect) {
                    if (this.owner.item != null) {
                        parentWidget.toggleGroupSelection(this.owner.item);
                        break;
                    }
                    break;
                }
                if (this.owner.item != null) {
                    this.owner.onTap();
                    break;
                }
                parentWidget.showImportMenu();
                break;
        }
    }
}
