/*
 * When an input device is removed or changed, drops its entries, keyed by device id, from the
 * game's cheatBits and extraBits, then recomputes the combined mask through updateCheatMask. Added
 * devices are ignored.
 */
package app.ui;

import android.hardware.input.InputManager;

import cn.goose.soulgold.Game;

public final class InputDeviceWatcher implements InputManager.InputDeviceListener {
    public final Game game;

    public InputDeviceWatcher(Game game)
    {
        this.game = game;
    }

    @Override
    public final void onInputDeviceAdded(int deviceId)
    {
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId)
    {
        Game g = this.game;
        g.cheatBits.remove(Integer.valueOf(deviceId));
        g.extraBits.remove(Integer.valueOf(deviceId));
        g.updateCheatMask();
    }

    @Override
    public final void onInputDeviceChanged(int deviceId)
    {
        // A change is handled as a removal, so that device's stored bits are cleared.
        this.onInputDeviceRemoved(deviceId);
    }
}
