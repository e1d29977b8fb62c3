/*
 * Passes a wanted frame rate to a Surface, marked as a fixed-rate source so the display can match
 * it.
 */
package app.ui;

import android.view.Surface;

/** 设置 Surface 的期望帧率。 */
public abstract class FrameRateHelper {

    /** Surface.setFrameRate（API 30+），兼容性取 FIXED_SOURCE：帧率跟源帧率走。 */
    public static void setFrameRate(Surface surface, float fps) {
        surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
    }
}
