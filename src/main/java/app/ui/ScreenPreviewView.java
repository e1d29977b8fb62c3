/*
 * Draws a scaled copy of the device screen with the current frame theme, placing the game image
 * where the real screen would put it. The constructor stores the picture and the frame settings in
 * fields. onMeasure sizes the view to the display's aspect ratio under a height cap. onDraw fits
 * the display into the view, fills the background, gets the frame rectangles from ThemeView, then
 * draws the frame and the picture into them.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import cn.goose.soulgold.Game;

/** Miniature preview of the game screen inside its frame. */
public final class ScreenPreviewView extends View
{
    public final Game game;
    /**
     * Null when neither the running core nor the resource gave a picture; then only the background
     * and the frame are drawn.
     */
    public final Bitmap screenBitmap;
    
    public boolean portrait;
    public int style;
    public int theme;
    public int variant;
    public boolean blank;
    /**
     * Height cap in pixels; 0 or less selects the default of 300 dp in portrait or 210 dp in
     * landscape.
     */
    public int maxHeight;

    public ScreenPreviewView(Game game, boolean portrait)
    {
        super(game);
        this.game = game;
        blank = game.isBorderless();
        Bitmap bmp = null;
        try
        {
            if (game.inGame && game.core != null)
            {
                int s = Game.frameSize();
                // The size comes packed with the width in the high 16 bits and the height in the
                // low 16, e.g. (240 << 16) | 160 gives 240 by 160.
                int w = s >>> 16, h = s & 0xFFFF;
                int[] p = Game.slotPixels();
                // The length check keeps setPixels from reading past the array when the size and
                // the pixel buffer disagree.
                if (p != null && w > 0 && h > 0 && p.length >= w * h)
                {
                    bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bmp.setPixels(p, 0, w, 0, 0, w, h);
                }
            }
        }
        catch (Throwable ignore)
        {
            // Any failure here falls through to the drawable resource below.
            bmp = null;
        }
        if (bmp == null)
        {
            try
            {
                bmp = BitmapFactory.decodeResource(game.getResources(), game.getResources().getIdentifier("editor_screen", "drawable", game.getPackageName()));
            }
            catch (Throwable ignore)
            {
            }
        }
        screenBitmap = bmp;
        this.portrait = portrait;
        theme = ThemeView.readFrameStyle(game);
        // Mode, scale and frame theme are read once here; later changes to the settings show only
        // if these fields are updated.
        style = game.getScreenMode();
        variant = portrait ? game.getPortraitScale() : game.getLandscapeScale();
    }

    // Screen dimensions for the chosen orientation.
    public final int[] displaySize()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int lo = Math.max(dm.widthPixels, dm.heightPixels);
        int sh = Math.min(dm.widthPixels, dm.heightPixels);
        // The long and short sides are assigned by the requested orientation, whatever the
        // device's current rotation: a 1080 by 2400 display gives {1080, 2400} in portrait and
        // {2400, 1080} in landscape.
        return portrait ? new int[]{ sh, lo } : new int[]{ lo, sh };
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int[] ds = displaySize();
        int cap = maxHeight > 0 ? maxHeight : game.dp(portrait ? 300 : 210);
        // Height follows the display aspect. On that display, a view 600 px wide gives 270 px in
        // landscape, while in portrait it gives 1333 px and is cut to the cap.
        int h = Math.round(w * (float) ds[1] / (float) ds[0]);
        setMeasuredDimension(w, h <= cap ? h : cap);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        int[] ds = displaySize();
        int dw = ds[0];
        int dh = ds[1];
        // The display is scaled to fit the view less 6 dp on each side, then centered.
        float s = Math.min((getWidth() - game.dp(12)) / (float) dw, (getHeight() - game.dp(12)) / (float) dh);
        int ww = Math.round(dw * s);
        int wh = Math.round(dh * s);
        float wx = (getWidth() - ww) / 2f;
        float wy = (getHeight() - wh) / 2f;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF05070A);
        canvas.drawRoundRect(wx - game.dp(5), wy - game.dp(5), wx + ww + game.dp(5), wy + wh + game.dp(5), game.dp(12), game.dp(12), p);
        canvas.save();
        canvas.translate(wx, wy);
        canvas.clipRect(0, 0, ww, wh);
        if (blank)
        {
            canvas.drawColor(0xFF000000);
        }
        else if (theme == 0)
        {
            canvas.drawColor(0xFF101924);
        }
        else if (theme == 9)
        {
            ThemeView.drawBackground(canvas, ww, wh);
        }
        else
        {
            ThemeView.drawThemeBackground(canvas, ww, wh, theme);
        }

        // Density times the preview scale, so dp-based sizes inside the frame shrink with the
        // preview.
        float d = getResources().getDisplayMetrics().density * s;
        ThemeView.fancyLayout = ThemeView.readFrameStyle(game) == 9;
        // Game Boy screens are 160x144; anything else uses a 1.5 estimate.
        float imageAspect = 1.5f;
        if (game.inGame && Game.isUserCore(game.romIndex) && RomLibrary.isGameBoy(game.romIndex))
        {
            imageAspect = 160f / 144f;
        }
        // Same targets and offsets as the real screen.
        CoverLayout r = ThemeView.computeFrameRects(
            d, ww, wh, imageAspect,
            blank ? 4 : portrait ? 1 : style,
            variant,
            game.settings.getInt(Game.orientationOffsetKey("X", portrait), 0),
            game.settings.getInt(Game.orientationOffsetKey("Y", portrait), 0));
        if (!blank)
        {
            ThemeView.drawFrame(canvas, r, theme, d, false);
        }

        if (screenBitmap != null)
        {
            ThemeView.drawBitmapCover(canvas, r.src, screenBitmap);
        }
        canvas.restore();
    }
}
