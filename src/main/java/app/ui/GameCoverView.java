/*
 * Paints a game card: the constructor settles the platform, caches a ROM header code for user GBA
 * ROMs, and picks a cover file plus a fallback drawable. A continue image, when requested and
 * present, overrides the normal cover. onDraw builds a cache key from id, platform and
 * coverModified and hands painting to GameEffects.drawCached, whose painter calls drawCover inside
 * coverBounds. drawCover decodes the bitmap on first use, or paints a tinted placeholder when
 * there is none. Touch events animate a press scale while View keeps click handling.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import cn.goose.soulgold.Game;

import java.io.File;
import java.io.RandomAccessFile;

/** Flat card showing a game's cover art, or a placeholder when there is none. */
public final class GameCoverView extends View {
    public final GameLibraryView owner;
    public final int gameId;
    public final String platform;
    public File coverFile;
    public long coverModified;
    public Bitmap coverBitmap;
    public Drawable fallbackIcon;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GameCoverView(GameLibraryView owner, Game g, int gameId, boolean continueImage) {
        super(g);
        this.owner = owner;
        this.gameId = gameId;

        boolean isUser = Game.isUserCore(gameId);
        // Ids that are not user cores are always treated as GBA.
        platform = isUser ? RomLibrary.getPlatform(gameId) : "gba";
        if (!isUser) {
            int bucket = 0;
            // Picks the first bucket bi with gameIds[bi] <= gameId < gameIds[bi + 1] across five
            // ranges; an id matching no range stays in bucket 0.
            for (int bi = 0; bi < 5; bi++) {
                if (gameId >= GameCatalog.gameIds[bi] && gameId < GameCatalog.gameIds[bi + 1]) {
                    bucket = bi; break;
                }
            }
            String name = GameCatalog.gameNames[bucket];
            String edition = GameCatalog.editionNames[gameId];
        } else {
            GameEntry entry = RomLibrary.findById(gameId);
            // Cache the 4-byte game code from the GBA ROM header.
            if (entry != null && "gba".equals(entry.platform) && entry.gameCode == null) {
                // Runs only while gameCode is null, so each entry is read at most once; any
                // failure, such as a short or missing file, stores "" so later views skip the
                // read.
                try (RandomAccessFile raf = new RandomAccessFile(RomLibrary.romFile(g, entry.key), "r")) {
                    byte[] b = new byte[4];
                    raf.seek(0xAC);
                    raf.readFully(b);
                    StringBuilder sb = new StringBuilder();
                    // Bytes outside printable ASCII (0x20 to 0x7E) become '?', so the code is
                    // always four displayable characters.
                    for (byte c : b) sb.append((c & 0xFF) < 0x20 || (c & 0xFF) >= 0x7F ? '?' : (char) (c & 0xFF));
                    entry.gameCode = sb.toString();
                } catch (Exception ignored) {
                    entry.gameCode = "";
                }
            }
        }
        setContentDescription(Game.coreDisplayName(gameId));
        setClickable(true);
        // Cover image for user ROMs.
        if (isUser) {
            File preferred = GameLibraryView.coverFile(g, RomLibrary.getKey(gameId));
            if (preferred.isFile()) {
                coverFile = preferred;
                // coverModified is part of the draw cache key, so a rewritten cover file yields a
                // new key instead of reusing the stale render.
                coverModified = preferred.lastModified();
            }
        }
        paint.setFilterBitmap(true);
        // The continue image, when asked for, replaces the cover; its time is negated so the draw cache key differs.
        if (continueImage && Game.isUserCore(gameId)) {
            File snap = GameLibraryView.continueImageFile(g, RomLibrary.getKey(gameId));
            if (snap.isFile()) {
                coverFile = snap;
                coverModified = -snap.lastModified();
            }
        }
        // getIdentifier returns 0 for a missing name, so the second name is tried; if neither
        // exists fallbackIcon stays null and the placeholder draws without it.
        int goose = g.getResources().getIdentifier("goose_full", "drawable", g.getPackageName());
        if (goose == 0) goose = g.getResources().getIdentifier("goose_mark", "drawable", g.getPackageName());
        if (goose != 0) { try { fallbackIcon = g.getDrawable(goose).mutate(); } catch (Exception ignored) {} }
    }

    /** Largest centered rect with the platform's card aspect ratio. */
    public final RectF coverBounds() {
        // Example: w=200, h=100 on GBA gives cw = min(200, 130) = 130 and ch = 100, so the rect is
        // (35, 0, 165, 100).
        float w = getWidth(), h = getHeight();
        float aspect = "gba".equals(platform) ? 1.3f : 0.86f;
        float cw = Math.min(w, h * aspect);
        float ch = cw / aspect;
        return new RectF((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f);
    }

    @Override public final void onDraw(Canvas canvas) {
        // Any change to id, platform or cover time gives a new key, so the cached render is reused
        // only while these all match.
        String key = "flat:" + gameId + ":" + platform + ":" + coverModified;
        GameEffects.drawCached(canvas, key, getWidth(), getHeight(), new GameEffects.Painter() {
            @Override public void draw(Canvas c, int w, int h) { drawCover(c, coverBounds()); }
        });
    }

    public final void drawCover(Canvas canvas, RectF inset) {
        float dp = UiHelper.dp(owner.game, 1f);
        float w = inset.width(), h = inset.height();
        float r = Math.min(w, h) * 0.07f;
        int accent = UiHelper.colorForTag(platform);
        paint.setShader(null);
        paint.setColor(0x66000000);
        // The shadow is the card shape shifted 2dp down, drawn first so the card body covers all
        // but its bottom edge.
        canvas.drawRoundRect(inset.left, inset.top + dp * 2f, inset.right, inset.bottom + dp * 2f, r, r, paint);
        paint.setColor(0xFF3C444F);
        canvas.drawRoundRect(inset, r, r, paint);
        paint.setColor(0x1AFFFFFF);
        canvas.drawRect(inset.left + r, inset.top + dp, inset.right - r, inset.top + dp * 2f, paint);
        float tagH = h * 0.20f, tagX = inset.left + w * 0.06f, tagY = inset.top + tagH * 0.25f;
        paint.setColor(accent);
        canvas.drawRoundRect(tagX, tagY, tagX + Math.max(dp * 2f, w * 0.025f), inset.top + tagH * 0.95f, dp, dp, paint);
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD)); tp.setColor(0xFFE9E6DC);
        String label = RomLibrary.platformLabel(platform).concat(" / GOOSE BOY");
        tp.setTextSize(tagH * 0.42f);
        while (tp.measureText(label) > w * 0.78f && tp.getTextSize() > dp * 5f) tp.setTextSize(tp.getTextSize() * 0.92f);
        canvas.drawText(label, inset.left + w * 0.13f, inset.top + tagH * 0.60f + tp.getTextSize() * 0.35f, tp);
        RectF art = new RectF(inset.left + w * 0.09f, inset.top + tagH * 1.05f, inset.right - w * 0.09f, inset.bottom - h * 0.17f);
        float ar = Math.min(art.width(), art.height()) * 0.1f;
        canvas.save();
        Path clip = new Path(); clip.addRoundRect(art, ar, ar, Path.Direction.CW); canvas.clipPath(clip);
        // The bitmap is decoded once and kept; if the load yields null, the next draw tries again
        // because coverBitmap is still null.
        if (coverFile != null && coverBitmap == null) coverBitmap = GameLibraryView.loadScaledBitmap(coverFile, 360);
        Bitmap bmp = coverFile != null ? coverBitmap : null;
        if (bmp != null) {
            // Taking the larger scale fills the art rect and the clip trims the overflow. Example:
            // art 100x80 with a 200x100 bitmap gives s = max(0.5, 0.8) = 0.8, so 160x80 with 30
            // pixels cut from each side.
            float s = Math.max(art.width() / bmp.getWidth(), art.height() / bmp.getHeight());
            float dw = bmp.getWidth() * s, dh = bmp.getHeight() * s;
            canvas.drawColor(0xFF000000);
            canvas.drawBitmap(bmp, null, new RectF(art.centerX() - dw / 2f, art.centerY() - dh / 2f, art.centerX() + dw / 2f, art.centerY() + dh / 2f), paint);
        }
        else {
            paint.setColor(TouchPadView.shadeColor(accent, -0.55f)); canvas.drawRect(art, paint);
            paint.setColor(TouchPadView.shadeColor(accent, -0.30f)); canvas.drawCircle(art.right - art.width() * 0.08f, GeometryUtil.scaledHeight(art, 0.1f, art.bottom), art.height() * 0.95f, paint);
            if (fallbackIcon != null) { int sz = Math.round(art.height() * 0.80f); int cx = Math.round(art.right - sz*0.86f), cy = Math.round(art.bottom - sz*0.86f); fallbackIcon.setBounds(cx, cy, cx+sz, cy+sz); fallbackIcon.draw(canvas); }
            tp.setColor(0xFFFFFFFF); tp.setTextSize(art.height() * 0.15f); canvas.drawText(RomLibrary.platformLabel(platform), GeometryUtil.scaledWidth(art, 0.07f, art.left), GeometryUtil.scaledHeight(art, 0.27f, art.top), tp);
        }
        // Restoring removes the rounded clip so the frame stroke below is not clipped.
        canvas.restore();

        // The paint is shared, so the style is set back to FILL for the bars and for the next
        // draw.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, dp)); paint.setColor(0x33000000); canvas.drawRoundRect(art, ar, ar, paint); paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x40000000);
        float barTop = inset.bottom - h * 0.10f;
        // Three thin bars centered near the bottom, each spanning the middle 40% of the card
        // width.
        for (int i = 0; i < 3; i++) {
            float barY = GeometryUtil.scaleAndOffset(i, dp, 2.2f, barTop);
            canvas.drawRect(inset.left + w * 0.30f, barY, inset.right - w * 0.30f, Math.max(1f, dp * 0.8f) + barY, paint);
        }
    }

    @Override public final boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
            animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
        else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
            animate().scaleX(1f).scaleY(1f).setDuration(120).start();
        // The animation does not consume the event; returning the superclass result keeps pressed
        // state and click delivery intact.
        return super.onTouchEvent(e);
    }

}
