/*
 * Carries out one long-press menu action for a library game, chosen by the int given at
 * construction. Some actions act at once and then rebuild the layout: copying or resetting the
 * cover, toggling the ungrouped flag, or launching the image picker. Others only show a dialog or
 * sheet. Their buttons hand the work to DialogChoiceListener, to LibraryClickListener, or to new
 * GameMenuAction instances with codes 5–7. Cover changes evict the whole shared bitmap cache
 * before buildLayout, so thumbnails are decoded again. Any action value other than 0–6 falls into
 * the default branch, which resets the cover.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.goose.soulgold.Game;

import java.io.File;

// 游戏项长按菜单的各个操作
// action: 0=重命名 1=切换「未分组」标记 2=换封面(选图/最近画面/恢复默认) 3=移出游戏库 4=清除存档
//         5=从相册选封面 6=最近画面设为封面 7=恢复默认封面
public final class GameMenuAction implements Runnable {
    public final int action;
    public final Game game;
    public final GameEntry entry;

    public GameMenuAction(Game game, GameEntry entry, int action) {
        this.action = action;
        this.game = game;
        this.entry = entry;
    }

    @Override
    public void run() {
        final Game g = game;
        final GameEntry e = entry;
        switch (action) {
            case 0: {
                final EditText ni = new EditText(g);
                // The box is pre-filled with the label and selects all on focus, so typing replaces
                // the whole name. DialogChoiceListener with code 4 handles Save.
                ni.setText(e.label);
                ni.setSingleLine();
                ni.setSelectAllOnFocus(true);
                // FrameLayout: 显式拿到边距, 输入框不贴边
                FrameLayout nf = new FrameLayout(g);
                // Padding is 20dp on the left and right and 8dp on top, with none at the bottom.
                nf.setPadding(UiHelper.dp(g, 20), UiHelper.dp(g, 8), UiHelper.dp(g, 20), 0);
                nf.addView(ni);
                new AlertDialog.Builder(g)
                        .setTitle("重命名").setView(nf)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("保存", new DialogChoiceListener(e, ni, g, 4)).show();
                break;
            }
            case 5: {
                // The key is stored on the activity before the picker starts, because the picker's
                // result arrives later through onActivityResult with request code 3410, not
                // through this object.
                g.pickCoverForGame = e.key;
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE restricts the choice to image
                // documents that can be opened as a stream.
                Intent ig = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                g.startActivityForResult(ig, 3410);
                break;
            }
            case 6: {
                // The latest frame is copied over the cover file. Only if the copy succeeds is the
                // auto cover deleted and the UI refreshed; a failed copy changes nothing.
                if (GameLibraryView.copyFile(GameLibraryView.continueImageFile(g, e.key), GameLibraryView.coverFile(g, e.key))) {
                    GameLibraryView.autoCoverFile(g, e.key).delete();
                    GameLibraryView.bitmapCache.evictAll();
                    g.buildLayout();
                }
                break;
            }
            case 4: {
                // The message lists only the kinds of data that exist. For example, a .sav file
                // plus 3 saves and no continue image gives two bullet lines. If nothing exists,
                // only the warning text follows "将删除：".
                int n = GameLibraryView.countSaves(g, e.key);
                StringBuilder parts = new StringBuilder();
                if (new File(g.getFilesDir(), e.key + ".sav").isFile()) parts.append("\n· 游戏内存档（.sav）");
                if (n > 0) {
                    parts.append("\n· 即时存档 ").append(n).append(" 个（含截图）");
                }
                if (GameLibraryView.hasContinue(g, e.key)) parts.append("\n· “继续游戏”的上次画面");
                new AlertDialog.Builder(g)
                        .setTitle("清除「" + e.label + "」的存档？")
                        .setMessage("将删除：" + parts + "\n\n删除后无法恢复。游戏本身、封面和金手指会保留。建议先导出 SAV 存档备份。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清除存档", new LibraryClickListener(g, e, 1)).show();
                break;
            }
            case 1: {
                // 切换「未分组」标记: 已标记则取消, 否则标记
                if (GameLibraryView.isUngrouped(g, e.key)) {
                    // The flag is stored as "nogroup.<key>" in the private "library"
                    // preferences.
                    g.getSharedPreferences("library", 0).edit().remove("nogroup." + e.key).apply();
                } else {
                    g.getSharedPreferences("library", 0).edit().putBoolean("nogroup." + e.key, true).apply();
                }
                // apply() updates the in-memory preferences at once, so buildLayout sees the new
                // flag even though the disk write is asynchronous.
                g.buildLayout();
                break;
            }
            case 2: {
                // 换封面入口: 相册选图 / 最近画面(仅有记录才显示) / 恢复默认(仅有封面才显示)
                BottomSheetDialog sheet = new BottomSheetDialog(g, "换封面", e.label);
                // Each option runs a fresh GameMenuAction with a sub-action code: 5 opens the
                // picker, 6 uses the recent frame, 7 resets the cover.
                sheet.addOption("▣", "从相册选择图片", null, 0xFFF3EFE4, new GameMenuAction(g, e, 5));
                if (GameLibraryView.continueImageFile(g, e.key).isFile()) {
                    sheet.addOption("◩", "使用最近的游戏画面", "上次离开时的画面", 0xFFF3EFE4, new GameMenuAction(g, e, 6));
                }
                if (GameLibraryView.coverFile(g, e.key).isFile()) {
                    sheet.addOption("↺", "恢复默认封面", null, 0xFFF3EFE4, new GameMenuAction(g, e, 7));
                }
                sheet.show();
                break;
            }
            case 3: {
                new AlertDialog.Builder(g)
                        .setTitle("把「" + e.label + "」移出游戏库？")
                        .setMessage("只从游戏库移除，存档、即时存档和封面都会保留。手机里的游戏文件不会被删除。\n\n以后重新导入同一个游戏，存档会自动回来。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("移出", new LibraryClickListener(g, e, 2)).show();
                break;
            }
            // Reached for action 7, and for any other unlisted action value.
            default: {
                // 删封面文件(含自动封面)，并记下 noAuto 标记
                GameLibraryView.coverFile(g, e.key).delete();
                GameLibraryView.autoCoverFile(g, e.key).delete();
                // The flag is written as noAuto.<key> = true in the same private "library"
                // preferences that hold the nogroup flags.
                g.getSharedPreferences("library", 0).edit().putBoolean("noAuto." + e.key, true).apply();
                GameLibraryView.bitmapCache.evictAll();
                g.buildLayout();
                break;
            }
        }
    }
}
