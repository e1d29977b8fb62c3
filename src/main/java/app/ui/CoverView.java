/*
 * Plays an intro animation in which every frame is computed from animTime alone. A dark veil fades
 * in and the cover image grows from a reduced scale. A card bitmap flies along an arc from
 * startRect, sinks into a slot at the cover's top edge and is clipped there. The screen area then
 * lights up with a gradient, a mark and a title. Finally the cover scales up to fill the frame.
 * The first draw caches a layout from ThemeView and derives the marker position from it.
 * coverBitmap, cardBitmap, startRect and the size fields are read during drawing.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import cn.goose.soulgold.Game;

// 启动封面动画：遮罩渐入、底图缩放、卡带飞入卡槽，最后底图放大铺满
public final class CoverView extends View {
    public static final int NONE = 0;
    public final Game game;
    /**
     * Frame size that all animation geometry uses, instead of getWidth/getHeight; when rotated is
     * set, these describe the frame before it is turned onto the view.
     */
    public int width, height;
    // 需要把画面旋转 90° 绘制时为 true
    public boolean rotated;
    public final float density;
    public Bitmap coverBitmap;
    public Bitmap overlayBitmap;
    public Bitmap cardBitmap;
    // 卡带起飞时的矩形
    public RectF startRect;
    /**
     * Animation clock in the units of the phase bounds in onDraw; once it passes 2420, every
     * progress value is clamped, so the last frame is held.
     */
    public float animTime;
    /**
     * Shared by most draw steps in onDraw; steps change its color, alpha or shader and reset them,
     * so each later step starts from a known state.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Built on the first onDraw and then reused; src is the screen or dialog area and dst its
     * container, both drawn inside the scaled cover space.
     */
    public CoverLayout layout;
    public boolean portrait;
    public PointF markerPoint;
    /**
     * Stays null when the resource is not found or fails to load; the mark is then simply not
     * drawn.
     */
    public Drawable markDrawable;

    public CoverView(Game game) {
        super(game);
        this.game = game;
        density = game.getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        // Orientation is fixed here from the display metrics and not from the view's size, so it
        // is not updated afterwards.
        portrait = metrics.heightPixels > metrics.widthPixels;
        // getIdentifier returns 0 when no such drawable exists, which skips the load.
        int markResId = game.getResources().getIdentifier("goose_mark", "drawable", game.getPackageName());
        if (markResId != 0) {
            try {
                markDrawable = game.getDrawable(markResId);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Renders a view into rect by measuring and laying it out at the rect's rounded size, at least
     * 1 px each way, so a degenerate rect still gives a valid exact spec; e.g. 0.4×10.6 becomes
     * 1×11. save/restore keeps the translation from leaking into later drawing.
     */
    public static void drawViewInto(Canvas canvas, View view, RectF rect) {
        int w = Math.max(1, Math.round(rect.width()));
        int h = Math.max(1, Math.round(rect.height()));
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        canvas.save();
        canvas.translate(rect.left, rect.top);
        view.draw(canvas);
        canvas.restore();
    }

    /**
     * Maps value linearly onto [0,1] over a window; e.g. value 720, start 620, duration 400 gives
     * 0.25, anything up to 620 gives 0 and anything from 1020 gives 1. Every caller here passes a
     * positive duration.
     */
    public static float clampedProgress(float value, float start, float duration) {
        return Math.max(0f, Math.min(1f, (value - start) / duration));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Without a cover nothing is drawn, not even the veil.
        if (coverBitmap == null) {
            return;
        }
        float width = this.width;
        float height = this.height;
        if (layout == null) {
            ThemeView.fancyLayout = true;
            // The aspect fallback is 1.5 when the platform tag is GBA, otherwise 10/9.
            float fallbackRatio = ThemeView.platformTag.equals("GBA") ? 1.5f : 1f + 1f / 9f;
            layout = ThemeView.computeFrameRects(density, this.width, this.height, fallbackRatio, game.getScreenMode(),
                    portrait ? game.getPortraitScale() : game.getLandscapeScale(), 0, 0);
            RectF dialogOutline = layout.src;
            RectF coverContainer = layout.dst;
            // Margins between the screen outline and its container; a left margin under 1 px
            // counts as tight.
            float topSpace = dialogOutline.top - coverContainer.top;
            float leftSpace = dialogOutline.left - coverContainer.left;
            boolean leftTight = leftSpace < 1f;
            float cardSpaceY = leftTight
                    ? density * 3f
                    : density * 5f;
            // The gap is capped at 3dp when tight, otherwise 5dp; e.g. density 2, topSpace 10,
            // leftSpace 20 gives min(10, 10×0.7) = 7 px.
            float cardGap = Math.min(cardSpaceY, leftTight ? topSpace * 0.45f : Math.min(topSpace, leftSpace) * 0.7f);
            float cardSlotTop = dialogOutline.bottom + cardGap;
            float cardSlotHeight = coverContainer.bottom - cardSlotTop;
            // The vertical center of the slot strip below the screen is used for the marker in
            // both narrow cases.
            float cardSlotCenterY = cardSlotTop + cardSlotHeight * 0.5f;
            // 左侧空间够宽时红点放在左边距中间，否则贴着画面左缘
            markerPoint = leftTight || leftSpace < density * 16f
                    ? new PointF(leftTight ? dialogOutline.left + density * 16f : dialogOutline.left + density * 8f, cardSlotCenterY)
                    : new PointF(leftSpace * 0.5f + coverContainer.left, GeometryUtil.scaledHeight(dialogOutline, 0.3f, dialogOutline.top));
        }

        boolean portraitCover = portrait;
        // Portrait shows a larger cover placed higher (0.66 scale, 22% down) than landscape (0.58,
        // 27%).
        float coverImageScale = portraitCover
                ? 0.66f
                : 0.58f;
        float coverImageTopRatio = portraitCover
                ? 0.22f
                : 0.27f;
        // 遮罩 0-320 渐入
        float easedCoverReveal = 1f - clampedProgress(animTime, 0f, 320f);
        easedCoverReveal = 1f - easedCoverReveal * easedCoverReveal * easedCoverReveal;                  // 三次缓出
        // 底图 1860-2420 放大铺满
        float coverLettingProgress = clampedProgress(animTime, 1860f, 560f);
        if (coverLettingProgress < 0.5f) {
            coverLettingProgress = 4f * coverLettingProgress * coverLettingProgress * coverLettingProgress;   // in-out-cubic 前半
        } else {
            coverLettingProgress = 1f - (float) Math.pow(-2f * coverLettingProgress + 2f, 3) / 2f;           // in-out-cubic 后半
        }
        // The base scale grows from 90% to 100% of the image scale as the veil reveals; the
        // letting progress then pulls the scale to 1 and coverY to 0. E.g. landscape with height
        // 1000 moves from 0.58 scale at y 270 to full size at y 0.
        float coverBaseScale = coverImageScale * (0.9f + easedCoverReveal * 0.1f);
        float coverScale = (1f - coverBaseScale) * coverLettingProgress + coverBaseScale;                  // 放大到 1：铺满画面
        float coverTopOffset = coverImageTopRatio * height;
        float coverY = (0f - coverTopOffset) * coverLettingProgress + coverTopOffset;
        // 卡带插入时底图向下一次小跳，幅度 3dp
        float coverWobbleY = (float) Math.sin(clampedProgress(animTime, 1020f, 200f) * Math.PI) * 3f * density;
        paint.setColor(Color.argb(Math.round(220f * easedCoverReveal), 5, 8, 12));
        // The veil uses the real view size and is drawn before any rotation, so it covers the
        // whole view.
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        canvas.save();
        // Rotates about the view center, then offsets by half the frame so that frame coordinates
        // land centered on the rotated view.
        if (rotated) {
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.rotate(90f);
            canvas.translate(-width / 2f, -height / 2f);
        }
        // 卡带宽度，保持素材比例
        float coverCardWidth = (portraitCover
                ? 0.30f
                : 0.15f) * width;
        // Height keeps the bitmap's aspect; e.g. width 1000 in landscape gives 150 px, and a
        // 300×200 bitmap gives 100 px.
        float coverCardHeight = coverCardWidth * cardBitmap.getHeight() / cardBitmap.getWidth();
        float coverTop = coverY + coverWobbleY;
        float centerX = width / 2f;
        // The card is drawn outside the scaled cover space, so its sizes are multiplied by
        // coverScale by hand to match the cover.
        float cardHeight = coverCardHeight * coverScale;
        float cardDrop = 0.72f * cardHeight;
        RectF cardRect = new RectF();
        // 0-620 卡带从起飞矩形沿弧线飞到卡槽上方
        float flightRemain = 1f - clampedProgress(animTime, 0f, 620f);
        float flightProgress = 1f - flightRemain * flightRemain * flightRemain;
        // 620-1020 卡带下沉插入卡槽
        float sinkProgress = clampedProgress(animTime, 620f, 400f);
        float sinkEase = sinkProgress * sinkProgress;
        float halfCardWidth = coverCardWidth * coverScale / 2f;
        // The target's bottom sits 6dp (scaled) above the cover top, just over the slot.
        float cardBottom = coverTop - density * 6f * coverScale;
        RectF cardTarget = new RectF(centerX - halfCardWidth, cardBottom - cardHeight, halfCardWidth + centerX, cardBottom);
        float cardRotation;
        // During flight the rect is interpolated from startRect to the target and lifted by up to
        // 36dp at the midpoint. When rotated, the card starts at −90° and unwinds to 0.
        if (animTime < 620f) {
            float arc = (float) Math.sin(flightProgress * Math.PI) * 36f * density;
            RectF start = startRect;
            cardRect.set((cardTarget.left - start.left) * flightProgress + start.left,
                    (cardTarget.top - start.top) * flightProgress + start.top - arc,
                    (cardTarget.right - start.right) * flightProgress + start.right,
                    (cardTarget.bottom - start.bottom) * flightProgress + start.bottom - arc);
            cardRotation = rotated ? (1f - flightProgress) * -90f : 0f;
        } else {
            // At full sink the card moves down by the 6dp gap plus 72% of its height, so its
            // bottom ends at coverTop + cardDrop; the part below the slot is clipped later.
            float sinkOffset = (density * 6f * coverScale + cardDrop) * sinkEase;
            cardRect.set(cardTarget);
            cardRect.offset(0f, sinkOffset);
            cardRotation = 0f;
        }
        boolean cardLanded = animTime >= 620f;
        canvas.save();
        // Shifts right by half the width lost to scaling and down to coverTop, then scales, so
        // everything up to the restore is in cover space.
        canvas.translate((width - width * coverScale) / 2f, coverTop);
        canvas.scale(coverScale, coverScale);
        paint.setAlpha(Math.round(255f * easedCoverReveal));  // 底图随遮罩渐现
        canvas.drawBitmap(coverBitmap, 0f, 0f, paint);
        paint.setAlpha(255);
        // 1220 起屏幕区域亮起：渐变底、标志与文字
        float markerReveal = clampedProgress(animTime, 1220f, 640f);
        if (markerReveal > 0f) {
            RectF maskRect = layout.src;
            paint.setShader(new RadialGradient(
                    maskRect.centerX(), maskRect.centerY(), Math.max(maskRect.width(), maskRect.height()) * 0.7f,
                    Color.argb(Math.round(Math.min(1f, markerReveal * 2f) * 255f), 27, 36, 48),
                    Color.argb(Math.round(Math.min(1f, markerReveal * 2f) * 255f), 7, 10, 14), Shader.TileMode.CLAMP));
            canvas.drawRect(maskRect, paint);
            paint.setShader(null);
            // The title and mark fade in over the window 1380–1764.
            float coverIdentityReveal = 1f - clampedProgress(animTime, 1380f, 384f);
            coverIdentityReveal = 1f - coverIdentityReveal * coverIdentityReveal * coverIdentityReveal;                    // 三次缓出渐现
            // 标志在上、文字在下，都以屏幕区域中心定位
            float maskSize = Math.min(maskRect.width(), maskRect.height());
            if (markDrawable != null) {
                // The mark is 34% of the shorter side, and its top is 0.78 sizes above center, so
                // most of it sits above center; e.g. maskSize 200 gives 68 px with its top 53 px
                // above center.
                int markPx = Math.round(maskSize * 0.34f);
                int markLeft = Math.round(maskRect.centerX() - markPx / 2f);
                int markTop = Math.round(maskRect.centerY() - markPx * 0.78f);
                markDrawable.setBounds(markLeft, markTop, markLeft + markPx, markTop + markPx);
                markDrawable.setAlpha(Math.round(255f * coverIdentityReveal));
                markDrawable.draw(canvas);
            }
            Paint coverIdentity = new Paint(Paint.ANTI_ALIAS_FLAG);
            coverIdentity.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
            coverIdentity.setTextSize(maskSize * 0.085f);
            coverIdentity.setLetterSpacing(0.18f);
            // The two leading spaces separate the tag from the title. The pair is measured as one
            // run and centered, with its baseline 0.24 × maskSize below center.
            String idBrand = "  " + ThemeView.platformTag;
            float idGooseBoyWidth = coverIdentity.measureText("GOOSE BOY");
            float idBrandWidth = coverIdentity.measureText(idBrand);
            float idX = maskRect.centerX() - (idGooseBoyWidth + idBrandWidth) / 2f;
            float idY = maskRect.centerY() + maskSize * 0.24f;
            coverIdentity.setColor(Color.argb(Math.round(255f * coverIdentityReveal), 243, 239, 228));
            canvas.drawText("GOOSE BOY", idX, idY, coverIdentity);
            coverIdentity.setColor((ThemeView.accentColor & 0x00FFFFFF) | (Math.round(255f * coverIdentityReveal) << 24));  // 去掉原 alpha，换成渐现透明度
            canvas.drawText(idBrand, idX + idGooseBoyWidth, idY, coverIdentity);
        }
        if (markerPoint != null) {
            // The dark dot is drawn in every frame once the layout exists; the colored layers
            // appear only from 1220.
            paint.setColor(0xFF1A1012);
            canvas.drawCircle(markerPoint.x, markerPoint.y, density * 2.2f, paint);
            // 红色光环与红点随屏幕区域一起渐显
            if (markerReveal > 0f) {
                // Reaches full strength at 40% of the reveal window.
                float pulseAlpha = Math.min(1f, markerReveal * 2.5f);
                paint.setColor(Color.argb(Math.round(110f * pulseAlpha), 0xFF, 0x46, 0x46));
                canvas.drawCircle(markerPoint.x, markerPoint.y, GeometryUtil.scaleAndOffset(density, 6f, pulseAlpha, 1f), paint);
                paint.setColor(Color.argb(Math.round(pulseAlpha * 255f), 0xD9, 0x46, 0x46));
                canvas.drawCircle(markerPoint.x, markerPoint.y, density * 1.9f, paint);
            }
        }
        // 顶部卡槽：宽为卡带的 1.08 倍
        float coverTitleWidth = 1.08f * coverCardWidth;
        float coverTitleHeight = density * 6f;
        // A pill from −0.2 to 1 slot height at the top edge of cover space; e.g. density 2 gives y
        // −2.4 to 12 with a 6 px corner radius.
        RectF coverTitleRect = new RectF(centerX - coverTitleWidth / 2f, -coverTitleHeight * 0.2f, centerX + coverTitleWidth / 2f, coverTitleHeight);
        paint.setColor(0xFF05080C);
        canvas.drawRoundRect(coverTitleRect, coverTitleHeight / 2f, coverTitleHeight / 2f, paint);
        paint.setColor(0x2EFFFFFF);
        // A 1dp highlight line along the slot's bottom, inset one slot height from each end.
        canvas.drawRect(coverTitleRect.left + coverTitleHeight, coverTitleRect.bottom - density, coverTitleRect.right - coverTitleHeight, coverTitleRect.bottom, paint);
        // The overlay is drawn after the slot and within the same cover transform, fading with the
        // veil.
        if (overlayBitmap != null) {
            paint.setAlpha(Math.round(255f * easedCoverReveal));
            canvas.drawBitmap(overlayBitmap, 0f, 0f, paint);
            paint.setAlpha(255);
        }
        // Leaves cover space; the card and its shadow are drawn in frame coordinates.
        canvas.restore();
        canvas.save();
        // 卡带到达卡槽后，裁掉插进卡槽以下的部分并画出投影
        if (cardLanded) {
            canvas.clipRect(0f, 0f, width, GeometryUtil.scaleAndOffset(coverTitleHeight, 0.3f, coverScale, coverTop));
        }
        if (cardLanded) {
            paint.setColor(0x66000000);
            float shadowInset = 2f * density;
            // The shadow is offset 2dp right and 3dp down, and its bottom is capped at coverTop so
            // it stops at the slot edge.
            canvas.drawRect(shadowInset + cardRect.left, density * 3f + cardRect.top, shadowInset + cardRect.right, Math.min(cardRect.bottom, coverTop), paint);
        }
        // Rotation is applied after the shadow, and only during flight with rotated set, so the
        // shadow is never rotated.
        if (cardRotation != 0f) {
            canvas.rotate(cardRotation, cardRect.centerX(), cardRect.centerY());
        }
        // The shared paint still holds the shadow or slot colour's alpha, so the card is drawn opaque.
        paint.setAlpha(255);
        canvas.drawBitmap(cardBitmap, null, cardRect, paint);
        // These two restores pair with the saves made for the card and for the rotated frame.
        canvas.restore();
        canvas.restore();
    }
}
