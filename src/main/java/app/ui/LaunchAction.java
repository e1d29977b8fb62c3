package app.ui;

/**
 * Starts a game once its launch transition has finished.
 * Kind 0: owner is the GameLibraryView; the console-style transition has already removed its
 * overlay. Kind 1: owner is the PreDrawLayoutListener of the cart-insert animation; its container
 * is removed from the library overlay here.
 * Either way the library's transitioning flag is cleared, since nothing else resets it.
 */
public final class LaunchAction implements Runnable {
    public final Object owner;
    public final int gameId;
    public final int kind;

    public LaunchAction(Object owner, int gameId, int kind) {
        this.owner = owner;
        this.gameId = gameId;
        this.kind = kind;
    }

    @Override
    public void run() {
        GameLibraryView library;
        if (kind == 1) {
            PreDrawLayoutListener listener = (PreDrawLayoutListener) owner;
            library = listener.host;
            if (library.overlay != null) {
                library.overlay.removeView(listener.root);
            }
        } else {
            library = (GameLibraryView) owner;
        }
        library.transitioning = false;
        library.game.launchGame(gameId, true);
    }
}
