/*
 * Slider and reorder callback for Game settings. mode picks which setting an int value updates,
 * storing it in a Game field where one exists and always in settings. onReorder saves the slot
 * order for the current game.
 */
package app.ui;

import cn.goose.soulgold.Game;

public final class SettingValueListener implements IntCallback, OrderListener {
    public final int mode;
    public final Game game;
    public SettingValueListener(Game game, int mode) {
        this.mode = mode;
        this.game = game;
    }
    @Override
    public void onValueChanged(int value) {
        Game g = game;
        switch (mode) {
            case 0: {
                g.buttonOpacity = value;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putInt("opacity", value);
                editor.apply();
                // Overlays are re-laid out and redrawn so the new opacity shows at once; this is
                // skipped while emulator2 is null.
                if (g.emulator2 != null) { g.emulator2.layoutOverlays(); g.emulator2.invalidate(); }
                break;
            }
            case 1: {
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putInt("vibrateLevel", value);
                // The level is only stored here; no Game field is updated for it.
                editor.apply();
                // vibrateEnabled is set by the vibrate switch in SettingToggleListener mode 0, so
                // this preview buzz only happens when vibration is on.
                if (g.vibrateEnabled) g.vibrate();
                break;
            }
            case 2: {
                g.volume = value;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putInt("volume", value);
                editor.apply();
                break;
            }
            case 3: {
                g.keyRepeatDelay = value;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                // keyRepeatDelay is stored under the key "quiet", so code reading it must use that
                // key.
                editor.putInt("quiet", value);
                editor.apply();
                break;
            }
            case 4: {
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                // rewindSeconds is only persisted; no Game field changes.
                editor.putInt("rewindSeconds", value);
                editor.apply();
                break;
            }
            // Any mode above 4 sets holdRate, stored as a float: 3 becomes 3.0f.
            default: {
                g.holdRate = (float)value;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putFloat("holdRate", g.holdRate);
                editor.apply();
                break;
            }
        }
    }
    @Override
    public void onReorder(int[] newOrder) {
        // The order is saved under game.romIndex, so romIndex must point at the game whose slots
        // were reordered.
        CheatUtils.saveSlotOrder(game, game.romIndex, newOrder);
    }
}
