/*
 * Tests the pause menu's "布局" choices. A moved A key is saved for both orientations of one game.
 * The "舒适竖屏" preset switches to portrait and removes only the portrait layout. "恢复默认", after its
 * confirmation, returns to landscape and clears the game's whole profile.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import app.ui.TouchPadView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Pause menu "布局" presets and "恢复默认". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class PadPresetTest {

    /**
     * Idles before the lookup so the newest dialog is showing, clicks the label's grandparent row,
     * then idles so the choice takes effect.
     */
    private static void pick(String text) {
        ShadowLooper.idleMainLooper();
        ((View) SettingsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void presetClearsItsOrientationsLayoutAndResetClearsTheGames() throws Exception {
        Game game = TouchPadTest.inGame();
        TouchPadView pad = game.touchPad;
        assertFalse(pad.portrait);
        // A moved A key, saved for both orientations of this game.
        pad.portrait = true;
        pad.keys.get(4).posX = 0.3f;
        pad.saveLayout();
        pad.portrait = false;
        pad.saveLayout();

        game.onBackPressed();
        pick("布局");
        pick("舒适竖屏");
        assertTrue(game.isPortrait());
        assertTrue(pad.portrait);
        assertNotEquals(0.3f, pad.keys.get(4).posX, 1e-4);
        // The preset removes only the ".padLayout.portrait" entry, and the landscape ".padLayout"
        // entry stays.
        assertFalse(game.settings.delegate.contains("g." + Game.idOf(game.romIndex) + ".padLayout.portrait"));
        assertTrue(game.settings.delegate.contains("g." + Game.idOf(game.romIndex) + ".padLayout"));

        game.onBackPressed();
        pick("布局");
        pick("恢复默认");
        // Reset acts only after its confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(game.isPortrait());
        assertFalse(pad.portrait);
        assertNotEquals(0.3f, pad.keys.get(4).posX, 1e-4);
        // After reset, no profile key remains for this game.
        assertFalse(game.settings.hasProfileKey(Game.idOf(game.romIndex)));
    }
}
