package app.ui;

import android.widget.Toast;

import cn.goose.soulgold.Game;

/**
 * Runs one of several actions chosen by mode. target is a Game for modes 0 to 4 and an
 * GooseUpdater for any other mode.
 */
public final class GameActionTask2 implements Runnable {
    public final int mode;
    public final boolean flag;
    public final Object target;

    public GameActionTask2(Object target, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    public GameActionTask2(int mode, Game game, boolean flag) {
        this.mode = mode;
        this.flag = flag;
        this.target = game;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // A true flag means too little time has been recorded to rewind. A false flag
                // means the setting is off.
                Toast.makeText((Game) this.target, this.flag ? "可回溯的时间不足" : "请先在设置中开启试验回溯", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                Game game = (Game) this.target;
                // On success the save for the current game is exported and paused is left
                // unchanged. On failure paused is cleared before the toast.
                if (this.flag) {
                    game.exportSave(game.romIndex);
                    return;
                }
                game.paused = false;
                Toast.makeText(game, "游戏记录写入失败", Toast.LENGTH_LONG).show();
                return;
            case 2:
                // Modes 2 to 4 all hide the system UI. The flag only decides whether paused is
                // cleared first.
                if (this.flag) {
                    ((Game) this.target).paused = false;
                    ((Game) this.target).hideSystemUi();
                    return;
                }
                ((Game) this.target).hideSystemUi();
                return;
            case 3:
                if (this.flag) {
                    ((Game) this.target).paused = false;
                }
                ((Game) this.target).hideSystemUi();
                return;
            case 4:
                if (this.flag) {
                    ((Game) this.target).paused = false;
                }
                ((Game) this.target).hideSystemUi();
                return;
            default:
                GooseUpdater checker = (GooseUpdater) this.target;
                // checking is reset in finally whether checkForUpdate returns or throws. The
                // exception message is appended in brackets only when it is non-null.
                try {
                    checker.checkForUpdate(this.flag);
                    return;
                } catch (Exception e) {
                    checker.setStatus("暂时无法检查更新" + (e.getMessage() == null ? "" : "（" + e.getMessage() + "）"));
                    return;
                } finally {
                    checker.checking = false;
                }
        }
    }
}
