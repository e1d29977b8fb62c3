/*
 * Draws a handheld console as a custom View, entirely in onDraw, driven by public fields that
 * callers set before invalidating. liftFraction moves the console up from anchorY and opens a clip
 * that follows it, and flip squeezes it horizontally and picks the face to paint. Below 0.5 the
 * front is drawn, with screen, logo and controls; otherwise the back is drawn, with label, battery
 * cover and a cartridge slot from which the game art in photo hangs at photoOffset. Sizes come
 * from getCardWidth, so each part scales with the view and is capped in dp.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Random;

/** A handheld console drawn on the canvas, flipping between its front and its back. */
public final class GooseCardView extends View {
    /**
     * Shared by every drawing step and every frame, so each step that sets a shader, stroke style
     * or mask filter resets it afterwards; otherwise the next shape would inherit it.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Overwritten on each back-face draw with the cartridge slot's rectangle, so after such a
     * frame it holds where the slot sits on screen.
     */
    public final RectF bounds = new RectF();
    /**
     * When non-null, the front gets a cartridge below the body and the back draws this bitmap out
     * of the slot; when null, neither is drawn.
     */
    public Bitmap photo;
    /** Top edge of the game art, in pixels. */
    public float photoOffset;

    /** 0..1 progress of the console from its anchor to its resting place. */
    public float liftFraction;
    /** Width to height ratio of the game art. */
    public float aspectRatio = 1.5f;

    /** 0 = front, 1 = back. */
    public float flip = 1.0f;
    /** Power LED brightness (0..1). */
    public float ledGlow;
    /** Y the console starts from when liftFraction is 0, in pixels. */
    public int anchorY;
    /**
     * Loaded lazily from the "home_logo" drawable the first time the screen is lit; if the lookup
     * fails it stays null and the next lit frame tries again.
     */
    public Bitmap logoBitmap;
    /** Screen brightness and logo fade-in (0..1). */
    public float logoAlpha;

    public GooseCardView(Context context) {
        super(context);
    }

    /** Width of the game art. */
    public final float getUnit() { return getCardWidth() * 0.4f; }
    /**
     * Takes 62% of the width in portrait or 56% in landscape, capped at 560 dp; for example
     * 1080x1920 at density 3 gives min(669.6, 1680) = 669.6 px.
     */
    public final float getCardWidth() {
        float width = getWidth();
        return Math.min(width * (getHeight() > width ? 0.62f : 0.56f), dpToPx(560f));
    }
    /**
     * Scales by the display density, so at density 3, 560 dp becomes 1680 px.
     */
    public final float dpToPx(float dp) { return dp * getResources().getDisplayMetrics().density; }

    @Override public final void onDraw(Canvas c) {
        final float w = getWidth();
        final float density = dpToPx(1.0f);
        final float cw = getCardWidth();
        // The body is 46% as tall as it is wide.
        final float ch = getCardWidth() * 0.46f;
        final float midX = w / 2f;
        final float restBottom = anchorY - dpToPx(8f);
        // Linear blend from restBottom at liftFraction 0 to 14 dp plus the body height at 1, so
        // the resting body's top sits 14 dp below the view's top.
        final float bottom = (dpToPx(14f) + getCardWidth() * 0.46f - (anchorY - dpToPx(8f))) * liftFraction + restBottom;
        final float top = bottom - ch;
        // Rest bottom of the body plus 62% of the art height, so the lower part of the hanging art
        // is included in the revealed area.
        final float revealBottom = dpToPx(14f) + getCardWidth() * 0.46f + getUnit() / aspectRatio * 0.62f;
        // Runs from anchorY at liftFraction 0 to 24 dp past revealBottom at 1, so the visible area
        // grows as the console rises.
        final float clipBottom = (dpToPx(24f) + revealBottom - anchorY) * liftFraction + anchorY;
        // nothing below the moving edge is drawn
        c.save();
        c.clipRect(0, 0, w, clipBottom);
        final RectF body = new RectF(midX - cw / 2f, top, cw / 2f + midX, bottom);
        // Corner radius is 5% of the width and is reused for the body, the speckle margins and the
        // panel insets.
        final float r = cw * 0.05f;
        // mirrored horizontally by |cos(pi*flip)| so it spins, not just scales
        final float scale = (float) Math.abs(Math.cos((float) (flip * Math.PI)));
        c.save();
        // The 0.02 floor keeps the scale from reaching zero at flip 0.5. Scaling about the body's
        // centre makes it narrow in place rather than toward an edge.
        c.scale(Math.max(0.02f, scale), 1f, midX, (top + bottom) / 2f);
        if (flip < 0.5f) {
            // ---- front: screen, wordmark, d-pad and buttons ----
            final float bw = body.width(), bh = body.height();
            paint.setColor(Color.BLACK);
            if (photo != null) {
                // the cartridge sticking out below the console
                paint.setShader(new LinearGradient(0, body.bottom, 0, 0.25f * bh + body.bottom,
                        0xFF3A3D42, 0xFF26282C, Shader.TileMode.CLAMP));
                final RectF cartridge = new RectF(body.centerX() - getUnit() / 2f, body.bottom - density * 2f,
                        getUnit() / 2f + body.centerX(), getUnit() / aspectRatio * 0.42f + body.bottom);
                c.drawRoundRect(cartridge, density * 3f, density * 3f, paint);
                paint.setShader(null);
            }
            paint.setShader(new LinearGradient(0, body.top, 0, body.bottom,
                    new int[]{ 0xFF3A3C42, 0xFF1D1E22, 0xFF121316 }, new float[]{ 0.0f, 0.5f, 1.0f },
                    Shader.TileMode.CLAMP));
            c.drawRoundRect(body, r, r, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.0f, density));
            paint.setColor(0x40FFFFFF);
            c.drawRoundRect(body, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
            final float screenHalf = 0.24f * bw;
            final float inset = bh * 0.12f;
            // A square-ish screen: 48% of the body width across and 32% tall, set 12% of the body
            // height below its top.
            final RectF logoSlot = new RectF(body.centerX() - screenHalf, body.top + inset, body.centerX() + screenHalf, 0.32f * bw + (body.top + inset));
            paint.setColor(0xFF050608);
            final float bezel = 0.02f * bw;
            // The bezel's bottom reaches 5% of the width below the screen, leaving room for the
            // wordmark drawn at 4%.
            c.drawRoundRect(logoSlot.left - bezel, logoSlot.top - bezel, logoSlot.right + bezel, 0.05f * bw + logoSlot.bottom, 4 * density, 4 * density, paint);
            // Brightens with logoAlpha, from rgb(12,14,18) when off to rgb(24,30,44) at full.
            paint.setColor(Color.rgb((int) (logoAlpha * 12f + 12f), (int) (16f * logoAlpha + 14f), (int) (logoAlpha * 26f + 18f)));
            c.drawRect(logoSlot, paint);
            if (logoAlpha > 0f) {
                if (logoBitmap == null) {
                    try {
                        int id = getResources().getIdentifier("home_logo", "drawable", getContext().getPackageName());
                        logoBitmap = BitmapFactory.decodeResource(getResources(), id);
                    } catch (Throwable ignored) {}
                }
                if (logoBitmap != null) {
                    final float logoSize = logoSlot.height() * 0.94f;
                    final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    // Reaches full opacity before logoAlpha does; for example 0.5 gives 0.7, or
                    // alpha 178.
                    logoPaint.setAlpha((int) (Math.min(1f, logoAlpha * 1.4f) * 255));
                    c.drawBitmap(logoBitmap, null, new RectF(logoSlot.centerX() - logoSize / 2, logoSlot.centerY() - logoSize / 2, logoSlot.centerX() + logoSize / 2, logoSlot.centerY() + logoSize / 2), logoPaint);
                }
            }
            final Paint wordmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wordmarkPaint.setTextAlign(Paint.Align.CENTER);
            wordmarkPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC));
            // Also used as the text size and the A/B button radius, so all three scale together.
            final float dotSize = bw * 0.03f;
            wordmarkPaint.setTextSize(dotSize);
            wordmarkPaint.setColor(0xCCD8D9DD);
            c.drawText("GOOSE BOY", logoSlot.centerX(), 0.04f * bw + logoSlot.bottom, wordmarkPaint);
            // d-pad
            final float padOffset = 0.12f * bw;
            final float padX = body.left + padOffset;
            final float padY = 0.5f * bh + body.top;
            final float arm = 0.035f * bw;
            paint.setColor(0xFF2C2E33);
            final float armLong = arm * 2.6f, armShort = arm * 0.85f;
            final float corner = 2f * density;
            // Two overlapping rounded bars, one horizontal and one vertical, form the cross; each
            // arm is 2.6 times the base length from the centre and 0.85 times it thick.
            c.drawRoundRect(padX - armLong, padY - armShort, padX + armLong, padY + armShort, corner, corner, paint);
            c.drawRoundRect(padX - armShort, padY - armLong, padX + armShort, padY + armLong, corner, corner, paint);
            // A/B buttons
            final float buttonOffset = 0.1f * bw;
            final float buttonX = body.right - buttonOffset;
            final float buttonY = 0.42f * bh + body.top;
            paint.setColor(0xFF2C2E33);
            c.drawCircle(buttonX, buttonY, dotSize, paint);
            // The second button sits lower by the same inset as the screen's top margin and to the
            // left by 6.5% of the width.
            c.drawCircle(buttonX - 0.065f * bw, buttonY + inset, dotSize, paint);
            if (ledGlow > 0f) {
                paint.setColor(Color.argb((int) (ledGlow * 255f), 255, 80, 60));
                // Front LED opacity follows ledGlow directly: 0.5 gives alpha 127.
                c.drawCircle(body.left + padOffset, 0.18f * bh + body.top, 0.008f * bw + density, paint);
            }
            // start/select
            paint.setColor(0xFF2C2E33);
            final float keyTop = bh * 0.16f;
            c.drawRoundRect(body.right - bw * 0.16f, body.bottom - keyTop, body.right - padOffset, body.bottom - inset, density, density, paint);
            c.drawRoundRect(body.right - buttonOffset, body.bottom - keyTop, body.right - bw * 0.06f, body.bottom - inset, density, density, paint);
            // Both saves are undone before the early return; leaving one would skew or clip
            // everything drawn later on this canvas.
            c.restore(); // the body flip
            c.restore(); // the reveal clip
            return;
        }
        // ---- back: a mild drop shadow grounds it on the page ----
        paint.setShader(null);
        paint.setColor(0x99000000);
        final float blur = density * 5f;
        // The blurred shadow is shifted 4 dp down and extended by the blur radius below the body;
        // the mask filter is cleared right after so the body itself stays sharp.
        paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        c.drawRoundRect(body.left, 4 * density + body.top, body.right, body.bottom + blur, r, r, paint);
        paint.setMaskFilter(null);
        paint.setColor(Color.BLACK);
        paint.setShader(new LinearGradient(0, top, 0, bottom,
                new int[]{ 0xFF2C2E33, 0xFF1B1C20, 0xFF121316 }, new float[]{ 0.0f, 0.5f, 1.0f },
                Shader.TileMode.CLAMP));
        c.drawRoundRect(body, r, r, paint);
        paint.setShader(null);
        // fixed-seed speckle so the matte texture stays the same every frame
        {
            // The same seed yields the same sequence every frame, so the speckles do not shimmer
            // between redraws.
            Random rng = new Random(5L);
            // About one dot per 6 square dp: a 669.6 by 308 px body at density 3 gets roughly
            // 3,800 dots.
            for (int i = 0; i < (int) (cw * ch / (6f * density * density)); i++) {
                paint.setColor(rng.nextInt(2) == 0 ? 0xFF34363C : 0xFF0F1013);
                final float speckleLeft = 0.3f * r + body.left;
                // x spans the width minus 0.3r on each side, so dots stay off the rounded corners;
                // y spans the full height.
                c.drawCircle((cw - 0.6f * r) * rng.nextFloat() + speckleLeft,
                        rng.nextFloat() * ch + top, 0.45f * density, paint);
            }
        }
        // the matte boundary edge
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.0f, density));
        paint.setColor(0x30FFFFFF);
        c.drawRoundRect(body, r, r, paint);
        paint.setStyle(Paint.Style.FILL);
        // the battery cover on the right
        final float edge = density * 2f;
        // Takes the right 27% of the width, inset 2 dp from the top, bottom and right edges.
        final RectF sidePanel = new RectF(body.right - 0.27f * cw, top + edge, body.right - edge, bottom - edge);
        paint.setShader(new LinearGradient(sidePanel.left, 0, sidePanel.right, 0, 0xFF26282D, 0xFF15161A, Shader.TileMode.CLAMP));
        c.drawRoundRect(sidePanel, r * 0.8f, r * 0.8f, paint);
        paint.setShader(null);
        paint.setColor(0x55000000);
        // A dark 2 dp line along the cover's left edge, shortened by r at each end to clear its
        // rounded corners.
        c.drawRect(sidePanel.left - density, sidePanel.top + r, sidePanel.left + density, sidePanel.bottom - r, paint);
        // the label sticker
        final float lip = density * 1.5f;
        // Runs from 8% in from the left edge to just short of the battery cover, and from 10% down
        // to 1.5 dp above the bottom.
        final RectF label = new RectF(cw * 0.08f + body.left, 0.1f * ch + top, sidePanel.left - 0.02f * cw, bottom - lip);
        paint.setShader(new LinearGradient(0, label.top, 0, label.bottom, 0xFF2A2C31, 0xFF1D1E22, Shader.TileMode.CLAMP));
        c.drawRect(label, paint);
        paint.setShader(null);
        paint.setColor(0x40000000);
        c.drawRect(label.left, label.top, label.right, label.top + density, paint);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xCCD8D9DD);
        textPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC));
        textPaint.setTextSize(label.height() * 0.17f);
        // shrink the wordmark until it fits the label
        while (textPaint.measureText("GOOSE BOY") > label.width() * 0.8f) {
            // Each pass cuts the size by 6% until the text fits in 80% of the label width.
            textPaint.setTextSize(textPaint.getTextSize() * 0.94f);
        }
        c.drawText("GOOSE BOY", label.centerX(), GeometryUtil.scaledHeight(label, 0.32f, label.top), textPaint);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(label.height() * 0.065f);
        textPaint.setColor(0x99D8D9DD);
        c.drawText("MODEL NO. GOOSE-002   RATING 5.2V   MADE FOR GOOSE", label.centerX(), GeometryUtil.scaledHeight(label, 0.45f, label.top),
                textPaint);
        final RectF box = new RectF(GeometryUtil.scaledWidth(label, 0.22f, label.left), GeometryUtil.scaledHeight(label, 0.52f, label.top),
                label.right - label.width() * 0.04f, GeometryUtil.scaledHeight(label, 0.75f, label.top));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.0f, density * 0.8f));
        paint.setColor(0x33FFFFFF);
        c.drawRect(box, paint);
        paint.setStyle(Paint.Style.FILL);
        // the link port notch on the top edge
        paint.setColor(0xFF0D0E10);
        final float notch = cw * 0.06f;
        final float notchBottom = 3f * density + top;
        c.drawRect(midX - notch, top - density, midX + notch, notchBottom, paint);
        // Never smaller than the 5 dp shadow blur value, so the text stays legible on small
        // bodies.
        textPaint.setTextSize(Math.max(blur, ch * 0.05f));
        textPaint.setColor(0x88FFFFFF);
        c.drawText("EXT.", midX, textPaint.getTextSize() + notchBottom, textPaint);
        paint.setColor(0xFF0D0E10);
        final float tab = 0.03f * cw;
        final float tabTop = 0.08f * ch + top;
        c.drawRect(body.left + tab, tabTop, body.left + notch, tabTop + tab, paint);
        // the cartridge slot; the game art slides out of it
        {
            // 8% wider than the art so the slot's 1.5 dp lips frame it, and 12% of the body height
            // deep from the bottom.
            final float well = getUnit() * 1.08f;
            final float gripY = bottom - ch * 0.12f;
            bounds.set(midX - well / 2f, gripY, well / 2f + midX, bottom);
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, 0xFF050506, 0xFF17181B, Shader.TileMode.CLAMP));
            c.drawRect(bounds, paint);
            paint.setShader(null);
            paint.setColor(0x2EFFFFFF);
            c.drawRect(bounds.left, bounds.top, bounds.left + lip, bounds.bottom, paint);
            c.drawRect(bounds.right - lip, bounds.top, bounds.right, bounds.bottom, paint);
            if (photo != null) {
                c.save();
                // Clips from just inside the slot down to the view's bottom, so the art appears to
                // come out of the slot whatever photoOffset is; together with the outer clip it is
                // also cut at clipBottom.
                c.clipRect(0, bounds.top + edge, w, getHeight());
                float gripW = getUnit(), gripH = getUnit() / aspectRatio;
                c.drawBitmap(photo, null, new RectF(midX - gripW / 2f, photoOffset, midX + gripW / 2f, gripH + photoOffset), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                c.restore();
                // a shadow along the slot's top lip
                final float shade = density * 10f;
                // Fades from dark to transparent over 10 dp, drawn after the art so it falls
                // across its top.
                paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + shade, 0xCC000000, 0x00000000, Shader.TileMode.CLAMP));
                c.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + shade, paint);
                paint.setShader(null);
            }
            // the seam on both sides of the slot
            paint.setColor(0x40FFFFFF);
            // The seam runs from r inside the left edge to the slot and from the slot to the
            // battery cover, at the slot's top.
            c.drawRect(body.left + r, gripY - density, bounds.left, gripY, paint);
            c.drawRect(bounds.right, gripY - density, sidePanel.left, gripY, paint);
        }
        // power LED on the battery cover
        if (ledGlow > 0f) {
            float ly = bottom - 0.25f * ch;
            int glow = Color.argb((int) (ledGlow * 230f), 255, 90, 70);
            // Fades from the glow colour at the centre to transparent at the notch half-width; the
            // centre is r inside the cover's left edge.
            paint.setShader(new RadialGradient(sidePanel.left + r, ly, notch, glow, 0x00FF5A46, Shader.TileMode.CLAMP));
            c.drawCircle(sidePanel.left + r, ly, notch, paint);
            paint.setShader(null);
            textPaint.setTextSize(Math.max(blur, ch * 0.06f));
            textPaint.setColor(Color.argb((int) (ledGlow * 200f), 255, 255, 255));
            c.drawText("ON", cw * 0.12f + sidePanel.left, bottom - ch * 0.2f, textPaint);
        }
        // Matches the two saves made before the face was chosen; the front path does the same
        // before returning.
        c.restore(); // the body flip
        c.restore(); // the reveal clip
    }
}
