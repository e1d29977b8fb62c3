/*
 * Tests choosing a GBA save type from a game's menu. After confirming with "备份并设置", the type is
 * stored in the "library" preferences as "flash128k", one backup copy of the .sav is written and a
 * toast says it takes effect on the next start. Reopening the menu shows the chosen type.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SaveTypeTest {

    @Test
    public void gbaSaveTypeIsSetAfterABackupAndShownInTheMenu() throws Exception {
        Kit.saved("[" + LibraryBrowseTest.entry(100, "Quest", "gba", "AQSE", 1) + "]");
        Game game = Kit.start();
        View root = game.getWindow().getDecorView();
        // A 32768-byte .sav must exist so there is something to back up.
        File sav = Kit.file("../files/user_00000000100.sav", new byte[32768]);

        Kit.menu(root, "Quest");
        Kit.clickInDialog("GBA 存档类型");
        Kit.clickInDialog("Flash 128KB");
        assertTrue(Kit.texts(Kit.dialog()).contains("使用 Flash 128KB（1Mbit）？"));
        Kit.clickInDialog("备份并设置");
        assertEquals("已设置 Flash 128KB（1Mbit），下次启动游戏生效", ShadowToast.getTextOfLatestToast());
        // The type is stored per game under "savetype." plus the file stem.
        assertEquals("flash128k", game.getSharedPreferences("library", 0).getString("savetype.user_00000000100", null));
        // Exactly one file named with the ".sav.type-backup-" prefix exists, so the backup is made
        // once.
        String[] backups = sav.getParentFile().list((d, n) -> n.startsWith("user_00000000100.sav.type-backup-"));
        assertEquals(1, backups.length);

        Kit.menu(root, "Quest");
        // The menu shows the chosen type followed by " · ".
        assertTrue(Kit.texts(Kit.dialog()).contains("Flash 128KB（1Mbit） · "));
    }
}
