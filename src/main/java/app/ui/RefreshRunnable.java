/*
 * Calls enterSelection with the stored slot on the static GameLibraryView.instance; when no
 * instance is set, run does nothing.
 */
package app.ui;

// 把 slot 交给当前的 GameLibraryView 实例(若有)
public final class RefreshRunnable implements Runnable {
    public final int slot;

    public RefreshRunnable(int slot) {
        this.slot = slot;
    }

    @Override
    public void run() {
        GameLibraryView view = GameLibraryView.instance;
        if (view != null) view.enterSelection(slot);
    }
}
