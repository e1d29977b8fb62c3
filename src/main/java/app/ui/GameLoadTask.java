/*
 * Runs off the UI thread and does one of two things: it saves state when resume is true, or it
 * redeems path as a code and stores the response. The boolean result is then posted back to the
 * main thread through LicenseCheckRunnable. On success it clears g.active before posting, so the
 * UI runnable already sees the updated flag. An exception from either branch goes instead to
 * LicenseErrorRunnable, which receives the dialog, the code box, the container and the exception
 * itself.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.goose.soulgold.Game;

// 后台任务：resume 时调 trySaveState，否则把 path 交给 DeviceLicense 处理；结果或异常都回主线程处理
public final class GameLoadTask implements Runnable {
    public final Game game;
    public final boolean resume;
    public final String path;
    public final android.app.AlertDialog dialog;
    public final int index;
    public final boolean keepOpen;
    public final android.widget.EditText codeBox;
    public final LinearLayout container;

    public GameLoadTask(Game game, boolean resume, String path, android.app.AlertDialog dialog, int index, boolean keepOpen, android.widget.EditText codeBox, LinearLayout container) {
        this.game = game;
        this.resume = resume;
        this.path = path;
        this.dialog = dialog;
        this.index = index;
        this.keepOpen = keepOpen;
        this.codeBox = codeBox;
        this.container = container;
    }

    @Override
    public void run() {
        // Fields are copied into final locals before use; index and keepOpen are only passed
        // through to the UI runnables.
        final Game g = game;
        final boolean res = resume;
        final String p = path;
        final android.app.AlertDialog d = dialog;
        final int idx = index;
        final boolean keep = keepOpen;
        final android.widget.EditText box = codeBox;
        final LinearLayout cont = container;
        try {
            boolean ok;
            if (res) {
                // trySaveState receives the current active flag, and its boolean result alone
                // decides whether active is cleared below.
                ok = g.trySaveState(g.active);
            } else {
                // path is used as the code to redeem, and ok is whatever storeResponse returns for
                // the redeemed response.
                ok = g.cheatStore.storeResponse(DeviceLicense.redeemCode(p));
            }
            if (ok) {
                g.active = false;
            }
            // 回主线程处理结果
            g.runOnUiThread(new LicenseCheckRunnable(g, d, ok, idx, keep, box));
        } catch (Exception ignored) {
            // 异常交给主线程处理
            g.runOnUiThread(new LicenseErrorRunnable(g, d, box, ignored, keep, cont));
        }
    }
}
