/*
 * Drives the touch pad layout editor that opens from the pause menu's settings. It edits keys on
 * the editor pad (game.gameList) by drag, scaling, adding, deleting, transparency, grid snap and
 * combos. It then saves per game and orientation and checks that the in-game pad (game.touchPad)
 * takes the result. Finally it exports the saved layout and imports an edited copy through
 * document intents answered with temporary files.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import app.ui.TouchPadView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Layout editor from the in-game settings: edit, save per game, export and import. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class PadEditorTest {

    /**
     * A back press opens the pause dialog, and its "设置" label's grandparent is the clickable row.
     * The "编辑按键布局" label's parent opens the editor. The looper is idled after each step so every
     * dialog is showing before the next lookup, and the newest dialog is returned as the editor.
     */
    private static Dialog openEditor(Game game) {
        game.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((View) SettingsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设置").getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((View) SettingsTest.find(settings.getWindow().getDecorView(), "编辑按键布局").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, String text) {
        SettingsTest.find(d.getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Down at the key's centre, a move by dx and dy, then up at the moved point, so the drag ends
     * where it moved.
     */
    private static void drag(TouchPadView pad, RectF from, float dx, float dy) {
        TouchPadTest.touch(pad, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        TouchPadTest.touch(pad, MotionEvent.ACTION_MOVE, from.centerX() + dx, from.centerY() + dy);
        TouchPadTest.touch(pad, MotionEvent.ACTION_UP, from.centerX() + dx, from.centerY() + dy);
    }

    @Test
    public void editSaveExportAndImportALayout() throws Exception {
        Game game = TouchPadTest.inGame();
        Dialog editor = openEditor(game);
        TouchPadView pad = game.gameList;
        // The editor pad must be in edit mode and laid out, since drags are measured against its
        // width.
        assertTrue(pad.editMode && pad.getWidth() > 0);

        // Drag moves the whole d-pad; "放大" grows it.
        float x0 = pad.keys.get(0).posX;
        drag(pad, pad.keyBounds(pad.keys.get(0)), 40, 0);
        // Key 3 moves with key 0 by 40 px turned into a fraction of the width. For example, on a
        // pad 1000 px wide it moves by 0.04.
        assertEquals(-4, pad.dragKey);
        assertEquals(x0 + 40f / pad.getWidth(), pad.keys.get(3).posX, 1e-4);
        click(editor, "放大");
        // After one "放大", key 2 has sizePercent 110.
        assertEquals(110, pad.keys.get(2).sizePercent);

        // Only added keys can be removed.
        click(editor, "删除");
        assertEquals("只能删除自己添加的按键", ShadowToast.getTextOfLatestToast());
        click(editor, "加按键");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Picking item 1 adds an eleventh key, and deleting the added key returns the pad to 10
        // keys.
        assertEquals(11, pad.keys.size());
        click(editor, "删除");
        assertEquals(10, pad.keys.size());

        // Add a turbo A key, make it faint and snap it to the grid.
        click(editor, "加连点");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The new turbo key is appended at index 10 and becomes the dragged key.
        assertEquals(10, pad.dragKey);
        assertTrue(pad.keys.get(10).turbo);
        click(editor, "透明度");
        AlertDialog alpha = ShadowAlertDialog.getLatestAlertDialog();
        // The seek bar is the second child of the row that holds the opacity label. Progress is
        // fed to its listener directly and takes effect once the positive button is pressed.
        SeekBar bar = (SeekBar) ((android.view.ViewGroup) SettingsTest.find(alpha.getWindow().getDecorView(), "不透明度  100").getParent()).getChildAt(1);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        alpha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(40, pad.keys.get(10).alphaPercent);
        click(editor, "▦ 网格");
        assertTrue(pad.snapToGrid);
        drag(pad, pad.keyBounds(pad.keys.get(10)), 33, 17);
        // With snapping on, posX times 20 is a whole number, so positions fall on a grid of
        // twentieths of the width.
        float gx = pad.keys.get(10).posX * 20f;
        assertEquals(Math.round(gx), gx, 1e-3);

        // A combo key holds A and B together.
        click(editor, "加组合键");
        AlertDialog combo = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(combo).clickOnItem(0);
        shadowOf(combo).clickOnItem(1);
        combo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Items 0 and 1 become bits 1 and 2 of the mask, and 1 | 2 gives 3.
        assertEquals(3, pad.keys.get(11).comboMask);

        // Saved per game and orientation; the in-game pad takes it at once.
        click(editor, "保存");
        // Saving closes the editor, which clears game.gameList.
        assertNull(game.gameList);
        // Layouts are stored under "g." plus the game's id plus the pad's orientation-specific key
        // for "padLayout".
        String key = "g." + Game.idOf(game.romIndex) + "." + pad.prefKey("padLayout");
        String saved = game.settings.delegate.getString(key, null);
        assertNotNull(saved);
        TouchPadView play = game.touchPad;
        // The in-game pad now has the 10 default keys plus the turbo key and the combo key.
        assertEquals(12, play.keys.size());
        assertEquals(40, play.keys.get(10).alphaPercent);
        RectF c = play.keyBounds(play.keys.get(11));
        TouchPadTest.touch(play, MotionEvent.ACTION_DOWN, c.centerX(), c.centerY());
        assertEquals(3, TouchPadTest.mask(game));
        TouchPadTest.touch(play, MotionEvent.ACTION_UP, c.centerX(), c.centerY());

        // Export writes the saved layout; importing an edited copy replaces it after confirming.
        editor = openEditor(game);
        ShadowActivity sa = shadowOf(game);
        // This change is made on the editor pad and never saved. The export is expected to carry
        // key 4's saved position from the in-game pad rather than 0.7.
        game.gameList.keys.get(4).posX = 0.7f;
        click(editor, "导出已保存布局");
        Intent create = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File out = File.createTempFile("pad", ".json");
        sa.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals(12, exported.getJSONArray("keys").length());
        // Index 2 of each key's array holds its posX.
        assertEquals(play.keys.get(4).posX, exported.getJSONArray("keys").getJSONArray(4).getDouble(2), 1e-4);

        // Dropping the turbo key's entry before import lets the test see the import replace the
        // layout on both pads.
        exported.getJSONArray("keys").remove(10);
        File in = File.createTempFile("pad", ".json");
        Files.write(in.toPath(), exported.toString().getBytes(StandardCharsets.UTF_8));
        click(editor, "导入布局");
        Intent open = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(in)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已导入按键布局", ShadowToast.getTextOfLatestToast());
        assertEquals(11, game.gameList.keys.size());
        assertEquals(11, game.touchPad.keys.size());
    }
}
