/*
 * Robolectric tests of the cheat features against a running core: the cheat list dialog, the add
 * dialog's format checks, a memory search that ends in a saved code, the static code normaliser,
 * filter rounds on MemorySearch, and saved codes of each format writing core RAM. Setup and
 * teardown come from a GamePlayTest instance, so each test starts with quest.gba imported. Dialogs
 * are driven by their visible text and hints. Results are checked by reading the core's snapshot
 * at bus addresses. After each dialog step, resume closes the dialog and waits for frames, so an
 * applied code has been written before RAM is read.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import app.ui.CheatUtils;
import app.ui.GameCoverView;
import app.ui.MemorySearch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class CheatTest {
    /**
     * Bus addresses read through ram. The assertions below show KEYS holding the button mask and
     * COUNTER a value that rises every frame.
     */
    private static final int KEYS = 0x02000000, COUNTER = 0x02000004;
    /**
     * A GamePlayTest used as a helper. Its start builds the activity and imports quest.gba, its
     * stop ends and joins the game thread, and its play and importRom serve the tests here.
     */
    private final GamePlayTest run = new GamePlayTest();
    private Game game;

    @Before
    public void start() throws Exception {
        run.start();
        game = run.game;
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    /** u32 at a work-RAM bus address of the running core (GBA EWRAM or GB WRAM). */
    private static int ram(int address) {
        // Game.snapshot() is called on every read. Addresses at or above 0x02000000 map to 135168
        // plus their offset from 0x02000000, and the rest to 17408 plus their offset from 0xC000.
        // For example, COUNTER 0x02000004 reads at 135172 and GB 0xC134 reads at 17716.
        byte[] s = Game.snapshot();
        return CheatUtils.readInt32(address >= 0x02000000 ? 135168 + address - 0x02000000 : 17408 + address - 0xC000, s);
    }

    /**
     * Depth-first, pre-order search. It returns the view itself if it matches, otherwise the first
     * match among its children in child order, or null when nothing in the tree matches.
     */
    private static View first(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void tap(Dialog d, String text) {
        // The text usually sits in a label inside a clickable row, so the loop climbs parents
        // until it reaches a view with a click listener.
        View v = GamePlayTest.find(d.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling the main looper for one simulated second lets work posted by the click run before
        // the caller asserts, including posts delayed up to that long.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void tap(String text) {
        tap(ShadowDialog.getLatestDialog(), text);
    }

    /**
     * Finds an input by its exact hint in the latest dialog's view tree, or returns null when no
     * EditText has that hint.
     */
    private static EditText field(String hint) {
        return (EditText) first(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
    }

    private static boolean shows(Dialog d, String text) {
        return GamePlayTest.find(d.getWindow().getDecorView(), text) != null;
    }

    /** Leaves the dialog and waits for frames to run. */
    private static void resume(Runnable leave) throws Exception {
        leave.run();
        // The counter is read after leave runs, and the wait needs more than five further frames.
        // That way a code switched on or off has been applied by the core before RAM is checked.
        int from = GamePlayTest.counter();
        GamePlayTest.waitFor(() -> GamePlayTest.counter() > from + 5);
    }

    @Test
    public void theCheatListSwitchesEditsAndDeletesCodes() throws Exception {
        // Seeds one stored code under the game's cheats key as JSON with name, code, fmt and on.
        // fmt 2 is the address:value format that the add dialog's "内存代码" choice also saves.
        game.settings.edit().putString(Game.cheatsKey(run.id),
                "[{\"name\":\"帧数\",\"code\":\"02000004:00000007\",\"fmt\":2,\"on\":false}]").apply();
        // From the library's game menu: the stored code, no memory search outside a game.
        game.buildLayout();
        ShadowLooper.idleMainLooper();
        // A long press on the library card opens the game menu. That menu reaches the cheat list
        // before any game is running, which is why the memory-search row is absent there.
        Kit.first(game.getWindow().getDecorView(), GameCoverView.class).performLongClick();
        tap("金手指");
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(shows(list, "帧数") && shows(list, "02000004:00000007"));
        assertFalse(shows(list, "⌕ 内存搜索"));
        list.cancel();
        // In the game, from the pause menu: the switch locks the value at once.
        run.play();
        assertTrue(ram(COUNTER) > 5);
        game.onBackPressed();
        tap("金手指");
        list = ShadowDialog.getLatestDialog();
        assertTrue(shows(list, "⌕ 内存搜索"));
        // The first Switch in the list is the stored code's toggle. Turning it on makes the core
        // keep writing 7 to COUNTER, so after more frames the counter still reads exactly 7.
        first(list.getWindow().getDecorView(), v -> v instanceof Switch).performClick();
        resume(list::cancel);
        assertEquals(7, ram(COUNTER));
        // Tapping the row edits the code, "删除" removes it and the counter runs free again.
        game.onBackPressed();
        tap("金手指");
        list = ShadowDialog.getLatestDialog();
        tap(list, "帧数");
        // Saving the edited text stores and enables it in one step, so the locked value moves from
        // 7 to 9.
        field("每行一条代码").setText("02000004:00000009");
        tap("保存并启用");
        assertTrue(shows(list, "02000004:00000009"));
        resume(list::cancel);
        assertEquals(9, ram(COUNTER));
        game.onBackPressed();
        tap("金手指");
        list = ShadowDialog.getLatestDialog();
        tap(list, "帧数");
        tap("删除");
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(shows(list, "帧数"));
        resume(list::cancel);
        // Once the code is deleted, the counter runs past 9 again. The stored list becomes an
        // empty JSON array rather than being removed.
        assertTrue(ram(COUNTER) > 9);
        assertEquals("[]", game.settings.getString(Game.cheatsKey(run.id), null));
    }

    @Test
    public void theAddDialogRefusesABadCodeAndSavesAGoodOneEnabled() throws Exception {
        run.play();
        game.onBackPressed();
        tap("金手指");
        Dialog list = ShadowDialog.getLatestDialog();
        tap("＋ 添加作弊码");
        Dialog add = ShadowDialog.getLatestDialog();
        // With the GB format chosen, the help text for that format is shown, and the address:value
        // line does not fit it. Saving is therefore refused with the field error, and the dialog
        // stays open.
        tap("GB 金手指");
        assertTrue(shows(add, Game.cheatFormatHelp[0] + "\n多条代码每行一条，一条金手指可以有多行"));
        field("名称（可不填）").setText("锁帧");
        EditText code = field("每行一条代码");
        code.setText("02000004:0000002A");
        tap("保存并启用");
        assertEquals("格式不对，请对照下方说明", String.valueOf(code.getError()));
        assertTrue(add.isShowing());
        // Switching to "内存代码" makes the same line valid. 0x2A is 42, the value the counter is then
        // held at.
        tap("内存代码");
        tap("保存并启用");
        assertFalse(add.isShowing());
        assertEquals("金手指已保存并启用", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(list, "锁帧"));
        JSONObject saved = new JSONArray(game.settings.getString(Game.cheatsKey(run.id), "[]")).getJSONObject(0);
        assertEquals(2, saved.getInt("fmt"));
        assertTrue(saved.getBoolean("on"));
        resume(list::cancel);
        assertEquals(42, ram(COUNTER));
    }

    @Test
    public void aMemorySearchByValueEndsInASavedCheat() throws Exception {
        run.play();
        // The bit set by the A button is taken from KEY_BITS index 4; the whole mask value then
        // serves as the number to search for.
        int a = 1 << app.ui.TouchPadView.KEY_BITS[4];
        game.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        GamePlayTest.waitFor(() -> ram(KEYS) == a);
        // Pausing releases the key, but the parked core keeps the last frame's mask.
        game.onBackPressed();
        tap("内存搜索");
        tap("开始 32 位搜索");
        field("初始数值（游戏里看到的数）").setText(String.valueOf(a));
        // A 32-bit search for the mask value matches exactly one location, the mask at 0x02000000.
        tap("搜索初始数值");
        assertEquals("找到 1 个等于 " + a + " 的位置", ShadowToast.getTextOfLatestToast());
        // Frames run again with A released, so the mask reads 0. Filtering by the current value 0
        // therefore keeps that single address.
        resume(() -> tap("返回游戏观察数值变化"));
        game.onBackPressed();
        tap("内存搜索");
        field("当前数值，例如 100 或 0x64").setText("0");
        tap("按当前数值筛选");
        assertEquals("剩下 1 个", ShadowToast.getTextOfLatestToast());
        tap("查看候选地址");
        tap("0x02000000");
        // The lock value accepts hex. 0x1FF becomes the code 02000000:000001FF, with eight hex
        // digits each for address and value, and the same text is copied to the clipboard.
        field("锁定成多少（十进制或 0x）").setText("0x1FF");
        tap("复制金手指码");
        ClipboardManager clip = (ClipboardManager) game.getSystemService("clipboard");
        assertEquals("02000000:000001FF", clip.getPrimaryClip().getItemAt(0).getText().toString());
        tap("0x02000000");
        field("锁定成多少（十进制或 0x）").setText("0x1FF");
        // Saving from the candidate stores a format 2 entry named after its address and left
        // switched off.
        tap("保存为金手指（默认关闭）");
        assertEquals("已加入金手指列表，尚未开启", ShadowToast.getTextOfLatestToast());
        JSONObject saved = new JSONArray(game.settings.getString(Game.cheatsKey(run.id), "[]")).getJSONObject(0);
        assertEquals("内存 02000000", saved.getString("name"));
        assertEquals("02000000:000001FF", saved.getString("code"));
        assertEquals(2, saved.getInt("fmt"));
        assertFalse(saved.getBoolean("on"));
        // "重新开始" offers the start buttons again.
        tap("返回继续筛选");
        tap("重新开始");
        assertTrue(shows(ShadowDialog.getLatestDialog(), "开始 8 位搜索"));
    }

    @Test
    public void normalizeCheatCodesChecksEachLineOfItsFormat() {
        // In every format, empty or whitespace-only input gives an empty string, and null gives
        // null. For other input, null means a line was rejected.
        for (int fmt = 0; fmt < 3; fmt++) {
            assertEquals("", Game.normalizeCheatCodes("", true, fmt));
            assertEquals("", Game.normalizeCheatCodes(" \n ", true, fmt));
            assertNull(Game.normalizeCheatCodes(null, true, fmt));
        }
        // GB format: blank lines are dropped, hex is upper-cased, and '-' and spaces are removed.
        // Each line must keep eight hex digits, so the seven-digit line gives null.
        assertEquals("01FF12D3\n010112D4", Game.normalizeCheatCodes("01ff12d3\n\n01-01 12D4", true, 0));
        assertNull(Game.normalizeCheatCodes("01FF12D", true, 0));
        // Format 1 accepts twelve hex digits written as eight, a space and four, joined or split
        // by several spaces. Lines starting with 8 and 3 pass, while the line starting with 1 is
        // refused.
        assertEquals("82025BC6 03E7\n32025BC8 0063", Game.normalizeCheatCodes("82025bc603e7\n32025BC8  0063", true, 1));
        assertNull(Game.normalizeCheatCodes("12025BC6 03E7", true, 1));
        // Format 2: spaces around ':' are removed, the value is upper-cased and the address keeps
        // its written width. Values of two and four digits pass, a three-digit value fails, and a
        // line with no ':' fails.
        assertEquals("2000010:012C\n03000000:FF", Game.normalizeCheatCodes("2000010:012c\n03000000 : ff", true, 2));
        assertNull(Game.normalizeCheatCodes("02000010:012", true, 2));
        assertNull(Game.normalizeCheatCodes("02000010", true, 2));
    }

    @Test
    public void theSearchFiltersAgainstThePreviousSnapshot() throws Exception {
        run.play();
        // Starting without a value tracks every 4-byte position, so each later filter compares
        // values against the snapshot taken at the previous step.
        MemorySearch search = new MemorySearch();
        search.valueWidth = 4;
        CheatUtils.startSearch(game, search, null);
        assertTrue(search.tracksAll);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        game.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, down);
        resumeFrames();
        // Key mask (offset 0) and frame counter (offset 4) rose.
        assertEquals("剩下 2 个", CheatUtils.filterSearch(game, search, 1, null));
        assertArrayEquals(new int[]{0, 4}, search.candidates);
        resumeFrames();
        // After more frames with A still held, mode 3 drops the counter, which kept rising, and
        // keeps the mask, which did not change.
        assertEquals("剩下 1 个", CheatUtils.filterSearch(game, search, 3, null));
        assertArrayEquals(new int[]{0}, search.candidates);
        game.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        resumeFrames();
        // After A is released, mode 2 still keeps offset 0. Mode 0 with 0L keeps it too, since the
        // mask now reads 0.
        assertEquals("剩下 1 个", CheatUtils.filterSearch(game, search, 2, null));
        assertEquals("剩下 1 个", CheatUtils.filterSearch(game, search, 0, 0L));
        // Parked since the last snapshot: nothing changed.
        assertEquals("剩下 0 个", CheatUtils.filterSearch(game, search, 4, null));
        // The start plus five filters give round 6.
        assertEquals(6, search.round);
    }

    private void resumeFrames() throws Exception {
        // Clearing paused lets the loop run frames again; resume then waits for more than five of
        // them.
        resume(() -> game.paused = false);
    }

    @Test
    public void savedEnabledCodesOfEachFormatWriteTheCoresRam() throws Exception {
        run.play();
        // Three entries: an enabled two-line memory code, a format 1 code with no "on" key, and a
        // disabled memory code. The asserts show the entry without "on" is applied, and the one
        // with on:false is not.
        JSONArray codes = new JSONArray()
                .put(new JSONObject().put("code", "02000010:0102\n03000000:FF").put("fmt", 2).put("on", true))
                .put(new JSONObject().put("code", "32000020 00AB\n82000022 1234").put("fmt", 1))
                .put(new JSONObject().put("code", "02000030:77").put("fmt", 2).put("on", false));
        game.saveCheatCodes(codes);
        resumeFrames();
        assertEquals(0x0102, ram(0x02000010));
        // 03000000 is outside the ranges ram maps, so it is read straight at snapshot offset
        // 102400. The 32-bit value equals 0xFF, so the bytes above it stayed 0.
        assertEquals(0xFF, CheatUtils.readInt32(102400, Game.snapshot()));
        // 00AB lands in the low half and 1234 two bytes higher, which together read 0x123400AB
        // from 0x02000020.
        assertEquals(0x123400AB, ram(0x02000020));
        assertEquals(0, ram(0x02000030));
        // A Game Boy game takes 01VVLLHH lines at its start.
        run.stop();
        game.buildLayout();
        // The GBA session is stopped first. A GB ROM made from seed 3 is imported, and romIndex
        // points at it while its codes are saved, before it is started.
        int gb = run.importRom("quest.gb", 3);
        game.romIndex = gb;
        game.saveCheatCodes(new JSONArray().put(new JSONObject().put("code", "01AB34C1\n01CD35C1").put("fmt", 0)));
        game.startGame(gb);
        game.surfaceCreated(game.surfaceView.getHolder());
        GamePlayTest.waitFor(() -> GamePlayTest.counter() > 5);
        // 01AB34C1 puts AB at 0xC134 and 01CD35C1 puts CD at 0xC135, so the low 16 bits read
        // 0xCDAB through ram's 0xC000 branch.
        assertEquals(0xCDAB, ram(0xC134) & 0xFFFF);
    }
}
