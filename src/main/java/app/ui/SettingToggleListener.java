/*
 * One listener class serves many switches, and the mode fixed at construction chooses what a flip
 * does. Modes 0 to 10 cast owner to Game and store the new checked state as a boolean under a
 * per-mode key. Most write to the game's settings through a PrefsEditor, while mode 6 writes to
 * the core loader's prefs. Some modes also update a live field or view so the change shows at
 * once. Any other mode ignores the checked state and runs owner as a Runnable.
 */
package app.ui;

import android.widget.CompoundButton;

import cn.goose.soulgold.Game;

/**
 * owner must match mode: a Game for modes 0 to 10 and a Runnable otherwise, or the cast throws
 * ClassCastException on the first toggle.
 */
public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object owner;
    public SettingToggleListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0: {
                Game g = (Game)owner;
                // vibrateEnabled mirrors the vibrate switch, and SettingValueListener mode 1 checks
                // it before its preview buzz.
                g.vibrateEnabled = isChecked;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("vibrate", isChecked);
                editor.apply();
                // The vibration fires only when the switch is turned on, never when it is turned
                // off.
                if (isChecked) g.vibrate();
                break;
            }
            case 1: {
                Game g = (Game)owner;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("fps60", isChecked);
                editor.apply();
                break;
            }
            case 2: {
                Game g = (Game)owner;
                // The field is set as well as the stored key, so the running game uses the new
                // value without rereading settings.
                g.keepPitchOnFastForward = isChecked;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("normalAudio", isChecked);
                editor.apply();
                break;
            }
            case 3: {
                Game g = (Game)owner;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("rewindEnabled", isChecked);
                editor.apply();
                break;
            }
            case 4: {
                Game g = (Game)owner;
                g.holdBoost = isChecked;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("holdBoost", isChecked);
                editor.apply();
                // Turning hold boost off also calls setFastForward(false), so fast forward is not
                // left on.
                if (!isChecked) g.setFastForward(false);
                break;
            }
            case 5: {
                Game g = (Game)owner;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("reduceMotion", isChecked);
                editor.apply();
                break;
            }
            case 6: {
                Game g = (Game)owner;
                // This key goes to the core loader's prefs, not to g.settings like the other
                // modes.
                g.coreLoader.prefs.edit().putBoolean("mobile", isChecked).apply();
                break;
            }
            case 7: {
                Game g = (Game)owner;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("quickStart", isChecked);
                editor.apply();
                break;
            }
            case 8: {
                Game g = (Game)owner;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("showHitZones", isChecked);
                editor.apply();
                // With emulator2 null, only the stored value changes.
                if (g.emulator2 != null) {
                    g.emulator2.showHitZones = isChecked;
                    g.emulator2.invalidate();
                }
                break;
            }
            case 9: {
                Game g = (Game)owner;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("diagonal", isChecked);
                editor.apply();
                // loadLayout runs after apply, so the layout is rebuilt once the new diagonal
                // value has been written.
                if (g.emulator2 != null) g.emulator2.loadLayout();
                break;
            }
            case 10: {
                Game g = (Game)owner;
                PrefsEditor editor = (PrefsEditor) g.settings.edit();
                editor.putBoolean("keysHighRefresh", isChecked);
                editor.apply();
                // applyDisplayMode is called after the key is written.
                g.applyDisplayMode();
                break;
            }
            default: {
                ((Runnable)owner).run();
                break;
            }
        }
    }
}
