/*
 * Exercises save-state slot files and drag-to-reorder slot lists, both in the library's 即时存档
 * dialog and in the pause strip of a running game. sgslot builds a slot file the importer accepts:
 * a JSON object naming the format and game and carrying the state as Base64 with its lowercase hex
 * SHA-256. touch sends one MotionEvent straight to a view so that drags can be stepped. Each
 * drag's result is read back from the "library" preferences under "slotOrder.<game key>".
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.ui.CheatUtils;
import app.ui.DragReorderLayout;
import app.ui.RomLibrary;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SlotFilesTest {

    static byte[] sgslot(String game, byte[] state) throws Exception {
        StringBuilder sha = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters; b & 0xff keeps negative bytes from
        // sign-extending into "ffffff..".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(state)) sha.append(String.format("%02x", b & 0xff));
        return new JSONObject().put("format", "goose-gba-state").put("game", game).put("requiresEditor", false)
                .put("stateBase64", Base64.encodeToString(state, Base64.NO_WRAP)).put("stateSha256", sha).toString().getBytes();
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and meta state is 0, so each call is a single-pointer event
        // at (x, y).
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void slotFilesAreImportedExportedAndReordered() throws Exception {
        KeyStoreStandIn.install();
        // Two library entries; the slot steps below use Alpha, whose 102 appears padded in its
        // game key user_00000000102.
        Kit.saved("[" + LibraryBrowseTest.entry(100, "Quest", "gba", "AQSE", 1) + "," + LibraryBrowseTest.entry(102, "Alpha", "gb", null, 3) + "]");
        Game game = Kit.start();
        View root = game.getWindow().getDecorView();
        Kit.menu(root, "Alpha");
        Kit.clickInDialog("即时存档");
        Kit.near(Kit.dialog(), "槽 2", "导入");
        // The expected request code for importing into slot 2 is 200000 + 2 * 10 + 2 = 200022.
        assertEquals(200000 + 2 * 10 + 2, shadowOf(game).peekNextStartedActivityForResult().requestCode);
        byte[] state = new byte[64];
        state[20] = 7;
        // The file names Alpha's game key, so its state goes into slot 2 and a toast confirms it.
        Kit.answer(game, Kit.uri("a.sgslot", sgslot("user_00000000102", state)));
        assertEquals("已导入到槽 2", ShadowToast.getTextOfLatestToast());

        Kit.menu(root, "Alpha");
        Kit.clickInDialog("即时存档");
        Kit.near(Kit.dialog(), "槽 2", "导出");
        File out = Kit.file("out.sgslot", new byte[0]);
        Kit.answer(game, android.net.Uri.fromFile(out));
        // The export is JSON that names the game and, unlike the imported file, also carries the
        // slot number.
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(out.toPath())));
        assertEquals("user_00000000102", exported.getString("game"));
        assertEquals(2, exported.getInt("slot"));

        Kit.menu(root, "Alpha");
        Kit.clickInDialog("即时存档");
        DragReorderLayout list = Kit.first(Kit.dialog(), DragReorderLayout.class);
        assertEquals(2, CheatUtils.getSlotOrder(game, 102)[0]); // filled slots first until the player drags
        int h = list.getChildAt(0).getHeight();
        assertTrue(h > 0);
        // The press is at the middle of the first row. Idling after it lets the hold start the
        // drag before the move.
        touch(list, MotionEvent.ACTION_DOWN, 20, h / 2f);
        Kit.idle();
        touch(list, MotionEvent.ACTION_MOVE, 20, h * 2.6f);
        touch(list, MotionEvent.ACTION_UP, 20, h * 2.6f);
        // Before the drag, slot 2 led the order. Dropping it 2.6 row heights down puts it after
        // slots 0 and 1, so the saved order is 0 to 9 in sequence.
        assertEquals("0,1,2,3,4,5,6,7,8,9", game.getSharedPreferences("library", 0).getString("slotOrder.user_00000000102", null));

        // Held on a row's button and lifted without a move, the drag still ends.
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // A row's last child is its button. Its centre is offset by the row's position because the
        // touch is sent to the list.
        View button = row.getChildAt(row.getChildCount() - 1);
        float bx = row.getLeft() + button.getLeft() + button.getWidth() / 2f, by = row.getTop() + button.getTop() + button.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, bx, by);
        Kit.idle();
        assertTrue(list.dragging);
        touch(list, MotionEvent.ACTION_UP, bx, by);
        assertFalse(list.dragging);

        // Held at the top edge, each move scrolls one step and a frame adds one step more, not one per move.
        View content = (View) list.getParent();
        touch(list, MotionEvent.ACTION_DOWN, 20, 2);
        Kit.idle();
        touch(list, MotionEvent.ACTION_MOVE, 20, 2);
        touch(list, MotionEvent.ACTION_MOVE, 20, 2);
        // Two moves at the top edge scrolled two steps, so half the scroll is one step, negative
        // because the content scrolls up.
        int step = content.getScrollY() / 2;
        assertTrue(step < 0);
        long due = SystemClock.uptimeMillis() + 16;
        while (SystemClock.uptimeMillis() < due) shadowOf(Looper.getMainLooper()).runToNextTask();
        // One 16 ms frame of queued tasks adds exactly one more step: with a step of -10, the
        // scroll goes from -20 to -30.
        assertEquals(3 * step, content.getScrollY());
        touch(list, MotionEvent.ACTION_UP, 20, 2);
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void pauseStripCardsAreDraggedThroughTheScrollingStrip() throws Exception {
        GamePlayTest play = new GamePlayTest();
        play.start();
        play.play();
        Game game = play.game;
        // A full back key press opens the pause strip.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Kit.idle();
        DragReorderLayout strip = Kit.first(Kit.dialog(), DragReorderLayout.class);
        View scroll = (View) strip.getParent();
        // y is mid-height of the second card; edge is the last pixel column of the scroller.
        float y = strip.getChildAt(1).getHeight() / 2f, edge = scroll.getWidth() - 1;
        // The touch goes to the scrolling parent, 30 px inside card 1, so the scroller has to pass
        // the drag on to the strip.
        touch(scroll, MotionEvent.ACTION_DOWN, strip.getChildAt(1).getLeft() + 30, y);
        Kit.idle();
        touch(scroll, MotionEvent.ACTION_MOVE, edge, y);
        touch(scroll, MotionEvent.ACTION_MOVE, edge, y);
        assertTrue(strip.dragging);
        // Two moves held at the right edge start the drag and scroll the strip rightward.
        assertTrue(scroll.getScrollX() > 0);
        Kit.idle();
        touch(scroll, MotionEvent.ACTION_UP, edge, y);
        // Slot 1 moves from second to fifth place, and the order is stored under the game's
        // RomLibrary key.
        assertEquals("0,2,3,4,1,5,6,7,8,9", game.getSharedPreferences("library", 0).getString("slotOrder." + RomLibrary.getKey(play.id), null));
        play.stop();
    }
}
