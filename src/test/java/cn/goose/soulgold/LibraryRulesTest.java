/*
 * Checks the library's import rules, the sizing of imported save archives and the routing of
 * activity results. It runs platform detection and ROM import through RomLibrary, save reading
 * through CheatUtils.readArchive, and result handling through Game.onActivityResult. Kit seeds the
 * saved library list and starts the Game activity before any import or result is tried. Each
 * expected refusal goes through refusal, which hands back the thrown message so the test can match
 * its tail or a fragment.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import app.ui.CheatUtils;
import app.ui.RomLibrary;
import app.ui.SettingState;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class LibraryRulesTest {

    /**
     * Runs the action and returns the message of whatever Exception it throws. If the action
     * finishes normally, fail throws an AssertionError, so the trailing return null is never
     * reached. That error is raised outside the try block, so the catch cannot swallow it.
     */
    static String refusal(ThrowingRunnable r) {
        try {
            r.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("accepted");
        return null;
    }

    /**
     * Unlike Runnable, this lets a lambda throw checked exceptions, which the import and read
     * calls do.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Builds a content Uri from the name and bytes with Kit. It imports through the application
     * context and passes both flags through unchanged.
     */
    static SettingState importRom(String name, byte[] bytes, boolean directPlay, boolean gbaFallback) throws Exception {
        return RomLibrary.importRom(RuntimeEnvironment.getApplication(), Kit.uri(name, bytes), directPlay, gbaFallback);
    }

    @Test
    public void importRomDetectsThePlatformAndRefusesWhatIsNoGame() throws Exception {
        byte[] gba = Kit.gba("QUEST", "AQSE", 0x200);
        byte[] blank = new byte[0x200];
        byte[] code = new byte[0x200];
        code[0] = 0x12;
        // The platform comes from the bytes and the name together. A colour-flagged GB header
        // gives gbc, and a plain GB header named ".GBC" also gives gbc. Blank bytes named ".gba"
        // count as gba, but blank bytes named ".gb" and code bytes named ".dat" give null.
        assertEquals("gba", RomLibrary.detectPlatform("rom.bin", gba));
        assertEquals("gb", RomLibrary.detectPlatform("rom.bin", Kit.gb(false)));
        assertEquals("gbc", RomLibrary.detectPlatform("rom.bin", Kit.gb(true)));
        assertEquals("gbc", RomLibrary.detectPlatform("rom.GBC", Kit.gb(false)));
        assertEquals("gba", RomLibrary.detectPlatform("blank.gba", blank));
        assertNull(RomLibrary.detectPlatform("blank.gb", blank));
        assertNull(RomLibrary.detectPlatform("data.dat", code));

        Kit.start();
        // A 0x100-byte file is refused as too small even with the GBA fallback on, while 0x200
        // bytes pass the size rule in the cases that follow.
        assertTrue(refusal(() -> importRom("tiny.gba", new byte[0x100], false, true)).endsWith("文件太小，不是游戏文件"));
        assertTrue(refusal(() -> importRom("data.dat", code, false, false)).endsWith("不是有效的 GBA / GB / GBC 游戏文件"));
        assertTrue(refusal(() -> importRom("notes.zip", LibraryImportTest.zip("notes.txt", new byte[0x1000]), false, true))
                .endsWith("压缩包里没有找到 GBA / GB / GBC 游戏"));
        // The same code bytes refused just above are accepted as gba once both directPlay and
        // gbaFallback are true.
        assertEquals("gba", importRom("data.dat", code, true, true).setting.platform);
        SettingState copied = importRom("Quest.gba", gba, false, false);
        File copy = RomLibrary.romFile(RuntimeEnvironment.getApplication(), copied.setting.key);
        // An import without directPlay copies the ROM into the app's file for its key, keeps no
        // source Uri and is not marked checked.
        assertTrue(copy.isFile() && copied.setting.uri == null && !copied.checked);
        // Importing the same bytes again with directPlay yields an entry that is marked checked.
        assertTrue(importRom("again.gba", gba, true, false).checked);
        // The copied import was given slot 101.
        assertEquals(101, copied.setting.slot);
    }

    @Test
    public void readArchiveFitsTheSaveToTheGamesSize() throws Exception {
        // One gba entry with id 100 is seeded, for which the reader expects 131072 bytes.
        Kit.saved("[" + LibraryBrowseTest.entry(100, "Quest", "gba", "AQSE", 1) + "]");
        Kit.start();
        byte[] trailer = Arrays.copyOf(SaveFilesTest.filled(131072, 0x33), 131072 + 16);
        trailer[131072] = 9;
        // Extra bytes past 131072 are cut off in two cases: a 16-byte trailer even with a nonzero
        // byte in it, and 4096 bytes of zero padding. One nonzero byte at offset 131072 + 5 in the
        // padding is refused as a mismatch.
        assertEquals(131072, CheatUtils.readArchive(100, new ByteArrayInputStream(trailer)).length);
        assertEquals(131072, CheatUtils.readArchive(100, new ByteArrayInputStream(new byte[131072 + 4096])).length);
        byte[] extra = new byte[131072 + 4096];
        extra[131072 + 5] = 1;
        assertTrue(refusal(() -> CheatUtils.readArchive(100, new ByteArrayInputStream(extra))).contains("不匹配"));
        // JSON text is refused with a hint about .sgslot files. Input of 4194305 bytes (4 MiB + 1)
        // is refused as too large. Empty input is refused with the 128 KB size named.
        assertTrue(refusal(() -> CheatUtils.readArchive(100, new ByteArrayInputStream("{\"format\":1}".getBytes()))).contains(".sgslot"));
        assertTrue(refusal(() -> CheatUtils.readArchive(100, new ByteArrayInputStream(new byte[4194305]))).startsWith("文件过大"));
        assertTrue(refusal(() -> CheatUtils.readArchive(100, new ByteArrayInputStream(new byte[0]))).contains("需要 128 KB"));
        // For the ids 0 and 2, a 131072-byte input is refused because 512 KB is wanted. For id 6,
        // the same input is padded up to 524288 bytes.
        assertTrue(refusal(() -> CheatUtils.readArchive(0, new ByteArrayInputStream(new byte[131072]))).contains("512 KB 存档"));
        assertTrue(refusal(() -> CheatUtils.readArchive(2, new ByteArrayInputStream(new byte[131072]))).contains("需要 512 KB"));
        assertEquals(524288, CheatUtils.readArchive(6, new ByteArrayInputStream(new byte[131072])).length);
    }

    @Test
    public void activityResultsReachTheirHandlerByRequestCode() throws Exception {
        KeyStoreStandIn.install();
        Kit.saved("[" + LibraryBrowseTest.entry(100, "Quest", "gba", "AQSE", 1) + "," + LibraryBrowseTest.entry(101, "Alpha", "gba", "AALE", 2) + "]");
        Game game = Kit.start();
        Uri sav = Kit.uri("x.sav", new byte[131072]);
        // A cancelled result and an OK result under the unknown code 3410 must both be dropped
        // without any dialog or toast.
        game.onActivityResult(19900 + 101, Activity.RESULT_CANCELED, new Intent().setData(sav));
        game.onActivityResult(3410, Activity.RESULT_OK, new Intent().setData(sav));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        // An OK result under 19900 plus a library id opens the import confirmation for that entry,
        // here Alpha with id 101.
        game.onActivityResult(19900 + 101, Activity.RESULT_OK, new Intent().setData(sav));
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("「Alpha」"));

        Uri slot = Kit.uri("x.sgslot", SlotFilesTest.sgslot("user_00000000101", new byte[64]));
        // The slot file names user_00000000101 as its owner, and this code writes it as that
        // game's slot3 file.
        game.onActivityResult(200000 + 10 + 3, Activity.RESULT_OK, new Intent().setData(slot));
        assertTrue(new File(game.getFilesDir(), "user_00000000101.slot3").isFile());
        // This code is refused with a toast naming the file's owner, and no slot2 file appears.
        game.onActivityResult(520 + 6 * 10 + 2, Activity.RESULT_OK, new Intent().setData(slot));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("这个存档属于“user_00000000101”，不能导入到"));
        assertFalse(new File(game.getFilesDir(), "user_00000000101.slot2").exists());
    }
}
