/*
 * Waits for the cover view's first pre-draw with a usable width, then prepares a card-to-game
 * launch animation once. It picks rotation from per-game or global orientation settings and
 * renders a themed background with a banner frame and a touch-pad overlay. It also snapshots the
 * library card and maps the card's position into the cover's coordinates. To do this it sets
 * static ThemeView and TouchPadView fields that other code reads. Finally it hides the card and
 * starts a linear animator whose end runs the capture callback.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import cn.goose.soulgold.Game;

public final class PreDrawSnapshot implements ViewTreeObserver.OnPreDrawListener {
	public final GameCoverView slot;
	public final CoverView view;
	public final FrameLayout container;
	public final Runnable onReady;

	public PreDrawSnapshot(CoverView view, GameCoverView slot, FrameLayout stage, LaunchAction onReady) {
		this.view = view;
		this.slot = slot;
		this.container = stage;
		this.onReady = onReady;
	}

	@Override
	public final boolean onPreDraw() {
		// A width under 2 means layout is not done yet; returning true lets this frame draw and
		// keeps the listener for the next pass.
		if (this.view.getWidth() < 2) {
			return true;
		} else {
			// Removed before any work, so the snapshot and animation start only once even though
			// more pre-draws follow.
			this.view.getViewTreeObserver().removeOnPreDrawListener(this);

			CoverView cover = this.view;

			// 动画结束时执行的回调
			CaptureCallback capture = new CaptureCallback(container, cover, onReady, 6);

			// 尺寸/方向计算
			int vw = cover.getWidth();
			int vh = cover.getHeight();
			boolean tallView = vh > vw;
			String prefix = Game.gameKey(slot.gameId);
			SharedPreferences sp = cover.game.getSharedPreferences("settings", Context.MODE_PRIVATE);
			// Order: per-game orientation, global orientation, per-game portrait flag, global
			// portrait flag. If only the per-game portrait key exists and is false, or stays 0
			// even when the global portrait flag is true.
			int or = 0;
			String p = "g." + prefix + ".";
			if (sp.contains(p + "orientation")) {
				or = sp.getInt(p + "orientation", 0);
			} else if (sp.contains("orientation")) {
				or = sp.getInt("orientation", 0);
			} else if (sp.contains(p + "portrait")) {
				if (sp.getBoolean(p + "portrait", false)) or = 1;
			} else if (sp.getBoolean("portrait", false)) {
				or = 1;
			}
			// This is true only when the view is taller than wide and or is 0. For example, with
			// vw 1080, vh 2340 and or 0 it rotates, so width becomes 2340 and height 1080.
			boolean rot = tallView && (or == 2 ? !tallView : or == 0);
			cover.rotated = rot;
			cover.width = rot ? vh : vw;
			cover.height = rot ? vw : vh;
			// Measured after the possible swap, so a rotated tall view counts as landscape.
			cover.portrait = cover.height > cover.width;

			// 按标签设置主题参数
			String tag = slot.platform;
			// These are static theme fields, so the tag chosen here affects every later ThemeView
			// draw until something else sets them.
			ThemeView.accentColor = UiHelper.colorForTag(tag);
			ThemeView.platformTag = RomLibrary.platformLabel(tag);

			// 绘制封面底图和按键层
			Game game = cover.game;
			int wPx = cover.width;
			int hPx = cover.height;
			float density = game.getResources().getDisplayMetrics().density;
			Bitmap out = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);
			Bitmap overlay = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
			Canvas overlayCanvas = new Canvas(overlay);
			ThemeView.drawBackground(canvas, wPx, hPx);
			boolean port = hPx > wPx;
			ThemeView.fancyLayout = true;
			// Forces the dummy pad below to lay out for this orientation; it is reset to null
			// after the try block, even if drawing throws.
			TouchPadView.portraitOverride = port;
			// 240/160 (1.5) for gba tags, otherwise 10/9 (about 1.11), as the screen aspect for
			// the frame rectangles.
			float aspect = "gba".equals(tag) ? 240f / 160f : 10f / 9f;
			int screenMode = game.getScreenMode();
			int frameScale = port ? game.getPortraitScale() : game.getLandscapeScale();
			CoverLayout frame = ThemeView.computeFrameRects(density, wPx, hPx, aspect, screenMode, frameScale, 0, 0);
			ThemeView.drawBannerFrame(canvas, frame, density, true);
			// If any step of the overlay drawing throws, the overlay keeps whatever was drawn
			// before the failure and setup continues.
			try {
				TouchPadView dummyPad = new TouchPadView(game, false);
				dummyPad.showHitZones = false;
				dummyPad.measure(View.MeasureSpec.makeMeasureSpec(wPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(hPx, View.MeasureSpec.EXACTLY));
				dummyPad.layout(0, 0, wPx, hPx);
				dummyPad.draw(overlayCanvas);
				// 在对应按键位置绘制速度条、回溯和菜单按钮
				RectF sb = dummyPad.keyBounds(dummyPad.speedKey);
				CoverView.drawViewInto(overlayCanvas, new SpeedSlider(game), sb);
				SpringButton rwCover = new SpringButton(game, "⟲", "回溯", true);
				rwCover.flatStyle = true;
				RectF rb = dummyPad.keyBounds(dummyPad.rewindKey);
				CoverView.drawViewInto(overlayCanvas, rwCover, rb);
				SpringButton menuCover = new SpringButton(game, "☰", "游戏菜单", true);
				RectF mb = dummyPad.keyBounds(dummyPad.menuKey);
				CoverView.drawViewInto(overlayCanvas, menuCover, mb);
			} catch (Exception ignored) {
			}
			TouchPadView.portraitOverride = null;
			cover.coverBitmap = out;
			cover.overlayBitmap = overlay;
			RectF bounds = slot.coverBounds();
			int[] loc1 = new int[2];
			int[] loc0 = new int[2];
			slot.getLocationInWindow(loc1);
			cover.getLocationInWindow(loc0);
			// Each side is clamped to at least 1 because Bitmap.createBitmap rejects zero width or
			// height, which a collapsed card would give.
			cover.cardBitmap = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width())), Math.max(1, Math.round(bounds.height())), Bitmap.Config.ARGB_8888);
			Canvas cardCanvas = new Canvas(cover.cardBitmap);
			// Shifts drawing so the top-left of the cover bounds lands at the bitmap origin, so
			// the card image fills the bitmap exactly.
			cardCanvas.translate(-bounds.left, -bounds.top);
			slot.drawCover(cardCanvas, bounds);
			float scale = slot.getScaleX();
			// The window-location difference gives the card's offset inside the cover view; adding
			// the bounds' left and top gives the cover corner. The right and bottom edges come
			// from GeometryUtil using the card's current scaleX.
			cover.startRect = new RectF((float) (loc1[0] - loc0[0]) + bounds.left, (float) (loc1[1] - loc0[1]) + bounds.top, 0.0F, 0.0F);
			cover.startRect.right = GeometryUtil.scaledWidth(bounds, scale, cover.startRect.left);
			cover.startRect.bottom = GeometryUtil.scaledHeight(bounds, scale, cover.startRect.top);
			// The rect is turned 90 degrees about the view's centre into the rotated space. With
			// vw 1080 and vh 2340, a card centred at (540, 1270) gives cx 0 and cy 100. That
			// yields rx 2340/2+100 = 1270 and ry 1080/2-0 = 540, and the rect keeps its width and
			// height.
			if (cover.rotated) {
				float cx = cover.startRect.centerX() - (float) vw / 2.0F;
				float cy = cover.startRect.centerY() - (float) vh / 2.0F;
				float rx = (float) cover.width / 2.0F + cy;
				float ry = (float) cover.height / 2.0F - cx;
				float w = cover.startRect.width();
				float h = cover.startRect.height();
				cover.startRect.set(rx - w / 2.0F, ry - h / 2.0F, rx + w / 2.0F, ry + h / 2.0F);
			}

			// 隐藏卡片并启动动画
			slot.setVisibility(View.INVISIBLE);
			// With quickStart on, the duration is round(0.49586776 * 2420) = 1200 ms instead of
			// 2420 ms. The animated value still runs from 0 to 2420, so update listeners see the
			// same range at either speed.
			float speedMult = cover.game.settings.getBoolean("quickStart", false) ? 0.49586776F : 1.0F;
			ValueAnimator anim = ValueAnimator.ofFloat(0.0F, 2420.0F);
			anim.setDuration(Math.round(speedMult * 2420.0F));
			anim.setInterpolator(new LinearInterpolator());
			// A one-element array lets WaveAnimListener keep and change a flag across its update
			// calls.
			boolean[] soundPlayed = new boolean[]{false};
			anim.addUpdateListener(new WaveAnimListener(cover, soundPlayed, 1));
			anim.addListener(new AnimationEndListener(capture));
			// The cover's click handler gets the animator, so taps on the cover during the launch
			// act on this animation.
			cover.setOnClickListener(new ToggleClickListener(anim, 2));
			anim.start();
			return true;
		}
	}

}
