package app.ui;

import android.content.Context;
import android.content.IntentFilter;

/** mode 0:注册安装结果广播(只注册一次);其余:调 maybeShowInstallDialog()。 */
public final class ReceiverRegistrar implements Runnable {
    public final int mode;
    public final GooseUpdater updater;
    public ReceiverRegistrar(GooseUpdater u, int mode) { this.mode = mode; updater = u; }
    @Override
    public final void run() {
        switch (mode) {
            case 0:  // 注册安装结果广播,已注册过则跳过
                GooseUpdater receiverOwner = updater;
                // A non-null installReceiver marks the receiver as registered, so repeat runs
                // register nothing. RECEIVER_NOT_EXPORTED keeps other apps from sending it this
                // broadcast.
                if (receiverOwner.installReceiver == null) {
                    receiverOwner.installReceiver = new InstallStatusReceiver(receiverOwner);
                    IntentFilter installFilter = new IntentFilter("cn.goose.soulgold.UPDATE_INSTALLED");
                    receiverOwner.game.registerReceiver(receiverOwner.installReceiver, installFilter, Context.RECEIVER_NOT_EXPORTED);
                }
                break;
            default:
                updater.maybeShowInstallDialog();
                break;
        }
    }
}
