/*
 * Tests the screenshot and screen-recording actions behind the pause menu's "截图" item, in a game
 * that GamePlayTest starts and plays before each test and stops after. A tap saves a PNG through
 * MediaStore, shows a toast when the gallery refuses the row, and falls back to the core's frame
 * when PixelCopy fails. Holding the item starts a Recorder with an on-screen tag, and tapping the
 * tag or leaving the game ends it and saves an MP4. Written bytes are caught by output streams
 * registered on the shadow content resolver.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import app.ui.CaptureCallback;
import app.ui.CoverLayout;
import app.ui.GameActionTask;
import app.ui.Recorder;
import app.ui.ScreenCopyListener;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/** Screenshot and screen recording from the pause menu's "截图" item (jobs R1–R3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class RecordingTest {
    /**
     * Shared fixture that owns the game's start, play and stop, and game is taken from it once it
     * is playing.
     */
    private final GamePlayTest play = new GamePlayTest();
    private Game game;

    @Before
    public void start() throws Exception {
        play.start();
        play.play();
        game = play.game;
    }

    @After
    public void stop() throws Exception {
        play.stop();
    }

    /**
     * A back key press opens the pause dialog. From the "截图" label the search climbs to the first
     * ancestor with a click listener, and returns null if none has one.
     */
    private View openPauseMenu() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        View v = GamePlayTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "截图");
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /**
     * Takes the most recent insert, asserts it went to the expected collection and returns its
     * column values.
     */
    private static ContentValues lastInsert(ContentResolver r, Uri collection) {
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(r).getInsertStatements();
        ShadowContentResolver.InsertStatement row = rows.get(rows.size() - 1);
        assertEquals(collection, row.getUri());
        return row.getContentValues();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingScreenshotSavesTheFramedScreenToTheGallery() throws Exception {
        ContentResolver r = game.getContentResolver();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The stream is registered for row 1 of the images collection, so the bytes the first
        // insert writes land in png.
        shadowOf(r).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        openPauseMenu().performClick();
        // Saving runs off the main thread, so the test waits both for PNG bytes and for the game
        // to resume.
        GamePlayTest.waitFor(() -> png.size() > 0 && !game.paused);
        ContentValues row = lastInsert(r, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"));
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()));
        assertNull(ShadowToast.getLatestToast());

        // A gallery that takes no new row: the code's failure toast, and the game runs on.
        ShadowContentResolver.registerProviderInternal("media", new RefusingProvider());
        openPauseMenu().performClick();
        GamePlayTest.waitFor(() -> ShadowToast.getLatestToast() != null && !game.paused);
        assertEquals("截图失败：无法写入相册", ShadowToast.getTextOfLatestToast());

        // When PixelCopy fails, the picture is the core's own frame, scaled over the whole copy.
        game.paused = true;
        GamePlayTest.waitFor(() -> game.coreIdle);
        int[] frame = Game.slotPixels();
        Bitmap copy = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        CoverLayout layout = game.computeLayout(game.themeView.getWidth(), game.themeView.getHeight());
        // The copy is 480x320 and the core frame is 240 pixels wide, so each frame pixel fills a
        // 2x2 block and the centre of its block is sampled. For example, i = 997 is column 37 and
        // row 4, read at (75, 9).
        new ScreenCopyListener(copy, new CaptureCallback(game, layout, copy, 5)).onPixelCopyFinished(PixelCopy.ERROR_SOURCE_NO_DATA);
        for (int i = 0; i < frame.length; i += 997) {
            assertEquals(frame[i], copy.getPixel(i % 240 * 2 + 1, i / 240 * 2 + 1));
        }
        // The failed-copy path still resumes the game.
        assertTrue(!game.paused);
    }

    @Test
    public void holdingScreenshotRecordsUntilTheTagIsTapped() throws Exception {
        // The encoders the device would have: each hands its input on as output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        View item = openPauseMenu();
        // Only ACTION_DOWN is sent, so the item stays held, and 3500 ms of looper time lets the
        // long press start recording.
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        Recorder rec = game.recorder;
        // If the Recorder is missing, the assertion message is the latest toast, which shows why.
        assertNotNull(ShadowToast.getTextOfLatestToast(), rec);
        assertEquals("● 录制中 00:00 · 点此停止", game.recordingOverlay.getText().toString());
        assertEquals("开始录屏，点左上角红色标记停止", ShadowToast.getTextOfLatestToast());
        // The game thread's sound reaches the audio encoder and both tracks reach the muxer.
        long audioStart = rec.startTimeUs;
        // Waits until the muxer has started and startTimeUs has moved more than 200000 µs (0.2 s)
        // past its first value.
        GamePlayTest.waitFor(() -> rec.muxerStarted && rec.startTimeUs > audioStart + 200000);
        Thread.sleep(1100); // the tag counts wall-clock time
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The dot may be filled or hollow, and the seconds must be between 01 and 59.
        assertTrue(game.recordingOverlay.getText().toString(), game.recordingOverlay.getText().toString().matches("[●○] 录制中 00:(0[1-9]|[1-5]\\d) · 点此停止"));

        ContentResolver r = game.getContentResolver();
        ByteArrayOutputStream mp4 = new ByteArrayOutputStream();
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Row 1 of the primary external video collection is captured, so the saved MP4 lands in
        // mp4.
        shadowOf(r).registerOutputStream(ContentUris.withAppendedId(videos, 1), mp4);
        // Tapping the tag clears the recorder and the tag at once and stops recording before the
        // file is finalized.
        game.recordingOverlay.performClick();
        assertNull(game.recorder);
        assertNull(game.recordingOverlay);
        assertTrue(!rec.recording);
        endVideo(rec);
        GamePlayTest.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("录屏已保存到 Movies/GOOSE BOY/GOOSE_"));
        assertTrue(rec.stopping);
        assertTrue(mp4.size() > 0);
        assertEquals("video/mp4", lastInsert(r, videos).getAsString(MediaStore.Video.Media.MIME_TYPE));
        // The temporary output file is gone once its contents are copied to the gallery.
        assertTrue(!rec.outputFile.exists());

        // Leaving the game ends a recording still running.
        new GameActionTask(game, 27).run();
        Recorder second = game.recorder;
        assertNotNull(second);
        // Clearing running2 ends the game thread, which is then joined for up to 5 s.
        game.running2 = false;
        game.gameThread.join(5000);
        GamePlayTest.waitFor(() -> game.recorder == null && !second.recording);
        // The toast count is taken now so the wait below can tell when the save worker has posted
        // its own toast.
        int toasts = ShadowToast.shownToastCount();
        endVideo(second);
        // The save worker ends by posting its toast; the test waits for it so nothing runs on after it.
        GamePlayTest.waitFor(() -> second.stopping && !second.outputFile.exists() && ShadowToast.shownToastCount() > toasts);
    }

    /** Robolectric's MediaCodec has no input surface (createInputSurface gives null) and its
     *  signalEndOfInputStream does nothing: the end of stream a device's encoder then sends. */
    private static void endVideo(Recorder rec) {
        // Waits up to 1000000 µs (1 s) for an input buffer, then queues it empty with the
        // end-of-stream flag and a microsecond timestamp.
        int in = rec.videoEncoder.dequeueInputBuffer(1000000);
        rec.videoEncoder.queueInputBuffer(in, 0, 0, System.nanoTime() / 1000, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A media provider that refuses every new row. */
    public static final class RefusingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
