/*
 * One dialog click handler whose mode picks the action, and target must match that mode because
 * each case casts it. Mode 0 installs the updater's downloaded APK and may open a second dialog
 * that leads into mode 1. Mode 1 tries settings pages in turn and falls back to a direct install.
 * Every other mode runs target as a Runnable.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/** 三种对话框按钮的点击处理,按 mode 区分:
  <br>
  <ul style="padding-left:10px;">
  <li>case 0: 安装已下载的 APK;还没有「安装未知应用」权限时先弹提示框
  <li>case 1: 「去设置」:逐个尝试多条系统设置入口,直到有一条打开
  <li>default: 直接执行 target(Runnable)
  </ul> */
public final class InstallClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;
    public InstallClickListener(Object target, int mode) { this.mode = mode; this.target = target; }
    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (mode) {
        case 0:
            GooseUpdater updater = (GooseUpdater) target;
            File apk = updater.downloadedApk;
            if (apk == null || !apk.isFile()) break;   // 没有可安装的文件
            // 还不能请求安装应用时,先提示去设置里打开开关
            if (!updater.game.getPackageManager().canRequestPackageInstalls()) {
                // The method returns here, so the install waits on the new dialog's buttons: 直接安装
                // passes the same file to KeyClickListener in mode 1, and 去设置 comes back into this
                // class in mode 1.
                new AlertDialog.Builder(updater.game).setTitle("需要允许安装更新")
                    .setMessage("第一次自动更新时，系统需要你允许「" + updater.game.getApplicationInfo().loadLabel(updater.game.getPackageManager()) + "」安装应用。\n点「去设置」打开开关后返回这里，会自动继续安装。\n\n如果设置页打不开，点「直接安装」，由系统安装器询问。")
                    .setNegativeButton("直接安装", new KeyClickListener(updater, apk, 1))
                    .setPositiveButton("去设置", new InstallClickListener(updater, 1)).show(); return;
            }
            updater.installApk(apk);
            break;
        case 1:
            GooseUpdater updater2 = (GooseUpdater) target;
            // ready is set before leaving for a settings page and cleared again below if no page
            // opens.
            updater2.ready = true;
            Intent[] intents = {
                    new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + updater2.game.getPackageName())),  // 「安装未知应用」开关(本 app)
                    new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"), new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + updater2.game.getPackageName())),
                    new Intent("android.settings.SECURITY_SETTINGS") };
            // startActivity throws when no activity handles an intent, so a failure moves on to
            // the next entry and the first success returns.
            for (Intent intent : intents) try {   // 依次试,哪条能开用哪条
                updater2.game.startActivity(intent);
                // The first intent opens this app's own toggle directly; the broader pages get a
                // toast telling the user what to find.
                if (intent != intents[0]) Toast.makeText(updater2.game, "请找到「安装未知应用」，允许本应用后返回", Toast.LENGTH_LONG).show();
                return;
            } catch (Exception e) { }
            updater2.ready = false; updater2.installApk(updater2.downloadedApk); break;   // 都打不开,回落到直接调安装器
        // Reached only for modes other than 0 and 1, because case 1 ends with a break.
        default:
            ((Runnable) target).run();
        }
    }
}
