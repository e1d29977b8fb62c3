/*
 * Robolectric test of gamepad input in a running game. Key events carrying device id 7 go through
 * Game.dispatchKeyEvent, and the resulting button mask is read with TouchPadTest.mask. A binding
 * is made through the settings' binding dialog. The device is then removed through the watcher
 * stored in Game's private inputWatcher field, and the bindings are reset with the dialog's
 * neutral button. Each step depends on the one before: X is still held when the device goes away.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import app.ui.InputDeviceWatcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Gamepad keys, "按键绑定" and a disconnecting controller. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class ControllerTest {

    private static KeyEvent key(int action, int code, int device) {
        // The KeyEvent constructor that takes a device id, with down time, event time, repeat
        // count, meta state and scan code all 0.
        return new KeyEvent(0, 0, action, code, 0, 0, device, 0);
    }

    private static void press(Game game, int code, int device) {
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, device));
    }

    private static void release(Game game, int code, int device) {
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, device));
    }

    private static AlertDialog bindingList(Game game) {
        game.showSettings();
        ShadowLooper.idleMainLooper();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((View) SettingsTest.find(settings.getWindow().getDecorView(), "手柄按键绑定").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void boundKeysReachTheMaskUntilResetOrDisconnect() throws Exception {
        Game game = TouchPadTest.inGame();
        press(game, KeyEvent.KEYCODE_BUTTON_A, 7);
        assertEquals(1, TouchPadTest.mask(game));
        release(game, KeyEvent.KEYCODE_BUTTON_A, 7);
        assertEquals(0, TouchPadTest.mask(game));

        // Bind X to B: it works at once, and the standard layout no longer applies.
        shadowOf(bindingList(game)).clickOnItem(5);
        AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
        bind.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 7));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" → B"));
        assertEquals(5, game.settings.getInt("controller.key." + KeyEvent.KEYCODE_BUTTON_X, -1));
        press(game, KeyEvent.KEYCODE_BUTTON_A, 7);
        assertEquals(0, TouchPadTest.mask(game));
        press(game, KeyEvent.KEYCODE_BUTTON_X, 7);
        assertEquals(2, TouchPadTest.mask(game));

        // A controller that goes away drops its held keys (the watcher Game registers).
        java.lang.reflect.Field w = Game.class.getDeclaredField("inputWatcher");
        w.setAccessible(true);
        ((InputDeviceWatcher) w.get(game)).onInputDeviceRemoved(7);
        assertEquals(0, TouchPadTest.mask(game));

        // "恢复默认" clears the bindings: A is A again.
        bindingList(game).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        press(game, KeyEvent.KEYCODE_BUTTON_X, 7);
        assertEquals(0, TouchPadTest.mask(game));
        press(game, KeyEvent.KEYCODE_BUTTON_A, 7);
        assertEquals(1, TouchPadTest.mask(game));
    }
}
