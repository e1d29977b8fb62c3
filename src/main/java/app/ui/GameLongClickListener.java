package app.ui;

import android.view.View;
import android.view.ViewParent;

/**
 * Long press on a library grid card (kind 2). In multi-select it toggles the entry; otherwise it
 * opens the menu of the row holding the card (group sheet or game menu), or the game menu.
 */
public final class GameLongClickListener implements View.OnLongClickListener {
    public final CardContainer container;
    public final GameEntry entry;
    public final int kind;

    public GameLongClickListener(CardContainer container, GameEntry entry, int kind) {
        this.container = container;
        this.entry = entry;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View v) {
        GameLibraryView library = container.owner;
        if (library.multiSelect) {
            library.toggleGroupSelection(entry);
            return true;
        }
        ViewParent parent = container.getParent();
        if (parent instanceof ItemRow) {
            ((ItemRow) parent).openMenu();
        } else {
            GameLibraryView.showGameMenu(library.game, entry.slot);
        }
        return true;
    }
}
