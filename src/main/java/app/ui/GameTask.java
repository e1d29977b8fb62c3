/*
 * Deferred UI action run against a Game. The action field picks the branch and value is its
 * argument, mostly a game index, a count or a preset. Most branches forward to Game or CheatUtils.
 * Action 7 builds the save-state dialog inline: slot rows in the saved order, each with a
 * thumbnail, date and buttons. Any unmatched action applies layout preset value to settings and
 * reloads them.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GameTask implements Runnable {
    public final int action;
    public final Game game;
    public final int value;
    /**
     * The argument order (game, value, action) differs from the field order, so callers must pass
     * value before action.
     */
    public GameTask(Game game, int value, int action) {
        this.action = action;
        this.game = game;
        this.value = value;
    }
    @Override
    public final void run() {
        int v = value;
        Game g = game;
        switch (action) {
            case 0: { CheatUtils.showSearchDialog(g, v); break; }
            // Here value is a number of seconds and is shown in the toast.
            case 1: { Toast.makeText(g, "已回溯 −" + v + " 秒", Toast.LENGTH_SHORT).show(); break; }
            case 2: {
                Toast.makeText(g, "在游戏文件夹里发现 " + v + " 款新游戏，已加入游戏库", Toast.LENGTH_LONG).show();
                // The layout is rebuilt only outside a game and once cheatStore exists; otherwise
                // only the toast appears.
                if (!g.inGame && g.cheatStore != null) g.buildLayout();
                break;
            }
            case 3:  g.restoreSlot(v, true); break;
            case 4:  g.restoreSlot(v, false); break;
            case 5:  g.restoreSlot(v, false); break;
            case 6:  CheatUtils.showSaveTypeMenu(g, v); break;
            case 7: {
                // Nothing is shown when RomLibrary has no entry for this value.
                if (RomLibrary.findById(value) == null) {
                    return;
                }
                Game context = game;
                BottomSheetDialog importDialog = new BottomSheetDialog(context, "即时存档", "保存当时的画面和进度，和游戏内 SAV 存档分开 · 长按拖动调整顺序");
                DragReorderLayout slotList = new DragReorderLayout(context, true);
                // Dragging rows reports the new order, which is saved for the game identified by
                // value.
                slotList.orderListener = new OrderListener() {
                    public void onReorder(int[] order) {
                        CheatUtils.saveSlotOrder(context, value, order);
                    }
                };
                // Rows follow the saved order, and each row is tagged with its slot index at the
                // end of the loop.
                int[] slotOrder = CheatUtils.getSlotOrder(context, value);
                for (int slotIdx : slotOrder) {
                    File snapFile = CheatUtils.slotFile(context, value, slotIdx);
                    // A slot counts as filled if the snapshot or its ".bak" copy exists. With only
                    // the .bak present, the row still shows a date plus load and export buttons.
                    boolean hasSlot = snapFile.exists() || new File(snapFile.getPath() + ".bak").exists();
                    LinearLayout slotRow = UiHelper.createHorizontalLayout(context);
                    slotRow.setPadding(UiHelper.dp(context, 10.0f), UiHelper.dp(context, 6.0f), UiHelper.dp(context, 6.0f), UiHelper.dp(context, 6.0f));
                    ImageView slotThumb = new ImageView(context);
                    slotThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    slotThumb.setBackground(UiHelper.roundRect(-16117995, 6.0f, context));
                    if (hasSlot) {
                        File pngFile = new File(snapFile.getPath() + ".png");
                        // The thumbnail is the ".png" next to the snapshot, loaded with 240 as the
                        // size argument. A null bitmap leaves only the rounded background.
                        Bitmap bmp = GameLibraryView.loadScaledBitmap(pngFile, 240);
                        if (bmp != null) {
                            slotThumb.setImageBitmap(bmp);
                        }
                    }
                    slotRow.addView(new RoundedFrameLayout(context, slotThumb), new LinearLayout.LayoutParams(UiHelper.dp(context, 72.0f), UiHelper.dp(context, 48.0f)));
                    ViewGroup slotInfo = UiHelper.createVerticalLayout(context);
                    slotInfo.addView(UiHelper.createTextView(context, Game.slotLabel(slotIdx), 14.0f, -790556, false));
                    String dateStr;
                    if (hasSlot) {
                        // Locale.ROOT keeps the date format independent of the device locale. The
                        // time comes from latestSaveTime of the snapshot.
                        dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(CheatUtils.latestSaveTime(snapFile)));
                    } else {
                        dateStr = "空槽";
                    }
                    slotInfo.addView(UiHelper.createTextView(context, dateStr, 12.0f, -6970445, false));
                    // Width 0 with weight 1 lets the info column take the space left after the
                    // thumbnail and buttons.
                    LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    infoLp.leftMargin = UiHelper.dp(context, 10.0f);
                    slotRow.addView(slotInfo, infoLp);
                    if (hasSlot) {
                        // Load (code 0) and export (code 1) appear only for filled slots. Import
                        // is always added and is told whether the slot is filled.
                        slotRow.addView(GameLibraryView.createButton(context, "读取", true, new DialogAction(importDialog, context, value, slotIdx, 0)));
                        slotRow.addView(GameLibraryView.createButton(context, "导出", false, new DialogAction(importDialog, context, value, slotIdx, 1)));
                    }
                    slotRow.addView(GameLibraryView.createButton(context, "导入", false, new ImportClickListener(importDialog, context, value, slotIdx, hasSlot)));
                    slotRow.setTag(slotIdx);
                    slotRow.setBackground(UiHelper.roundRect(-15261653, 12.0f, context));
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                    rowLp.bottomMargin = UiHelper.dp(context, 4.0f);
                    slotList.addView(slotRow, rowLp);
                }
                // Every row is added to slotList before the list goes into the dialog and the
                // dialog is shown.
                importDialog.addRow(slotList);
                importDialog.show();
                break;
            }
            case 8: CheatUtils.showSaveManager(g, v); break;
            case 9: {
                // The picker accepts any openable file of any type. With v = 3 the result returns
                // to Game under request code 19903.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                // the request code carries the game index
                g.startActivityForResult(intent.setType("*/*"), 19900 + v);
                break;
            }
            case 10: g.exportSave(v); break;
            case 11: g.romIndex = v; g.showCheatMenu(); break;
            // Layout presets: 0 is portrait, 1 is landscape with screenMode 0, and any other value
            // is landscape with screenMode 1 and frameStyle 1. Each preset drops the saved pad
            // layout for its orientation.
            default: {
                PrefsEditor p = (PrefsEditor) g.settings.edit();
                p.putInt("layoutPreset", v);
                if (v == 0) {
                    p.putInt("orientation", 1);
                    p.putBoolean("portrait", true);
                    p.putInt("portraitScale", 100);
                    p.putBoolean("borderless", false);
                    p.putInt("frameStyle", 9);
                    p.remove("padLayout.portrait");
                } else if (v == 1) {
                    p.putInt("orientation", 0);
                    p.putBoolean("portrait", false);
                    p.putInt("screenMode", 0);
                    p.putInt("landscapeScale", 100);
                    p.putBoolean("borderless", false);
                    p.putInt("frameStyle", 9);
                    p.remove("padLayout");
                } else {
                    p.putInt("orientation", 0);
                    p.putBoolean("portrait", false);
                    p.putInt("screenMode", 1);
                    p.putBoolean("borderless", false);
                    p.putInt("frameStyle", 1);
                    p.remove("padLayout");
                }
                p.apply();
                // Settings are reloaded after apply, so the reload sees the preset just written.
                g.loadSettings(true);
                // layoutNames needs an entry at index v. A larger v throws here after the settings
                // have already been applied.
                Toast.makeText(g, "已切换到「" + CheatUtils.layoutNames[v] + "」", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
