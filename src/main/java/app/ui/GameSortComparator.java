package app.ui;

import java.util.Comparator;

/**
 * Orders versions in the group sheet: most recently played first, ties by import time
 * (addedAt) newest first, as EntrySortComparator's "recent" mode does.
 */
public final class GameSortComparator implements Comparator<GameEntry> {
    public final GameLibraryView library;
    public final int kind;

    public GameSortComparator(GameLibraryView library, int kind) {
        this.library = library;
        this.kind = kind;
    }

    @Override
    public int compare(GameEntry a, GameEntry b) {
        int result = Long.compare(GameLibraryView.lastPlayed(library.game, b), GameLibraryView.lastPlayed(library.game, a));
        if (result == 0) {
            result = Long.compare(b.addedAt, a.addedAt);
        }
        return result;
    }
}
