/*
 * Tests importing picked files: it builds zip and gzip containers in memory, answers the
 * multi-select picker with seven Uris, and checks the result dialog text and stored platforms. It
 * then checks that the games survive starting a new activity. resultMessage and platforms are also
 * used by the folder test.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.ui.RomLibrary;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class LibraryImportTest {

    /**
     * A 100-byte readme comes first, so the import must look past a non-ROM entry to find the ROM.
     */
    static byte[] zip(String name, byte[] rom) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write(new byte[100]);
            z.putNextEntry(new ZipEntry(name));
            z.write(rom);
        }
        return bytes.toByteArray();
    }

    /**
     * A single gzip stream; the name "Tetra.gb.gz" keeps the inner extension.
     */
    static byte[] gz(byte[] rom) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
            z.write(rom);
        }
        return bytes.toByteArray();
    }

    static String resultMessage() throws Exception {
        // Waits for a dialog whose message starts with "新加入", because the picker sheet's dialog
        // can still be the latest one until the import finishes.
        Kit.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("新加入"));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void importedRomFilesAreCountedAndKeptAfterARestart() throws Exception {
        Game game = Kit.start();
        Kit.click(game.getWindow().getDecorView(), "＋ 导入");
        Kit.clickInDialog("选择游戏文件");
        byte[] quest = Kit.gba("QUEST", "AQSE", 0x1000);
        // Expected: Quest, Pocket and Tetra are new (3); "Copy of Quest.gba" has the same bytes,
        // so it counts as already in the library; the 7z, the save and the patch fail (3).
        Intent asked = Kit.answer(game, Kit.uri("Quest.gba", quest), Kit.uri("Pocket.zip", zip("Pocket.gbc", Kit.gb(true))),
                Kit.uri("Tetra.gb.gz", gz(Kit.gb(false))), Kit.uri("Copy of Quest.gba", quest),
                Kit.uri("Big.7z", new byte[500]), Kit.uri("Quest.sav", new byte[500]), Kit.uri("Fix.ips", new byte[500]));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        String message = resultMessage();
        assertTrue(message, message.startsWith("新加入 3 款游戏\n\n1 个文件已在游戏库中"));
        assertTrue(message, message.contains("3 个文件导入失败") && message.contains("7z") && message.contains("存档文件") && message.contains("补丁"));
        assertEquals("[gba, gbc, gb]", platforms());

        Game again = Kit.start();
        String shown = Kit.screen(again);
        assertTrue(shown, shown.contains("3 款") && shown.contains("Quest") && shown.contains("Pocket"));
        // After the restart, the first game still carries the AQSE code read from its header.
        assertEquals("AQSE", RomLibrary.games.get(0).gameCode);
    }

    static String platforms() {
        StringBuilder s = new StringBuilder("[");
        // The separator is added only once the builder holds more than the opening "[".
        for (app.ui.GameEntry e : RomLibrary.getGames()) s.append(s.length() > 1 ? ", " : "").append(e.platform);
        return s.append("]").toString();
    }
}
