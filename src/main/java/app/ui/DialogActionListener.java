/*
 * Menu button handler that closes its dialog and then opens the next screen chosen by type: 0
 * opens memory search, 1 opens the layout menu, and any other value opens the layout-reset
 * confirmation.
 */
package app.ui;

import cn.goose.soulgold.Game;

public final class DialogActionListener implements android.view.View.OnClickListener {
    public final int type; // 按 type 选择关闭对话框后执行的动作
    public final Game game;
    public final android.app.Dialog dialog;
    public DialogActionListener(Game game, android.app.Dialog dialog, int type) {
        this.type = type;
        this.game = game;
        this.dialog = dialog;
    }
    @Override public void onClick(android.view.View v) {
        Game g = game;
        android.app.Dialog d = dialog;
        switch (type) {
            case 0:
                // Each branch dismisses before calling CheatUtils, so the old dialog is closed
                // before the next screen starts.
                d.dismiss();
                CheatUtils.showMemorySearch(g);
                break;
            case 1:
                d.dismiss();
                CheatUtils.showLayoutMenu(g);
                break;
            default:
                d.dismiss();
                CheatUtils.confirmResetLayout(g);
        }
    }
}
