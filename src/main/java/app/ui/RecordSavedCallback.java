/*
 * Shows a long toast when recording has been saved: a null path reports failure, otherwise the
 * message ends with the saved path.
 */
package app.ui;

import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.util.function.Consumer;

// 录屏保存完成回调：成功时提示保存位置，失败时提示失败
public final class RecordSavedCallback implements Consumer<String> {
    public final Game game;

    public RecordSavedCallback(Game game) {
        this.game = game;
    }

    @Override
    public final void accept(String path) {
        Toast.makeText(game, path != null ? "录屏已保存到 ".concat(path) : "录屏保存失败", Toast.LENGTH_LONG).show();
    }
}
