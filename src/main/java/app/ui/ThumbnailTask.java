/*
 * Runnable that reports the outcome of saving to a slot. On success it adds a small card to the
 * game's frame layout, showing the slot's thumbnail, a saved label and the slot name. The card
 * fades and slides in, responds to clicks, and is handed to FadeOutRunnable 2.5 seconds later. On
 * failure it shows the error as a short toast, or a generic message when the error is null.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.File;

public final class ThumbnailTask implements Runnable {
    public final Game game;
    public final boolean success;
    public final int slot;
    public final String error;

    public ThumbnailTask(Game game, boolean success, int slot, String error) {
        this.game = game;
        this.success = success;
        this.slot = slot;
        this.error = error;
    }

    @Override
    public final void run() {
        // paused is cleared for both outcomes before anything else.
        game.paused = false;
        if (success) {
            FrameLayout frameLayout = game.frameLayout;
            // With no frame layout there is no card, so success only clears paused.
            if (frameLayout != null) {
                LinearLayout card = UiHelper.createHorizontalLayout(game);
                card.setPadding(UiHelper.dp(game, 6.0f), UiHelper.dp(game, 6.0f), UiHelper.dp(game, 12.0f), UiHelper.dp(game, 6.0f));
                card.setBackground(UiHelper.strokedRoundRect(-300606427, 14.0f, 872415231, game));
                ImageView imageView = new ImageView(game);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Clipping to the outline makes the image take the rounded shape of its black
                // background.
                imageView.setClipToOutline(true);
                imageView.setBackground(UiHelper.roundRect(Color.BLACK, 6.0f, game));
                // The thumbnail path is the slot file path plus .png, loaded scaled with 200 as
                // the size argument. When the load returns null, the black rounded background
                // shows instead.
                Bitmap thumbnail = GameLibraryView.loadScaledBitmap(new File(CheatUtils.slotFile(game, game.romIndex, slot) + ".png"), 200);
                if (thumbnail != null) {
                    imageView.setImageBitmap(thumbnail);
                }
                // The picture sits inside a RoundedFrameLayout at 60 by 40 dp.
                card.addView(new RoundedFrameLayout(game, imageView), new LinearLayout.LayoutParams(UiHelper.dp(game, 60.0f), UiHelper.dp(game, 40.0f)));
                ViewGroup textColumn = UiHelper.createVerticalLayout(game);
                textColumn.addView(UiHelper.createTextView(game, "✓ 已保存", 13.0f, -875718, true));
                textColumn.addView(UiHelper.createTextView(game, Game.slotLabel(slot), 11.0f, -6970445, false));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = UiHelper.dp(game, 8.0f);
                card.addView(textColumn, layoutParams);
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
                frameParams.topMargin = UiHelper.dp(game, 10.0f);
                frameParams.leftMargin = UiHelper.dp(game, 10.0f);
                // Placed 10 dp from the top left of the frame layout; it is added last, so it
                // draws above the earlier children.
                frameLayout.addView(card, frameParams);
                UiHelper.bindClick(card, new ActionClickListener2(frameLayout, card, game, 4));
                // The 220 ms base goes through getAnimDuration, and the same value is passed to
                // FadeOutRunnable, so the entry and exit share one length.
                long animDuration = UiHelper.getAnimDuration(game, 220);
                // The card starts invisible and 8 dp higher, then eases down to its resting place
                // while fading in.
                card.setAlpha(0.0f);
                card.setTranslationY(-UiHelper.dp(game, 8.0f));
                card.animate().alpha(1.0f).translationY(0.0f).setDuration(animDuration).setInterpolator(UiHelper.DECELERATE_INTERPOLATOR).start();
                // The delay counts from now, so with a 220 ms entry the card stays fully shown for
                // about 2280 ms before FadeOutRunnable runs.
                card.postDelayed(new FadeOutRunnable(card, animDuration, frameLayout), 2500);
                return;
            }
            return;
        }
        Toast.makeText(game, error == null ? "操作失败" : error, Toast.LENGTH_SHORT).show();
    }
}
