/*
 * Checks that Game.computeLayout places the frame and the screen exactly where the settings
 * preview draws them, in landscape and portrait and for two frame styles. assertSameRects lays a
 * ScreenPreviewView out at its display size plus a 12 dp margin and draws it into FrameRecorder, a
 * Canvas that keeps only the rectangles it is handed. It then compares the recorded frame body
 * with the layout's dst. It also shrinks the recorded black edge by 2 dp on each side and compares
 * it with src.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import app.ui.CoverLayout;
import app.ui.ScreenPreviewView;
import app.ui.ThemeView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Game.computeLayout puts the screen and frame where the settings preview draws them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class ScreenLayoutTest {

    /** Keeps the frame body (dst) and the black screen edge ThemeView.drawFrame paints. */
    static final class FrameRecorder extends Canvas {
        /**
         * Each rect-shaped drawRoundRect or drawRect(RectF) call overwrites this, so it ends up
         * holding the last such rectangle the preview drew.
         */
        final RectF body = new RectF();
        final RectF edge = new RectF();

        FrameRecorder() {
            // Canvas needs a backing bitmap; 1x1 is enough because the overridden calls record
            // instead of painting.
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRoundRect(RectF r, float rx, float ry, Paint p) {
            body.set(r);
        }

        @Override
        public void drawRect(RectF r, Paint p) {
            body.set(r);
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint p) {
            // Only an opaque black fill counts as the screen edge; any other float-coordinate
            // rectangle leaves edge untouched.
            if (p.getColor() == 0xFF000000 && p.getStyle() == Paint.Style.FILL) edge.set(l, t, r, b);
        }
    }

    private static void assertSameRects(Game game, boolean portrait) {
        ScreenPreviewView preview = new ScreenPreviewView(game, portrait);
        int[] size = preview.displaySize();
        // 12 dp of border room makes the preview draw at scale 1, in the view's own pixels.
        preview.layout(0, 0, size[0] + game.dp(12), size[1] + game.dp(12));
        CoverLayout r = game.computeLayout(size[0], size[1]);
        FrameRecorder drawn = new FrameRecorder();
        preview.onDraw(drawn);
        // The edge is drawn 2 dp outside the screen on each side, so insetting by 2 dp in pixels
        // gives back the screen; at density 2 that is 4 px per side.
        float edge = 2 * game.getResources().getDisplayMetrics().density;
        drawn.edge.inset(edge, edge);
        assertRect(drawn.body, r.dst);
        assertRect(drawn.edge, r.src);
    }

    private static void assertRect(RectF expected, RectF actual) {
        // The four side differences are summed, so the 0.05 tolerance bounds their total rather
        // than each side; the message prints both rectangles.
        assertEquals(expected.toShortString() + " " + actual.toShortString(), 0, Math.abs(expected.left - actual.left)
                + Math.abs(expected.top - actual.top) + Math.abs(expected.right - actual.right)
                + Math.abs(expected.bottom - actual.bottom), 0.05f);
    }

    @Test
    public void computeLayoutMatchesThePreview() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        game.settings.edit().putInt("frameStyle", 1).putInt("screenMode", 2).putInt("landscapeScale", 70)
                .putInt("landscapeOffsetX", 40).putInt("portraitScale", 80).putInt("portraitOffsetY", -30).commit();
        assertSameRects(game, false);
        // The portrait geometry follows the frame style, not what the launch animation left set.
        ThemeView.fancyLayout = true;
        assertSameRects(game, true);
        // Frame style 3, screen mode 0 and a vertical landscape offset of -100, checked in
        // landscape; the earlier scale and offset keys stay set.
        game.settings.edit().putInt("frameStyle", 3).putInt("screenMode", 0).putInt("landscapeOffsetY", -100).commit();
        assertSameRects(game, false);
    }
}
