/*
 * Robolectric test of the cover menu for one library entry. Picking a photo writes a non-empty
 * cover and deletes the .auto marker. Using the latest game frame copies the continue image byte
 * for byte. Restoring the default deletes the cover and sets noAuto.<key> in the library
 * preferences. Kit opens the menus and answers the image picker with an 8×8 PNG written by
 * ImageIO.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.ui.GameLibraryView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class CoverTest {

    @Test
    public void coverIsPickedTakenFromTheLastFrameAndReset() throws Exception {
        Kit.saved("[" + LibraryBrowseTest.entry(102, "Alpha", "gb", null, 3) + "]");
        Game game = Kit.start();
        View root = game.getWindow().getDecorView();
        // The entry id 102 appears zero-padded to eleven digits after the user_ prefix.
        String key = "user_00000000102";
        File cover = GameLibraryView.coverFile(game, key);
        File auto = GameLibraryView.autoCoverFile(game, key);
        // An empty .auto marker beside the cover marks it as generated; picking a photo must
        // remove it.
        Kit.file("../files/covers/" + key + ".auto", new byte[0]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);

        Kit.menu(root, "Alpha");
        Kit.clickInDialog("换封面");
        Kit.clickInDialog("从相册选择图片");
        assertEquals("image/*", Kit.answer(game, Kit.uri("photo.png", png.toByteArray())).getType());
        assertTrue(cover.length() > 0);
        assertFalse(auto.exists());

        byte[] frame = {1, 2, 3};
        // Three bytes that are no real image, so the equality below shows the frame is copied as
        // is, not decoded.
        Kit.file("../files/" + key + ".continue.png", frame);
        Kit.menu(root, "Alpha");
        Kit.clickInDialog("换封面");
        Kit.clickInDialog("使用最近的游戏画面");
        assertArrayEquals(frame, Files.readAllBytes(cover.toPath()));

        Kit.menu(root, "Alpha");
        Kit.clickInDialog("换封面");
        Kit.clickInDialog("恢复默认封面");
        assertFalse(cover.exists());
        assertTrue(game.getSharedPreferences("library", 0).getBoolean("noAuto." + key, false));
    }
}
