/*
 * Runs one of several background or deferred tasks chosen by mode. Mode 0 lays out the pad
 * overlays, and mode 1 does nothing. Mode 2 is the recorder's encoding loop: it feeds queued PCM
 * into the audio encoder, drains both encoders and releases everything at the end. Any other mode
 * dismisses a bottom sheet and runs its dismiss action.
 */
package app.ui;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class TaskRunnable implements Runnable {

    public final int mode;
    public final Object target;

    public TaskRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((TouchPadView) this.target).layoutOverlays();
                break;
            case 1:
                break;
            case 2:
                Recorder rec = (Recorder) this.target;
                final long syncLatencyUs = 200000;
                boolean videoEos = false, audioEos = false, audioInputEos = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // The loop runs until both encoders have reported end of stream, or until an
                // interrupt during the sleep.
                while (!videoEos || !audioEos) {
                    // feed all audio available
                    while (true) {
                        short[] peek = (short[]) rec.pcmQueue.peek();
                        // With no queued audio, feeding stops while recording continues or after
                        // EOS was sent; once recording ends and the queue is empty, one EOS buffer
                        // is queued.
                        if (peek == null && (rec.recording || audioInputEos)) break;
                        int idx = rec.audioEncoder.dequeueInputBuffer(0);
                        // The input dequeue does not wait; if no buffer is free the chunk stays
                        // queued for the next pass.
                        if (idx < 0) break;
                        if (peek == null) {
                            rec.audioEncoder.queueInputBuffer(idx, 0, 0, Math.max(rec.startTimeUs, System.nanoTime() / 1000), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            audioInputEos = true;
                            break;
                        }
                        rec.pcmQueue.poll();
                        long nowUs = System.nanoTime() / 1000;
                        // startTimeUs is the next audio timestamp; for example, 2048 shorts at
                        // 44100 Hz give 1024 × 1000000 / 44100 = 23219 µs.
                        long durUs = peek.length / 2 * 1000000L / rec.sampleRate;
                        long pts = rec.startTimeUs;
                        if (pts > nowUs + syncLatencyUs) {
                            // audio clock is too far ahead: queue an empty buffer and drop this chunk
                            rec.audioEncoder.queueInputBuffer(idx, 0, 0, pts, 0);
                            continue;
                        } else {
                            // Otherwise the timestamp is pulled forward to at most one chunk
                            // behind wall-clock time, keeping audio close to the video clock.
                            pts = Math.max(pts, nowUs - durUs);
                        }
                        rec.startTimeUs = pts + durUs;
                        ByteBuffer ib = rec.audioEncoder.getInputBuffer(idx);
                        ((Buffer) ib).clear();
                        // Writes as many samples as fit: the smaller of the chunk's bytes and the
                        // buffer's room, halved into shorts.
                        int toWrite = Math.min(peek.length * 2, ib.remaining()) / 2;
                        for (int i = 0; i < toWrite; i++) ib.putShort(peek[i]);
                        rec.audioEncoder.queueInputBuffer(idx, 0, toWrite * 2, pts, 0);
                    }
                    boolean vEos = rec.drainEncoder(rec.videoEncoder, info, true);
                    videoEos |= vEos;
                    audioEos |= rec.drainEncoder(rec.audioEncoder, info, false);
                    if (!rec.recording && !videoEos && !rec.paused) {
                        try { rec.videoEncoder.signalEndOfInputStream(); } catch (Exception ignored) {}
                        // rec.paused doubles as a guard here, so end of input is signalled to the
                        // video encoder only once.
                        rec.paused = true;
                    }
                    try { Thread.sleep(5); } catch (InterruptedException e) { break; }
                }
                // Each release step has its own try, so a failing step does not skip the rest; the
                // muxer is stopped only if it was started.
                try {
                    if (rec.muxerStarted) rec.muxer.stop();
                } catch (Exception ignored) {
                }
                try {
                    rec.muxer.release();
                } catch (Exception ignored) {
                }
                try {
                    rec.videoEncoder.stop();
                    rec.videoEncoder.release();
                } catch (Exception ignored) {
                }
                try {
                    rec.audioEncoder.stop();
                    rec.audioEncoder.release();
                } catch (Exception ignored) {
                }
                synchronized (rec.lock) {
                    // Setting stopping under the lock and calling notifyAll wakes any thread
                    // waiting on rec.lock.
                    rec.stopping = true;
                    rec.lock.notifyAll();
                }
                break;
            default:
                BottomSheetDialog bsd = (BottomSheetDialog) this.target;
                try {
                    bsd.dialog.dismiss();
                } catch (Exception ignored) {
                }
                if (bsd.dismissAction != null) {
                    // The dismiss action still runs if dismiss() throws.
                    bsd.dismissAction.run();
                }
        }
    }
}
