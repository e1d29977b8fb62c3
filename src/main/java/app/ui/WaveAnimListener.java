/*
 * Animation updater with two uses. Mode 0 bobs a GooseCardView by setting translationY to -2dp
 * times sin(step times pi), so steps 0 and 1 rest in place and 0.5 lifts it the full 2dp. Any
 * other mode copies the value into a CoverView's animTime and plays the insert sound once, the
 * first time the value reaches 1020. For that, payload is used as a one-element boolean flag that
 * persists across updates.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import cn.goose.soulgold.Game;

public final class WaveAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final Object payload;
    public final int mode;

    public WaveAnimListener(View view, Object payload, int mode) {
        this.mode = mode;
        this.view = view;
        this.payload = payload;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0: {
                float step = (float) animation.getAnimatedValue();
                Game game = (Game) payload;
                float lift = -UiHelper.dp(game, 2f) * (float) Math.sin(step * Math.PI);
                GooseCardView view = (GooseCardView) this.view;
                view.setTranslationY(lift);
                view.invalidate();
                break;
            }
            default: {
                CoverView cover = (CoverView) view;
                float v = (float) animation.getAnimatedValue();
                cover.animTime = v;
                boolean[] played = (boolean[]) payload;
                // The flag is checked first, so the sound plays on a single frame even though
                // later values stay above 1020; nothing here resets it.
                if (!played[0] && v >= 1020f) {
                    played[0] = true;
                    GameEffects.playInsertSound(cover.game);
                }
                cover.invalidate();
                break;
            }
        }
    }
}
