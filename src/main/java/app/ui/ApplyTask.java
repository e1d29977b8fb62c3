/*
 * Runs one memory-search step for the game and then reports the result. Kind 0 filters the current
 * search by value. Any other kind first stores value as the item's value width and then starts a
 * new search. Both paths show the returned message as a toast and reopen the memory-search view.
 */
package app.ui;

import cn.goose.soulgold.Game;

public final class ApplyTask implements Runnable {
    public final int kind;
    public final MemorySearch item;
    public final int value;
    public final Game game;

    public ApplyTask(MemorySearch item, int value, Game game) {
        this.kind = 1;
        this.item = item;
        this.value = value;
        this.game = game;
    }

    /**
     * Only the argument order tells this constructor apart from the one above, and it selects kind
     * 0 instead of kind 1.
     */
    public ApplyTask(Game game, MemorySearch item, int value) {
        this.kind = 0;
        this.game = game;
        this.item = item;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String message = CheatUtils.filterSearch(this.game, this.item, this.value, null);
                CheatUtils.showToast(this.game, message);
                CheatUtils.showMemorySearch(this.game);
                break;
            default:
                this.item.valueWidth = this.value;
                String result = CheatUtils.startSearch(this.game, this.item, null);
                CheatUtils.showToast(this.game, result);
                CheatUtils.showMemorySearch(this.game);
        }
    }
}
