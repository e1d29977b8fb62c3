/*
 * Robolectric test that runs the library's per-game menu through rename, favourite, leaving
 * version grouping, removal, clearing saves and multi-select removal. After each step it checks
 * the library preferences, files under files/ and RomLibrary's list. It starts from
 * LibraryBrowseTest.LIST, so entries 100, 102 and 103 come from there. The steps build on one
 * another: later menus are opened by the renamed label "Alpha DX".
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import app.ui.RomLibrary;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class GameMenuTest {

    @Test
    public void gameMenuRenamesFavouritesUngroupsRemovesAndClearsSaves() throws Exception {
        Kit.saved(LibraryBrowseTest.LIST);
        Game game = Kit.start();
        View root = game.getWindow().getDecorView();
        // Save and slot files named by each entry's key are written first, so removal and clearing
        // can be checked on disk.
        File zetaSav = Kit.file("../files/user_00000000103.sav", new byte[16]);
        File alphaSav = Kit.file("../files/user_00000000102.sav", new byte[16]);
        File alphaSlot = Kit.file("../files/user_00000000102.slot1", new byte[16]);
        SharedPreferences lib = game.getSharedPreferences("library", 0);

        Kit.menu(root, "Alpha");
        Kit.clickInDialog("重命名");
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom).findFocus()).setText("Alpha DX");
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Kit.screen(game).contains("Alpha DX"));
        Kit.menu(root, "Alpha DX");
        Kit.clickInDialog("加入收藏");
        assertTrue(lib.getBoolean("fav.user_00000000102", false));

        Kit.menu(root, "Quest");
        Kit.clickInDialog("管理某个版本");
        Kit.clickInDialog("Quest (USA)");
        Kit.clickInDialog("不参与版本分组");
        assertTrue(lib.getBoolean("nogroup.user_00000000100", false));
        assertTrue(LibraryBrowseTest.shown(root).contains("Quest (USA)"));

        Kit.menu(root, "Zeta");
        Kit.clickInDialog("移出游戏库");
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(LibraryBrowseTest.shown(root).contains("Zeta"));
        // Removing Zeta from the library leaves its .sav file in place.
        assertTrue(zetaSav.isFile());

        Kit.menu(root, "Alpha DX");
        Kit.clickInDialog("清除存档");
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        // Clearing saves deletes both the .sav file and the slot file of Alpha.
        assertFalse(alphaSav.exists() || alphaSlot.exists());

        Kit.menu(root, "Alpha DX");
        // Multi-select starts with Alpha DX chosen from its menu. Adding Quest (USA) and removing
        // both while keeping saves leaves only Quest (Japan).
        Kit.clickInDialog("多选移出");
        Kit.click(root, "Quest (USA)");
        Kit.click(root, "移出");
        Kit.clickInDialog("移出（保留存档）");
        assertEquals(1, RomLibrary.getGames().size());
        assertEquals("Quest (Japan)", RomLibrary.getGames().get(0).label);
    }
}
