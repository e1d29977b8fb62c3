/*
 * Handles PackageInstaller result broadcasts for the updater. If the status extra is missing,
 * status falls back to STATUS_FAILURE, so such a broadcast is reported as a failure.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** 安装结果广播的回调。按返回码处理:<br>
  STATUS_PENDING_USER_ACTION (=-1) 系统要用户确认,取出 EXTRA_INTENT 拉起确认界面;<br>
  STATUS_SUCCESS (=0) 不做处理,其它用 Toast 显示失败文案。 */
public final class InstallStatusReceiver extends BroadcastReceiver {
    public final GooseUpdater updater;
    public InstallStatusReceiver(GooseUpdater updater) { this.updater = updater; }
    @Override
    public final void onReceive(Context c, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 系统要弹确认框:取出 EXTRA_INTENT 拉起用户确认
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // If EXTRA_INTENT is missing, nothing happens and no message is shown.
            if (confirm != null) { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); updater.game.startActivity(confirm); }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // 成功:无需处理
        } else {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            String reason;
            // A user cancel gets a retry hint in place of the system text. Other failures append
            // EXTRA_STATUS_MESSAGE after a full-width colon when it is present, for example
            // 安装没有成功：<message>.
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) reason = "已取消安装，可在设置 →「更新」里点「安装」重试";
            else {
                reason = "安装没有成功";
                if (msg != null) reason += "：" + msg;
            }
            Toast.makeText(updater.game, reason, Toast.LENGTH_LONG).show();   // 提示失败原因
        }
    }
}
