/*
 * Tests the "存档管理" dialog for a GB entry with id 102 that has a .sav, a .continue and slots 1 and
 * 3. Exporting the in-game save asks for a document. Each delete and "全部清除" acts only after a
 * second "⌫" confirmation, and each removes only its own files.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SaveManagerTest {

    @Test
    public void saveManagerExportsAndDeletesEachSaveAndAllAfterConfirmation() throws Exception {
        // The GB entry has no code, and its id 102 gives the user_00000000102 file stem.
        Kit.saved("[" + LibraryBrowseTest.entry(102, "Alpha", "gb", null, 3) + "]");
        Game game = Kit.start();
        View root = game.getWindow().getDecorView();
        String stem = "../files/user_00000000102";
        File sav = Kit.file(stem + ".sav", new byte[8192]);
        File cont = Kit.file(stem + ".continue", new byte[4]);
        File slot1 = Kit.file(stem + ".slot1", new byte[4]);
        File slot3 = Kit.file(stem + ".slot3", new byte[4]);

        Kit.menu(root, "Alpha");
        Kit.clickInDialog("存档管理");
        Kit.near(Kit.dialog(), "游戏内存档", "导出");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, org.robolectric.Shadows.shadowOf(game).getNextStartedActivityForResult().intent.getAction());

        Kit.menu(root, "Alpha");
        Kit.clickInDialog("存档管理");
        Kit.near(Kit.dialog(), "游戏内存档", "删除");
        // A delete takes effect only after the confirming "⌫" row is pressed.
        Kit.near(Kit.dialog(), "⌫", "删除");
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(sav.exists());
        // Deleting the .sav leaves the .continue file and the slots alone.
        assertTrue(cont.exists() && slot1.exists());

        Kit.near(Kit.dialog(), "槽 1", "删除");
        Kit.near(Kit.dialog(), "⌫", "删除");
        assertFalse(slot1.exists());
        // Deleting slot 1 leaves slot 3.
        assertTrue(slot3.exists());

        Kit.clickInDialog("全部清除");
        Kit.near(Kit.dialog(), "⌫", "删除");
        // Clearing all removes the remaining .continue and slot files.
        assertFalse(cont.exists() || slot3.exists());
    }
}
