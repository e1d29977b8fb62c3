/*
 * Static helpers for the cart-insert effect. drawCached renders an image once per key and size
 * into a shared cache and reuses it. playInsertAnimation snapshots a panel's cover into a bitmap
 * and hides the panel. It then flies an ImageView copy onto a card rectangle computed from a
 * GooseCardView and plays five animators in a row, passing onDone to the set's listener.
 * playInsertSound plays an optional raw sound and then vibrates when given a Game.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.goose.soulgold.Game;

public abstract class GameEffects {
    /**
     * Three extensions, lower case and without a leading dot.
     */
    public static final String[] romExtensions = new String[]{"gb", "gbc", "gba"};
    public static final int[] platformColors = new int[]{-12950840, -13657512, -3003089};
    /**
     * One cache is shared by all drawCached calls, so a bitmap drawn for a key and size is reused
     * everywhere that asks for the same pair.
     */
    public static final BitmapCache bitmapCache = new BitmapCache(48 * 1024 * 1024, 0);
    /**
     * Renders one cached image into an offscreen canvas of the given size.
     */
    public interface Painter {
        void draw(Canvas c, int w, int h);
    }
    /**
     * Draws a cart image at the canvas origin. It renders once per key and size with painter and
     * reuses that bitmap afterwards.
     */
    public static void drawCached(Canvas canvas, String key, int w, int h, Painter painter) {
        // Bitmap.createBitmap throws on a zero or negative size, so an empty area draws nothing
        // and caches nothing.
        if (w < 1 || h < 1) return;
        // Size is part of the key, so "cart" at 100x60 and at 200x120 become "cart@100x60" and
        // "cart@200x120", which are two separate bitmaps.
        String cacheKey = key + "@" + w + "x" + h;
        Bitmap bitmap = (Bitmap) bitmapCache.get(cacheKey);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas offscreen = new Canvas(bitmap);
            // The painter runs only on a cache miss. Its output for a key must therefore depend
            // only on w and h, or the reused bitmap would be stale.
            painter.draw(offscreen, w, h);
            bitmapCache.put(cacheKey, bitmap);
        }
        // The cached bitmap is already w by h, so it is drawn unscaled with no paint.
        canvas.drawBitmap(bitmap, 0f, 0f, null);
    }
    /**
     * The whole effect is built here and started at the end. The panel becomes invisible, and a
     * new ImageView stays in overlayHost. onDone is handed to ClickDisableListener on the full
     * sequence rather than to any single step.
     */
    public static void playInsertAnimation(Game activity, View wrapper, GooseCardView otg, FrameLayout overlayHost, GameCoverView panel, Runnable onDone) {
        final boolean fast = activity.settings.getBoolean("quickStart", false);
        // quick start shortens every step of the animation
        final float speed = fast ? 0.4918033f : 1.0f;
        // The seen flag is written only the first time; later calls skip the write.
        if (!activity.settings.getBoolean("insertSeen", false)) {
            PrefsEditor editor = (PrefsEditor) activity.settings.edit();
            editor.putBoolean("insertSeen", true);
            editor.apply();
        }
        final RectF iconRect = panel.coverBounds();
        final int[] panelScreenXY = new int[2];
        final int[] wrapperScreenXY = new int[2];
        // Both window positions are read so the cart start can be expressed relative to wrapper.
        // For example, panel x 300, wrapper x 20 and icon left 16 give a start x of 296.
        panel.getLocationInWindow(panelScreenXY);
        wrapper.getLocationInWindow(wrapperScreenXY);
        final float panelScale = panel.getScaleX();
        // Rounded cover size, kept at least 1 pixel each way so createBitmap never gets zero.
        final int iw = Math.max(1, Math.round(iconRect.width()));
        final int ih = Math.max(1, Math.round(iconRect.height()));
        final Bitmap staticBitmap = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        final Canvas cartCanvas = new Canvas(staticBitmap);
        // Shifting by the negative icon origin makes drawCover paint the cover rectangle into the
        // bitmap starting at 0,0.
        cartCanvas.translate(-iconRect.left, -iconRect.top);
        panel.drawCover(cartCanvas, iconRect);
        final Matrix rot = new Matrix();
        rot.postRotate(180f);
        // A 180-degree rotated copy goes to ImageFlyListener for the insert step. The flying view
        // keeps the upright image and turns through its rotation property instead.
        final Bitmap flippedBitmap = Bitmap.createBitmap(staticBitmap, 0, 0, staticBitmap.getWidth(), staticBitmap.getHeight(), rot, true);
        final ImageView flyingCoin = new ImageView(activity);
        flyingCoin.setImageBitmap(staticBitmap);
        flyingCoin.setScaleType(ImageView.ScaleType.FIT_XY);
        // The overlay view is sized in bitmap pixels and placed by its x and y properties, not by
        // layout margins.
        overlayHost.addView(flyingCoin, new FrameLayout.LayoutParams(staticBitmap.getWidth(), staticBitmap.getHeight(), Gravity.TOP | Gravity.LEFT));
        // The panel is hidden so only the flying copy is seen; nothing in this method makes it
        // visible again.
        panel.setVisibility(View.INVISIBLE);
        final float cartStartX = (float)(panelScreenXY[0] - wrapperScreenXY[0]) + iconRect.left;
        final float cartStartY = (float)(panelScreenXY[1] - wrapperScreenXY[1]) + iconRect.top;
        // With the pivot at the centre, scaling and rotation happen around the middle. That is why
        // endX and endY centre the unscaled bitmap on the card.
        flyingCoin.setPivotX((float)staticBitmap.getWidth() / 2f);
        flyingCoin.setPivotY((float)staticBitmap.getHeight() / 2f);
        flyingCoin.setX(cartStartX);
        flyingCoin.setY(cartStartY);
        // The copy starts at the panel's current scale so it lines up with the hidden panel.
        flyingCoin.setScaleX(panelScale);
        flyingCoin.setScaleY(panelScale);
        final float cardW = (float)otg.getUnit();
        // Card height is unit divided by aspectRatio: unit 200 and aspectRatio 1.6 give 125.
        final float cardH = otg.getUnit() / otg.aspectRatio;
        final float cardL = (float)otg.getWidth() / 2f - cardW / 2f;
        final float slotTop = (float)otg.getCardWidth() * 0.46f;
        final float slotY = slotTop + (float)otg.dpToPx(14.0f);
        final float cardTop = slotY + (float)otg.dpToPx(10.0f);
        final RectF cardDest = new RectF(cardL, cardTop, (float)cardW + cardL, (float)cardH + cardTop);
        // Matches the bitmap width to the card width: a card 200 wide and a bitmap 100 wide give a
        // scale of 2.0.
        final float endScale = cardDest.width() / (float)staticBitmap.getWidth();
        final float endX = cardDest.centerX() - (float)staticBitmap.getWidth() / 2f;
        final float endY = cardDest.centerY() - (float)staticBitmap.getHeight() / 2f;
        ValueAnimator spin = ValueAnimator.ofFloat(0f, 1f);
        // spin plays inside move, so its 0-to-1 progress shares move's duration and decelerate
        // interpolator.
        spin.addUpdateListener(new ShapeAnimListener(otg, 0));
        AnimatorSet move = new AnimatorSet();
        move.playTogether(spin, ObjectAnimator.ofFloat(flyingCoin, "x", new float[]{cartStartX, endX}), ObjectAnimator.ofFloat(flyingCoin, "y", new float[]{cartStartY, endY}), ObjectAnimator.ofFloat(flyingCoin, "scaleX", new float[]{panelScale, endScale}), ObjectAnimator.ofFloat(flyingCoin, "scaleY", new float[]{panelScale, endScale}), ObjectAnimator.ofFloat(flyingCoin, "rotation", new float[]{0f, 180f}));
        // With quickStart on, 560 * 0.4918033 rounds to 275 ms; with it off the step takes 560 ms.
        move.setDuration(Math.round(560 * speed));
        move.setInterpolator(new DecelerateInterpolator(1.4f));
        final float insertY = cardDest.top;
        // The end value equals slotY minus 0.58 card heights, without the 10dp gap used for
        // cardTop. With slotY 100 and card height 125, the step runs from 100 + 10dp down to 27.5.
        final ValueAnimator insert = ValueAnimator.ofFloat(insertY, (float)otg.dpToPx(14.0f) + (float)otg.getCardWidth() * 0.46f - (float)otg.getUnit() / otg.aspectRatio * 0.58f);
        insert.addUpdateListener(new ShapeAnimListener(otg, 1));
        insert.setDuration(Math.round(380 * speed));
        insert.setInterpolator(new AccelerateInterpolator(1.5f));
        // ImageFlyListener receives the rotated bitmap, the card rectangle, the overlay host and
        // the flying view so it can act on them around the insert step.
        insert.addListener(new ImageFlyListener(otg, flippedBitmap, cardDest, overlayHost, flyingCoin, activity));
        ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(Math.round(220 * speed));
        pulse.addUpdateListener(new WaveAnimListener(otg, activity, 0));
        ValueAnimator fade = ValueAnimator.ofFloat(1f, 0.0f);
        fade.setDuration(Math.round(560 * speed));
        fade.setInterpolator(new AccelerateDecelerateInterpolator());
        fade.addUpdateListener(new ShapeAnimListener(otg, 2));
        ValueAnimator flash = ValueAnimator.ofFloat(0f, 1f);
        flash.setDuration(Math.round(700 * speed));
        flash.addUpdateListener(new ShapeAnimListener(otg, 3));
        AnimatorSet all = new AnimatorSet();
        // Each step starts when the previous one ends. With quickStart off the total is 560 + 380
        // + 220 + 560 + 700 = 2420 ms; with it on it is 275 + 187 + 108 + 275 + 344 = 1189 ms.
        all.playSequentially(move, insert, pulse, fade, flash);
        all.addListener(new ClickDisableListener(overlayHost, onDone));
        // Only the full-speed animation makes the overlay clickable. The tap goes to
        // ToggleClickListener, which holds the whole set.
        if (!fast) {
            overlayHost.setClickable(true);
            overlayHost.setOnClickListener(new ToggleClickListener(all, 0));
        }
        all.start();
    }
    public static void playInsertSound(Context context) {
        try {
            // getIdentifier returns 0 when no raw resource named cart_insert exists. Either a null
            // player or an exception from create then skips the sound.
            int resId = context.getResources().getIdentifier("cart_insert", "raw", context.getPackageName());
            MediaPlayer player = MediaPlayer.create(context, resId);
            // The completion listener is attached before start, so it is in place when playback
            // ends.
            if (player != null) { player.setVolume(0.9f, 0.9f); player.setOnCompletionListener(new ReleaseOnCompletionListener()); player.start(); }
        } catch (Exception ignored) {
            // the sound is optional
        }
        // Vibration happens even when the sound fails, but only when the context is a Game.
        if (context instanceof Game) ((Game)context).vibrate();
    }
}
