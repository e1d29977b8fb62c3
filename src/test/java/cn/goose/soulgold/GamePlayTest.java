/*
 * Robolectric tests of a running game. They cover launching from the library, frames that follow
 * keys, the pause menu and app pause parking the core, recreation, quick save and load, continue
 * state on leaving, rewind, fast forward, audio pitch and scaling settings, refused states and
 * slots, and request codes served by the game thread. Each test first imports an 8 KB ROM of
 * random bytes. play starts the game through its library card and a surface, and stop clears
 * running2 and joins the thread. Nearly every wait reads the 32-bit value at offset 12 of
 * Game.snapshot, which counts frames. CheatTest reuses these helpers.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import app.ui.CheatUtils;
import app.ui.GameActionTask;
import app.ui.GameCoverView;
import app.ui.GameLibraryView;
import app.ui.RomLibrary;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class GamePlayTest {
    private ActivityController<Game> controller;
    Game game;
    /**
     * The library slot of the imported ROM, used for keys and slot files.
     */
    int id;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        controller = Robolectric.buildActivity(Game.class).setup();
        game = controller.get();
        id = importRom("quest.gba", 1);
    }

    /** Taps the game's card in the library (launch transition, then launchGame) and creates the surface. */
    void play() throws Exception {
        // Building the layout and idling makes the card exist before it is clicked. surfaceCreated
        // is called by hand once inGame is set, and more than five frames show the loop is
        // running.
        game.buildLayout();
        ShadowLooper.idleMainLooper();
        View card = Kit.first(game.getWindow().getDecorView(), GameCoverView.class);
        assertNotNull(card);
        card.performClick();
        waitFor(() -> game.inGame);
        game.surfaceCreated(game.surfaceView.getHolder());
        waitFor(() -> counter() > 5);
    }

    @After
    public void stop() throws Exception {
        game.running2 = false;
        // gameThread is null when a test never started a game. The join waits at most five
        // seconds.
        if (game.gameThread != null) game.gameThread.join(5000);
    }

    /** Writes a small GBA ROM of random bytes and imports it as the "选择文件" import does. */
    int importRom(String name, long seed) throws Exception {
        byte[] rom = new byte[8192];
        // A fixed seed gives the same ROM bytes on every run; different seeds give different
        // games.
        new Random(seed).nextBytes(rom);
        File file = new File(game.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(rom);
        }
        // The imported entry's setting.slot is the id that launch, keys and slot files use.
        return RomLibrary.importRom(game, Uri.fromFile(file), false, false).setting.slot;
    }

    static int counter() {
        byte[] state = Game.snapshot();
        // Returns -1 while no snapshot exists, so waits such as counter() > 5 stay false until the
        // core has run.
        return state == null ? -1 : CheatUtils.readInt32(12, state);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, idling the looper 20 ms and sleeping 20 ms each time, about 10 s
        // in all. It then checks once more so a timeout fails with "timed out", and idles once
        // more to run anything the change posted.
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the clickable view holding the text in the latest dialog. */
    private static void click(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = find(d.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View find(View v, String text) {
        // contentEquals compares the text with any CharSequence the view holds. Children are
        // searched depth first, and the first match wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static int pixelOfKeyA() {
        // Pixel at column 6 of row 157 in the 240-wide frame. The tests expect it black while A is
        // up and white while A is held.
        return Game.slotPixels()[157 * 240 + 6];
    }

    @Test
    public void builtInEditionsEndInTheKeyErrorWithoutStarting() {
        // Entry 0 is a built-in edition. Launching it ends in the key error toast and leaves the
        // library showing.
        game.launchGame(0, true);
        assertFalse(game.inGame);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("key is not part of this build"));
        assertTrue(LibraryStartTest.texts(game).contains("游戏库"));
    }

    @Test
    public void aLaunchedRomRunsFramesThatFollowTheKeys() throws Exception {
        play();
        String key = Game.idOf(id);
        assertTrue(game.inGame);
        // Width in the high 16 bits and height in the low: 240 << 16 | 160 = 15728800.
        assertEquals(240 << 16 | 160, Game.frameSize());
        assertTrue(GameLibraryView.prefs(game).getLong("played." + key, 0) > 0);
        assertEquals(0xFF000000, pixelOfKeyA());
        game.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        waitFor(() -> pixelOfKeyA() == 0xFFFFFFFF);
        game.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        waitFor(() -> pixelOfKeyA() == 0xFF000000);
        // The battery save changes while playing and is written to <key>.sav.
        waitFor(() -> new File(game.getFilesDir(), key + ".sav").isFile());
    }

    @Test
    public void backOpensThePauseMenuAndParksTheGame() throws Exception {
        play();
        // Back is sent as a down and up pair through dispatchKeyEvent, as a key from a device
        // would arrive.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(LibraryStartTest.texts(game).toString(), find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "快速保存") != null);
        waitFor(() -> game.coreIdle);
        int parked = counter();
        Thread.sleep(200);
        // An unchanged counter after 200 ms shows no frames ran while parked.
        assertEquals(parked, counter());
        click("继续游戏");
        waitFor(() -> counter() > parked + 5);
    }

    @Test
    public void pausingTheAppParksTheGameAndKeepsItsContinueState() throws Exception {
        play();
        // Pausing the activity writes the continue state, and the core then parks.
        controller.pause();
        assertTrue(GameLibraryView.hasContinue(game, Game.idOf(id)));
        waitFor(() -> game.coreIdle);
        int parked = counter();
        Thread.sleep(200);
        assertEquals(parked, counter());
        controller.resume();
        waitFor(() -> counter() > parked + 5);
    }

    @Test
    public void aRecreatedActivityGoesOnWithTheGameUnlessItsStateNeedsTheEditor() throws Exception {
        game.startGame(id);
        // Seven frames are run straight on the core without a surface, so the restored state must
        // count exactly 7.
        for (int i = 0; i < 7; i++) ((SgCore) game.core).runFrame(0);
        controller.recreate();
        Game again = controller.get();
        assertTrue(again.inGame);
        assertEquals(id, again.romIndex);
        assertEquals(7, CheatUtils.readInt32(12, again.buffer));
        // A state made with the editor on is refused while the editor is locked: the game starts from its SAV.
        again.editorEnabled = true;
        controller.recreate();
        assertEquals("此现场需要先激活修改器，已从游戏内记录启动", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().inGame);
        // A null buffer after the second recreation means no state was restored.
        assertEquals(null, controller.get().buffer);
    }

    @Test
    public void quickSaveThenQuickLoadReturnsTheSavedState() throws Exception {
        play();
        game.onBackPressed();
        click("快速保存");
        // The save counts only once both the slot 0 data and its .png preview exist.
        waitFor(() -> CheatUtils.hasSlotSave(game, 0) && new File(CheatUtils.slotFile(game, id, 0) + ".png").isFile());
        int saved = CheatUtils.readInt32(12, CheatUtils.readSlot(game, id, 0, false));
        // After more than 90 further frames, loading must move the counter below its parked value
        // but not below the saved one.
        waitFor(() -> counter() > saved + 90);
        game.onBackPressed();
        waitFor(() -> game.coreIdle);
        int before = counter();
        click("快速读取");
        waitFor(() -> counter() < before);
        assertTrue(counter() >= saved);
    }

    @Test
    public void leavingSavesTheContinueStateAndContinueRestoresIt() throws Exception {
        play();
        String key = Game.idOf(id);
        // Speed 8 reaches 240 frames sooner; it goes back to 1 before the pause.
        game.gameSpeed = 8f;
        waitFor(() -> counter() > 240);
        game.gameSpeed = 1f;
        game.onBackPressed();
        waitFor(() -> game.coreIdle);
        int left = counter();
        click("返回游戏库");
        waitFor(() -> !game.inGame && game.gameThread == null);
        // Leaving writes the continue state, its image, a cover and the .auto marker that marks
        // that cover as generated.
        assertTrue(GameLibraryView.hasContinue(game, key));
        assertTrue(GameLibraryView.continueImageFile(game, key).isFile());
        assertTrue(GameLibraryView.coverFile(game, key).isFile());
        assertTrue(GameLibraryView.autoCoverFile(game, key).isFile());
        // Tapping the card again continues from there instead of starting over.
        play();
        assertTrue(counter() >= left);
        // A picked cover (no .auto marker) is kept when leaving again.
        assertTrue(GameLibraryView.autoCoverFile(game, key).delete());
        try (FileOutputStream out = new FileOutputStream(GameLibraryView.coverFile(game, key))) {
            out.write(new byte[7]);
        }
        game.onBackPressed();
        click("返回游戏库");
        waitFor(() -> !game.inGame && game.gameThread == null);
        assertFalse(GameLibraryView.autoCoverFile(game, key).isFile());
        // The 7-byte picked cover is not replaced by the last frame.
        assertEquals(7, GameLibraryView.coverFile(game, key).length());
    }

    @Test
    public void rewindGoesBackOnlyWithEnoughHistory() throws Exception {
        play();
        // Rewind is turned on with a one-second window, and GameActionTask 6 asks for a rewind.
        game.settings.edit().putBoolean("rewindEnabled", true).putInt("rewindSeconds", 1).apply();
        new GameActionTask(game, 6).run();
        // Right after the start there is too little history, so the request ends with
        // rewindSeconds back at 0 and the shortage toast.
        waitFor(() -> game.rewindSeconds == 0);
        assertEquals("可回溯的时间不足", ShadowToast.getTextOfLatestToast());
        game.gameSpeed = 8f;
        // More than 200 frames at speed 8 build enough history, so the next rewind brings the
        // counter below its value before the request.
        waitFor(() -> counter() > 200);
        game.gameSpeed = 1f;
        int now = counter();
        new GameActionTask(game, 6).run();
        waitFor(() -> "已回溯 −1 秒".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(counter() < now);
    }

    @Test
    public void fastForwardRunsFramesFaster() throws Exception {
        play();
        int start = counter();
        Thread.sleep(500);
        int normal = counter() - start;
        game.gameSpeed = 8f;
        start = counter();
        Thread.sleep(500);
        int fast = counter() - start;
        // Frames in 500 ms at 8× must be more than three times those at 1×, leaving room for
        // thread scheduling.
        assertTrue(normal + " vs " + fast, fast > normal * 3);
    }

    /** A screen that keeps the width of the picture last drawn on it. */
    static final class Screen extends Surface {
        /**
         * Volatile because the game thread writes it while the test thread polls it.
         */
        volatile int pictureWidth;

        @Override public boolean isValid() { return true; }

        @Override public Canvas lockCanvas(Rect dirty) {
            // Only drawBitmap is overridden, to record the width of the picture passed in: 240 for
            // the raw frame, 720 once it is scaled by 3.
            return new Canvas(Bitmap.createBitmap(960, 640, Bitmap.Config.ARGB_8888)) {
                @Override public void drawBitmap(Bitmap picture, Rect src, Rect dst, Paint paint) {
                    pictureWidth = picture.getWidth();
                }
            };
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) {}
    }

    private float trackSpeed() {
        PlaybackParams p = game.audioTrack.getPlaybackParams();
        // A null result reads as 0, so waits compare without throwing.
        return p == null ? 0f : p.getSpeed();
    }

    private void setInSettings(java.util.function.Consumer<View> change, String row) {
        game.showSettings();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper();
        change.accept(find(d.getWindow().getDecorView(), row));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thePitchSwitchAndTheQualityChoiceActOnTheRunningGame() throws Exception {
        play();
        // 快进时保持正常音调 off: the fast-forward sound plays faster by the game speed, then at 1× again.
        game.gameSpeed = 4f;
        // With the pitch switch off, the audio track's playback speed follows gameSpeed to 4 and
        // back to 1.
        waitFor(() -> trackSpeed() == 4f);
        game.gameSpeed = 1f;
        waitFor(() -> trackSpeed() == 1f);
        // On: it keeps its pitch.
        setInSettings(v -> ((Switch) v).setChecked(true), "快进时保持正常音调");
        game.gameSpeed = 4f;
        Thread.sleep(300);
        // With the switch on, after 300 ms at 4× the track still plays at 1×.
        assertEquals(1f, trackSpeed(), 0f);
        game.gameSpeed = 1f;

        // 画质: the frame is drawn scaled up by whole pixels.
        Screen screen = new Screen();
        // A holder returning the Screen lets the test see what the game draws.
        game.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return screen; }
        });
        waitFor(() -> screen.pictureWidth == 240);
        setInSettings(v -> {
            ((View) v.getParent()).performClick();
            // Item 2 of the quality list draws the frame 720 wide, three times 240.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        }, "画质（像素放大）");
        waitFor(() -> screen.pictureWidth == 720);
    }

    @Test
    public void foreignStatesAndTamperedSlotsAreRefused() throws Exception {
        play();
        byte[] other = new byte[8192];
        new Random(2).nextBytes(other);
        // A snapshot from a core built on other ROM bytes is refused, while the running core's own
        // snapshot restores.
        assertFalse(Game.restore(new SgCore(ByteBuffer.wrap(other), "gba", null, 32768).snapshot()));
        assertTrue(Game.restore(Game.snapshot()));
        game.paused = true;
        waitFor(() -> game.coreIdle);
        // With the core parked, slot 2 is saved and loaded once, showing that an untouched slot
        // loads.
        CheatUtils.saveOrLoadSlot(2, game, true);
        CheatUtils.saveOrLoadSlot(2, game, false);
        File slot = CheatUtils.slotFile(game, id, 2);
        try (RandomAccessFile f = new RandomAccessFile(slot, "rw")) {
            f.seek(f.length() - 1);
            int last = f.read();
            f.seek(f.length() - 1);
            // Flipping the lowest bit of the file's last byte is enough for the check to fail.
            f.write(last ^ 1);
        }
        assertSlotRefused(2);
        // The MAC covers the slot number: a good slot 2 file moved to slot 3 is refused.
        CheatUtils.saveOrLoadSlot(2, game, true);
        assertTrue(slot.renameTo(CheatUtils.slotFile(game, id, 3)));
        assertSlotRefused(3);
    }

    private void assertSlotRefused(int slot) throws Exception {
        try {
            // A refused slot throws IOException with the check message; a load that returns
            // normally fails the test.
            CheatUtils.saveOrLoadSlot(slot, game, false);
            throw new AssertionError("slot " + slot + " loaded");
        } catch (IOException e) {
            assertEquals("快照校验失败", e.getMessage());
        }
    }

    @Test
    public void theThreadServesTheRequestCodes() throws Exception {
        play();
        String key = Game.idOf(id);
        // pendingIndex 3 with action 1 has the game thread save slot 3, and the screen then shows
        // the saved mark.
        game.pendingIndex = 3;
        game.pendingAction = 1;
        waitFor(() -> CheatUtils.hasSlotSave(game, 3));
        waitFor(() -> LibraryStartTest.texts(game).contains("✓ 已保存"));
        new File(game.getFilesDir(), key + ".sav").delete();
        game.paused = true;
        // With the .sav file deleted and the game paused, command 3 writes the .sav again and
        // starts an ACTION_CREATE_DOCUMENT activity.
        game.pendingCommand = 3;
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(game).getNextStartedActivity().getAction());
        assertTrue(new File(game.getFilesDir(), key + ".sav").isFile());
    }
}
