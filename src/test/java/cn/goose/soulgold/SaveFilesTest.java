/*
 * Tests exporting and importing a game's in-game .sav from the library's entry menu. HostOs
 * replaces the host's Os.rename with a file rename, so any rename step moves files as on a device.
 * Export writes the .sav bytes to the chosen document. A 64 KB import, confirmed with the neutral
 * button, overwrites the start of the 128 KB save, fills the rest with 0xFF and keeps the old file
 * as ".before-import". The .continue file is left in place.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port", shadows = SaveFilesTest.HostOs.class)
public class SaveFilesTest {
    /** The host's libcore does nothing in Os.rename (native); this renames as the device does. */
    @Implements(android.system.Os.class)
    public static class HostOs {
        @Implementation
        protected static void rename(String from, String to) {
            // renameTo's boolean result is ignored, so a failed rename does not throw.
            new File(from).renameTo(new File(to));
        }
    }
    /**
     * File stem of the library entry with id 100, shared by its .sav and .continue files.
     */
    static final String KEY = "user_00000000100";

    static byte[] filled(int size, int value) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /**
     * Seeds one gba entry with id 100 and starts the Game activity.
     */
    static Game startWithQuest() {
        Kit.saved("[" + LibraryBrowseTest.entry(100, "Quest (USA)", "gba", "AQSE", 1) + "]");
        return Kit.start();
    }

    @Test
    public void savIsExportedToTheChosenDocumentAndImportedAfterConfirmation() throws Exception {
        Game game = startWithQuest();
        View root = game.getWindow().getDecorView();
        // Places the .sav and .continue files beside the save file named by KEY, so export and
        // import use them.
        File sav = Kit.file("../files/" + KEY + ".sav", filled(131072, 0x11));
        File cont = Kit.file("../files/" + KEY + ".continue", new byte[4]);

        File out = Kit.file("exported.sav", new byte[0]);
        Kit.menu(root, "Quest");
        Kit.clickInDialog("导出 SAV 存档");
        Intent asked = Kit.answer(game, android.net.Uri.fromFile(out));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertArrayEquals(filled(131072, 0x11), Files.readAllBytes(out.toPath()));

        Kit.menu(root, "Quest");
        Kit.clickInDialog("导入 SAV 存档");
        // Import asks for a file under request code 19900 plus the entry's id.
        assertEquals(19900 + 100, org.robolectric.Shadows.shadowOf(game).peekNextStartedActivityForResult().requestCode);
        Kit.answer(game, Kit.uri("quest.sav", filled(65536, 0x22)));
        assertEquals("导入游戏内存档？", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Kit.press(AlertDialog.BUTTON_NEUTRAL);
        byte[] now = Files.readAllBytes(sav.toPath());
        assertEquals(131072, now.length);
        assertEquals(0x22, now[65535]);
        // A byte of -1 is 0xFF, so everything past the imported 65536 bytes is filled with 0xFF up
        // to the 131072-byte length.
        assertEquals(-1, now[65536]);
        assertEquals(0x11, Files.readAllBytes(new File(sav + ".before-import").toPath())[0]);
        assertTrue(cont.isFile());
    }
}
