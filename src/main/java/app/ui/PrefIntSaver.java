/*
 * Stores each reported value in the game's settings under prefKey. Once the surface view exists,
 * it also reapplies the surface layout so the change shows at once.
 */
package app.ui;

import cn.goose.soulgold.Game;

public final class PrefIntSaver implements IntCallback {
    public final Game game;
    public final String prefKey;

    public PrefIntSaver(Game game, String prefKey) {
        this.game = game;
        this.prefKey = prefKey;
    }

    @Override
    public final void onValueChanged(int value) {
        PrefsEditor editor = (PrefsEditor) game.settings.edit();
        editor.putInt(prefKey, value);
        editor.apply();
        // Before the surface view exists, only the stored value changes.
        if (game.surfaceView != null) {
            game.updateSurfaceLayout();
        }
    }
}
