/*
 * Completion listener that frees a MediaPlayer once playback ends, so the player can't be used
 * afterwards.
 */
package app.ui;

import android.media.MediaPlayer;

public final class ReleaseOnCompletionListener
        implements MediaPlayer.OnCompletionListener {
    /** 播完就释放 MediaPlayer，避免资源泄漏 */
    @Override
    public final void onCompletion(MediaPlayer mp) {
        mp.release();
    }
}
