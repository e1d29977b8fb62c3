/*
 * Runs on the UI thread once a license check returns and acts on the Game's shared fields. If its
 * dialog is no longer the one showing, it can at most set game.await. In manual mode it either
 * defers closing or sets fullscreen and dismisses. Otherwise it picks an error text by
 * cheatStore.isLicenseValid(), shows it and re-enables the confirm button.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.goose.soulgold.Game;

/** 授权校验结果回到 UI 线程后的处理。 */
public final class LicenseCheckRunnable implements Runnable {
    public final Game game;
    public final AlertDialog dialog;
    public final boolean manual;
    /** 与 game.romIndex 比对的页号 */
    public final int expectedId;
    public final boolean showMessage;
    public final EditText codeInput;
    public LicenseCheckRunnable(Game g, AlertDialog d, boolean man, int expectedId, boolean showMsg, EditText codeIn) { game = g; dialog = d; manual = man; this.expectedId = expectedId; showMessage = showMsg; codeInput = codeIn; }
    @Override
    public final void run() {
        if (!(game.dialog == dialog && dialog.isShowing())) {   // 已不是当前显示中的授权弹窗
            if (manual && game.inGame && game.romIndex == expectedId && !game.fullscreen) game.await = true;
            return;
        }
        if (manual) {
            // While the game thread is running, the dialog is not dismissed here; await is set
            // with pendingAction 4 so the close is deferred.
            if (game.gameThread != null && game.running2) { game.await = true; game.pendingAction = 4; }
            else { game.fullscreen = true; dialog.dismiss(); }
            return;
        }
        String err = (game.cheatStore.isLicenseValid()) ? "本机授权有效，但服务器上的修改器组件与当前版本不一致。请稍后重试，或联系管理员更新组件。" : "设备授权凭据校验失败，请重试。";
        if (showMessage) dialog.setMessage(err);
        codeInput.setError(err);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);   // 恢复确认按钮,可再试
    }
}
