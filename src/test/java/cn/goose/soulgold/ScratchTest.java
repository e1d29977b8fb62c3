package cn.goose.soulgold;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class ScratchTest {
    @Test public void t() throws Exception {
        Kit.saved(LibraryBrowseTest.LIST);
        Game game = Kit.start();
        System.out.println("SCREEN " + Kit.screen(game));
        Kit.click(game.getWindow().getDecorView(), "☰ 列表");
        System.out.println("LIST " + Kit.screen(game));
    }
}
