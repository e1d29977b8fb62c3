/*
 * Runs on the UI thread after a license check throws. It acts only while game.dialog is still the
 * dialog it was built for, so a late result cannot overwrite a newer dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.goose.soulgold.Game;

/** 授权校验出错后回到 UI 线程:在输入框上显示错误,未激活时显示 errorContainer 并改标题,再恢复确认按钮。 */
public final class LicenseErrorRunnable implements Runnable {
    public final Game game;
    public final AlertDialog dialog;
    public final EditText codeInput;
    public final Exception error;
    public final boolean showMessage;
    public final LinearLayout errorContainer;
    public LicenseErrorRunnable(Game g, AlertDialog d, EditText codeIn, Exception ex, boolean showMsg, LinearLayout row) { game = g; dialog = d; codeInput = codeIn; error = ex; showMessage = showMsg; errorContainer = row; }
    @Override
    public final void run() {
        if (game.dialog != dialog) return;   // 已不是当前授权弹窗
        TextView fld = codeInput;
        fld.setHint("输入 60 位激活码");
        String msg = error.getLocalizedMessage();
        // A null or empty exception message falls back to a network hint, so both setError and the
        // dialog message always get text.
        if (msg == null || msg.isEmpty()) msg = "请检查网络后重试";
        if (showMessage) dialog.setMessage("授权核对失败：" + msg);
        fld.setError(msg);
        // When a license is already held, only the field error and the message change, and the
        // reactivation row and title are left as they were.
        if (!game.cheatStore.isLicensed()) {
            errorContainer.setVisibility(View.VISIBLE);
            dialog.setTitle("鹅の修改器 · 重新激活");
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);   // 恢复确认按钮,可再试
    }
}
