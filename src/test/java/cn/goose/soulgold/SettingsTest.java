/*
 * Drives the settings dialog as a player would and checks that each change reaches both the stored
 * preferences and the running Game's fields. find, in and drag locate controls by their visible
 * label text. They idle the main looper first so the dialog's views exist. drag reaches the
 * SeekBar that follows a label's row and calls its SeekLabelListener as a user change. Library
 * settings write unprefixed keys. Settings opened from a game's pause menu write keys under
 * "g.<game id>." for that game's profile, and the neutral button clears that profile.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import app.ui.PrefixedPreferences;
import app.ui.SeekLabelListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings screen: from the library, from the pause menu per game, and reset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SettingsTest {

    /**
     * Casts GamePlayTest.find's match to TextView; a matching view of another type would throw
     * ClassCastException.
     */
    static TextView find(View root, String text) {
        return (TextView) GamePlayTest.find(root, text);
    }

    /**
     * Idles first so posted dialog content is built, then fails with the label as the message when
     * no view shows that text.
     */
    private static View in(Dialog d, String text) {
        ShadowLooper.idleMainLooper();
        TextView t = find(d.getWindow().getDecorView(), text);
        assertNotNull(text, t);
        return t;
    }

    /** The slider under the row labelled label: a user drag to value. */
    private static void drag(Dialog d, String label, int value) {
        // The label sits in a row whose parent section holds the slider as the row's next sibling;
        // the lookup depends on that order.
        View row = (View) in(d, label).getParent();
        LinearLayout sec = (LinearLayout) row.getParent();
        SeekBar bar = (SeekBar) sec.getChildAt(sec.indexOfChild(row) + 1);
        SeekLabelListener l = (SeekLabelListener) shadowOf(bar).getOnSeekBarChangeListener();
        // Progress counts from the listener's base, so with a base of -100 a value of -30 becomes
        // progress 70; true marks it as a user change.
        l.onProgressChanged(bar, value - l.base, true);
    }

    /** Opens the settings from the pause menu of the running game. */
    private static AlertDialog settingsFromPauseMenu(Game game) {
        // Back during play opens the pause sheet rather than leaving the game.
        game.onBackPressed();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((View) in(sheet, "设置").getParent().getParent()).performClick();
        // A second of looper time lets a delayed opening of the settings dialog run before the
        // latest dialog is taken.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void librarySettingsChangeASwitchASliderAndAValueRow() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        ((View) find(game.getWindow().getDecorView(), "⚙ 设置")).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Opening settings from the library pauses the game.
        assertTrue(game.paused);
        // The neutral button resets a game's profile, so it is hidden when no game owns the
        // settings.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // delegate is the raw store under the profile wrapper; library settings land here without
        // any prefix.
        SharedPreferences raw = game.settings.delegate;

        TextView tab = (TextView) in(d, "倍速与回溯");
        tab.performClick();
        // The selected tab takes the theme colour as its text colour.
        assertEquals(game.getThemeColor(), tab.getCurrentTextColor());

        ((Switch) in(d, "长按加速")).setChecked(true);
        assertTrue(raw.getBoolean("holdBoost", false));
        assertTrue(game.holdBoost);

        drag(d, "音量", 40);
        assertEquals(40, raw.getInt("volume", -1));
        assertEquals(40, game.volume);
        // The row's second child is the value label, which the same drag sets to "40%".
        assertEquals("40%", ((TextView) ((ViewGroup) in(d, "音量").getParent()).getChildAt(1)).getText().toString());

        ((View) in(d, "画面滤镜").getParent()).performClick();
        // Picks the second entry of the filter choice list; the value row then shows
        // filterNames[1].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, raw.getInt("filter", -1));
        assertEquals(1, game.filterIndex);
        assertNotNull(find(d.getWindow().getDecorView(), game.filterNames[1]));

        // Switches whose listener writes only the pref are shown from the pref when reopened.
        ((Switch) in(d, "60 帧显示")).setChecked(true);
        // The negative button closes the dialog and unpauses the game.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(game.paused);
        // showSettings builds a new dialog, so the switch's state can only come from the stored
        // pref.
        game.showSettings();
        assertTrue(((Switch) in(ShadowAlertDialog.getLatestAlertDialog(), "60 帧显示")).isChecked());
    }

    @Test
    public void pauseMenuSettingsStayWithTheirGame() throws Exception {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        int first = Kit.rom("FIRST"), second = Kit.rom("SECOND");
        // idOf gives the id used in the per-game prefix "g.<id>.".
        String key = Game.idOf(first);
        game.startGame(first);
        AlertDialog d = settingsFromPauseMenu(game);
        // Settings reached from the pause menu switch the wrapper to this game's profile.
        assertEquals(key, game.settings.profileName);
        assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // Holding R2 (快进（按住）) speeds the game up only with 长按加速 on; turning it off ends that.
        KeyEvent r2 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2);
        game.dispatchKeyEvent(r2);
        assertEquals(1f, game.gameSpeed, 0f);
        ((Switch) in(d, "长按加速")).setChecked(true);
        game.dispatchKeyEvent(r2);
        assertEquals(2f, game.gameSpeed, 0f);
        ((Switch) in(d, "长按加速")).setChecked(false);
        // Turning the switch off drops the speed at once, while R2 is still down.
        assertEquals(1f, game.gameSpeed, 0f);
        ((Switch) in(d, "长按加速")).setChecked(true);
        ((View) in(d, "屏幕方向").getParent()).performClick();
        // Item 1 of the orientation list makes the game portrait, as isPortrait checks below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        drag(d, "画面垂直位置（竖屏）", -30);
        SharedPreferences raw = game.settings.delegate;
        // Per-game changes exist only under the game's prefix; the unprefixed holdBoost key is
        // never written.
        assertTrue(raw.getBoolean("g." + key + ".holdBoost", false));
        assertFalse(raw.contains("holdBoost"));
        assertEquals(1, raw.getInt("g." + key + ".orientation", -1));
        assertEquals(-30, raw.getInt("g." + key + ".portraitOffsetY", 0));
        assertTrue(game.isPortrait());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        game.onBackPressed();
        ((View) in(ShadowDialog.getLatestDialog(), "返回游戏库").getParent().getParent()).performClick();
        // Leaving for the library finishes asynchronously, so this idles and sleeps up to 500
        // times 20 ms, about 10 s, until inGame clears.
        for (int i = 0; i < 500 && game.inGame; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse(game.inGame);
        game.startGame(second);
        // The second game has no keys of its own, so it gets the defaults: no hold boost and not
        // portrait.
        assertFalse(game.holdBoost);
        assertFalse(game.isPortrait());
    }

    @Test
    public void resetRemovesOnlyThisGamesSettings() throws Exception {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        int first = Kit.rom("FIRST"), second = Kit.rom("SECOND");
        String key = Game.idOf(first), other = Game.idOf(second);
        // Seeds the raw store with a library filter of 1, this game's filter 3 and hold boost, and
        // another game's filter 2.
        game.settings.delegate.edit().putInt("filter", 1).putInt("g." + key + ".filter", 3)
                .putInt("g." + other + ".filter", 2).putBoolean("g." + key + ".holdBoost", true).commit();
        game.startGame(first);
        // While the game runs, its own values win over the library ones.
        assertEquals(3, game.filterIndex);
        assertTrue(game.holdBoost);
        AlertDialog d = settingsFromPauseMenu(game);
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        PrefixedPreferences s = game.settings;
        // Reset drops only this game's prefixed keys. The other game's filter stays 2, and this
        // game falls back to the library filter 1 and no hold boost.
        assertFalse(s.hasProfileKey(key));
        assertEquals(2, s.delegate.getInt("g." + other + ".filter", -1));
        assertEquals(1, game.filterIndex);
        assertFalse(game.holdBoost);
        // After the reset the game is no longer paused, and a toast confirms it.
        assertFalse(game.paused);
        assertEquals("已恢复默认", ShadowToast.getTextOfLatestToast());
    }
}
