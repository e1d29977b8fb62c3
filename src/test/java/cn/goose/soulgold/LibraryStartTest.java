/*
 * Starts the Game activity under Robolectric and reads back the text of every TextView in its
 * window. It checks two things: the empty-slot placeholders of an empty library, and that a list
 * stored under "list" in the "library" preferences shows again after a full activity restart.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class LibraryStartTest {

    /**
     * Idles the main looper first so posted UI work has built the views, then walks the whole
     * decor view.
     */
    static List<String> texts(Game game) {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        collect(game.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Walks depth first, adding a TextView's text before descending into any children.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    @Test
    public void startShowsTheEmptySlotOfTheLibrary() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        List<String> shown = texts(game);
        assertTrue(shown.toString(), shown.contains("空卡槽"));
        assertTrue(shown.toString(), shown.contains("点击导入游戏"));
    }

    @Test
    public void savedGameListIsShownAgainAfterARestart() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the list is in place before the first activity is
        // created.
        context.getSharedPreferences("library", 0).edit().putString("list",
                "[{\"id\":100,\"key\":\"user_0123456789ab\",\"title\":\"Test Quest\",\"added\":5,\"platform\":\"gba\",\"code\":\"TQST\"}]").commit();
        // The first activity runs its full lifecycle to destroy before a second instance is built.
        // The title must then come from the stored list, not from leftover state in the first
        // instance.
        Robolectric.buildActivity(Game.class).setup().pause().stop().destroy();
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        List<String> shown = texts(game);
        boolean found = false;
        // Matches by substring, because the title may sit inside a longer text.
        for (String s : shown) found |= s.contains("Test Quest");
        assertTrue(shown.toString(), found);
    }
}
