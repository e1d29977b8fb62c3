/*
 * Tests the on-screen touch pad inside a running game. Key presses set bits of the input mask, the
 * d-pad yields one or two directions, and turbo keys toggle while held. Repeated near misses
 * become a pause-menu suggestion to move the key, which can be applied and undone. Touches go
 * straight to TouchPadView, and mask reads Game's private inputMask by reflection after each step.
 * The second test builds pads directly with portraitOverride forced and resets it to null in
 * finally.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import app.ui.CheatUtils;
import app.ui.KeyEntry;
import app.ui.TouchPadView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** On-screen pad in play and the pad's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class TouchPadTest {

    static Game inGame() throws Exception {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        // Starting a game attaches and lays out the pad; the idle lets posted layout run.
        game.startGame(Kit.rom("PAD"));
        ShadowLooper.idleMainLooper();
        return game;
    }

    /** The key mask updateCheatMask() hands to the core. */
    static int mask(Game game) throws Exception {
        // inputMask is private, so it is read by reflection and reflects the last value computed.
        java.lang.reflect.Field f = Game.class.getDeclaredField("inputMask");
        f.setAccessible(true);
        return f.getInt(game);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled once the synchronous dispatch has returned.
        e.recycle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void touchKeysDriveTheMaskTurboRepeatsAndMissesBecomeASuggestion() throws Exception {
        Game game = inGame();
        TouchPadView pad = game.touchPad;
        assertTrue(pad.getWidth() > 0);
        // The menu overlay sits on the pad's menu key.
        View menu = null;
        for (int i = 0; i < game.frameLayout.getChildCount(); i++) {
            View c = game.frameLayout.getChildAt(i);
            // The menu overlay is recognised only by its content description.
            if ("游戏菜单".contentEquals(String.valueOf(c.getContentDescription()))) menu = c;
        }
        assertEquals(Math.round(pad.keyBounds(pad.menuKey).left), menu.getLeft());
        Vibrator vib = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);

        // Index 4 of keys is the A key and index 0 the d-pad in the default layout.
        RectF a = pad.keyBounds(pad.keys.get(4));
        // Ten presses just left of A's drawn edge (inside its touch zone) are saved and make the
        // pause menu suggest moving the key.
        for (int i = 0; i < 10; i++) tap(pad, a.left - 3, a.centerY());
        // Entry 1 of key 4's stats counts the ten misses; entry 2 is below zero, matching taps
        // left of the key.
        float[] s = pad.hitStats.get(4);
        assertEquals(10f, s[1], 0f);
        assertTrue(s[2] < 0f);
        // The same stats are saved as JSON under the pad's own key, array "4" holding the count.
        JSONObject saved = new JSONObject(game.settings.getString(pad.prefKey("hitStats"), "{}"));
        assertEquals(10, saved.getJSONArray("4").getInt(1));
        touch(pad, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        // A centred press sets bit 0 (mask 1) and vibrates; the release clears the bit.
        assertEquals(1, mask(game));
        assertTrue(shadowOf(vib).isVibrating());
        touch(pad, MotionEvent.ACTION_UP, a.centerX(), a.centerY());
        assertEquals(0, mask(game));

        // D-pad: down-right gives two directions with "diagonal", the nearer one without.
        RectF d = pad.keyBounds(pad.keys.get(0));
        float off = d.width() * 0.3f;
        touch(pad, MotionEvent.ACTION_DOWN, d.centerX() + off, d.centerY() + off * 1.1f);
        // The press is 0.3 of the d-pad width right and 0.33 down. With diagonals on, bits 4 and 7
        // are set, giving mask 16 + 128 = 144.
        assertEquals((1 << 4) | (1 << 7), mask(game));
        touch(pad, MotionEvent.ACTION_UP, d.centerX() + off, d.centerY() + off);
        game.settings.edit().putBoolean("diagonal", false).apply();
        // loadLayout re-reads the pad preferences, picking up diagonal false.
        pad.loadLayout();
        touch(pad, MotionEvent.ACTION_DOWN, d.centerX() + off, d.centerY() + off * 1.1f);
        // y is 1.1 times x, so the vertical offset dominates and only bit 7 stays.
        assertEquals(1 << 7, mask(game));
        touch(pad, MotionEvent.ACTION_UP, d.centerX() + off, d.centerY() + off);

        // With "振动反馈" off a press does not buzz.
        game.settings.edit().putInt("quiet", 100).putBoolean("vibrate", false).apply();
        // loadSettings(true) applies the new values, and the 100 ms idle lets any running
        // vibration end.
        game.loadSettings(true);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(vib).isVibrating());
        // A turbo B key switches its bit on and off while held, at the "连点间隔" setting.
        KeyEntry turbo = new KeyEntry(5, true, 0.5f, 0.3f);
        // An added key on code 5 sets bit 1 (mask 2) while its turbo is on.
        pad.keys.add(turbo);
        RectF t = pad.keyBounds(turbo);
        touch(pad, MotionEvent.ACTION_DOWN, t.centerX(), t.centerY());
        assertFalse(shadowOf(vib).isVibrating());
        int on = mask(game);
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, mask(game));
        ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
        int off1 = mask(game);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The press set mask 2, it still held 2 at 60 ms, was 0 by 100 ms and 2 again by 200 ms,
        // so the bit flips every 100 ms here.
        assertEquals(2, on);
        assertEquals(0, off1);
        assertEquals(2, mask(game));
        touch(pad, MotionEvent.ACTION_UP, t.centerX(), t.centerY());
        // Releasing clears the bit whatever phase the turbo was in.
        assertEquals(0, mask(game));

        game.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Ten recorded misses make the pause menu show the A-key suggestion.
        View hint = SettingsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "按键建议：A 键经常按偏");
        assertNotNull(hint);

        // Applying the suggestion moves A left and saves it; the pause menu can undo that.
        float ax = pad.keys.get(4).posX;
        ((View) hint.getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        SettingsTest.find(game.frameLayout, "应用").performClick();
        ShadowLooper.idleMainLooper();
        // Applying moves A left, resets its miss count to 0 and stores the layout under the pad's
        // padLayout key.
        assertTrue(pad.keys.get(4).posX < ax);
        assertEquals(0f, pad.hitStats.get(4)[1], 0f);
        assertTrue(game.settings.contains(pad.prefKey("padLayout")));
        game.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((View) SettingsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "撤销上次按键调整").getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // Undo restores the earlier x within 1e-4 and removes the stored undo entry.
        assertEquals(ax, pad.keys.get(4).posX, 1e-4);
        assertFalse(game.settings.contains(pad.prefKey("padUndo")));
    }

    @Test
    public void layoutsAreKeptPerOrientationAndStatsFindTheirKey() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        try {
            // true forces a portrait pad whatever the window; the finally block sets it back to
            // null.
            TouchPadView.portraitOverride = true;
            TouchPadView port = new TouchPadView(game, false);
            assertTrue(port.portrait);
            // This adds an eleventh key with code 4, while posX is set on the built-in key at
            // index 4, not on the copy.
            port.keys.add(new KeyEntry(4, true, 0.5f, 0.5f));
            port.keys.get(4).posX = 0.3f;
            port.saveLayout();
            // The portrait layout is saved under its own key and leaves the landscape key absent.
            assertTrue(game.settings.delegate.contains("padLayout.portrait"));
            assertFalse(game.settings.delegate.contains("padLayout"));
            // A new portrait pad loads the saved 11-key layout.
            assertEquals(11, new TouchPadView(game, false).keys.size());

            TouchPadView.portraitOverride = false;
            TouchPadView land = new TouchPadView(game, false);
            assertEquals(10, land.keys.size());
            // The landscape pad keeps its 10 default keys and its own position for A.
            assertTrue(land.keys.get(4).posX != 0.3f);
            // A layout that lacks a built-in key is not used.
            game.settings.edit().putString("padLayout", "{\"keys\":[[4,0,0.1,0.1,100,100,0]]}").apply();
            land.loadLayout();
            // That layout holds one key, so loading it leaves the 10 defaults in place.
            assertEquals(10, land.keys.size());

            // Hit buckets: a code finds the built-in key before an added copy; the d-pad bucket
            // and unknown codes fall back to the d-pad.
            assertSame(port.keys.get(4), CheatUtils.findKey(port, 4));
            assertSame(port.keys.get(0), CheatUtils.findKey(port, -10));
            assertSame(port.keys.get(0), CheatUtils.findKey(port, 12));
        } finally {
            TouchPadView.portraitOverride = null;
        }
    }
}
