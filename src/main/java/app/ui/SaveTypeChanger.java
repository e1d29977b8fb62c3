/*
 * Changes a game's save type only after copying its save file. If the save file exists, it is
 * copied to a backup with a timestamp suffix and synced to disk. The type is then written to the
 * library preferences, the user is told, and the game reloads unless skipReload is set. If the
 * backup throws, the preference is left unchanged and a failure toast is shown.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

// 修改存档类型：先把现有存档备份一份，备份成功后才写入设置
public final class SaveTypeChanger implements Runnable {
    public final Game game;
    public final String gameKey;
    public final String saveType;
    public final boolean skipReload;

    public SaveTypeChanger(Game game, String gameKey, String saveType, boolean skipReload) {
        this.game = game;
        this.gameKey = gameKey;
        this.saveType = saveType;
        this.skipReload = skipReload;
    }

    @Override
    public final void run() {
        Game act = game;
        try {
            File save = new File(act.getFilesDir(), gameKey + ".sav");
            // With no save file there is nothing to back up, and the type is still set.
            if (save.isFile()) {
                // The millisecond suffix gives each change its own backup, so older backups are
                // kept.
                File backup = new File(act.getFilesDir(), save.getName() + ".type-backup-" + System.currentTimeMillis());
                try (FileInputStream in = new FileInputStream(save);
                     FileOutputStream out = new FileOutputStream(backup)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // Forces the copy to storage before the preference changes, so the backup is
                    // on disk first.
                    out.getFD().sync();
                }
            }
            act.getSharedPreferences("library", Context.MODE_PRIVATE).edit().putString("savetype." + gameKey, saveType).apply();
            Toast.makeText(act, "已设置 " + CheatUtils.saveTypeLabel(saveType) + "，下次启动游戏生效", Toast.LENGTH_LONG).show();
            // skipReload leaves the running game as is; the toast already says the change applies
            // next launch.
            if (skipReload) {
                return;
            }
            act.reloadGame();
        } catch (Exception e) {
            Toast.makeText(act, "备份失败，未修改存档类型", Toast.LENGTH_LONG).show();
        }
    }

}
