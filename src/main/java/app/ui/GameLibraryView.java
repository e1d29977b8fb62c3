/*
 * Backs the game library screen. It filters and sorts the entries from RomLibrary into
 * visibleGames and, when grouping applies, folds entries sharing a platform and base title into
 * one cell recorded in mergedGroups. It also builds the tab chips, runs multi-select, builds the
 * per-game and per-series bottom sheets, and plays the launch transition. Library settings
 * (platform, favOnly, sort, group, view and per-title flags) live in the "library" preferences,
 * and per-title files sit under the app files directory. filterGames must run before the adapter
 * is notified, because the item count, selection and merged-group lookups all read what it builds.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.goose.soulgold.Game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class GameLibraryView {

  // 平台筛选：key, 显示名
  public static final String[] PLATFORM_KEYS = {"all", "gb", "gbc", "gba"};
  public static final String[] PLATFORM_LABELS = {"全部", "GB", "GBC", "GBA"};

  // 排序：key, 显示名
  public static final String[] SORT_KEYS = {"recent", "name", "added"};
  public static final String[] SORT_LABELS = {"最近游玩", "名称", "导入时间"};

  /**
   * showGameMenu offers the multi-select option only while this is non-null.
   */
  public static GameLibraryView instance;

  /**
   * The first argument works out to 12 × 1024 × 1024 = 12,582,912.
   */
  public static final BitmapCache bitmapCache = new BitmapCache(12 * 1024 * 1024, 1);

  // 合并显示的系列：首个条目的 key → 该系列的全部版本
  public final java.util.HashMap<String, ArrayList<GameEntry>> mergedGroups =
      new java.util.HashMap<>();
  /**
   * A single worker thread, so submitted tasks run one at a time in submission order.
   */
  public static final java.util.concurrent.ExecutorService executor =
      java.util.concurrent.Executors.newSingleThreadExecutor();

  public static int scrollOffset = 0;
  public static int scrollIndex = 0;

  // 当前显示的条目（分组后每个系列只留第一个）
  public final ArrayList<GameEntry> visibleGames = new ArrayList<>();
  /**
   * Toggled by enterSelection and exitSelection; rebuildTabs reads it to highlight the
   * multi-select chip.
   */
  public boolean multiSelect;
  // 多选时选中的条目 id
  public final LinkedHashSet<Integer> selectedIds = new LinkedHashSet<>();
  /**
   * Non-null only while the selection bar is attached; enterSelection builds a bar only when this
   * is null.
   */
  public android.widget.LinearLayout selectionBar;
  public android.widget.TextView selectionCount;
  /**
   * Shared across instances. filterGames trims it, and any non-empty value turns off version
   * grouping and the extra padding cells counted by itemCount.
   */
  public static String searchText = "";

  public final Game game;

  public android.widget.LinearLayout tabBar;

  // 开场转场进行中，防止重复启动
  public boolean transitioning;

  /**
   * Parent for the selection bar and the launch transition views, so it must be set before
   * enterSelection or startGame runs.
   */
  public android.widget.FrameLayout overlay;

  public android.widget.ListView gameList;

  /**
   * Matches a version token at the very end, case-insensitive: a "v" with an optional space and a
   * dotted number, or a one- or two-digit number with at least one dotted part that has no digit
   * before it, each optionally followed by one letter. "Emerald v1.2a" gives "v1.2a", "Game 1.05"
   * gives "1.05", and "Game 2" gives no match because a dot is required.
   */
  public static final java.util.regex.Pattern versionPattern =
      java.util.regex.Pattern.compile("(?i)(v\\s?\\d+(?:\\.\\d+)*[a-z]?|(?<!\\d)\\d{1,2}(?:\\.\\d+)+[a-z]?)\\s*$");

  public final boolean isListView() {
    // Any stored value other than "list", including a missing one, means grid.
    return "list".equals(prefs(game).getString("view", "grid"));
  }

  /**
   * With an empty library it returns columns. While browsing every platform without the favourite
   * filter or a search, it counts one extra cell and rounds up to a full row, so 7 games in 3
   * columns give (7 + 1 + 2) / 3 × 3 = 9. Otherwise it returns exactly the number of visible
   * entries.
   */
  public final int itemCount() {
    if (RomLibrary.getGames().isEmpty()) return columns;
    boolean browsing =
        "all".equals(currentPlatform())
            && !prefs(game).getBoolean("favOnly", false)
            && searchText.trim().isEmpty();
    int rows =
        browsing ? (visibleGames.size() + 1 + columns - 1) / columns * columns : visibleGames.size();
    return rows;
  }

  public GameLibraryView(Game g) {
    game = g;
  }

  /**
   * Copies in 64 KiB chunks until read returns no more bytes. Both streams close through
   * try-with-resources, and any exception, including failure to open either file, returns false.
   */
  public static boolean copyFile(File src, File dst) {
    try (FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst)) {
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Creates the covers directory when needed and uses the title verbatim as the file name.
   */
  public static File coverFile(Context context, String title) {
    File dir = new File(context.getFilesDir(), "covers");
    dir.mkdirs();
    return new File(dir, title + ".png");
  }

  /**
   * A file with this name next to the cover is what showGameMenu reads as "the cover is an
   * automatic game screenshot".
   */
  public static File autoCoverFile(Context context, String title) {
    File dir = new File(context.getFilesDir(), "covers");
    dir.mkdirs();
    return new File(dir, title + ".auto");
  }

  /**
   * Kept directly in the files directory, not under covers.
   */
  public static File continueImageFile(Context context, String title) {
    return new File(context.getFilesDir(), title + ".continue.png");
  }

  /**
   * 按采样率解码封面：采样率取到再翻倍后宽高都小于 maxSize 为止；
   * 宽不足 160 的小图再放大两倍（不做过滤，保持像素感）。
   */
  public static Bitmap loadScaledBitmap(File file, int maxSize) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      int sample = 1;
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), bounds);
      while (true) {
        int width = bounds.outWidth;
        int next = sample * 2;
        // Worked example with a 1000×600 image and maxSize 300: with next = 2 the sizes are 500
        // and 300, which are not both below 300, so sample becomes 2; with next = 4 they are 250
        // and 150, so the image decodes at sample 2, about 500×300.
        if (width / next < maxSize && bounds.outHeight / next < maxSize) {
          BitmapFactory.Options decode = new BitmapFactory.Options();
          decode.inSampleSize = sample;
          Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
          // Upscaling uses nearest-neighbour scaling (filter false), and the original is recycled
          // only when createScaledBitmap returned a different object. A null decode is returned as
          // null.
          if (bitmap != null && bitmap.getWidth() < 160) {
            Bitmap scaled =
                Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, false);
            if (scaled != bitmap) {
              bitmap.recycle();
            }
            bitmap = scaled;
          }
          return bitmap;
        }
        sample = next;
      }
    } catch (Throwable e) {
      return null;
    }
  }

  public static String baseTitle(String filePath) {
    // Bracketed chunks are replaced with a space first. Then up to four trailing suffixes are
    // stripped one at a time, stopping early when nothing changes or when stripping would leave
    // nothing. "Emerald (CN) v1.2 final" becomes "Emerald  v1.2 final", then "Emerald  v1.2", then
    // "Emerald".
    String name = bracketPattern.matcher(filePath).replaceAll(" ").trim();
    for (int i = 0; i < 4; i++) {
      String next = suffixPattern.matcher(name).replaceAll("").trim();
      if (next.equals(name) || next.isEmpty()) break;
      name = next;
    }
    // Falls back to the trimmed input when nothing remains, for example when the whole input is
    // one bracketed chunk.
    return name.isEmpty() ? filePath.trim() : name;
  }

  /**
   * Any opening bracket of [ ( （ 【, up to 20 characters that are not a closing bracket, then any
   * closing bracket; the opening and closing kinds do not have to match.
   */
  public static final java.util.regex.Pattern bracketPattern =
      java.util.regex.Pattern.compile("[\\[(（【][^\\])）】]{0,20}[\\])）】]");

  /**
   * Also consumes any separators before the suffix, so "Emerald_v1.1" strips down to "Emerald";
   * beta, alpha and fix may carry trailing digits.
   */
  public static final java.util.regex.Pattern suffixPattern =
      java.util.regex.Pattern.compile(
          "(?i)[\\s_\\-.·]*(v\\s?\\d+(?:\\.\\d+)*[a-z]?|(?<!\\d)\\d{1,2}(?:\\.\\d+)+[a-z]?|修复版|修正版|测试版|正式版|最终版|完整版|beta\\d*|alpha\\d*|fix\\d*|final)$");

  public static boolean isFavorite(Context context, String title) {
    return prefs(context).getBoolean("fav." + title, false);
  }

  /**
   * "all" gets a fixed dark color. Otherwise the platform is matched against the first three
   * entries of GameEffects.romExtensions, and the palette color at that index is passed to
   * shadeColor with -0.62f; an unmatched platform uses palette index 2.
   */
  public static int platformColor(GameLibraryView v) {
    String platform = v.currentPlatform();
    int color = 0xFF262D37;
    if (!"all".equals(platform)) {
      int[] pal = GameEffects.platformColors;
      for (int i = 0; i < 3; i++) {
        if (!GameEffects.romExtensions[i].equals(platform)) continue;
        return TouchPadView.shadeColor(pal[i], -0.62f);
      }
      return TouchPadView.shadeColor(pal[2], -0.62f);
    }
    return color;
  }

  public static SharedPreferences prefs(Context context) {
    // Every library setting shares this one private preferences file; cheat lists are read from
    // game.settings instead.
    return context.getSharedPreferences("library", Context.MODE_PRIVATE);
  }

  // 统计即时存档（.quick 和 .slot1..9），只有 .bak 的也算
  public static int countSaves(Context context, String title) {
    int n = 0;
    for (int slot = 0; slot <= 9; slot++) {
      File f = new File(context.getFilesDir(), title + (slot == 0 ? ".quick" : ".slot" + slot));
      if (f.isFile()) n++;
      else if (new File(f + ".bak").isFile()) n++;
    }
    return n;
  }

  public static boolean isUngrouped(Context context, String title) {
    return prefs(context).getBoolean("nogroup." + title, false);
  }

  /**
   * Only the bracket chunks and one trailing Chinese edition word are removed before matching, so
   * a label ending in "final" after its version yields null; "Emerald v1.2 修复版" yields "v1.2".
   */
  public static String extractVersion(String rawBase) {
    String title = bracketPattern.matcher(rawBase).replaceAll(" ").trim();
    title = title.replaceAll("(修复版|修正版|测试版|正式版|最终版|完整版)$", "").trim();
    java.util.regex.Matcher m = versionPattern.matcher(title);
    return m.find() ? m.group(1) : null;
  }

  /**
   * The highlighted state changes the text color and the last createTextView argument; the
   * background is a transparent ripple with radius 10.
   */
  public static TextView createButton(Game game1, String text, boolean active, View.OnClickListener clicker) {
    TextView b = UiHelper.createTextView(game1, text, 13f, active ? 0xFFF2A33A : 0xFFF3EFE4, active);
    b.setGravity(Gravity.CENTER);
    b.setPadding(UiHelper.dp(game1, 10), UiHelper.dp(game1, 8), UiHelper.dp(game1, 10), UiHelper.dp(game1, 8));
    b.setBackground(UiHelper.rippleBackground(new ColorDrawable(Color.TRANSPARENT), game1, 10f));
    UiHelper.bindClick(b, clicker);
    return b;
  }

  /**
   * Cells per row; itemCount pads browsing rows to a multiple of this.
   */
  public int columns;

  /** 游戏入口菜单：启动 / 收藏 / 存档 / 金手指 / 重命名 / 分组 / 封面 / 移出。 */
  public static void showGameMenu(Game game1, int id) {
    // An unknown id closes nothing and shows nothing.
    GameEntry entry = RomLibrary.findById(id);
    if (entry == null) return;
    boolean hasContinue = hasContinue(game1, entry.key);
    // Despite its name, this flag tracks the ".sav" in-game save; it picks the start subtitle and
    // gates the export option.
    boolean hasQuick = new File(game1.getFilesDir(), entry.key + ".sav").isFile();
    boolean favorite = isFavorite(game1, entry.key);
    int saveCount = countSaves(game1, entry.key);
    int cheatCount;
    try {
      // A missing entry parses as "[]"; malformed JSON or a non-array value counts as zero cheats.
      cheatCount = new org.json.JSONArray(game1.settings.getString(Game.cheatsKey(id), "[]")).length();
    } catch (Exception ignored) {
      cheatCount = 0;
    }
    StringBuilder info = new StringBuilder(RomLibrary.platformLabel(entry.platform));
    // Game codes containing "?" are left out of the info line.
    if (entry.gameCode != null && !entry.gameCode.isEmpty() && !entry.gameCode.contains("?")) {
      info.append(" · ").append(entry.gameCode);
    }
    // When fullSize is positive, it is shown in MB (>> 20) with the 64 MB note. Otherwise
    // size is shown in MB from 1 << 20 upward and in KB below that. For example, 3,500,000
    // gives 3 MB and 700,000 gives 683 KB.
    if (entry.fullSize > 0) {
      info.append(" · 原文件 ")
          .append(entry.fullSize >> 20)
          .append(" MB，超出 GBA 可寻址的 64 MB，超出部分不会被读取");
    } else if (entry.size > 0) {
      info.append(" · ")
          .append(
              entry.size >= 1 << 20
                  ? (entry.size >> 20) + " MB"
                  : (entry.size >> 10) + " KB");
    }
    info.append(" · ").append(UiHelper.formatTimeAgo(lastPlayed(game1, entry)));
    BottomSheetDialog sheet = new BottomSheetDialog(game1, entry.label, info);
    // With a ".continue" file the sheet offers two launch choices; without one it offers a single
    // start option whose subtitle depends on whether a ".sav" exists.
    if (hasContinue) {
      sheet.addOption(
          "▶",
          "继续游戏",
          "回到上次离开时的画面",
          0xFFF2A33A,
          new GameTask(game1, id, 3));
      sheet.addOption(
          "↻",
          "从游戏内存档启动",
          "上次离开时的画面会在下次离开时被新的进度替换",
          0xFFF3EFE4,
          new GameTask(game1, id, 4));
    } else {
      sheet.addOption(
          "▶",
          "启动游戏",
          hasQuick ? "从游戏内存档开始" : "首次游玩",
          0xFFF2A33A,
          new GameTask(game1, id, 5));
    }
    sheet.addOption(
        favorite ? "★" : "☆",
        favorite ? "取消收藏" : "加入收藏",
        null,
        0xFFF3EFE4,
        new DeferredAction(game1, entry, favorite));
    sheet.addDivider();
    // GBA 存档类型：显示当前设置和 ROM 里检测到的类型，可在这里手动指定
    if ("gba".equals(entry.platform)) {
      String sav = CheatUtils.getSaveType(game1, entry.key);
      String det = prefs(game1).getString("detected." + entry.key, null);
      if (det != null) {
        det = switch (det) {
              case "sram" -> "SRAM";
              case "flash64k" -> "Flash 64KB";
              case "flash128k" -> "Flash 128KB";
              case "eeprom" -> "EEPROM";
              case "none" -> "未找到标识";
              default -> det;
            };
      }
      sheet.addOption(
          "▣",
          "GBA 存档类型",
          CheatUtils.saveTypeLabel(sav) + (det == null ? " · 自动检测或手动指定" : " · ROM 里检测到 ".concat(det)),
          0xFFF3EFE4,
          new GameTask(game1, id, 6));
    }
    sheet.addOption(
        "◫",
        "即时存档",
        saveCount == 0 ? "还没有即时存档" : saveCount + " 个 · 带截图和时间",
        0xFFF3EFE4,
        new GameTask(game1, id, 7));
    sheet.addOption(
        "▤",
        "存档管理",
        "查看并单独删除游戏内存档（SAV）、即时存档和继续画面",
        0xFFF3EFE4,
        new GameTask(game1, id, 8));
    sheet.addOption(
        "⇣",
        "导入 SAV 存档",
        "游戏内存档（.sav），会替换当前的游戏内存档",
        0xFFF3EFE4,
        new GameTask(game1, id, 9));
    // Export is offered only when the ".sav" file exists.
    if (hasQuick) {
      sheet.addOption(
          "⇡",
          "导出 SAV 存档",
          "导出游戏内存档，可在其他模拟器使用",
          0xFFF3EFE4,
          new GameTask(game1, id, 10));
    }
    sheet.addOption(
        "✦",
        "金手指",
        cheatCount == 0 ? "添加作弊码" : cheatCount + " 条",
        0xFFF3EFE4,
        new GameTask(game1, id, 11));
    sheet.addDivider();
    sheet.addOption(
        "✎",
        "重命名",
        "改名后会按新名字重新归入系列",
        0xFFF3EFE4,
        new GameMenuAction(game1, entry, 0));
    // Both the title and the subtitle flip on the stored ungrouped flag, so the option always
    // names the opposite of the current state.
    sheet.addOption(
        "◧",
        isUngrouped(game1, entry.key) ? "参与版本分组" : "不参与版本分组",
        isUngrouped(game1, entry.key) ? "和同名的其他版本合成一格" : "单独占一格，不和其他版本合并",
        0xFFF3EFE4,
        new GameMenuAction(game1, entry, 1));
    // Three states: no cover file means default, a cover plus the ".auto" marker means automatic,
    // and a cover alone means custom.
    sheet.addOption(
        "▣",
        "换封面",
        coverFile(game1, entry.key).isFile()
            ? (autoCoverFile(game1, entry.key).isFile() ? "当前：游戏画面（自动）" : "当前：自定义封面")
            : "当前：默认封面",
        0xFFF3EFE4,
        new GameMenuAction(game1, entry, 2));
    sheet.addOption(
        "⊖",
        "移出游戏库",
        "保留存档；以后重新导入同一游戏，存档会自动回来",
        0xFFF3EFE4,
        new GameMenuAction(game1, entry, 3));
    if (instance != null) {
      sheet.addOption(
          "☑",
          "多选移出",
          "一次选多款游戏一起移出游戏库",
          0xFFF3EFE4,
          new RefreshRunnable(id));
    }
    // The clear option appears only when at least one kind of save data exists.
    if (hasQuick || saveCount > 0 || hasContinue) {
      sheet.addOption(
          "⌫",
          "清除存档…",
          "单独删除这款游戏的存档数据",
          0xFFFF7B6B,
          new GameMenuAction(game1, entry, 4));
    }
    sheet.show();
  }

  @SuppressWarnings("DuplicateExpressions")
  public static void showGroupSheet(GameLibraryView v, ArrayList<GameEntry> group, GameCoverView coverImage) {
    Game game1 = v.game;
    // The sheet title is the base title of the group's first entry.
    String base = baseTitle(group.get(0).label);
    BottomSheetDialog sheet = new BottomSheetDialog(
        game1,
        base,
        group.size() + " 个版本 · " + RomLibrary.platformLabel(group.get(0).platform) + " · 点一个版本开始游戏");
    ArrayList<GameEntry> sorted = new ArrayList<>(group);
    // The first entry after sorting is drawn in the accent color; the check uses object identity
    // against sorted.get(0).
    sorted.sort(new GameSortComparator(v, 0));
    for (GameEntry entry : sorted) {
      String version = extractVersion(entry.label);
      String info = (version == null ? "" : "版本 " + version + " · ")
          + UiHelper.formatTimeAgo(lastPlayed(game1, entry))
          + (hasContinue(game1, entry.key) ? " · 可继续" : "")
          + (isFavorite(game1, entry.key) ? " · ★" : "");
      sheet.addOption(
          hasContinue(game1, entry.key) ? "▶" : "▷",
          entry.label,
          info,
          entry == sorted.get(0) ? 0xFFF2A33A : 0xFFF3EFE4,
          new CaptureCallback(v, coverImage, entry, 7));
    }
    sheet.addDivider();
    sheet.addOption(
        "⋯",
        "管理某个版本",
        "存档、金手指、重命名、换封面、移出游戏库…",
        0xFFF3EFE4,
        new ActionRunnable(v, sorted, 8));
    sheet.show();
  }

  public final void refresh() {
    // Filtering must come first, because the adapter reads visibleGames and mergedGroups when
    // notified.
    filterGames();
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  public static long lastPlayed(Context context, GameEntry entry) {
    SharedPreferences p = prefs(context);
    // A positive stored play time wins; otherwise the ".sav" modification time is used, and 0 when
    // neither exists.
    long played = p.getLong("played." + entry.key, 0);
    if (played > 0) return played;
    File save = new File(context.getFilesDir(), entry.key + ".sav");
    return save.isFile() ? save.lastModified() : 0;
  }

  public static boolean hasContinue(Context context, String title) {
    return new File(context.getFilesDir(), title + ".continue").isFile();
  }

  public final void enterSelection(Integer prefillId) {
    multiSelect = true;
    selectedIds.clear();
    // Prefilling goes through idsForEntry, so long-pressing a merged cell selects every version in
    // its series.
    if (prefillId != null) {
      GameEntry entry = RomLibrary.findById(prefillId);
      if (entry != null) selectedIds.addAll(idsForEntry(entry));
    }
    // The bar is built only once per selection session, slides up from 90 dp, and has three
    // buttons labelled select-all, remove and cancel wired to MenuClickListener codes 7, 8 and 9.
    if (selectionBar == null) {
      Game game1 = game;
      android.widget.LinearLayout bar =
          UiHelper.createHorizontalLayout(game1);
      bar.setPadding(
          UiHelper.dp(game1, 16),
          UiHelper.dp(game1, 10),
          UiHelper.dp(game1, 10),
          UiHelper.dp(game1, 10));
      bar.setBackground(UiHelper.strokedRoundRect(0xFF17202B, 18f, 0x1FFFFFFF, game1));
      bar.setElevation(UiHelper.dp(game1, 10));
      selectionCount = UiHelper.createTextView(game1, "", 14f, 0xFFF3EFE4, true);
      bar.addView(selectionCount, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
      TextView all = UiHelper.createTextView(game1, "全选", 14f, 0xFFF3EFE4, false);
      all.setPadding(UiHelper.dp(game1, 12), UiHelper.dp(game1, 8), UiHelper.dp(game1, 12), UiHelper.dp(game1, 8));
      all.setBackground(
          UiHelper.rippleBackground(new ColorDrawable(Color.TRANSPARENT), game1, 14f));
      UiHelper.bindClick(all, new MenuClickListener(this, 7));
      bar.addView(all);
      TextView move = UiHelper.createTextView(game1, "移出", 14f, 0xFF1B1206, true);
      move.setPadding(UiHelper.dp(game1, 16), UiHelper.dp(game1, 8), UiHelper.dp(game1, 16), UiHelper.dp(game1, 8));
      move.setBackground(
          UiHelper.rippleBackground(
              UiHelper.roundRect(0xFFF2A33A, 16f, game1), game1, 16f));
      UiHelper.bindClick(move, new MenuClickListener(this, 8));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.leftMargin = UiHelper.dp(game1, 6);
      bar.addView(move, lp);
      TextView cancel = UiHelper.createTextView(game1, "取消", 14f, 0xFF95A3B3, false);
      cancel.setPadding(UiHelper.dp(game1, 12), UiHelper.dp(game1, 8), UiHelper.dp(game1, 12), UiHelper.dp(game1, 8));
      cancel.setBackground(
          UiHelper.rippleBackground(new ColorDrawable(Color.TRANSPARENT), game1, 14f));
      UiHelper.bindClick(cancel, new MenuClickListener(this, 9));
      bar.addView(cancel);
      android.widget.FrameLayout.LayoutParams lp2 =
          new android.widget.FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
      lp2.leftMargin = lp2.rightMargin = UiHelper.dp(game1, 12);
      lp2.bottomMargin = UiHelper.dp(game1, 14);
      overlay.addView(bar, lp2);
      selectionBar = bar;
      bar.setTranslationY(UiHelper.dp(game1, 90));
      bar
          .animate()
          .translationY(0)
          .setDuration(UiHelper.getAnimDuration(game1, 220))
          .setInterpolator(UiHelper.DECELERATE_INTERPOLATOR)
          .start();
    }
    // Runs even when the bar already existed, so the count text and the tabs reflect the cleared
    // or prefilled set.
    updateSelectionCount();
    if (adapter != null) adapter.notifyDataSetChanged();
    rebuildTabs();
  }

  public final void exitSelection() {
    multiSelect = false;
    selectedIds.clear();
    android.widget.LinearLayout bar = selectionBar;
    if (bar != null) {
      // The field is cleared before the slide-out, so a new enterSelection during the animation
      // builds a fresh bar; the old bar is passed to the end action.
      selectionBar = null;
      bar
          .animate()
          .translationY(UiHelper.dp(game, 90))
          .setDuration(UiHelper.getAnimDuration(game, 120))
          .withEndAction(new ActionRunnable(this, bar, 11))
          .start();
    }
    if (adapter != null) adapter.notifyDataSetChanged();
    rebuildTabs();
  }

  /**
   * The mergedGroups lookup uses the key of a series' first entry, so only that visible entry
   * expands to every slot; any other entry gives just its own slot, and null gives an empty list.
   */
  public final ArrayList<Integer> idsForEntry(GameEntry entry) {
    ArrayList<Integer> ids = new ArrayList<>();
    ArrayList<GameEntry> group = entry == null ? null : mergedGroups.get(entry.key);
    if (group != null) {
      for (GameEntry mergedEntry : group) ids.add(mergedEntry.slot);
    } else if (entry != null) ids.add(entry.slot);
    return ids;
  }

  public final boolean isSelected(GameEntry entry) {
    ArrayList<Integer> ids = idsForEntry(entry);
    // A merged cell counts as selected only when all of its slots are selected; an empty id list
    // is never selected.
    return !ids.isEmpty() && selectedIds.containsAll(ids);
  }

  public final void toggleGroupSelection(GameEntry entry) {
    ArrayList<Integer> entryIds = idsForEntry(entry);
    if (entryIds.isEmpty()) return;
    // A partly selected series becomes fully selected; only a fully selected one is removed.
    if (selectedIds.containsAll(entryIds)) {
      selectedIds.removeAll(entryIds);
    } else {
      selectedIds.addAll(entryIds);
    }
    game.vibrate();
    updateSelectionCount();
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  public final void updateSelectionCount() {
    TextView c = selectionCount;
    if (c != null) {
      // Counts selected slots, so a merged series adds one per version.
      c.setText(selectedIds.isEmpty() ? "点卡槽选择要移出的游戏" : "已选 " + selectedIds.size() + " 款");
    }
  }

  /**
   * Active chips get a filled background in activeColor with dark text; inactive chips get an
   * outlined dark background. Each chip carries an 8 dp right margin for spacing in tabBar.
   */
  public final TextView createTabChip(String label, boolean active, int activeColor, View.OnClickListener clicker) {
    int textColor = active ? 0xFF1B1206 : 0xFFF3EFE4;
    Game game1 = game;
    TextView chip = UiHelper.createTextView(game1, label, 13f, textColor, active);
    chip.setGravity(Gravity.CENTER);
    chip.setPadding(UiHelper.dp(game1, 13), UiHelper.dp(game1, 7), UiHelper.dp(game1, 13), UiHelper.dp(game1, 7));
    chip.setBackground(
        UiHelper.rippleBackground(
            active
                ? UiHelper.roundRect(activeColor, 16f, game1)
                : UiHelper.strokedRoundRect(0xFF17202B, 16f, 0x1FFFFFFF, game1),
            game1,
            16f));
    UiHelper.bindClick(chip, clicker);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.rightMargin = UiHelper.dp(game1, 8);
    chip.setLayoutParams(lp);
    return chip;
  }

  public final void rebuildTabs() {
    // Clears and rebuilds every chip, so it is safe to call after any change in platform,
    // favourites, sort, grouping, selection or view mode.
    tabBar.removeAllViews();
    for (int i = 0; i < PLATFORM_KEYS.length; i++) {
      String key = PLATFORM_KEYS[i];
      boolean highlight = key.equals(currentPlatform());
      int count = key.equals("all") ? RomLibrary.getGames().size() : RomLibrary.findByPlatform(key).size();
      // "all" and the highlighted platform always show, even with zero games.
      if (!key.equals("all") && count == 0 && !highlight) continue; // 隐藏无游戏的平台Tab
      tabBar.addView(
          createTabChip(
              PLATFORM_LABELS[i],
              highlight,
              i == 0 ? 0xFFF2A33A : UiHelper.colorForTag(key),
              new ClickHandler(this, key, 4)));
    }
    Game game1 = game;
    tabBar.addView(
        createTabChip(
            "★ 收藏",
            prefs(game1).getBoolean("favOnly", false),
            0xFFF2A33A,
            new MenuClickListener(this, 2)));
    // Math.max turns indexOf's -1 for an unknown stored key into 0.
    int sortIndex = Math.max(0, Arrays.asList(SORT_KEYS).indexOf(prefs(game1).getString("sort", "recent")));
    tabBar.addView(
        createTabChip(
            "排序：" + SORT_LABELS[sortIndex] + " ▾",
            false,
            0xFFF2A33A,
            new MenuClickListener(this, 3)));
    tabBar.addView(
        createTabChip(
            "◧ 版本分组",
            prefs(game1).getBoolean("group", true),
            0xFFF2A33A,
            new MenuClickListener(this, 4)));
    // The multi-select chip is hidden while the library is empty.
    if (!RomLibrary.getGames().isEmpty()) {
      tabBar.addView(
          createTabChip("☑ 多选", multiSelect, 0xFFF2A33A, new MenuClickListener(this, 5)));
    }
    tabBar.addView(
        createTabChip(isListView() ? "▦ 卡槽" : "☰ 列表", false, 0xFFF2A33A, new MenuClickListener(this, 6)));
  }

  /**
   * Filled orange when active and outlined when not, with radius 18; unlike createTabChip, it sets
   * no layout params.
   */
  public final TextView createSmallChip(String text, boolean active, View.OnClickListener clicker) {
    Game game1 = game;
    TextView b = UiHelper.createTextView(game1, text, 13f, active ? 0xFF1B1206 : 0xFFF3EFE4, true);
    b.setGravity(Gravity.CENTER);
    b.setPadding(UiHelper.dp(game1, 12), UiHelper.dp(game1, 7), UiHelper.dp(game1, 12), UiHelper.dp(game1, 7));
    b.setBackground(
        UiHelper.rippleBackground(
            active
                ? UiHelper.roundRect(0xFFF2A33A, 18f, game1)
                : UiHelper.strokedRoundRect(0xFF202B38, 18f, 0x1FFFFFFF, game1),
            game1,
            18f));
    UiHelper.bindClick(b, clicker);
    return b;
  }

  /** 按平台、收藏和搜索词筛选、排序，分组开启时把同名的多个版本合并成一格。 */
  public final void filterGames() {
    visibleGames.clear();
    String platform = currentPlatform();
    String searchQuery = searchText.trim().toLowerCase(Locale.ROOT);
    Game game1 = game;
    boolean favOnly = prefs(game1).getBoolean("favOnly", false);
    for (GameEntry entry : RomLibrary.getGames()) {
      if (!"all".equals(platform) && !entry.platform.equals(platform)) continue;
      if (favOnly && !isFavorite(game1, entry.key)) continue;
      // The search is a case-insensitive substring match on the label or, when present, the game
      // code.
      if (!searchQuery.isEmpty()
          && !entry.label.toLowerCase(Locale.ROOT).contains(searchQuery)
          && (entry.gameCode == null
              || !entry.gameCode.toLowerCase(Locale.ROOT).contains(searchQuery))) {
        continue;
      }
      visibleGames.add(entry);
    }
    java.util.HashMap<String, Long> playedTimes = new java.util.HashMap<>();
    // Play times are looked up once per visible entry and passed to the comparator as a map.
    for (GameEntry entry : visibleGames) playedTimes.put(entry.key, lastPlayed(game1, entry));
    Collator collator = Collator.getInstance(Locale.CHINA);
    String sort = prefs(game1).getString("sort", "recent");
    visibleGames.sort(new EntrySortComparator(sort, collator, playedTimes));
    mergedGroups.clear();
    // The count after filtering but before merging; the label reports it.
    int before = visibleGames.size();
    // Grouping applies only with the group setting on, no search text and grid view.
    if (prefs(game1).getBoolean("group", true) && searchQuery.isEmpty() && !isListView()) {
      java.util.LinkedHashMap<String, ArrayList<GameEntry>> grouped =
          new java.util.LinkedHashMap<>();
      for (GameEntry entry : visibleGames) {
        // Entries marked ungrouped are keyed by their own entry key. All others are keyed by platform
        // plus the lowercased base title with separators removed, so "Emerald_v1.1" and "emerald"
        // on the same platform share one cell.
        String key =
            isUngrouped(game1, entry.key)
                ? "#" + entry.key
                : entry.platform + "|" + baseTitle(entry.label)
                    .toLowerCase(Locale.ROOT)
                    .replaceAll("[\\s_\\-.·]+", "");
        ArrayList<GameEntry> list = grouped.get(key);
        if (list == null) grouped.put(key, list = new ArrayList<>());
        list.add(entry);
      }
      visibleGames.clear();
      // LinkedHashMap keeps first-appearance order, so each series takes the sorted position of
      // its first member, and that member becomes the visible cell and the mergedGroups key.
      for (ArrayList<GameEntry> list : grouped.values()) {
        visibleGames.add(list.get(0));
        if (list.size() > 1) mergedGroups.put(list.get(0).key, list);
      }
    }
    int merged = mergedGroups.size();
    android.widget.TextView label = countLabel;
    // With 12 filtered entries, 2 merged series and 20 games in the library, the label reads "12 款
    // · 2 个系列已合并 · 共 20 款".
    if (label != null) {
      label.setText(
          before
              + " 款"
              + (merged > 0 ? " · " + merged + " 个系列已合并" : "")
              + (before < RomLibrary.getGames().size() ? " · 共 " + RomLibrary.getGames().size() + " 款" : ""));
    }
  }

  public SaveSlotAdapter adapter;
  public TextView countLabel;

  public final String currentPlatform() {
    return prefs(game).getString("platform", "all");
  }

  /**
   * Besides hiding the soft keyboard, it clears focus and hides the system UI again.
   */
  public final void hideKeyboard(View v) {
    android.view.inputmethod.InputMethodManager imm =
        (android.view.inputmethod.InputMethodManager)
            game.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    v.clearFocus();
    game.hideSystemUi();
  }

  @SuppressWarnings("DuplicateExpressions")
  public final void showImportMenu() {
    // Each option hands off to GameActionTask, with codes 22 and 23.
    BottomSheetDialog sheet =
        new BottomSheetDialog(game, "导入游戏", "支持 .gba / .gb / .gbc 和 .zip，不限制导入容量");
    sheet.addOption(
        "＋", "选择游戏文件", "可以一次多选", 0xFFF3EFE4, new GameActionTask(game, 22));
    sheet.addOption(
        "▤",
        "扫描文件夹",
        "记住这个文件夹，以后放进去的新游戏自动加入（最多 1000 款）",
        0xFFF3EFE4,
        new GameActionTask(game, 23));
    sheet.show();
  }

  /** 从卡片启动游戏：播放开场转场后再进入；关闭动画时直接启动。 */
  public final void startGame(GameCoverView cover, int id) {
    if (!transitioning) {
      Game game1 = game;
      // Nothing happens while the game is running or when no cover is given; reduced-motion mode
      // launches straight away without setting transitioning.
      if (!game1.running && cover != null) {
        if (UiHelper.isReduceMotion(game1)) {
          game1.launchGame(id, true);
          return;
        }
        transitioning = true;
        // Frame style 9 together with layout 7 uses a full-screen CoverView and a pre-draw
        // snapshot listener instead of the card transition.
        if (ThemeView.readFrameStyle(game1) == 9 && TouchPadView.layoutOf(game1.settings) == 7) {
          FrameLayout root = overlay;
          LaunchAction launch = new LaunchAction(this, id, 0);
          CoverView transition = new CoverView(game1);
          root.addView(transition, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
          transition.setClickable(true);
          transition.getViewTreeObserver().addOnPreDrawListener(
              new PreDrawSnapshot(transition, cover, root, launch));
          return;
        }
        // Builds a dim layer, a card frame and an empty content layer stacked in one clickable
        // container, so touches do not reach the library underneath.
        FrameLayout container = new FrameLayout(game1);
        container.setClickable(true);
        View dim = new View(game1);
        dim.setBackgroundColor(0xD905080C);
        dim.setAlpha(0f);
        container.addView(dim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        GooseCardView frame = new GooseCardView(game1);
        // GBA covers use an aspect ratio of 1.5; every other platform uses 0.8769231.
        frame.aspectRatio = "gba".equals(cover.platform) ? 1.5f : 0.8769231f;
        container.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout content = new FrameLayout(game1);
        container.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dim.animate()
            .alpha(1f)
            .setDuration(UiHelper.getAnimDuration(game1, 220))
            .setInterpolator(UiHelper.DECELERATE_INTERPOLATOR)
            .start();
        // The rest of the transition runs in the pre-draw listener, once the container has been
        // laid out.
        container.getViewTreeObserver().addOnPreDrawListener(
            new PreDrawLayoutListener(this, frame, container, content, cover, id));
      }
    }
  }
}
