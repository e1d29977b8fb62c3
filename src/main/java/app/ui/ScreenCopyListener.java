/*
 * Completion listener for a PixelCopy into target. When the copy fails, the emulator's frame
 * buffer is drawn into target instead, if that buffer is available. callback runs after either
 * outcome.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.PixelCopy;

import cn.goose.soulgold.Game;

public final class ScreenCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap target;
    public final Runnable callback;

    public ScreenCopyListener(Bitmap bitmap, CaptureCallback captureCallback) {
        this.target = bitmap;
        this.callback = captureCallback;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        // When the copy fails, fall back to the emulator's own frame buffer
        if (result != PixelCopy.SUCCESS) {
            // frameSize packs the width in its high 16 bits and the height in its low 16; for
            // example 0x010000C0 gives 256 by 192.
            int frameSize = Game.frameSize();
            int width = frameSize >>> 16;
            int height = frameSize & 0xFFFF;
            int[] pixels = Game.slotPixels();
            // If the buffer is missing or too short, target is left as the failed copy left it,
            // and callback still runs.
            if (pixels != null && pixels.length >= width * height) {
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.setPixels(pixels, 0, width, 0, 0, width, height);
                // The frame is scaled to cover the whole target, whatever its size.
                new Canvas(this.target).drawBitmap(frame, null, new Rect(0, 0, this.target.getWidth(), this.target.getHeight()), null);
            }
        }
        this.callback.run();
    }
}
