/*
 * Posted Runnable that either resumes the game or toggles a favourite. payload holds a boolean[]
 * for kinds 0 and 1 and a GameEntry for kind 2, and the second constructor always fixes kind 2.
 */
package app.ui;

import cn.goose.soulgold.Game;

/** 延迟执行的动作，按 kind 分流：0/1 = flag 为真且标记未置位时把 paused 置 false 并隐藏系统栏；
 *  2 = 切换条目的收藏状态（flag 表示当前已收藏）并重建布局。 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final boolean flag;
    public final Object payload;
    public final Game game;

    public DeferredAction(boolean flag, boolean[] marks, Game game, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.payload = marks;
        this.game = game;
    }

    public DeferredAction(Game game, GameEntry entry, boolean flag) {
        this.kind = 2;
        this.game = game;
        this.payload = entry;
        this.flag = flag;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                // marks[0] is read when run() executes, not when the action is built, so setting
                // it in between cancels the resume.
                if (flag && !((boolean[]) payload)[0]) { game.paused = false; game.hideSystemUi(); }
                break;
            case 1:
                if (flag && !((boolean[]) payload)[0]) { game.paused = false; game.hideSystemUi(); }
                break;
            default:
                String path = ((GameEntry) payload).key;
                // Example: with flag false, entry key k gets fav.k written as true; running again
                // with flag true removes fav.k; buildLayout runs in both cases.
                boolean add = !flag;
                (add ? GameLibraryView.prefs(game).edit().putBoolean("fav." + path, true)
                     : GameLibraryView.prefs(game).edit().remove("fav." + path))
                    .apply();
                game.buildLayout();
        }
    }
}
