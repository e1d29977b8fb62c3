/*
 * Performs the confirmed action from a library dialog for one game entry, chosen by the action
 * code. Code 0 restores the entry's slot. Code 1 deletes the game's files by key. Every other code
 * removes the game by slot. Codes other than 0 rebuild the layout afterwards, and code 1 also
 * shows a toast.
 */
package app.ui;

import cn.goose.soulgold.Game;

// 游戏库各确认弹窗的点击处理
// action: 0=restoreSlot 1=清除该游戏存档 2=移出游戏库
public final class LibraryClickListener implements android.content.DialogInterface.OnClickListener {
    public final int action;
    public final Game game;
    public final GameEntry entry;

    public LibraryClickListener(Game game, GameEntry entry, int action) {
        this.action = action;
        this.game = game;
        this.entry = entry;
    }

    @Override
    public void onClick(android.content.DialogInterface d, int w) {
        final Game g = game;
        final GameEntry e = entry;
        switch (action) {
            case 0: {
                g.restoreSlot(e.slot, true);
            }
            break;
            case 1: {
                RomLibrary.deleteRomFiles(g, e.key);
                g.buildLayout();
                android.widget.Toast.makeText(g, "已清除存档", android.widget.Toast.LENGTH_SHORT).show();
            }
            break;
            default: {
                RomLibrary.removeGame(g, e.slot);
                g.buildLayout();
            }
            break;
        }
    }
}
