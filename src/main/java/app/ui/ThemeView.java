/*
 * Paints the surroundings of a game screen: a backdrop, a device-style frame with a power light
 * and brand text, and an optional cover image scaled into the screen area, plus a small
 * slot-shaped badge in a second role. computeFrameRects turns the view size, aspect ratio, layout
 * mode, scale and offset percentages into a screen rectangle and a frame rectangle. drawFrame and
 * drawBannerFrame then derive their border insets from those two rectangles. In the Game role,
 * onDraw calls readFrameStyle, drawCachedBackground, Game.computeLayout, the frame painter and
 * drawBitmapCover in that order, so each layer paints over the one before it. The backdrop bitmap,
 * its size and style key, and the noise texture are static, so every instance shares them, and
 * they are read and written without locking.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import cn.goose.soulgold.Game;

import java.util.Random;

/**
 * One view with two roles picked by the constructor. viewKind 0 paints the backdrop, device frame
 * and cover image around a Game. viewKind 1 paints a small slot-shaped badge for a GameLibraryView. The
 * fields content and target change type with the role and are cast in onDraw, so they must stay
 * paired as the constructors set them.
 */
public final class ThemeView extends View {
    /**
     * onDraw treats every value other than 0 as the GameLibraryView role.
     */
    public final int viewKind;
    /**
     * In the Game role this is read as a Bitmap and may be null; the Game constructor leaves it
     * null. In the GameLibraryView role it holds the entry.
     */
    public Object content;
    /**
     * In the Game role this holds the Game whose settings, borderless flag and layout onDraw
     * reads. In the badge role it holds the single Paint that onDraw recolours on every frame.
     */
    public final Object target;

    /**
     * Game role. content stays null until a caller assigns a Bitmap, and onDraw passes content ==
     * null as the thickBorder flag, so a view with no cover gets the 3 dp black rim instead of the
     * 2 dp one.
     */
    public ThemeView(Game game) {
        super(game);
        this.viewKind = 0;
        this.target = game;
    }

    /**
     * Badge role. The entry is stored in content, and onDraw reads its game field to size the slot
     * underline and the dot. The context is passed only to the View superclass.
     */
    public ThemeView(GameLibraryView entry, Context context) {
        super(context);
        this.viewKind = 1;
        this.content = entry;
        // The paint is created once so onDraw does not allocate one on every frame.
        this.target = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Read only by computeFrameRects, and only for portrait views outside mode 4, where it selects
     * the thin-border layout. Because the field is volatile, a write from another thread is seen
     * by the next layout pass.
     */
    public static volatile boolean fancyLayout;
    /**
     * Holds the most recent themed backdrop. drawCachedBackground reuses it while cachedWidth,
     * cachedHeight and cachedStyle still match the request, and recycles it before building a
     * replacement.
     */
    public static Bitmap backgroundCache;
    public static int cachedWidth;
    public static int cachedHeight;
    /**
     * A 96 by 96 grain tile, built on the first drawBackground call and kept for the life of the
     * process. It is never resized, because BitmapShader tiles it over any view size.
     */
    public static Bitmap noiseTexture;
    /**
     * Ten entries, the same count as the rows of themePalettes and the 0 to 9 range that
     * readFrameStyle clamps to.
     */
    public static final String[] themeNames = new String[]{"原版背景", "仿掌机 · 靛紫", "仿掌机 · 珍珠白", "圣诞主题", "万圣节主题", "迷彩主题", "春节主题", "感恩节主题", "复活节主题", "GOOSE BOY 默认（按平台配色）"};
    /**
     * Paint colour for the platform tag in drawBannerFrame and in drawFrame's text path. It can be
     * reassigned at runtime, since neither painter caches it.
     */
    public static int accentColor = -2072486;
    /**
     * Drawn after two spaces following the brand text. Its width is measured on every draw, so a
     * longer tag shifts the whole centred text block to the left.
     */
    public static String platformTag = "GBA";
    /**
     * layoutNames and layoutHints are parallel arrays with four entries each, so an index into one
     * must be valid for the other.
     */
    public static final String[] layoutNames = new String[]{"横屏 - 等比缩放", "横屏 - 默认", "横屏 - 小窗模式", "横屏 - 全屏显示"};
    public static final String[] layoutHints = new String[]{"以屏幕中心为起点放大缩小，最大时外框贴住屏幕边缘", "现在的画面，大小固定", "外框顶部贴住屏幕顶部，可放大缩小，最大时底部留一个 LOGO 字高", "游戏画面拉满整个屏幕，保留外框"};
    /**
     * Each row is a pair of colours: the top and bottom ends of the vertical gradient that fills
     * the frame in drawFrame. drawFrame picks the row by the style clamped to 0 to 9.
     */
    public static final int[][] themePalettes = new int[][]{
            {-14012617, -15394787},
            {-13751483, -14869714},
            {-10854808, -12828857},
            {-7594714, -11727854},
            {-12967600, -15004120},
            {-11907286, -14012905},
            {-6680040, -10876916},
            {-9816044, -12968696},
            {-856328, -3160354},
            {-14275273, -14999255}};
    /**
     * -1 matches no style that readFrameStyle can return. The null check on backgroundCache would
     * force the first build on its own in any case.
     */
    public static int cachedStyle = -1;

    /**
     * Thickness of the frame below the screen: the larger of 26 dp and 1.9 times the corner
     * radius. With density 3 and radius 30 this is max(78, 57) = 78 px. With radius 50 it becomes
     * max(78, 95) = 95 px.
     */
    public static float computeBorder(float density, float radius) {
        return Math.max(density * 26.0F, radius * 1.9F);
    }

    /**
     * Style 9 backdrop, redrawn on every call rather than cached; only the grain tile is kept. One
     * Paint is reused for three full-view rectangles by swapping its shader: a vertical gradient,
     * the tiled grain, then a radial vignette.
     */
    public static void drawBackground(Canvas canvas, int width, int height) {
        Paint paint = new Paint();
        float bottom = (float) height;
        paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, bottom, -14472395, -15394014, Shader.TileMode.CLAMP));
        float right = (float) width;
        canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
        // The fixed seed 5 makes the grain pattern identical in every run, so the repeated tile
        // looks the same on each launch.
        if (noiseTexture == null) {
            noiseTexture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Random random = new Random(5L);

            for (int y = 0; y < 96; y++) {
                for (int x = 0; x < 96; x++) {
                    int gray = random.nextInt(256);
                    // An alpha of 10 out of 255 keeps each grey pixel faint, so the tile only
                    // lightly textures the gradient beneath it.
                    noiseTexture.setPixel(x, y, Color.argb(10, gray, gray, gray));
                }
            }
        }

        // REPEAT in both directions tiles the 96 px texture across the whole view, whatever its
        // size.
        paint.setShader(new BitmapShader(noiseTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
        // The vignette is centred horizontally at 35% of the height, with a radius of 0.75 times
        // the longer side. On 1080 by 2340 that is a centre at (540, 819) and a radius of 1755 px.
        // It fades from transparent at the centre to its outer colour, and CLAMP holds that colour
        // beyond the radius.
        paint.setShader(new RadialGradient(right / 2.0F, bottom * 0.35F, (float) Math.max(width, height) * 0.75F, Color.TRANSPARENT, 1073741824, Shader.TileMode.CLAMP));
        canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
    }

    /**
     * Paints the snowy scene for style 3 into the caller's Paint, drawing from the caller's seeded
     * Random. Every random draw happens in a fixed order, so a given seed always yields the same
     * scene, but inserting or removing any random call changes everything drawn after it. The
     * Paint is left with no shader and in FILL style.
     */
    public static void drawChristmasScene(Canvas canvas, int width, int height, float unit, Paint paint, Random random) {
        float bottom = (float) height;
        paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, bottom, new int[]{-16111070, -15779028, -11924204},
                new float[]{0.0F, 0.62F, 1.0F}, Shader.TileMode.CLAMP));
        float right = (float) width;
        canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
        paint.setShader(null);
        // The snow hill starts at 86% of the height, dips to 80% through its first control point,
        // and ends at 84% on the right. It is closed along the bottom edge so that it fills down
        // to the bottom.
        Path hill = new Path();
        hill.moveTo(0.0F, 0.86F * bottom);
        hill.quadTo(right * 0.3F, bottom * 0.8F, right * 0.55F, bottom * 0.87F);
        hill.quadTo(right * 0.8F, 0.93F * bottom, right, 0.84F * bottom);
        hill.lineTo(right, bottom);
        hill.lineTo(0.0F, bottom);
        hill.close();
        paint.setColor(-1445129);
        canvas.drawPath(hill, paint);
        // Each pair gives a horizontal position as a fraction of the width and a size multiplier
        // for one tree.
        float[][] trees = new float[][]{{0.07F, 1.0F}, {0.17F, 0.75F}, {0.86F, 1.1F}, {0.95F, 0.8F}};

        for (int treeIndex = 0; treeIndex < 4; treeIndex++) {
            float[] tree = trees[treeIndex];
            float treeX = right * tree[0];
            float baseY = 0.9F * bottom;
            // unit is 1% of the shorter side. On a 1080 by 2340 view unit is 10.8, so the tree
            // with multiplier 0.75 has size 16 × 10.8 × 0.75 = 129.6 px.
            float size = 16.0F * unit * tree[1];
            paint.setColor(-10864098);
            float trunkHalf = 0.08F * size;
            // The trunk is 0.16 × size wide and runs from 0.2 × size above the tree base to 0.05 ×
            // size below it.
            canvas.drawRect(treeX - trunkHalf, baseY - size * 0.2F, trunkHalf + treeX, 0.05F * size + baseY, paint);

            // Three triangular tiers. The half-widths are 0.55, 0.42 and 0.29 times size, and each
            // tier sits 0.3 × size above the one below it. Each tier is drawn first, then a
            // translucent snow strip 0.8 times its width is laid along its base.
            for (int layer = 0; layer < 3; layer++) {
                float layerF = (float) layer;
                float halfWidth = (0.55F - 0.13F * layerF) * size;
                float layerY = baseY - 0.18F * size - layerF * size * 0.3F;
                Path tier = new Path();
                tier.moveTo(treeX - halfWidth, layerY);
                tier.lineTo(treeX + halfWidth, layerY);
                tier.lineTo(treeX, layerY - 0.45F * size);
                tier.close();
                paint.setColor(-15771080);
                canvas.drawPath(tier, paint);
                paint.setColor(1728053247);
                float snowHalf = halfWidth * 0.8F;
                canvas.drawRect(treeX - snowHalf, layerY - 0.02F * size, snowHalf + treeX, 0.01F * size + layerY, paint);
            }

            paint.setColor(-11443);
            // The star centre is 1.08 × size above the base, so it sits just over the apex of the
            // top tier, which reaches 1.23 × size above the base.
            float starY = baseY - 1.08F * size;
            float starRadius = 0.1F * size;
            Path star = new Path();

            // Ten vertices 36 degrees apart alternate between the full radius and 0.45 of it.
            // Starting at -π/2 puts the first outer point straight up, and moveTo is used only for
            // that first vertex.
            for (int point = 0; point < 10; point++) {
                double angle = point * Math.PI / 5.0 - Math.PI / 2;
                float pointRadius;
                if (point % 2 == 0) {
                    pointRadius = starRadius;
                } else {
                    pointRadius = starRadius * 0.45F;
                }

                float pointX = (float) Math.cos(angle) * pointRadius + treeX;
                float pointY = (float) Math.sin(angle) * pointRadius + starY;
                if (point == 0) {
                    star.moveTo(pointX, pointY);
                } else {
                    star.lineTo(pointX, pointY);
                }
            }

            star.close();
            canvas.drawPath(star, paint);
            int[] ornamentColors = new int[]{-45747, -11443, -11680769, -1};
            // Seven ornaments per tree, each taking three random draws: a colour, an x within ±0.3
            // × size of the trunk, and a height between 0.2 and 0.95 × size above the base.
            for (int ornament = 0; ornament < 7; ornament++) {
                paint.setColor(ornamentColors[random.nextInt(4)]);
                canvas.drawCircle((random.nextFloat() - 0.5F) * size * 0.6F + treeX,
                        baseY - (random.nextFloat() * 0.75F + 0.2F) * size, 0.035F * size, paint);
            }
        }

        // The garland is four quadratic arcs hung from 5% of the height, each sagging toward a
        // control point at 14% halfway across its quarter of the width.
        Path garland = new Path();
        float garlandY = bottom * 0.05F;
        garland.moveTo(0.0F, garlandY);
        int segment = 0;
        while (segment < 4) {
            float controlX = (segment + 0.5F) * right / 4.0F;
            segment++;
            garland.quadTo(controlX, 0.14F * bottom, width * segment / 4, garlandY);
        }

        // The garland wire is stroked at 0.3 unit. Fill style is restored right after, because the
        // bulbs, glows and snow dots are all filled shapes.
        paint.setStyle(Paint.Style.STROKE);
        float wireWidth = unit * 0.3F;
        paint.setStrokeWidth(wireWidth);
        paint.setColor(-14865884);
        canvas.drawPath(garland, paint);
        paint.setStyle(Paint.Style.FILL);
        // PathMeasure spaces the bulbs evenly by arc length rather than by x. Positions bulb / 28
        // of the length for bulb 1 to 27 keep both endpoints free.
        PathMeasure measure = new PathMeasure(garland, false);
        float length = measure.getLength();
        float[] position = new float[2];
        int[] bulbColors = new int[]{-50373, -12856977, -12485, -12870145};

        for (int bulb = 1; bulb < 28; bulb++) {
            measure.getPosTan(bulb * length / 28.0F, position, null);
            int color = bulbColors[bulb % 4];
            // Keeps the bulb colour's RGB bits and replaces its alpha with 0x55, giving a softer
            // glow of the same hue. The glow is drawn first so the solid bulb covers its centre.
            paint.setColor(0xffffff & color | 0x55000000);
            canvas.drawCircle(position[0], unit * 1.1F + position[1], unit * 1.6F, paint);
            paint.setColor(color);
            float bulbX = position[0];
            float bulbHalf = unit * 0.55F;
            float bulbY = position[1];
            canvas.drawOval(bulbX - bulbHalf, bulbY + wireWidth, bulbHalf + bulbX, 1.9F * unit + bulbY, paint);
        }

        // 110 dots with alpha between 90 and 239, spread over the top 85% of the height so they do
        // not land on the lower part of the scene.
        for (int snow = 0; snow < 110; snow++) {
            paint.setColor(Color.argb(random.nextInt(150) + 90, 255, 255, 255));
            canvas.drawCircle(random.nextFloat() * right, random.nextFloat() * bottom * 0.85F,
                    GeometryUtil.randomRange(random, 0.55F, 0.2F, unit), paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.25F * unit);
        paint.setColor(-1711276033);

        // Nine flakes in the top 70%. Each draws three lines through its centre at 0, 60 and 120
        // degrees, which makes six spokes.
        for (int flake = 0; flake < 9; flake++) {
            float flakeX = random.nextFloat() * right;
            float flakeY = random.nextFloat() * bottom * 0.7F;
            float flakeRadius = GeometryUtil.randomRange(random, 1.4F, 1.2F, unit);

            for (int spoke = 0; spoke < 3; spoke++) {
                double angle = spoke * Math.PI / 3.0;
                canvas.drawLine(flakeX - (float) Math.cos(angle) * flakeRadius, flakeY - (float) Math.sin(angle) * flakeRadius,
                        (float) Math.cos(angle) * flakeRadius + flakeX, (float) Math.sin(angle) * flakeRadius + flakeY, paint);
            }
        }

        // Restores FILL, so the Paint leaves in the same style drawThemeBackground created it
        // with.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Computes where the game screen and its frame go. layout.src receives the screen rectangle
     * and layout.dst the frame around it. Offsets are percentages of the free margin: 0 centres
     * the screen, and in most branches -100 and 100 put it against an edge. The branch order is
     * mode 4, then portrait with fancyLayout, then plain portrait, then landscape modes 0, 2, 3
     * and the rest. The landscape branches share a final step that builds the frame from the
     * screen. Views narrower or shorter than 2 px get the layout back without either rectangle
     * being set.
     */
    public static CoverLayout computeFrameRects(float density, int width, int height, float aspect, int mode, int scalePercent, int offsetXPercent, int offsetYPercent) {
        CoverLayout layout = new CoverLayout();
        if (width >= 2 && height >= 2) {
            // Mode 4 sets no frame margin: dst is a copy of src. The screen is sized to fit the
            // view, and the frame painters then see zero insets.
            if (mode == 4) {
                float screenWidth;
                float screenHeight;
                float left;
                float top;
                // Portrait: the width is scalePercent of the view width (capped at 100%), and the
                // height is capped at half the view height. At 1080 by 2340 with aspect 1.5 and
                // scale 100 the screen is 1080 by 720. Vertical placement uses the space above 55%
                // of the height: freeY = 1287 - 720 = 567, and offset 0 puts the top at 0.35 × 567
                // = 198 px.
                if (height > width) {
                    screenWidth = Math.min(100, scalePercent) * width / 100.0F;
                    screenHeight = screenWidth / aspect;
                    float viewHeight = (float) height;
                    float halfHeight = 0.5F * viewHeight;
                    if (screenHeight > halfHeight) {
                        screenWidth = halfHeight * aspect;
                        screenHeight = halfHeight;
                    }

                    float marginX = (width - screenWidth) / 2.0F;
                    left = offsetXPercent * marginX / 100.0F + marginX;
                    float freeY = Math.max(0.0F, viewHeight * 0.55F - screenHeight);
                    top = freeY * 0.65F * offsetYPercent / 100.0F + 0.35F * freeY;
                } else {
                    float viewHeight = (float) height;
                    screenWidth = viewHeight * aspect;
                    float viewWidth = (float) width;
                    if (screenWidth > viewWidth) {
                        screenHeight = viewWidth / aspect;
                        screenWidth = viewWidth;
                    } else {
                        screenHeight = viewHeight;
                    }

                    float marginX = (viewWidth - screenWidth) / 2.0F;
                    left = offsetXPercent * marginX / 100.0F + marginX;
                    float marginY = (viewHeight - screenHeight) / 2.0F;
                    top = offsetYPercent * marginY / 100.0F + marginY;
                }

                layout.src.set(left, top, screenWidth + left, screenHeight + top);
                layout.dst.set(layout.src);
                return layout;
            }

            // Portrait frame with a fixed 8 dp border and a 28 dp chin. The available width
            // subtracts the border twice on each side before scaling. The screen height is capped
            // at 45% of the view.
            if (height > width && fancyLayout) {
                float border = 8.0F * density;
                float bottomBorder = 28.0F * density;
                float viewWidth = (float) width;
                float screenWidth = (viewWidth - (border + border) * 2.0F) * scalePercent / 100.0F;
                float viewHeight = (float) height;
                float maxHeight = 0.45F * viewHeight;
                if (screenWidth / aspect > maxHeight) {
                    screenWidth = maxHeight * aspect;
                }

                float screenHeight = screenWidth / aspect;
                float topInset = density * 22.0F + border;
                float marginX = (viewWidth - screenWidth) / 2.0F;
                // The horizontal offset range is the margin minus two borders. At density 3 with a
                // full-width screen on 1080 px, the margin is 48 and the range is max(0, 48 - 48)
                // = 0, so the offset has no effect.
                float left = Math.max(0.0F, marginX - border - border) * offsetXPercent / 100.0F + marginX;
                // The top starts at 22 dp plus the border. It can move down only within the space
                // above 55% of the view height, and that range is clamped to zero when the screen
                // already fills it.
                float top = Math.max(0.0F, viewHeight * 0.55F - screenHeight - topInset) * offsetYPercent / 100.0F + topInset;
                RectF screen = layout.src;
                float right = screenWidth + left;
                float bottom = screenHeight + top;
                screen.set(left, top, right, bottom);
                // The frame adds the border on three sides and the 28 dp chin below, so the bottom
                // inset is 3.5 times the others.
                layout.dst.set(left - border, top - border, right + border, bottom + bottomBorder);
                return layout;
            }

            // Plain portrait: the radius and chin are derived from the screen width. The side
            // border is min(radius, margin), so a full-width screen gets a frame flush with the
            // view edges. At density 3 and 1080 px: radius max(30, 30.24) = 30.24, chin max(78,
            // 57.5) = 78, margin 0, side border 0.
            if (height > width) {
                float screenWidth = width * scalePercent / 100.0F;
                float viewHeight = (float) height;
                float maxHeight = 0.45F * viewHeight;
                if (screenWidth / aspect > maxHeight) {
                    screenWidth = maxHeight * aspect;
                }

                float radius = computeRadius(density, screenWidth);
                float border = computeBorder(density, radius);
                float marginX = (width - screenWidth) / 2.0F;
                float sideBorder = Math.min(radius, marginX);
                float screenHeight = screenWidth / aspect;
                float topInset = density * 22.0F + radius;
                float left = offsetXPercent * marginX / 100.0F + marginX;
                // Same vertical rule as the fancy branch, but the top inset is 22 dp plus the
                // computed radius.
                float top = Math.max(0.0F, viewHeight * 0.55F - screenHeight - topInset) * offsetYPercent / 100.0F + topInset;
                RectF screen = layout.src;
                float right = screenWidth + left;
                float bottom = screenHeight + top;
                screen.set(left, top, right, bottom);
                layout.dst.set(left - sideBorder, top - radius, right + sideBorder, bottom + border);
                return layout;
            }

            // The landscape branches only set src. The frame is built after the if chain, and mode
            // 3 uses its own radius there.
            if (mode != 0) {
                if (mode != 2) {
                    if (mode != 3) {
                        float viewWidth = (float) width;
                        float viewHeight = (float) height;
                        // Any landscape mode not handled elsewhere. The width is the smaller of
                        // 92% of the view and the largest width whose height plus a 0.09 × width
                        // chin fits in the view height less 4 dp. On 2340 by 1080 at density 3
                        // with aspect 1.5: min(2152.8, 1068 / 0.7567) = 1411.5, so the height is
                        // 941.
                        float screenWidth = Math.min(0.92F * viewWidth, (viewHeight - 4.0F * density) / (1.0F / aspect + 0.09F));
                        float screenHeight = screenWidth / aspect;
                        float spareX = viewWidth - screenWidth;
                        // Dividing by 200 lets an offset of ±100 move the screen only half of its
                        // spare margin. At an offset of 0 it is centred.
                        float left = spareX * offsetXPercent / 200.0F + spareX / 2.0F;
                        float spareY = viewHeight - screenHeight;
                        // Centred with a 0.013 × width upward nudge. In the example the spare
                        // height is 139 px, and the top at offset 0 is 69.5 - 18.35 = 51.15 px.
                        float top = Math.max(0.0F, spareY - 0.09F * screenWidth) * offsetYPercent / 200.0F + (spareY / 2.0F - 0.013F * screenWidth);
                        layout.src.set(left, top, screenWidth + left, screenHeight + top);
                    } else {
                        float viewWidth = (float) width;
                        // Mode 3: the radius is taken from the full view width. The screen fills
                        // the view minus that radius on the left, right and top and minus the chin
                        // at the bottom. The later frame step uses the same radius, so the frame
                        // comes out exactly at 0, 0, width, height.
                        float radius = computeRadius(density, viewWidth);
                        float border = computeBorder(density, radius);
                        layout.src.set(radius, radius, viewWidth - radius, height - border);
                    }
                } else {
                    float viewWidth = (float) width;
                    float fitWidth = viewWidth;

                    // Iterate so the frame thickness, which depends on the screen width, settles
                    for (int pass = 0; pass < 5; pass++) {
                        float radius = computeRadius(density, fitWidth);
                        float border = computeBorder(density, radius);
                        // Mode 2 reserves another min(16 dp, 0.55 × chin) below the frame in each
                        // pass, beyond what mode 0 reserves. The screen top is fixed at radius, so
                        // the frame top lands at 0.
                        fitWidth = Math.min(viewWidth - radius * 2.0F, (height - radius - border - Math.min(16.0F * density, border * 0.55F)) * aspect);
                    }

                    // scalePercent shrinks the fitted width. The radius is recomputed from the
                    // result, and the horizontal margin includes the radius on both sides.
                    float screenWidth = scalePercent / 100.0F * fitWidth;
                    float radius = computeRadius(density, screenWidth);
                    float marginX = (viewWidth - (radius * 2.0F + screenWidth)) / 2.0F;
                    float left = offsetXPercent * marginX / 100.0F + marginX + radius;
                    layout.src.set(left, radius, screenWidth + left, screenWidth / aspect + radius);
                }
            } else {
                // Mode 0: the width is fitted the same way as in mode 2, but without the extra
                // reserve, and the screen with its frame is centred in both directions.
                float viewWidth = (float) width;
                float fitWidth = viewWidth;

                // Five passes let radius and chin, which depend on the width, settle. On 2340 by
                // 1080 at density 3 with aspect 1.5 the passes give about 1335, 1447, 1442.2 and
                // 1442.4, so it converges near 1442.
                for (int pass = 0; pass < 5; pass++) {
                    float radius = computeRadius(density, fitWidth);
                    fitWidth = Math.min(viewWidth - radius * 2.0F, (height - radius - computeBorder(density, radius)) * aspect);
                }

                float screenWidth = scalePercent / 100.0F * fitWidth;
                float radius = computeRadius(density, screenWidth);
                float border = computeBorder(density, radius);
                float screenHeight = screenWidth / aspect;
                float marginX = (viewWidth - (radius * 2.0F + screenWidth)) / 2.0F;
                float left = offsetXPercent * marginX / 100.0F + marginX + radius;
                // The vertical margin counts the radius above the screen and the chin below it.
                // The offset then moves the screen within that margin, and the radius is added
                // back to get the screen top.
                float marginY = (height - (screenHeight + radius + border)) / 2.0F;
                float top = offsetYPercent * marginY / 100.0F + marginY + radius;
                layout.src.set(left, top, screenWidth + left, screenHeight + top);
            }

            // Radius and chin are derived again from the final screen width, so they match the
            // values that fitted the screen.
            float radius = computeRadius(density, layout.src.width());
            float border = computeBorder(density, radius);
            // Mode 3 swaps in the width-based radius. This is what makes its frame exactly cover
            // the view.
            if (mode == 3) {
                radius = computeRadius(density, width);
                border = computeBorder(density, radius);
            }

            RectF frame = layout.dst;
            RectF screen = layout.src;
            // The frame grows the screen by the radius on the left, right and top, and by the chin
            // at the bottom. drawFrame later recovers these as insets.
            frame.set(screen.left - radius, screen.top - radius, screen.right + radius, screen.bottom + border);
        }

        return layout;
    }

    /**
     * Style 0 and any style not covered by drawThemeBackground end in the same flat fill. Style 9
     * is drawn fresh on each call. Every other style goes through the shared bitmap cache.
     */
    public static void drawCachedBackground(Canvas canvas, int width, int height, int style) {
        if (width >= 1) {
            if (height >= 1) {
                if (style == 0) {
                    canvas.drawColor(-15722204);
                } else if (style == 9) {
                    drawBackground(canvas, width, height);
                } else {
                    Bitmap cache = backgroundCache;
                    // The cache key is width, height and style. A rotation or a style change
                    // rebuilds the bitmap, while repeated frames at the same size just copy it.
                    if (cache == null || cachedWidth != width || cachedHeight != height || cachedStyle != style) {
                        if (cache != null) {
                            // The old bitmap is recycled before the new one is assigned, so no
                            // draw can use it after this point.
                            cache.recycle();
                        }

                        // ARGB_8888 costs 4 bytes per pixel: a 1080 by 2340 backdrop is about 10.1
                        // MB, held until the next rebuild.
                        backgroundCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        drawThemeBackground(new Canvas(backgroundCache), width, height, style);
                        cachedWidth = width;
                        cachedHeight = height;
                        cachedStyle = style;
                    }

                    canvas.drawBitmap(backgroundCache, 0.0F, 0.0F, null);
                }
            }
        }
    }

    /**
     * Paints the frame for styles 0 to 8 and sends style 9 to drawBannerFrame. All border sizes
     * come from the gaps between layout.dst and layout.src, so the frame follows whatever
     * computeFrameRects produced. thickBorder selects a 3 dp black rim instead of a 2 dp one
     * around the screen.
     */
    public static void drawFrame(Canvas canvas, CoverLayout layout, int style, float density, boolean thickBorder) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF screen = layout.src;
        RectF frame = layout.dst;
        // A screen narrower than 4 px, including one that was never set, draws nothing.
        if (screen.width() < 4.0F) {
            return;
        }

        if (style == 9) {
            drawBannerFrame(canvas, layout, density, thickBorder);
            return;
        }

        boolean light;
        if (style == 8) {
            light = true;
        } else {
            light = false;
        }

        // Insets recovered from the two rectangles. In landscape mode 0 the top and side insets
        // equal the radius and the bottom inset equals the chin.
        float topInset = screen.top - frame.top;
        float sideInset = screen.left - frame.left;
        float bottomInset = frame.bottom - screen.bottom;
        float cornerMax = 16.0F * density;
        float shadowOffset = 4.0F * density;
        // The corner radius grows with the top inset but stops at 16 dp. A 30 px top inset at
        // density 3 gives min(48, 42 + 12) = 48.
        float corner = Math.min(cornerMax, topInset * 1.4F + shadowOffset);
        boolean fullScreen;
        // A frame starting at the view origin, as in mode 3, is drawn as a plain rectangle with no
        // drop shadow or outline, since square edges meet the screen edges.
        if (frame.left <= 0.5F && frame.top <= 0.5F) {
            fullScreen = true;
        } else {
            fullScreen = false;
        }

        if (!fullScreen) {
            paint.setColor(1493172224);
            canvas.drawRoundRect(frame.left, frame.top + shadowOffset, frame.right, frame.bottom + shadowOffset, corner, corner, paint);
        }

        // Clamping keeps any style value inside the ten palette rows.
        int[] palette = themePalettes[Math.max(0, Math.min(9, style))];
        paint.setShader(new LinearGradient(0.0F, frame.top, 0.0F, frame.bottom, palette[0], palette[1], Shader.TileMode.CLAMP));
        if (fullScreen) {
            canvas.drawRect(frame, paint);
        } else {
            canvas.drawRoundRect(frame, corner, corner, paint);
        }

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // At least 1 px, so the outline stays visible at densities below 1.
        paint.setStrokeWidth(Math.max(1.0F, density));
        paint.setColor(light ? 570425344 : 872415231);
        if (!fullScreen) {
            canvas.drawRoundRect(frame.left + 1.0F, frame.top + 1.0F, frame.right - 1.0F, frame.bottom - 1.0F, corner, corner, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // stripeY is halfway up the top inset. The two stripes are drawn only when that inset
        // exceeds 6 dp, and style 6 uses its own colour pair.
        float stripeY = screen.top - topInset * 0.5F;
        float twoDp = density * 2.0F;
        float stripe = Math.max(1.0F, twoDp);
        if (style == 9) {
            if (topInset >= 10.0F * density) {
                float barLeft = 14.0F * density + screen.left;
                float barLength = Math.min(22.0F * density, screen.width() * 0.08F);
                float barThickness = Math.max(twoDp, Math.min(density * 3.0F, 0.18F * topInset));
                paint.setColor(accentColor);
                float halfThickness = barThickness / 2.0F;
                float barRight = barLeft + barLength;
                canvas.drawRoundRect(barLeft, stripeY - halfThickness, barRight, stripeY + halfThickness, halfThickness, halfThickness, paint);
                float lineLeft = 5.0F * density + barRight;
                float lineLength = screen.width() * 0.42F;
                float halfLine = Math.max(0.5F, density * 0.5F);
                float lineRight = lineLeft + lineLength;
                paint.setShader(new LinearGradient(lineLeft, 0.0F, lineRight, 0.0F, 956301311, 16777215, Shader.TileMode.CLAMP));
                canvas.drawRect(lineLeft, stripeY - halfLine, lineRight, stripeY + halfLine, paint);
                paint.setShader(null);
            }
        } else if (topInset > density * 6.0F) {
            paint.setColor(style == 6 ? -868018 : -7520406);
            canvas.drawRect(screen.left, stripeY - 1.6F * stripe, screen.right, stripeY - stripe * 0.6F, paint);
            paint.setColor(style == 6 ? -8054 : -12628070);
            canvas.drawRect(screen.left, 0.2F * stripe + stripeY, screen.right, stripe * 1.2F + stripeY, paint);
        }

        paint.setColor(Color.BLACK);
        // The black rim is drawn beneath where the cover goes. drawBitmapCover later fills
        // layout.src, so only the part outside the screen stays visible.
        if (thickBorder) {
            float thickness = density * 3.0F;
            canvas.drawRect(screen.left - thickness, screen.top - thickness, screen.right + thickness, screen.bottom + thickness, paint);
        } else {
            canvas.drawRect(screen.left - twoDp, screen.top - twoDp, screen.right + twoDp, screen.bottom + twoDp, paint);
        }

        float ledX;
        float ledY;
        // The power light goes in the centre of the left border when that border is at least 12 dp
        // wide. Otherwise it moves into the chin, max(16 dp, 0.6 × chin) right of the screen's
        // left edge and 42% of the way down the chin.
        if (sideInset >= 12.0F * density) {
            ledX = sideInset * 0.5F + frame.left;
            ledY = GeometryUtil.scaledHeight(screen, 0.38F, screen.top);
        } else {
            ledX = Math.max(cornerMax, bottomInset * 0.6F) + screen.left;
            ledY = 0.42F * bottomInset + screen.bottom;
        }

        // A translucent 6 dp halo is drawn first, then a 3 dp solid core over it.
        paint.setColor(1090474064);
        canvas.drawCircle(ledX, ledY, density * 6.0F, paint);
        paint.setColor(-2078648);
        canvas.drawCircle(ledX, ledY, density * 3.0F, paint);
        int labelColor;
        if (light) {
            labelColor = -7699818;
        } else if (style == 2) {
            labelColor = -3683374;
        } else {
            labelColor = -7433312;
        }

        paint.setColor(labelColor);
        paint.setTextSize(7.0F * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // The label is centred under the light, 13 dp below its centre.
        canvas.drawText("POWER", ledX, 13.0F * density + ledY, paint);
        // The logo height is min(16 dp, 0.55 × chin). The baseline sits 0.36 × size below the
        // chin's middle. With a 78 px chin at density 3 the size is 42.9 and the baseline is 39 +
        // 15.4 px below the screen.
        float logoSize = Math.min(cornerMax, 0.55F * bottomInset);
        float logoBaseline = 0.36F * logoSize + (bottomInset * 0.5F + screen.bottom);
        Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        logoPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC));
        logoPaint.setTextSize(0.98F * logoSize);
        logoPaint.setTextSkewX(-0.12F);
        logoPaint.setLetterSpacing(0.06F);
        if (style == 9) {
            Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tagPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
            tagPaint.setTextSize(logoSize * 0.86F);
            tagPaint.setLetterSpacing(0.12F);
            String tag = "  " + platformTag;
            float brandWidth = tagPaint.measureText("GOOSE BOY");
            float tagWidth = tagPaint.measureText(tag);
            float textLeft = (screen.width() - brandWidth - tagWidth) / 2.0F + screen.left;
            tagPaint.setColor(-1448228);
            canvas.drawText("GOOSE BOY", textLeft, logoBaseline, tagPaint);
            tagPaint.setColor(accentColor);
            canvas.drawText(tag, textLeft + brandWidth, logoBaseline, tagPaint);
            return;
        }

        // The brand text is centred on the screen width, not the frame width, so the screen and
        // the logo share a centre line.
        float brandWidth = logoPaint.measureText("GOOSE BOY");
        float textLeft = (screen.width() - brandWidth) / 2.0F + screen.left;
        int topColor = light ? -1460918 : -3121;
        int bottomColor = light ? -5740014 : -2778566;
        float gradientTop = logoBaseline - logoSize;
        // The gradient runs from one logo height above the baseline down to the baseline. The
        // light style 8 gets its own pair of colours.
        logoPaint.setShader(new LinearGradient(0.0F, gradientTop, 0.0F, logoBaseline, topColor, bottomColor, Shader.TileMode.CLAMP));
        // The shadow copies the logo paint's font settings, with the shader cleared so its solid
        // colour shows. It is drawn 1 dp lower, before the logo.
        Paint logoShadow = new Paint(logoPaint);
        logoShadow.setShader(null);
        logoShadow.setColor(light ? 1426063360 : -1728053248);
        canvas.drawText("GOOSE BOY", textLeft, logoBaseline + density, logoShadow);
        canvas.drawText("GOOSE BOY", textLeft, logoBaseline, logoPaint);
    }

    /**
     * Style 9 frame. Like drawFrame, it reads its insets from the two rectangles. It adds a dark
     * bezel ring around the screen and a chin with a power light and the brand text plus the
     * platform tag. drawScreenBorder adds a one-line black rim around the screen.
     */
    public static void drawBannerFrame(Canvas canvas, CoverLayout layout, float density, boolean drawScreenBorder) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF screen = layout.src;
        RectF frame = layout.dst;
        float topInset = screen.top - frame.top;
        float sideInset = screen.left - frame.left;
        boolean edgeToEdge;
        // A side inset under 1 px means the frame touches the screen's sides, as in mode 3 or a
        // full-width portrait screen. Corners, shadow and side bezels are then dropped.
        if (sideInset < 1.0F) {
            edgeToEdge = true;
        } else {
            edgeToEdge = false;
        }

        float corner;
        if (edgeToEdge) {
            corner = 0.0F;
        } else {
            // The corner is 1.6 times the top inset, clamped between 6 and 14 dp.
            corner = Math.min(14.0F * density, Math.max(6.0F * density, 1.6F * topInset));
        }

        // The line width is at least 1 px, so the hairlines survive at densities below 1.
        float line = Math.max(1.0F, density);
        if (!edgeToEdge) {
            paint.setColor(1493172224);
            canvas.drawRoundRect(frame.left, frame.top + 3.0F * density, frame.right, frame.bottom + 4.0F * density, corner, corner, paint);
        }

        // The body gradient uses fixed colours, since this frame ignores themePalettes.
        paint.setShader(new LinearGradient(0.0F, frame.top, 0.0F, frame.bottom, -14011586, -14735567, Shader.TileMode.CLAMP));
        if (edgeToEdge) {
            canvas.drawRect(frame, paint);
        } else {
            canvas.drawRoundRect(frame, corner, corner, paint);
        }

        paint.setShader(null);
        // Edge-to-edge frames get a top highlight and a bottom dark line instead of an outline. An
        // outline would be cut off at the view edges.
        if (edgeToEdge) {
            paint.setColor(520093695);
            canvas.drawRect(frame.left, frame.top, frame.right, frame.top + line, paint);
            paint.setColor(-16249839);
            canvas.drawRect(frame.left, frame.bottom - line, frame.right, frame.bottom, paint);
        } else {
            // The outline is inset by half the stroke so the whole line falls inside the rounded
            // body.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line);
            paint.setShader(new LinearGradient(0.0F, frame.top, 0.0F, frame.bottom, -11116178, -15394014, Shader.TileMode.CLAMP));
            float halfLine = line / 2.0F;
            canvas.drawRoundRect(frame.left + halfLine, frame.top + halfLine, frame.right - halfLine, frame.bottom - halfLine, corner, corner, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
        }

        // The bezel is at most 5 dp, or 70% of the smaller of the top and side insets.
        // Edge-to-edge frames use at most 3 dp or 45% of the top inset.
        float bezel;
        if (edgeToEdge) {
            bezel = Math.min(3.0F * density, 0.45F * topInset);
        } else {
            bezel = Math.min(5.0F * density, Math.min(topInset, sideInset) * 0.7F);
        }

        // Below 1.5 dp the bezel is skipped entirely, and chinTop then starts that amount below
        // the screen.
        if (bezel >= 1.5F * density) {
            float bezelLeft;
            if (edgeToEdge) {
                bezelLeft = frame.left;
            } else {
                bezelLeft = screen.left - bezel;
            }

            float bezelRight;
            if (edgeToEdge) {
                bezelRight = frame.right;
            } else {
                bezelRight = screen.right + bezel;
            }

            float bezelTop = screen.top - bezel;
            float bezelBottom = screen.bottom + bezel;
            float bezelCorner;
            if (edgeToEdge) {
                bezelCorner = 0.0F;
            } else {
                bezelCorner = Math.min(6.0F * density, 1.3F * bezel);
            }

            // Three stacked rounded rectangles: a dark one pushed up and out by a line, a faint
            // light one shifted down by a line, then the base fill. Together they give the bezel a
            // recessed edge.
            paint.setColor(-1342177280);
            float outerCorner = bezelCorner + line;
            canvas.drawRoundRect(bezelLeft - line, bezelTop - line, bezelRight + line, bezelBottom, outerCorner, outerCorner, paint);
            paint.setColor(654311423);
            canvas.drawRoundRect(bezelLeft, bezelTop + line, bezelRight, bezelBottom + line, bezelCorner, bezelCorner, paint);
            paint.setColor(-16052202);
            canvas.drawRoundRect(bezelLeft, bezelTop, bezelRight, bezelBottom, bezelCorner, bezelCorner, paint);
            // The clip confines the four gradient strips to the bezel. restore removes it before
            // the chin is drawn.
            canvas.save();
            canvas.clipRect(bezelLeft, bezelTop, bezelRight, bezelBottom);
            paint.setShader(new LinearGradient(0.0F, bezelTop, 0.0F, screen.top, -16645110, -16052202, Shader.TileMode.CLAMP));
            canvas.drawRect(bezelLeft, bezelTop, bezelRight, screen.top, paint);
            paint.setShader(new LinearGradient(0.0F, screen.bottom, 0.0F, bezelBottom, -15459549, -14011328, Shader.TileMode.CLAMP));
            canvas.drawRect(bezelLeft, screen.bottom, bezelRight, bezelBottom, paint);
            if (!edgeToEdge) {
                paint.setShader(new LinearGradient(bezelLeft, 0.0F, screen.left, 0.0F, -16315632, -15854565, Shader.TileMode.CLAMP));
                canvas.drawRect(bezelLeft, screen.top, screen.left, screen.bottom, paint);
                paint.setShader(new LinearGradient(screen.right, 0.0F, bezelRight, 0.0F, -15854565, -15591136, Shader.TileMode.CLAMP));
                canvas.drawRect(screen.right, screen.top, bezelRight, screen.bottom, paint);
            }

            paint.setShader(null);
            canvas.restore();
        }

        paint.setColor(Color.BLACK);
        if (drawScreenBorder) {
            canvas.drawRect(screen.left - (edgeToEdge ? 0.0F : line), screen.top - line,
                    screen.right + (!edgeToEdge ? line : 0.0F), screen.bottom + line, paint);
        }

        // The chin is the band between the bezel's bottom and the frame's bottom. Its middle is
        // the reference line for the light and the text.
        float chinTop = screen.bottom + bezel;
        float chinHeight = frame.bottom - chinTop;
        float chinCenter = chinHeight * 0.5F + chinTop;
        // A chin under 10 dp, including the zero chin of mode 4, ends the drawing before the light
        // and the text.
        if (chinHeight < 10.0F * density) {
            return;
        }

        // The text size is min(11 dp, 46% of the chin). A 78 px chin at density 3 gives min(33,
        // 35.9) = 33.
        float logoSize = Math.min(11.0F * density, chinHeight * 0.46F);
        float ledX;
        float ledY;
        // The light moves to the left border when that border is at least 16 dp. Otherwise it sits
        // in the chin, 8 dp from the screen's left edge, or 16 dp when edge to edge.
        if (!edgeToEdge && sideInset >= density * 16.0F) {
            ledX = sideInset * 0.5F + frame.left;
            ledY = GeometryUtil.scaledHeight(screen, 0.3F, screen.top);
        } else {
            ledX = screen.left + (!edgeToEdge ? 8.0F : 16.0F) * density;
            ledY = chinCenter;
        }

        // Five concentric circles: a dark edge raised half a dp, a faint rim lowered 0.6 dp, a
        // dark ring, a translucent glow, and the 1.9 dp lit core.
        paint.setColor(-1728053248);
        canvas.drawCircle(ledX, ledY - 0.5F * density, 3.6F * density, paint);
        paint.setColor(520093695);
        canvas.drawCircle(ledX, 0.6F * density + ledY, 3.4F * density, paint);
        paint.setColor(-16052202);
        canvas.drawCircle(ledX, ledY, 3.2F * density, paint);
        paint.setColor(1090473293);
        canvas.drawCircle(ledX, ledY, 2.8F * density, paint);
        paint.setColor(-2537914);
        canvas.drawCircle(ledX, ledY, 1.9F * density, paint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        textPaint.setTextSize(logoSize);
        textPaint.setLetterSpacing(0.16F);
        // The brand text and the tag are measured with the same paint and centred together on the
        // screen width, so the tag always follows the brand text directly.
        String tag = "  " + platformTag;
        float brandWidth = textPaint.measureText("GOOSE BOY");
        float tagWidth = textPaint.measureText(tag);
        float textLeft = (screen.width() - brandWidth - tagWidth) / 2.0F + screen.left;
        float baseline = logoSize * 0.36F + chinCenter;
        // Each string is drawn three times. A light copy one line lower and a dark copy 0.8 line
        // higher come first, then the final colours, so the text looks pressed into the chin.
        textPaint.setColor(956301311);
        float highlightY = baseline + line;
        canvas.drawText("GOOSE BOY", textLeft, highlightY, textPaint);
        float tagLeft = brandWidth + textLeft;
        canvas.drawText(tag, tagLeft, highlightY, textPaint);
        textPaint.setColor(-805174265);
        float shadowY = baseline - 0.8F * line;
        canvas.drawText("GOOSE BOY", textLeft, shadowY, textPaint);
        canvas.drawText(tag, tagLeft, shadowY, textPaint);
        // Each channel is rounded from value × 0.12 + base. Red is round(47.84) = 48, green
        // round(55.08) = 55, blue round(65.32) = 65, all at full alpha.
        textPaint.setColor(0xff000000 | Math.round(107 * 0.12F + 34) << 16 | Math.round(109 * 0.12F + 42) << 8
                | Math.round(111 * 0.12F + 52));
        canvas.drawText("GOOSE BOY", textLeft, baseline, textPaint);
        textPaint.setColor(accentColor);
        canvas.drawText(tag, tagLeft, baseline, textPaint);
    }

    /**
     * Scales the bitmap to fill bounds, centred, and clips the overflow. Example: bounds 300 x 200
     * and a bitmap of 160 x 144 give scale max(1.875, 1.39) = 1.875. That makes a 300 x 270 image
     * with 35 px cut from top and bottom. The bitmap needs nonzero width and height.
     * FILTER_BITMAP_FLAG gives smooth scaling.
     */
    public static void drawBitmapCover(Canvas canvas, RectF bounds, Bitmap bitmap) {
        // The save and restore pair removes the clip again, so the caller's later drawing is not
        // limited to bounds.
        canvas.save();
        canvas.clipRect(bounds);
        float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        float scaledWidth = (float) bitmap.getWidth() * scale;
        float scaledHeight = (float) bitmap.getHeight() * scale;
        float halfWidth = scaledWidth / 2.0F;
        float halfHeight = scaledHeight / 2.0F;
        // A null source rectangle draws the whole bitmap. The destination is centred on bounds, so
        // any overflow is split equally between the two sides.
        canvas.drawBitmap(bitmap, null, new RectF(bounds.centerX() - halfWidth, bounds.centerY() - halfHeight,
                bounds.centerX() + halfWidth, bounds.centerY() + halfHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    /**
     * Draws one egg rotated by angle degrees around its base point, so the shadow, the stripe and
     * the dots all tilt together. The egg spans from size above the base to 0.85 × size below it
     * and is 1.44 × size wide. The Paint is left with no shader, and its colour is left at the
     * last one set.
     */
    public static void drawEgg(Canvas canvas, Paint paint, float baseX, float baseY, float size, int baseColor, int stripeColor, float angle) {
        canvas.save();
        canvas.rotate(angle, baseX, baseY);
        float halfWidth = 0.72F * size;
        // The outline Path duplicates this oval so the decorations can be clipped to the egg
        // shape.
        RectF egg = new RectF(baseX - halfWidth, baseY - size, halfWidth + baseX, 0.85F * size + baseY);
        Path outline = new Path();
        outline.addOval(egg, Path.Direction.CW);
        paint.setColor(855638016);
        float shadowHalf = size * 0.7F;
        // The shadow is drawn before the egg so the egg covers its upper part, and only the
        // ellipse below the egg's lower region stays visible.
        canvas.drawOval(baseX - shadowHalf, baseY + shadowHalf, baseX + shadowHalf, 1.0F * size + baseY, paint);
        paint.setColor(baseColor);
        canvas.drawOval(egg, paint);
        canvas.save();
        // The inner save holds the clip to the egg outline, and the outer save holds the rotation.
        // Both restores at the end are needed to undo them in reverse order.
        canvas.clipPath(outline);
        paint.setColor(stripeColor);
        Path zigzag = new Path();
        float zigzagY = baseY - 0.15F * size;
        float zigzagLeft = baseX - size;
        zigzag.moveTo(zigzagLeft, zigzagY);

        for (int point = 0; point <= 8; point++) {
            zigzag.lineTo(GeometryUtil.scaleAndOffset(point, size, 0.25F, zigzagLeft), (point % 2 == 0 ? 0.0F : 0.22F * size) + zigzagY);
        }

        float zigzagBottom = 0.35F * size + zigzagY;
        zigzag.lineTo(baseX + size, zigzagBottom);
        zigzag.lineTo(zigzagLeft, zigzagBottom);
        zigzag.close();
        canvas.drawPath(zigzag, paint);
        paint.setColor(Color.WHITE);

        for (int dot = 0; dot < 4; dot++) {
            canvas.drawCircle(GeometryUtil.scaleAndOffset(dot, size, 0.27F, baseX - 0.4F * size),
                    0.48F * size + baseY, 0.08F * size, paint);
        }

        // The radial highlight is centred up and to the left of the egg's centre and fades out
        // over 0.7 × size. It is painted across the whole clipped oval.
        paint.setShader(new RadialGradient(baseX - 0.3F * size, baseY - 0.5F * size, shadowHalf, -1996488705, 16777215, Shader.TileMode.CLAMP));
        canvas.drawOval(egg, paint);
        paint.setShader(null);
        canvas.restore();
        canvas.restore();
    }

    /**
     * Corner radius for the frame: the larger of 10 dp and 2.8% of the given size. At density 3
     * with a 1442 px screen this is max(30, 40.4) = 40.4 px.
     */
    public static float computeRadius(float density, float size) {
        return Math.max(density * 10.0F, size * 0.028F);
    }

    /**
     * Renders the themed backdrop for styles 1 to 8 into a Canvas. drawCachedBackground calls it
     * only when the cache is rebuilt, so its many allocations happen once per size and style. Any
     * other style falls through to a flat fill.
     */
    public static void drawThemeBackground(Canvas canvas, int width, int height, int style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Scene sizes scale with unit, which is 1% of the shorter side, so the scenes keep their
        // proportions in both orientations.
        float unit = (float) Math.min(width, height) / 100.0F;
        // The seed depends only on the style, so rebuilding after a rotation repeats the same
        // random choices at the new size.
        Random random = new Random(style + 11);
        switch (style) {
            case 1:
            case 2: {
                boolean pearl;
                if (style == 2) {
                    pearl = true;
                } else {
                    pearl = false;
                }

                // Styles 1 and 2 share one layout, differing only in colours. pearl selects the
                // light set of four colours.
                float bottom = (float) height;
                LinearGradient gradient = new LinearGradient(0.0F, 0.0F, 0.0F, bottom, pearl ? -1250588 : -10858596,
                        pearl ? -3553603 : -13292437, Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                float right = (float) width;
                canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 0.5F);
                paint.setColor(pearl ? 335544320 : 452984831);
                float inset = unit * 2.5F;
                float corner = unit * 7.0F;
                canvas.drawRoundRect(inset, inset, right - inset, bottom - inset, corner, corner, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(pearl ? 771751936 : 1291845632);

                // Speaker grille dots in the lower right corner
                for (int column = 0; column < 6; column++) {
                    for (int row = 0; row < 3; row++) {
                        // Dot positions come from GeometryUtil.scaleAndOffset, applied to column
                        // and row on a 6 by 3 grid measured from 18 units left of the right edge
                        // and 11 units above the bottom.
                        canvas.drawCircle(GeometryUtil.scaleAndOffset(column, unit, 2.3F, right - 18.0F * unit),
                                GeometryUtil.scaleAndOffset(row, unit, 2.3F, bottom - 11.0F * unit), unit * 0.55F, paint);
                    }
                }

                return;
            }
            case 3:
                drawChristmasScene(canvas, width, height, unit, paint, random);
                return;
            // Style 4 night scene: stars, a moon with its glow and craters, bats, a ground path, a
            // bare tree, four pumpkins with faces and a corner web, painted in that order over the
            // gradient.
            case 4: {
                float bottom = (float) height;
                paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, bottom,
                        new int[]{-15595486, -13954496, -7718384}, new float[]{0.0F, 0.6F, 1.0F},
                        Shader.TileMode.CLAMP));
                float right = (float) width;
                canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
                paint.setShader(null);

                // Sixty stars in the top 60% of the height, each with alpha between 60 and 199.
                for (int star = 0; star < 60; star++) {
                    paint.setColor(Color.argb(random.nextInt(140) + 60, 255, 240, 220));
                    canvas.drawCircle(random.nextFloat() * right, random.nextFloat() * bottom * 0.6F,
                            GeometryUtil.randomRange(random, 0.3F, 0.15F, unit), paint);
                }

                // The moon sits at 82% of the width and 20% of the height with an 11 unit radius.
                // Its glow reaches 2.4 times that radius and fades out at its edge.
                float moonX = right * 0.82F;
                float moonY = bottom * 0.2F;
                float moonRadius = 11.0F * unit;
                float glowRadius = 2.4F * moonRadius;
                paint.setShader(new RadialGradient(moonX, moonY, glowRadius, 1728041594, 16765562, Shader.TileMode.CLAMP));
                canvas.drawCircle(moonX, moonY, glowRadius, paint);
                paint.setShader(null);
                paint.setColor(-3902);
                canvas.drawCircle(moonX, moonY, moonRadius, paint);
                paint.setColor(580939834);
                float craterOffset = moonRadius * 0.3F;
                canvas.drawCircle(moonX - craterOffset, moonY - 0.2F * moonRadius, moonRadius * 0.22F, paint);
                canvas.drawCircle(moonRadius * 0.25F + moonX, moonY + craterOffset, moonRadius * 0.15F, paint);
                paint.setColor(-16054766);

                // Each bat takes three random draws, for position and size. The wing path runs out
                // to the left through four quads, then mirrors the same offsets back on the right
                // side, so the shape is symmetric about batX.
                for (int bat = 0; bat < 7; bat++) {
                    float batX = GeometryUtil.randomRange(random, 0.8F, 0.08F, right);
                    float batY = GeometryUtil.randomRange(random, 0.35F, 0.08F, bottom);
                    float batSize = GeometryUtil.randomRange(random, 2.5F, 2.0F, unit);
                    Path wings = new Path();
                    wings.moveTo(batX, batY);
                    float x1 = batSize * 0.6F;
                    float y1 = batY - batSize * 0.7F;
                    float x2 = batSize * 1.6F;
                    float y2 = batY - batSize * 0.3F;
                    wings.quadTo(batX - x1, y1, batX - x2, y2);
                    float x3 = 1.3F * batSize;
                    float x4 = batSize * 1.4F;
                    float y4 = batSize * 0.25F + batY;
                    wings.quadTo(batX - x3, batY, batX - x4, y4);
                    float x5 = batSize * 1.0F;
                    float headOffset = batSize * 0.05F;
                    float y5 = batY + headOffset;
                    float x6 = batSize * 0.8F;
                    float y6 = batSize * 0.35F + batY;
                    wings.quadTo(batX - x5, y5, batX - x6, y6);
                    float x7 = batSize * 0.5F;
                    float y7 = 0.1F * batSize + batY;
                    wings.quadTo(batX - x7, y7, batX, y6);
                    wings.quadTo(x7 + batX, y7, batX + x6, y6);
                    wings.quadTo(x5 + batX, y5, batX + x4, y4);
                    wings.quadTo(x3 + batX, batY, batX + x2, y2);
                    wings.quadTo(batX + x1, y1, batX, batY);
                    wings.close();
                    canvas.drawPath(wings, paint);
                    canvas.drawCircle(batX, batY - headOffset, batSize * 0.22F, paint);
                }

                // The ground rises to 70% of the height through its first control point and runs
                // along 76% at the right edge. groundY at 90% is also the baseline for the
                // pumpkins.
                Path ground = new Path();
                ground.moveTo(0.0F, bottom * 0.82F);
                ground.quadTo(right * 0.25F, bottom * 0.7F, 0.5F * right, bottom * 0.8F);
                float groundY = bottom * 0.9F;
                ground.quadTo(right * 0.75F, groundY, right, 0.76F * bottom);
                ground.lineTo(right, bottom);
                ground.lineTo(0.0F, bottom);
                ground.close();
                paint.setColor(-15398371);
                canvas.drawPath(ground, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(-15398371);
                // The tree trunk is as long as the web radius, 22 units, drawn with round caps.
                // The three thinner lines are branches measured from the trunk base.
                float treeX = right * 0.1F;
                float treeY = bottom * 0.78F;
                paint.setStrokeWidth(unit * 1.6F);
                float webRadius = unit * 22.0F;
                canvas.drawLine(treeX, treeY, treeX, treeY - webRadius, paint);
                paint.setStrokeWidth(unit * 0.8F);
                float branchLength = unit * 7.0F;
                canvas.drawLine(treeX, treeY - unit * 14.0F, treeX - branchLength, treeY - 20.0F * unit, paint);
                canvas.drawLine(treeX, treeY - unit * 18.0F, unit * 8.0F + treeX, treeY - 25.0F * unit, paint);
                canvas.drawLine(treeX - unit * 4.0F, treeY - unit * 17.0F, treeX - unit * 6.0F, treeY - 24.0F * unit, paint);
                paint.setStyle(Paint.Style.FILL);
                float[][] pumpkins = {{0.24F, 1.0F}, {0.33F, 0.7F}, {0.7F, 1.2F}, {0.9F, 0.85F}};

                for (int index = 0; index < 4; index++) {
                    float[] pumpkin = pumpkins[index];
                    // The pumpkin size reuses branchLength, 7 units, times each multiplier, so the
                    // largest pumpkin is 8.4 units.
                    drawPumpkin(canvas, paint, right * pumpkin[0], groundY, branchLength * pumpkin[1], true);
                }

                // Spider web in the top left corner
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 0.18F);
                paint.setColor(1442840575);

                // Seven spokes from the top-left corner at 15 degree steps cover a quarter turn,
                // from 0 to 90 degrees.
                for (int spoke = 0; spoke <= 6; spoke++) {
                    double angle = spoke * 1.5707963267948966 / 6.0;
                    canvas.drawLine(0.0F, 0.0F, (float) Math.cos(angle) * webRadius, (float) Math.sin(angle) * webRadius, paint);
                }

                // Four rings at radii of 1, 2, 3 and 4 times 22 units divided by 4.5. Each ring is
                // built along the same seven spoke angles.
                for (int ring = 1; ring <= 4; ring++) {
                    Path thread = new Path();
                    float ringRadius = ring * webRadius / 4.5F;

                    for (int spoke = 0; spoke <= 6; spoke++) {
                        double angle = spoke * 1.5707963267948966 / 6.0;
                        float pointX = (float) Math.cos(angle) * ringRadius;
                        float pointY = (float) Math.sin(angle) * ringRadius;
                        if (spoke == 0) {
                            thread.moveTo(pointX, pointY);
                        } else {
                            // The control point for each segment sits 7.5 degrees back, at 0.85 of
                            // the ring radius, so each thread sags toward the corner between
                            // spokes.
                            double midAngle = angle - 0.1308996938995747;
                            thread.quadTo((float) Math.cos(midAngle) * ringRadius * 0.85F, (float) Math.sin(midAngle) * ringRadius * 0.85F,
                                    pointX, pointY);
                        }
                    }

                    canvas.drawPath(thread, paint);
                }

                paint.setStyle(Paint.Style.FILL);
                return;
            }
            // Style 5: five colour layers of 14, 17, 20, 23 and 26 blobs, 100 in all. Later layers
            // cover earlier ones, and a vignette darkens the edges.
            case 5: {
                canvas.drawColor(-10788300);
                int[] camoColors = {-12827612, -8754626, -14276326, -7435684, -11576788};

                for (int layer = 0; layer < 5; layer++) {
                    paint.setColor(camoColors[layer]);
                    int blobCount = layer * 3 + 14;

                    for (int blob = 0; blob < blobCount; blob++) {
                        float blobX = random.nextFloat() * width;
                        float blobY = random.nextFloat() * height;
                        // Blobs in the middle layer are scaled to 70%, so the third colour shows
                        // as smaller patches.
                        float blobSize = GeometryUtil.randomRange(random, 6.0F, 3.0F, unit) * (layer == 2 ? 0.7F : 1.0F);

                        // Six random ovals around the centre merge into one irregular blob. Each
                        // oval takes four random draws.
                        for (int part = 0; part < 6; part++) {
                            canvas.drawOval(blobX - (random.nextFloat() + 0.8F) * blobSize,
                                    blobY - (random.nextFloat() * 0.6F + 0.5F) * blobSize,
                                    (random.nextFloat() + 0.8F) * blobSize + blobX,
                                    (random.nextFloat() * 0.6F + 0.5F) * blobSize + blobY, paint);
                        }

                        // The specks cluster around a second point near the blob, four small
                        // circles in the same colour.
                        float speckX = (random.nextFloat() - 0.5F) * blobSize * 3.0F + blobX;
                        float speckY = (random.nextFloat() - 0.5F) * blobSize * 2.0F + blobY;

                        for (int speck = 0; speck < 4; speck++) {
                            canvas.drawCircle((random.nextFloat() - 0.5F) * blobSize * 2.0F + speckX,
                                    (random.nextFloat() - 0.5F) * blobSize * 1.4F + speckY,
                                    GeometryUtil.randomRange(random, 0.6F, 0.5F, blobSize), paint);
                        }
                    }
                }

                float right = (float) width;
                float bottom = (float) height;
                // Darkening vignette starting from transparent at the centre.
                paint.setShader(new RadialGradient(right / 2.0F, bottom / 2.0F, Math.max(width, height) * 0.75F, Color.TRANSPARENT,
                        1711276032, Shader.TileMode.CLAMP));
                canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
                paint.setShader(null);
                return;
            }
            // Style 6: a radial gradient, then cloud outlines, four fireworks, four lanterns, a
            // diamond sign and a row of dashes along the bottom.
            case 6: {
                float right = (float) width;
                float bottom = (float) height;
                paint.setShader(new RadialGradient(right / 2.0F, bottom * 0.45F, Math.max(width, height) * 0.75F,
                        new int[]{-3664354, -7468014, -11663862}, new float[]{0.0F, 0.6F, 1.0F},
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 0.35F);
                paint.setColor(654299770);

                // Each cloud outline is three 270 degree arcs of different sizes joined into one
                // stroked path.
                for (int cloudIndex = 0; cloudIndex < 14; cloudIndex++) {
                    float cloudX = random.nextFloat() * right;
                    float cloudY = random.nextFloat() * bottom;
                    float cloudSize = GeometryUtil.randomRange(random, 2.5F, 2.5F, unit);
                    Path cloud = new Path();
                    float cloudBottom = cloudY + cloudSize;
                    // The first arc's start angle of 180 degrees begins the outline on the left,
                    // and its 270 degree sweep leaves a gap at the lower left, where the third arc
                    // at the left adds its curls.
                    cloud.addArc(cloudX - cloudSize, cloudY - cloudSize, cloudX + cloudSize, cloudBottom, 180.0F, 270.0F);
                    float smallOffset = cloudSize * 0.2F;
                    float largeOffset = 0.4F * cloudSize;
                    cloud.addArc(cloudX + smallOffset, cloudY - largeOffset, cloudSize * 1.4F + cloudX, cloudSize * 0.8F + cloudY, 180.0F, 270.0F);
                    cloud.addArc(cloudX - cloudSize * 1.6F, cloudY - smallOffset, cloudX - largeOffset, cloudBottom, 270.0F, 270.0F);
                    canvas.drawPath(cloud, paint);
                }

                paint.setStyle(Paint.Style.FILL);
                int[] fireworkColors = {-11443, -30147, -1, -19519};

                // Each firework draws 18 rays at 20 degrees apart. Each ray has dots at 1/3, 2/3
                // and the full burst radius, with radii of 1.1, 0.8 and 0.5 times 0.28 unit, so
                // they shrink outward.
                for (int firework = 0; firework < 4; firework++) {
                    float burstX = GeometryUtil.randomRange(random, 0.5F, 0.25F, right);
                    float burstY = GeometryUtil.randomRange(random, 0.25F, 0.12F, bottom);
                    float burstRadius = GeometryUtil.randomRange(random, 5.0F, 6.0F, unit);
                    paint.setColor(fireworkColors[firework]);

                    for (int ray = 0; ray < 18; ray++) {
                        double angle = ray * 6.283185307179586 / 18.0;

                        for (int step = 1; step <= 3; step++) {
                            float offsetX = (float) Math.cos(angle) * burstRadius;
                            float stepF = (float) step;
                            canvas.drawCircle(offsetX * stepF / 3.0F + burstX, (float) Math.sin(angle) * burstRadius * stepF / 3.0F + burstY,
                                    (1.4F - stepF * 0.3F) * (0.28F * unit), paint);
                        }
                    }
                }

                // Each triple gives a horizontal fraction, the cord's top as a fraction of the
                // height, and a size multiplier. The outer pair hangs from the very top and the
                // inner pair from 6% down.
                float[][] lanterns = {{0.08F, 0.0F, 1.0F}, {0.2F, 0.06F, 0.75F}, {0.8F, 0.06F, 0.75F},
                        {0.92F, 0.0F, 1.0F}};

                for (int index = 0; index < 4; index++) {
                    float[] lantern = lanterns[index];
                    float lanternX = right * lantern[0];
                    float cordTop = lantern[1] * bottom;
                    float lanternSize = unit * 7.0F * lantern[2];
                    paint.setColor(-12969464);
                    float cordHalf = unit * 0.15F;
                    // The cord is 0.6 × size long. The lantern body is an ellipse 2 × size wide
                    // and 1.6 × size tall, whose top touches the cord's end.
                    float cordBottom = lanternSize * 0.6F + cordTop;
                    canvas.drawRect(lanternX - cordHalf, cordTop, cordHalf + lanternX, cordBottom, paint);
                    float halfHeight = lanternSize * 0.8F;
                    float lanternY = cordBottom + halfHeight;
                    float glowRadius = lanternSize * 1.6F;
                    paint.setShader(new RadialGradient(lanternX, lanternY, glowRadius, 1442820935, 16757575,
                            Shader.TileMode.CLAMP));
                    canvas.drawCircle(lanternX, lanternY, glowRadius, paint);
                    paint.setShader(null);
                    paint.setColor(-1592774);
                    float capHalf = lanternSize * 0.45F;
                    float capOuter = lanternSize * 0.95F;
                    float capInner = lanternSize * 0.75F;
                    float capLeft = lanternX - capHalf;
                    float capRight = lanternX + capHalf;
                    canvas.drawRect(capLeft, lanternY - capOuter, capRight, lanternY - capInner, paint);
                    float lowerCapBottom = lanternY + capOuter;
                    canvas.drawRect(capLeft, lanternY + capInner, capRight, lowerCapBottom, paint);
                    float highlightOffset = lanternSize * 0.2F;
                    paint.setShader(new RadialGradient(lanternX - highlightOffset, lanternY - highlightOffset, lanternSize, -46534, -4911852,
                            Shader.TileMode.CLAMP));
                    float bodyTop = lanternY - halfHeight;
                    float bodyBottom = halfHeight + lanternY;
                    canvas.drawOval(lanternX - lanternSize, bodyTop, lanternX + lanternSize, bodyBottom, paint);
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(unit * 0.2F);
                    paint.setColor(1728041594);
                    float ribHalf = lanternSize * 0.5F;
                    canvas.drawOval(lanternX - ribHalf, bodyTop, lanternX + ribHalf, bodyBottom, paint);
                    canvas.drawLine(lanternX, bodyTop, lanternX, bodyBottom, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(-1592774);

                    // Five thin tassels at offsets -2 to 2 hang from the lower cap down to the
                    // edge of the glow.
                    for (int tassel = -2; tassel <= 2; tassel++) {
                        float tasselX = GeometryUtil.scaleAndOffset(tassel, lanternSize, 0.12F, lanternX);
                        float tasselHalf = unit * 0.1F;
                        canvas.drawRect(tasselX - tasselHalf, lowerCapBottom, tasselHalf + tasselX, lanternY + glowRadius, paint);
                    }
                }

                // The sign is a square rotated 45 degrees, drawn as a diamond with a border, at
                // half the width and 88% of the height. Its own save and restore keep the rotation
                // from affecting the text setup after it.
                float signX = right * 0.5F;
                float signY = bottom * 0.88F;
                float signSize = unit * 7.0F;
                canvas.save();
                canvas.rotate(45.0F, signX, signY);
                paint.setColor(-1592774);
                canvas.drawRect(signX - signSize, signY - signSize, signX + signSize, signY + signSize, paint);
                paint.setColor(-4056545);
                float innerSize = signSize * 0.86F;
                canvas.drawRect(signX - innerSize, signY - innerSize, signX + innerSize, signY + innerSize, paint);
                canvas.restore();
                Paint charPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                charPaint.setColor(-536733);
                charPaint.setTextAlign(Paint.Align.CENTER);
                charPaint.setFakeBoldText(true);
                charPaint.setTextSize(signSize * 1.25F);
                // The character is drawn upside down
                canvas.save();
                canvas.rotate(180.0F, signX, signY);
                // Subtracting half of ascent plus descent centres the glyph's vertical extent on
                // signY, since ascent is negative. The text is drawn inside a 180 degree rotation
                // about that same point.
                float ascent = charPaint.ascent();
                canvas.drawText("福", signX, signY - (charPaint.descent() + ascent) / 2.0F, charPaint);
                canvas.restore();
                paint.setColor(1727185230);

                // Dashes 2.6 units long every 4 units along the bottom, between 1.2 and 0.6 units
                // above the edge.
                for (float x = 0.0F; x < right; x += unit * 4.0F) {
                    canvas.drawRect(x, bottom - unit * 1.2F, unit * 2.6F + x, bottom - unit * 0.6F, paint);
                }

                return;
            }
            // Style 7: a diagonal gradient, a warm radial glow, 34 falling leaves, two fans of
            // grain stalks at the sides and three pumpkins without faces.
            case 7: {
                float right = (float) width;
                float bottom = (float) height;
                paint.setShader(new LinearGradient(0.0F, 0.0F, right, bottom,
                        new int[]{-4893158, -8768496, -12903928}, new float[]{0.0F, 0.55F, 1.0F},
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
                paint.setShader(null);
                paint.setShader(new RadialGradient(right * 0.5F, bottom * 0.35F, Math.max(width, height) * 0.5F, 1090507386,
                        16765562, Shader.TileMode.CLAMP));
                canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
                paint.setShader(null);
                int[] leafColors = {-1550806, -876498, -3723234, -604860, -6407660};

                // Each leaf takes five random draws, for colour, position, size and rotation, and
                // is drawn in its own translated and rotated space.
                for (int leafIndex = 0; leafIndex < 34; leafIndex++) {
                    paint.setColor(leafColors[random.nextInt(5)]);
                    float leafX = random.nextFloat() * right;
                    float leafY = random.nextFloat() * bottom;
                    float leafSize = GeometryUtil.randomRange(random, 2.4F, 1.6F, unit);
                    float rotation = random.nextFloat() * 360.0F;
                    canvas.save();
                    canvas.translate(leafX, leafY);
                    canvas.rotate(rotation);
                    Path leaf = new Path();
                    // Eighteen x, y pairs on a unit scale, mirrored across the vertical axis,
                    // outline one leaf. They are multiplied by leafSize, so the leaf spans about
                    // ±0.95 × size.
                    float[] outline = {0.0F, -1.0F, 0.22F, -0.55F, 0.55F, -0.75F, 0.45F, -0.3F, 0.95F, -0.25F, 0.6F,
                            0.05F, 0.75F, 0.35F, 0.25F, 0.25F, 0.08F, 0.6F, 0.0F, 0.4F, -0.08F, 0.6F, -0.25F, 0.25F,
                            -0.75F, 0.35F, -0.6F, 0.05F, -0.95F, -0.25F, -0.45F, -0.3F, -0.55F, -0.75F, -0.22F,
                            -0.55F};
                    leaf.moveTo(outline[0] * leafSize, outline[1] * leafSize);

                    // The loop starts at the second vertex because the first was used by moveTo.
                    for (int point = 2; point < 36; point += 2) {
                        leaf.lineTo(outline[point] * leafSize, outline[point + 1] * leafSize);
                    }

                    leaf.close();
                    canvas.drawPath(leaf, paint);
                    // The vein is drawn in a darker fixed colour, and the leaf colour is put back
                    // only for neatness. The next leaf sets its own colour before drawing anyway.
                    int color = paint.getColor();
                    paint.setColor(1426063360);
                    canvas.drawRect(-leafSize * 0.03F, 0.0F, leafSize * 0.03F, leafSize * 0.9F, paint);
                    paint.setColor(color);
                    canvas.restore();
                }

                // Two sides of five stalks each. Each stalk pivots at the bottom edge by 8, 15,
                // 22, 29 and 36 degrees away from the centre, so the left fan leans left and the
                // right fan leans right.
                for (int side = 0; side < 2; side++) {
                    float stalkX = right * (side == 0 ? 0.05F : 0.95F);

                    for (int stalk = 0; stalk < 5; stalk++) {
                        int direction = side == 0 ? -1 : 1;
                        canvas.save();
                        canvas.rotate((stalk * 7 + 8) * direction, stalkX, bottom);
                        paint.setColor(-1920422);
                        float stalkHalf = 0.18F * unit;
                        float stalkTop = bottom - unit * 26.0F;
                        canvas.drawRect(stalkX - stalkHalf, stalkTop, stalkX + stalkHalf, bottom, paint);

                        // Seven pairs of grain ovals, alternating in colour, placed on each side
                        // of the stalk. The right oval of each pair sits 0.9 units lower than the
                        // left.
                        for (int grain = 0; grain < 7; grain++) {
                            float grainY = GeometryUtil.scaleAndOffset(grain, unit, 2.2F, stalkTop);
                            paint.setColor(grain % 2 == 0 ? -800408 : -2514358);
                            float grainOuter = unit * 1.4F;
                            float grainInner = unit * 0.1F;
                            canvas.drawOval(stalkX - grainOuter, grainY, stalkX - grainInner, 1.9F * unit + grainY, paint);
                            canvas.drawOval(stalkX + grainInner, unit * 0.9F + grainY, stalkX + grainOuter, 2.8F * unit + grainY, paint);
                        }

                        canvas.restore();
                    }
                }

                // withFace false draws plain pumpkins along the bottom, each slightly lower and
                // smaller toward the right.
                drawPumpkin(canvas, paint, right * 0.2F, bottom * 0.93F, unit * 7.0F, false);
                drawPumpkin(canvas, paint, right * 0.8F, bottom * 0.94F, unit * 6.0F, false);
                drawPumpkin(canvas, paint, right * 0.86F, bottom * 0.95F, unit * 4.5F, false);
                return;
            }
            // Style 8 spring scene, in back-to-front order: sky, clouds, meadow, grass, flowers,
            // five placed eggs and ten random ones.
            case 8: {
                float bottom = (float) height;
                paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, bottom, new int[]{-2690817, -269328, -2346},
                        new float[]{0.0F, 0.55F, 1.0F}, Shader.TileMode.CLAMP));
                float right = (float) width;
                canvas.drawRect(0.0F, 0.0F, right, bottom, paint);
                paint.setShader(null);
                paint.setColor(-855638017);

                // Each cloud is three overlapping circles, a main one and two smaller ones offset
                // to either side.
                for (int cloud = 0; cloud < 5; cloud++) {
                    float cloudX = random.nextFloat() * right;
                    float cloudY = GeometryUtil.randomRange(random, 0.25F, 0.05F, bottom);
                    float cloudRadius = GeometryUtil.randomRange(random, 3.0F, 3.0F, unit);
                    canvas.drawCircle(cloudX, cloudY, cloudRadius, paint);
                    canvas.drawCircle(cloudX + cloudRadius, cloudRadius * 0.2F + cloudY, cloudRadius * 0.8F, paint);
                    canvas.drawCircle(cloudX - cloudRadius, cloudRadius * 0.25F + cloudY, cloudRadius * 0.7F, paint);
                }

                paint.setColor(-6563974);
                Path meadow = new Path();
                meadow.moveTo(0.0F, 0.84F * bottom);
                meadow.quadTo(right * 0.5F, 0.78F * bottom, right, 0.85F * bottom);
                meadow.lineTo(right, bottom);
                meadow.lineTo(0.0F, bottom);
                meadow.close();
                canvas.drawPath(meadow, paint);
                paint.setColor(-8600484);

                // One blade every 1.2 units across the width. Each takes a random height, and
                // sin(x) shifts its tip by up to one unit so the tips do not line up.
                for (float x = 0.0F; x < right; x += unit * 1.2F) {
                    float bladeHeight = GeometryUtil.randomRange(random, 3.0F, 2.0F, unit);
                    Path blade = new Path();
                    blade.moveTo(x, bottom);
                    blade.lineTo(unit * 0.5F + x, (float) Math.sin(x) * unit + (bottom * 0.86F - bladeHeight));
                    blade.lineTo(x + unit, bottom);
                    blade.close();
                    canvas.drawPath(blade, paint);
                }

                int[] flowerColors = {-24889, -8090, -4875009, -1};

                // Each flower is five petal circles 72 degrees apart around a centre dot, drawn in
                // a colour picked at random.
                for (int flower = 0; flower < 16; flower++) {
                    float flowerX = random.nextFloat() * right;
                    float flowerY = GeometryUtil.randomRange(random, 0.12F, 0.86F, bottom);
                    float petalRadius = GeometryUtil.randomRange(random, 0.6F, 0.8F, unit);
                    paint.setColor(flowerColors[random.nextInt(4)]);

                    for (int petal = 0; petal < 5; petal++) {
                        double angle = petal * 6.283185307179586 / 5.0;
                        canvas.drawCircle((float) Math.cos(angle) * petalRadius + flowerX, (float) Math.sin(angle) * petalRadius + flowerY,
                                petalRadius * 0.7F, paint);
                    }

                    paint.setColor(-875718);
                    canvas.drawCircle(flowerX, flowerY, petalRadius * 0.5F, paint);
                }

                int[][] eggColors = {{-19503, -6561281}, {-3820545, -6528}, {-5706048, -24930}, {-8029, -5003521},
                        {-6561281, -19503}};
                float[][] eggs = {{0.08F, 0.84F, 1.1F}, {0.16F, 0.88F, 0.8F}, {0.84F, 0.86F, 1.2F},
                        {0.93F, 0.83F, 0.9F}, {0.5F, 0.92F, 0.7F}};

                // Five fixed eggs near the ground. Colours and tilt come from the index, with even
                // indexes tilted -12 degrees and odd ones 14 degrees.
                for (int index = 0; index < 5; index++) {
                    float[] egg = eggs[index];
                    float eggX = right * egg[0];
                    float eggY = egg[1] * bottom;
                    float eggSize = unit * 4.5F * egg[2];
                    int[] colors = eggColors[index];
                    drawEgg(canvas, paint, eggX, eggY, eggSize, colors[0], colors[1], index % 2 == 0 ? -12 : 14);
                }

                // Ten random eggs higher up, tilted anywhere from -30 to 30 degrees. They follow
                // the flowers in the random sequence, so they stay the same for a given seed.
                for (int index = 0; index < 10; index++) {
                    int[] colors = eggColors[random.nextInt(5)];
                    drawEgg(canvas, paint, random.nextFloat() * right, GeometryUtil.randomRange(random, 0.5F, 0.2F, bottom),
                            (random.nextFloat() + 1.2F) * unit, colors[0], colors[1], random.nextFloat() * 60.0F - 30.0F);
                }

                return;
            }
            // Style 0, 9 and any value outside 1 to 8 fall back to the same flat fill that
            // drawCachedBackground uses for style 0.
            default:
                canvas.drawColor(-15722204);
                return;
        }
    }

    /**
     * Draws a pumpkin centred on the given point, back to front: a ground shadow, a stem, two
     * outer lobes, a round body and a narrower centre lobe. withFace adds two triangular eyes and
     * a crescent mouth. The Paint is left holding the last colour set.
     */
    public static void drawPumpkin(Canvas canvas, Paint paint, float centerX, float centerY, float size, boolean withFace) {
        paint.setColor(1426063360);
        // The shadow is a flat ellipse from 0.6 to 1.05 × size below the centre, and the stem
        // covers the same band above it.
        float shadowHalf = 1.3F * size;
        float lowerOffset = size * 0.6F;
        float shadowBottom = size * 1.05F;
        canvas.drawOval(centerX - shadowHalf, centerY + lowerOffset, centerX + shadowHalf, centerY + shadowBottom, paint);
        paint.setColor(-11572450);
        float stemHalf = 0.12F * size;
        canvas.drawRect(centerX - stemHalf, centerY - shadowBottom, centerX + stemHalf, centerY - lowerOffset, paint);
        // The three shades go from outer lobes to centre lobe, so the middle appears raised.
        int[] shades = new int[]{-2992102, -1544414, -1013198};
        paint.setColor(shades[0]);
        float lobeOuter = size * 1.25F;
        float lobeHalfHeight = 0.8F * size;
        float lobeGap = size * 0.1F;
        float lobeTop = centerY - lobeHalfHeight;
        float lobeBottom = centerY + lobeHalfHeight;
        canvas.drawOval(centerX - lobeOuter, lobeTop, centerX - lobeGap, lobeBottom, paint);
        canvas.drawOval(centerX + lobeGap, lobeTop, centerX + lobeOuter, lobeBottom, paint);
        paint.setColor(shades[1]);
        float bodyRadius = 0.85F * size;
        canvas.drawOval(centerX - bodyRadius, centerY - bodyRadius, centerX + bodyRadius, centerY + bodyRadius, paint);
        paint.setColor(shades[2]);
        float centerHalf = 0.4F * size;
        float centerLeft = centerX - centerHalf;
        float centerHalfHeight = 0.82F * size;
        float centerRight = centerX + centerHalf;
        canvas.drawOval(centerLeft, centerY - centerHalfHeight, centerRight, centerY + centerHalfHeight, paint);
        // Each eye is a triangle from 0.55 to 0.25 × size out from the centre, with its apex at
        // the centre lobe's edge.
        if (withFace) {
            paint.setColor(-7558);
            Path leftEye = new Path();
            float eyeOuter = 0.55F * size;
            float eyeY = centerY - 0.05F * size;
            leftEye.moveTo(centerX - eyeOuter, eyeY);
            float eyeInner = 0.25F * size;
            leftEye.lineTo(centerX - eyeInner, eyeY);
            float eyeTop = centerY - 0.38F * size;
            leftEye.lineTo(centerLeft, eyeTop);
            leftEye.close();
            canvas.drawPath(leftEye, paint);
            Path rightEye = new Path();
            rightEye.moveTo(eyeOuter + centerX, eyeY);
            rightEye.lineTo(centerX + eyeInner, eyeY);
            rightEye.lineTo(centerRight, eyeTop);
            rightEye.close();
            canvas.drawPath(rightEye, paint);
            // The mouth is closed by two quads with the same ends: the lower one bows to 0.75 ×
            // size and the upper one to 0.45 × size, so the area between them forms a crescent.
            Path mouth = new Path();
            float mouthLeft = centerX - lowerOffset;
            float mouthY = 0.2F * size + centerY;
            mouth.moveTo(mouthLeft, mouthY);
            mouth.quadTo(centerX, 0.75F * size + centerY, centerX + lowerOffset, mouthY);
            mouth.quadTo(centerX, 0.45F * size + centerY, mouthLeft, mouthY);
            mouth.close();
            canvas.drawPath(mouth, paint);
        }

    }

    /**
     * Missing settings default to style 9, and any stored value is clamped to 0 to 9 so it can
     * index themePalettes.
     */
    public static int readFrameStyle(Game game) {
        return Math.max(0, Math.min(9, game.settings.getInt("frameStyle", 9)));
    }

    /**
     * Draws the role chosen in the constructor. The Game role paints backdrop, frame and cover in
     * layers, and any other viewKind paints the badge.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        switch (viewKind) {
            case 0: {
                Game game = (Game) target;
                int style = readFrameStyle(game);
                float density = getResources().getDisplayMetrics().density;
                // A borderless game gets a black fill and no frame, but its cover is still drawn
                // into the screen rectangle.
                boolean borderless = game.isBorderless();
                if (borderless) {
                    canvas.drawColor(Color.BLACK);
                } else {
                    drawCachedBackground(canvas, getWidth(), getHeight(), style);
                }

                // When the game returns no layout, only the background is painted.
                CoverLayout layout = game.computeLayout(getWidth(), getHeight());
                if (layout != null) {
                    if (!borderless) {
                        // thickBorder is true only when no cover bitmap has been assigned.
                        drawFrame(canvas, layout, style, density, content == null);
                    }

                    // content must be a Bitmap or null in this role, since the cast would fail on
                    // anything else.
                    Bitmap cover = (Bitmap) content;
                    if (cover != null) {
                        drawBitmapCover(canvas, layout.src, cover);
                    }
                }

                return;
            }
            // GameLibraryView role: a rounded body, a dark slot across the middle 40% of the height, a
            // line under the slot and a dot at the top right, all scaled to the view size.
            default: {
                // Every size is a fraction of the current view size. A 120 by 40 view gives a 14
                // px corner, a slot from y 12 to 28, and the dot centred at (107.2, 7.2).
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                float lineHeight = UiHelper.dp(((GameLibraryView) content).game, 1.0F);
                // The Paint from the constructor is reused, and only its colour changes. Nothing
                // sets a shader or a style on it, so every shape is filled.
                Paint paint = (Paint) target;
                paint.setColor(-14012101);
                float corner = viewHeight * 0.35F;
                canvas.drawRoundRect(0.0F, 0.0F, viewWidth, viewHeight, corner, corner, paint);
                paint.setColor(-16447734);
                float slotBottom = viewHeight * 0.7F;
                float slotCorner = viewHeight * 0.2F;
                canvas.drawRoundRect(viewWidth * 0.06F, viewHeight * 0.3F, viewWidth * 0.94F, slotBottom, slotCorner, slotCorner, paint);
                paint.setColor(872415231);
                // The underline's height is UiHelper.dp for the entry's game and 1.0, and it
                // starts right at the slot's bottom edge.
                canvas.drawRect(viewWidth * 0.08F, slotBottom, viewWidth * 0.92F, slotBottom + lineHeight, paint);
                paint.setColor(-875718);
                // The dot is placed 0.32 × height in from the right edge, and its radius is 1.6
                // times the underline's height.
                canvas.drawCircle(viewWidth - 0.32F * viewHeight, viewHeight * 0.18F, lineHeight * 1.6F, paint);
                return;
            }
        }
    }


}
