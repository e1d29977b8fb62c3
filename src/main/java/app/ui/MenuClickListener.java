/*
 * Dispatches library button clicks by a fixed action code given at construction. Several codes
 * flip a stored preference and then rebuild tabs and refresh. Others open bottom-sheet dialogs
 * whose options hand off to ActionRunnable or RemoveSaveTask. Selection codes change selectedIds
 * and redraw the adapter. Any code not matched opens the system folder picker.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

// 游戏库各按钮的点击处理，按 action 分派
public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final GameLibraryView owner;

    public MenuClickListener(GameLibraryView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        GameLibraryView lib = owner;
        switch (action) {
            case 0:
                lib.showImportMenu();
                break;
            case 1:
                lib.game.showSettings();
                break;
            case 2:
                // Flips favOnly, which defaults to false, and rebuilds tabs and the list so the
                // filter takes effect at once.
                GameLibraryView.prefs(lib.game).edit().putBoolean("favOnly", !GameLibraryView.prefs(lib.game).getBoolean("favOnly", false)).apply();
                lib.rebuildTabs();
                lib.refresh();
                break;
            case 3:
                BottomSheetDialog dialog = new BottomSheetDialog(lib.game, "排序方式", "会记住你的选择");
                for (int i = 0; i < GameLibraryView.SORT_KEYS.length; i++) {
                    String key = GameLibraryView.SORT_KEYS[i];
                    // Marks the current sort, which defaults to recent, with a check; each option
                    // carries its key to ActionRunnable.
                    String tag = key.equals(GameLibraryView.prefs(lib.game).getString("sort", "recent")) ? "✓" : "";
                    dialog.addOption(tag, GameLibraryView.SORT_LABELS[i], null, -790556, new ActionRunnable(lib, key, 9));
                }
                dialog.show();
                break;
            case 4:
                // The grouping toggle defaults to on, so the first click turns grouping off.
                GameLibraryView.prefs(lib.game).edit().putBoolean("group", !GameLibraryView.prefs(lib.game).getBoolean("group", true)).apply();
                lib.rebuildTabs();
                lib.refresh();
                break;
            case 5:
                if (lib.multiSelect) {
                    lib.exitSelection();
                } else {
                    lib.enterSelection(null);
                }
                break;
            case 6:
                // Flips between list and grid, then refilters and reattaches the adapter so rows
                // are rebuilt in the new layout.
                GameLibraryView.prefs(lib.game).edit().putString("view", lib.isListView() ? "grid" : "list").apply();
                lib.rebuildTabs();
                lib.filterGames();
                lib.gameList.setAdapter(lib.adapter);
                break;
            case 7:
                ArrayList<GameEntry> visible = lib.visibleGames;
                // An entry counts as selected if its slot id or isSelected says so. With no
                // visible games this stays true, so the click just clears the selection.
                boolean allSelected = true;
                Iterator<GameEntry> it = visible.iterator();
                while (it.hasNext()) {
                    GameEntry entry = it.next();
                    allSelected &= lib.selectedIds.contains(entry.slot) || lib.isSelected(entry);
                }
                // 全部已选则清空，否则全选当前可见的游戏
                if (allSelected) {
                    lib.selectedIds.clear();
                } else {
                    for (GameEntry entry2 : visible) {
                        lib.selectedIds.addAll(lib.idsForEntry(entry2));
                    }
                }
                lib.updateSelectionCount();
                BaseAdapter baseAdapter = lib.adapter;
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                    break;
                }
                break;
            case 8:
                AbstractCollection<Integer> selected = lib.selectedIds;
                if (selected.isEmpty()) {
                    Toast.makeText(lib.game, "先点卡槽选择游戏", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // The ids are copied into a list so the tasks keep a fixed set even if the
                    // selection changes while the dialog is open.
                    int removed = selected.size();
                    ArrayList<Integer> ids = new ArrayList<>(selected);
                    BottomSheetDialog dialog2 = new BottomSheetDialog(lib.game, "移出 " + removed + " 款游戏？", "只从游戏库移除，手机里的游戏文件不会被删除");
                    // The two RemoveSaveTask constructors differ only in argument order; the first
                    // keeps saves and the second clears them, as the option texts state.
                    dialog2.addOption("⊖", "移出（保留存档）", "存档、即时存档和封面都会保留；以后重新导入，存档会自动回来", -875718, new RemoveSaveTask(lib, ids, removed));
                    dialog2.addOption("⚠", "移出并清除存档", "同时删除这些游戏的游戏内存档、即时存档和继续画面，无法恢复", -33941, new RemoveSaveTask(lib, removed, ids));
                    dialog2.show();
                    break;
                }
            case 9:
                lib.exitSelection();
                break;
            case 10:
                lib.game.openFilePicker();
                break;
            default:
                // Requests a folder tree via the system document picker with request code 3401.
                lib.game.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 3401);
                break;
        }
    }
}
