/*
 * One click handler type shared by several buttons, with the behavior picked by the action code
 * given at construction. Most branches delegate to Game or its helpers and return. The feedback
 * branch builds its own page address from the app version code and a device id.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.util.Arrays;

public final class GameClickListener implements View.OnClickListener {

    public final int action;
    public final Game game;

    public GameClickListener(Game g, int action) {
        this.action = action;
        this.game = g;
    }

    @Override
    public void onClick(View v) {
        // The action codes are 0 finish recording, 1 key binding, 2 core install or refresh, 3
        // feedback, 4 pause menu, and anything else cancels the key-adjust preview.
        switch (action) {
            case 0:
                game.finishRecording();
                return;
            case 1:
                // Offers the first 15 button labels for binding; list picks and the reset button
                // each go to a SettingsClickListener with its own code, 2 and 0.
                new AlertDialog.Builder(game).setTitle("选择要绑定的功能")
                        .setItems(Arrays.copyOf(Game.buttonLabels, 15), new SettingsClickListener(game, 2))
                        .setNeutralButton("恢复默认", new SettingsClickListener(game, 0))
                        .setNegativeButton("关闭", null).show();
                return;
            case 2:
                // The choice rests on the loader's status text: when it contains the install
                // prompt the install dialog opens, otherwise startCheck runs with true.
                if (game.coreLoader.statusText.contains("点这里安装")) {
                    game.coreLoader.showInstallDialog();
                    return;
                } else {
                    game.coreLoader.startCheck(true);
                    return;
                }
            case 3:
                Game g = game;
                String deviceId = "";
                try {
                    // If cheatStore is null, getClass throws and the id stays empty; a failure
                    // from DeviceLicense is swallowed the same way and the address is still built.
                    g.cheatStore.getClass();
                    deviceId = DeviceLicense.deviceId();
                } catch (Exception ignored) {
                }
                long versionCode = 0;
                try {
                    PackageInfo pi = g.getPackageManager().getPackageInfo(g.getPackageName(), 0);
                    // getLongVersionCode exists only from API 28, so older releases read the int
                    // field; on any failure versionCode stays 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        versionCode = pi.getLongVersionCode();
                    } else {
                        versionCode = pi.versionCode;
                    }
                } catch (Exception ignored) {
                }
                String feedbackUrl = "https://api.feedback.example/feedback?p=android&v=" + versionCode + "&id=" + deviceId;
                Uri uri = Uri.parse(feedbackUrl);
                try {
                    // When no app can handle the view intent, startActivity throws, and a toast
                    // asks the user to open the page by hand.
                    g.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Toast.makeText(g, "没有可用的浏览器，请手动打开 api.feedback.example/feedback", Toast.LENGTH_LONG).show();
                }
                return;
            case 4:
                CheatUtils.showPauseMenu(game);
                return;
            default:
                game.previewCancel.run();
        }
    }
}
