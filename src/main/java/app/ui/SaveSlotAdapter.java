/*
 * Adapter for the game library, drawing from the host GameLibraryView's visibleGames. In list view
 * with at least one game it yields one row per game. Otherwise each adapter position is a
 * horizontal row of host.columns cards, so game i lands in row i / columns, column i % columns.
 * Positions past visibleGames but below itemCount become empty import slots, and the rest of the
 * last row is hidden. Covers come from the shared bitmapCache keyed by file path and modification
 * time, and misses are loaded on the shared executor.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class SaveSlotAdapter extends BaseAdapter {
    public final GameLibraryView host;

    public SaveSlotAdapter(GameLibraryView host) {
        this.host = host;
    }

    @Override
    public int getCount() {
        int size;
        // A list view with no games falls through to grid mode, so the empty slots still show.
        if (host.isListView() && !host.visibleGames.isEmpty()) {
            size = host.visibleGames.size();
        } else {
            // 网格模式：每一行放 columns 个卡槽
            size = (host.itemCount() + host.columns - 1) / host.columns;
        }
        return size;
    }

    @Override
    public Object getItem(int position) { return position; }
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PanelLayout panelLayout;
        ItemRow slot;
        if (host.isListView() && !host.visibleGames.isEmpty()) {
            SettingRowView settingRowView;
            // A recycled view is reused only when it is a SettingRowView whose enabled flag is
            // false; anything else gets a fresh row.
            if (!(convertView instanceof SettingRowView) || !((SettingRowView) convertView).enabled) {
                settingRowView = new SettingRowView(host);
            } else {
                settingRowView = (SettingRowView) convertView;
            }
            SettingRowView settingRowView2 = settingRowView;
            GameEntry e = host.visibleGames.get(position);
            settingRowView2.setting = e;
            // The selection outline is set or cleared on every bind, so a recycled row never keeps
            // a stale highlight.
            settingRowView2.setBackground(settingRowView2.page.multiSelect && settingRowView2.page.isSelected(e)
                    ? UiHelper.strokedRoundRect(871539514, 12.0f, -875718, settingRowView2.page.game) : null);
            ListCoverView coverView2 = settingRowView2.iconView;
            coverView2.aspectRatio = 0.6666667f;
            String key = e.key;
            coverView2.label = e.platform;
            // Clearing the image first stops a recycled row from showing the previous game's cover
            // while the new one loads.
            coverView2.image = null;
            File coverFile = GameLibraryView.coverFile(settingRowView2.page.game, key);
            GameLibraryView.continueImageFile(settingRowView2.page.game, key);
            if (!coverFile.isFile()) {
                coverFile = null;
            }
            if (coverFile == null) {
                coverView2.subtitle = null;
                coverView2.invalidate();
            } else {
                // Folding lastModified into the key makes a replaced cover file miss the cache
                // instead of returning the old bitmap; subtitle records the key this view now
                // expects.
                String cacheKey = coverFile.getPath() + "@" + coverFile.lastModified();
                coverView2.subtitle = cacheKey;
                Bitmap cached = (Bitmap) GameLibraryView.bitmapCache.get(cacheKey);
                if (cached != null) {
                    coverView2.image = cached;
                    coverView2.invalidate();
                } else {
                    coverView2.invalidate();
                    // 缓存未命中：后台加载封面位图
                    GameLibraryView.executor.execute(new CaptureCallback(coverView2, coverFile, cacheKey, 8));
                }
            }
            String version = GameLibraryView.extractVersion(e.label);
            settingRowView2.titleView.setText((GameLibraryView.isFavorite(settingRowView2.page.game, e.key) ? "★ " : "") + e.label);
            settingRowView2.summaryView.setText(version != null ? "版本 " + version : "");
            // The version line shows only when a version exists and the row isn't enabled.
            settingRowView2.summaryView.setVisibility((version != null && !settingRowView2.enabled) ? View.VISIBLE : View.GONE);
            settingRowView2.badgeView.setText(RomLibrary.platformLabel(e.platform));
            settingRowView2.badgeView.setBackground(UiHelper.roundRect(TouchPadView.shadeColor(UiHelper.colorForTag(e.platform), -0.25f), 6.0f, settingRowView2.page.game));
            // info is the time since last played, plus 可继续 when a continue state exists, for
            // example 3 小时前 · 可继续.
            boolean ok = GameLibraryView.hasContinue(settingRowView2.page.game, e.key);
            String info = UiHelper.formatTimeAgo(GameLibraryView.lastPlayed(settingRowView2.page.game, e));
            if (ok) info = info + " · 可继续";
            // The game code is appended only on enabled rows, and only when it is non-empty and
            // contains no question mark.
            if (settingRowView2.enabled && e.gameCode != null && !e.gameCode.isEmpty() && !e.gameCode.contains("?")) {
                info = info + " · " + e.gameCode;
            }
            settingRowView2.valueText.setText(info);
            // The description joins title, platform and info so a screen reader announces the row
            // as one phrase.
            settingRowView2.setContentDescription(e.label + "，" + RomLibrary.platformLabel(e.platform) + "，" + info);
            return settingRowView2;
        } else {
            // A recycled PanelLayout keeps the cells it was built with; a new panel gets
            // host.columns cells of weight 1 that share the width equally.
            if (convertView instanceof PanelLayout) {
                panelLayout = (PanelLayout) convertView;
            } else {
                panelLayout = new PanelLayout(host);
                for (int c3 = 0; c3 < host.columns; c3++) {
                    ItemRow row = new ItemRow(host);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    // Gaps go on inner sides only: with 3 columns, cell 0 gets 0/5, cell 1 gets
                    // 5/5 and cell 2 gets 5/0, so neighbors sit 10dp apart and the outer edges
                    // stay flush.
                    lp.leftMargin = c3 == 0 ? 0 : UiHelper.dp(host.game, 5.0f);
                    lp.rightMargin = c3 == host.columns - 1 ? 0 : UiHelper.dp(host.game, 5.0f);
                    panelLayout.addView(row, lp);
                }
            }
            int rowsNeeded = (host.itemCount() + host.columns - 1) / host.columns;
            panelLayout.invalidate();
            for (int c2 = 0; c2 < host.columns; c2++) {
                ItemRow cell = (ItemRow) panelLayout.getChildAt(c2);
                // Flat index of this cell: with 3 columns, row 2 column 1 is 3 * 2 + 1 = 7.
                int idx = (host.columns * position) + c2;
                // Three cases follow: a real game, an empty slot when idx is past the games but
                // under itemCount, or a hidden filler past itemCount.
                if (idx < host.visibleGames.size()) {
                    cell.setVisibility(View.VISIBLE);
                    GameEntry cGame = host.visibleGames.get(idx);
                    // Text color, badge, menu and detail margin are restored here because the
                    // empty-slot branch changes them on the same recycled cell.
                    cell.title.setTextColor(-790556);
                    cell.badge.setVisibility(View.VISIBLE);
                    cell.menuButton.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams detailParams = (LinearLayout.LayoutParams) cell.detail.getLayoutParams();
                    GameLibraryView owner = cell.parent;
                    detailParams.leftMargin = UiHelper.dp(owner.game, 6.0f);
                    cell.item = cGame;
                    // 同名多版本合并成一张卡时的成员列表
                    cell.items = (ArrayList) owner.mergedGroups.get(cGame.key);
                    CardContainer cardsObj = cell.header;
                    boolean starred = false;
                    cardsObj.bind(cGame, false);
                    // Stack depth follows group size but caps at 2: no group gives 0, two versions
                    // give 1, five give 2.
                    cardsObj.depth = cell.items == null ? 0 : Math.min(2, cell.items.size() - 1);
                    // A merged card is starred when any one of its members is a favorite.
                    if (cell.items != null) {
                        Iterator it = cell.items.iterator();
                        while (it.hasNext()) {
                            starred |= GameLibraryView.isFavorite(owner.game, ((GameEntry) it.next()).key);
                        }
                    } else {
                        starred = GameLibraryView.isFavorite(owner.game, cGame.key);
                    }
                    cardsObj.starred = starred;
                    // Badge codes are 0 outside multi-select, 1 when selectable but not selected,
                    // and 2 when selected.
                    cardsObj.badge = owner.multiSelect ? owner.isSelected(cGame) ? 2 : 1 : 0;
                    // INVISIBLE keeps the menu button's space during multi-select.
                    cell.menuButton.setVisibility(owner.multiSelect ? View.INVISIBLE : View.VISIBLE);
                    cardsObj.invalidate();
                    String vc = GameLibraryView.extractVersion(cGame.label);
                    TextView title = cell.title;
                    TextView dTextView = cell.subtitle;
                    // Merged cards show the base title and version count with the subtitle always
                    // visible; single cards hide the subtitle when the label has no version.
                    if (cell.items != null) {
                        title.setText(GameLibraryView.baseTitle(cGame.label));
                        dTextView.setText(cell.items.size() + " 个版本" + (vc == null ? "" : " · 最近玩 " + vc));
                        dTextView.setVisibility(View.VISIBLE);
                    } else {
                        title.setText(cGame.label);
                        dTextView.setText(vc == null ? "" : "版本 " + vc);
                        dTextView.setVisibility(vc == null ? View.GONE : View.VISIBLE);
                    }
                    cell.badge.setText(RomLibrary.platformLabel(cGame.platform));
                    cell.badge.setBackground(UiHelper.roundRect(TouchPadView.shadeColor(UiHelper.colorForTag(cGame.platform), -0.25f), 6.0f, owner.game));
                    String inf = UiHelper.formatTimeAgo(GameLibraryView.lastPlayed(owner.game, cGame));
                    if (GameLibraryView.hasContinue(owner.game, cGame.key)) inf = inf + " · 可继续";
                    cell.detail.setText(inf);
                    cell.setContentDescription((cell.items != null ? GameLibraryView.baseTitle(cGame.label) + "，" + cell.items.size() + " 个版本" : cGame.label)
                            + "，" + RomLibrary.platformLabel(cGame.platform) + "，" + inf);
                } else if (idx < host.itemCount()) {
                    cell.setVisibility(View.VISIBLE);
                    cell.item = null;
                    CardContainer cards2 = cell.header;
                    cards2.depth = 0;
                    cards2.starred = false;
                    // 切换为空卡槽样式时清掉原有卡面
                    if (!cards2.highlighted || cards2.card != null) {
                        // The rebuild is skipped when the header is already an empty highlighted
                        // slot with no card, so repeated binds avoid removeAllViews.
                        cards2.highlighted = true;
                        cards2.card = null;
                        cards2.removeAllViews();
                        cards2.invalidate();
                    }
                    slot = cell;
                    slot.title.setText("空卡槽");
                    slot.title.setTextColor(-10061942);
                    slot.subtitle.setVisibility(View.GONE);
                    slot.badge.setVisibility(View.GONE);
                    slot.menuButton.setVisibility(View.GONE);
                    slot.detail.setText("点击导入游戏");
                    ((LinearLayout.LayoutParams) slot.detail.getLayoutParams()).leftMargin = 0;
                    slot.setContentDescription("空卡槽，点击导入游戏");
                } else {
                    // INVISIBLE rather than GONE keeps the cell's weighted share, so cards in a
                    // short last row stay as wide as in full rows.
                    cell.setVisibility(View.INVISIBLE);
                }
            }
            return panelLayout;
        }
    }
}
