/*
 * Bundles three short dialog actions behind one Runnable, selected by kind: starting a memory
 * search from typed input, finishing or asking for save deletion, and offering to change a game's
 * save type. Fields first and second change type with kind, and each branch casts them to match.
 * Kinds 0 to 2 return from inside the switch; any other kind falls through to the save-type sheet
 * after it.
 */
package app.ui;

import android.widget.EditText;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.Serializable;

public final class ActionTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Game game;
    public final int value;
    public final int kind;

    /**
     * Always kind 0; value holds the mode argument, which run() uses as both the parse offset and
     * the search width.
     */
    public ActionTask(EditText input, int mode, Game game, MemorySearch pixels) {
        kind = 0;
        first = input;
        this.value = mode;
        this.game = game;
        second = pixels;
    }

    /**
     * Always kind 2; value holds kind2, which is passed on to confirmDelete.
     */
    public ActionTask(boolean[] cancelled, Game game, String title, int kind2) {
        kind = 2;
        first = cancelled;
        this.game = game;
        second = title;
        value = kind2;
    }

    /**
     * saveType becomes kind, so this constructor serves kind 1 (first a boolean[] flag, second a
     * Runnable) as well as the save-type sheet (first and second the target and current type
     * strings).
     */
    public ActionTask(Serializable path, Object deleted, Game game, int slot, int saveType) {
        this.kind = saveType;
        this.first = path;
        this.second = deleted;
        this.game = game;
        this.value = slot;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                boolean[] cancelled = (boolean[]) first;
                // cancelled[0] is set before the confirmation opens, and the same array is handed
                // to confirmDelete.
                cancelled[0] = true;
                Game game = this.game;
                String message = (String) second;
                CheatUtils.confirmDelete(
                    game, null, cancelled, "清除全部存档？",
                    "游戏内存档、即时存档和继续画面都会被删除，无法恢复。", new DialogTask(game, message, 1), value);
                return;

            case 1:
                boolean[] deleted = (boolean[]) first;
                // The flag is set before the delete Runnable in second runs; afterwards the layout
                // is rebuilt outside a game and the save manager reopens for slot value.
                deleted[0] = true;
                ((Runnable) second).run();
                Game game2 = this.game;
                Toast.makeText(game2, "已删除", 0).show();
                if (!game2.inGame) {
                    game2.buildLayout();
                }
                CheatUtils.showSaveManager(game2, value);
                return;

            case 0:
                EditText input = (EditText) first;
                int offset = value;
                String text = input.getText().toString();
                // A null parse shows a hint and reopens the search dialog with the same value, so
                // the user can retry; otherwise that value is stored as valueWidth before the
                // search starts.
                Long address = CheatUtils.parseAddress(text, offset);
                Game g2 = this.game;
                if (address == null) {
                    CheatUtils.showToast(g2, "先输入一个范围内的数值");
                    CheatUtils.showSearchDialog(g2, offset);
                    return;
                }
                MemorySearch pixels = (MemorySearch) second;
                pixels.valueWidth = offset;
                String result = CheatUtils.startSearch(g2, pixels, address);
                CheatUtils.showToast(g2, result);
                CheatUtils.showMemorySearch(g2);
                return;
        }

        String targetType = (String) first;
        String currentType = (String) second;
        int slot = this.value;
        // Choosing the type already in use shows nothing, so paused is not touched either.
        if (currentType.equals(targetType)) return;
        boolean wasInGame = game.inGame;
        // paused is forced on while the sheet is open. dismissAction receives the prior inGame
        // state so it can restore it.
        if (wasInGame) game.paused = true;
        String romKey = RomLibrary.getKey(slot);
        String title = "使用 " + CheatUtils.saveTypeLabel(targetType) + "？";
        BottomSheetDialog sheet = new BottomSheetDialog(game, title, "会先备份已有 SAV。当前正在运行的游戏保持原类型；退出后重新进入生效。");
        // Cancel has no action; dismissing the sheet runs GameActionTask2 kind 4 with wasInGame,
        // and the confirm option gives SaveTypeChanger that same flag plus the ROM key for this
        // slot.
        sheet.dismissAction = new GameActionTask2(4, game, wasInGame);
        sheet.addOption("", "取消", null, -790556, null);
        sheet.addOption("", "备份并设置", null, -875718, new SaveTypeChanger(game, romKey, targetType, wasInGame));
        sheet.show();
    }
}
