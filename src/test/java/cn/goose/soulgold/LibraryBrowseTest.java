/*
 * Tests the game library screen by seeding the saved list through Kit.saved, starting the Game
 * activity and reading back which game titles are visible and in what order. The first test drives
 * tabs, the favourites filter, the sort dialog, version grouping, a title's sheet, search and the
 * view switch. The second draws a list row's cover twice and checks its centre pixel. All state
 * lives in the "library" shared preferences, which each test writes before Kit.start so the
 * activity reads it when it is created.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.ui.ListCoverView;
import app.ui.GameLibraryView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class LibraryBrowseTest {
    /**
     * Four entries: two gba versions sharing the stem "Quest" (codes AQSE and AQSJ), one gb and
     * one gbc game, with added values 1 to 4.
     */
    static final String LIST = "[" + entry(100, "Quest (USA)", "gba", "AQSE", 1) + "," + entry(101, "Quest (Japan)", "gba", "AQSJ", 2)
            + "," + entry(102, "Alpha", "gb", null, 3) + "," + entry(103, "Zeta", "gbc", null, 4) + "]";
    /**
     * shown() counts only exact matches from this list, so a title added to LIST must be added
     * here too. "Quest" is listed because the assertions expect both Quest versions to appear as
     * one "Quest" card unless grouping is on.
     */
    static final List<String> NAMES = Arrays.asList("Quest", "Quest (USA)", "Quest (Japan)", "Alpha", "Zeta");

    /**
     * Plain string concatenation, so titles must not contain quotes or backslashes. The key is
     * "user_00000000" plus the id: id 102 gives user_00000000102, which the played., fav. and
     * cover keys in these tests must match. A null code leaves the field out.
     */
    static String entry(int id, String title, String platform, String code, int added) {
        return "{\"id\":" + id + ",\"key\":\"user_00000000" + id + "\",\"title\":\"" + title + "\",\"added\":" + added
                + ",\"platform\":\"" + platform + "\"" + (code == null ? "" : ",\"code\":\"" + code + "\"") + "}";
    }

    /** Titles of the games on screen, in their order. */
    static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        // Hidden subtrees add nothing, so titles in hidden views are not counted.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Exact equality rather than Kit.find's prefix match, so "Quest (USA)" is never counted as
        // "Quest"; results follow depth-first view-tree order.
        if (v instanceof TextView && NAMES.contains(String.valueOf(((TextView) v).getText()))) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shown(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void tabsFavouritesSortGroupsSearchAndViewFilterTheLibrary() throws Exception {
        Kit.saved(LIST);
        // Alpha (102) gets a played value of 9 and Zeta (103) is marked favourite; no other entry
        // has either, and the assertions below rely on these two.
        RuntimeEnvironment.getApplication().getSharedPreferences("library", 0).edit()
                .putLong("played.user_00000000102", 9).putBoolean("fav.user_00000000103", true).commit();
        Game game = Kit.start();
        View root = game.getWindow().getDecorView();
        // Idles the main looper so the first layout exists before shown() walks it.
        Kit.screen(game);
        assertEquals("Alpha", shown(root).get(0));
        Kit.click(root, "GBA");
        // Only the two gba entries pass this tab, and they collapse into a single "Quest" card.
        assertEquals("[Quest]", shown(root).toString());
        Kit.click(root, "全部");
        Kit.click(root, "★ 收藏");
        assertEquals("[Zeta]", shown(root).toString());
        // Clicking the same label again turns the favourites filter back off.
        Kit.click(root, "★ 收藏");
        Kit.click(root, "排序");
        Kit.clickInDialog("名称");
        assertEquals("[Alpha, Quest, Zeta]", shown(root).toString());
        // Grouping splits Quest into its versions, listed here as Japan before USA; the second
        // click below restores the merged card for the rest of the test.
        Kit.click(root, "◧ 版本分组");
        assertEquals("[Alpha, Quest (Japan), Quest (USA), Zeta]", shown(root).toString());
        Kit.click(root, "◧ 版本分组");

        // Kit.click takes the first visible TextView starting with "Quest", which is the merged
        // card, and its sheet must list both versions.
        Kit.click(root, "Quest");
        String sheet = Kit.texts(Kit.dialog());
        assertTrue(sheet, sheet.contains("2 个版本") && sheet.contains("Quest (USA)") && sheet.contains("Quest (Japan)"));
        Kit.clickInDialog("管理某个版本");
        Kit.clickInDialog("Quest (Japan)");
        assertTrue(Kit.texts(Kit.dialog()).contains("导入 SAV 存档"));

        // The library's search box is the first EditText in the tree.
        EditText edit = Kit.first(root, EditText.class);
        // "AQSJ" matches only by game code, and "zet" finds "Zeta" despite the case difference.
        edit.setText("AQSJ");
        Kit.screen(game);
        assertEquals("[Quest (Japan)]", shown(root).toString());
        edit.setText("zet");
        Kit.screen(game);
        assertEquals("[Zeta]", shown(root).toString());
        edit.setText("");
        Kit.click(root, "☰ 列表");
        // The chosen view is persisted under "view", and the toggle then shows the other mode's
        // label.
        assertEquals("list", GameLibraryView.prefs(game).getString("view", null));
        assertTrue(Kit.screen(game).contains("▦ 卡槽"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listRowsDrawTheCoverOpaqueOnEveryDraw() throws Exception {
        // One gb entry with list view preset, so the first ListCoverView belongs to Alpha.
        Kit.saved("[" + entry(102, "Alpha", "gb", null, 3) + "]");
        GameLibraryView.prefs(RuntimeEnvironment.getApplication()).edit().putString("view", "list").commit();
        // An 8×8 white PNG is written to the cover file for key user_00000000102, so every pixel
        // the row draws from it should be white.
        Bitmap white = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(GameLibraryView.coverFile(RuntimeEnvironment.getApplication(), "user_00000000102"))) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Game game = Kit.start();
        ListCoverView cover = Kit.first(game.getWindow().getDecorView(), ListCoverView.class);
        // image is filled in later; waitFor polls up to 500 times, 20 ms apart (about 10 s),
        // idling the looper each round.
        Kit.waitFor(() -> cover.image != null);
        Bitmap drawn = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing twice into the same bitmap checks that the second draw still leaves opaque
        // white, not only the first; NATIVE graphics mode makes getPixel read real drawn pixels.
        cover.draw(new Canvas(drawn));
        cover.draw(new Canvas(drawn));
        assertEquals(Color.WHITE, drawn.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));
    }
}
