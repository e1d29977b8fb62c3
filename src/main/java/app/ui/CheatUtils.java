/*
 * Static helpers behind the in-game pause menu and its sub-sheets (save slots, cheats, RAM search,
 * layout, GBA save type, save management), plus the file formats those screens depend on. A save
 * state comes from Game.snapshot and is signed with an HMAC from quickStateMac that mixes in the
 * ROM, the slot and the editor flag. It is then written through AtomicFile with an fsync; on the
 * way back it is length-checked, MAC-checked and passed through adaptSnapshot before Game.restore
 * or a caller uses it. The static memorySearch holds one search session (snapshot, candidate
 * offsets, round, width) that showMemorySearch, startSearch, filterSearch and the candidate
 * dialogs share, and startSearch must run before filterSearch because filtering compares against
 * the stored snapshot. Other paths import battery saves and .sgslot documents, detect a ROM's save
 * type by scanning for markers, verify patch components and decrypt packaged ROMs block by block.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.security.keystore.KeyGenParameterSpec;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;
import cn.goose.soulgold.VaultKeyProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheatUtils {
    /**
     * detectSaveType clears this at the start of every call and sets it only after a completed
     * scan, so it reflects the most recent ROM scanned. It stays false for non-GBA ROMs and when
     * the scan throws. Because it is volatile, a read on another thread sees the latest write.
     */
    public static volatile boolean gsSignatureFound;
    /**
     * The one memory-search session shared by all search dialogs. showMemorySearch replaces it
     * when it is null or belongs to another game id. showCandidateAddresses, showAddressActions
     * and showSearchDialog read it without a null check, so they need showMemorySearch to have run
     * first.
     */
    public static MemorySearch memorySearch;
    public static final String[] nativeLibraries = {"libsgcore.so", "libsgmusic.so", "libsgplay.so", "librocketcore.so", "librocketmusic.so", "libindependentcore.so", "libindependentmusic.so"};

    /**
     * keyName indexes this directly by key code for codes 0 to 9, so codes 0 to 3 produce an empty
     * label.
     */
    public static final String[] keyLabels = {"", "", "", "", "A 键", "B 键", "L 键", "R 键", "SELECT", "START"};

    public static final String[] layoutNames = {"舒适竖屏", "沉浸横屏", "经典掌机"};
    public static final String[] layoutDescriptions = {"上方画面、下方大按键，适合长时间触屏操作", "画面放到最大、按键少遮挡，接手柄也合适", "保留掌机外壳和边框，收藏感更强"};
    /**
     * Parallel to saveTypeLabels: the same index gives an id and its label. saveTypeLabel and
     * showSaveTypeMenu loop with a literal bound of 7, so both arrays and those loops must change
     * together. Index 0, auto, is the fallback label.
     */
    public static final String[] saveTypeIds = {"auto", "sram", "flash64k", "flash128k", "eeprom8k", "eeprom512b", "sram64k"};
    public static final String[] saveTypeLabels = {"自动检测", "SRAM 32KB", "Flash 64KB（512Kbit）", "Flash 128KB（1Mbit）", "EEPROM 8KB", "EEPROM 512B", "SRAM 64KB"};

    /** Pauses the core, takes a snapshot and copies out the RAM regions used by the memory search. */
    public static byte[] snapshotMemory(Game game) {
        // Returns null when no game is running, when the core does not go idle within the wait, or
        // when a region runs past the snapshot. game.paused stays true after this returns; nothing
        // here resumes play.
        byte[] bArrSnapshot;
        if (game.inGame) {
            // Sets paused, then polls every 5 ms for up to 600 ms until game.coreIdle becomes
            // true; an interrupt ends the wait early. If the flag never turns true, no snapshot is
            // taken and null is returned.
            game.paused = true;
            long deadline = System.currentTimeMillis() + 600L;
            while (!game.coreIdle && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException unused) {
                    break;
                }
            }
            if (game.coreIdle) {
                bArrSnapshot = Game.snapshot();
            } else {
                bArrSnapshot = null;
            }
        } else {
            bArrSnapshot = null;
        }
        if (bArrSnapshot == null) {
            return null;
        }
        // Regions are copied back to back in the order memoryRegions lists them. cheatAddress
        // walks them in that same order to turn a buffer offset back into a bus address. For a GBA
        // snapshot the result is 262144 + 32768 = 294912 bytes, and the second region starts at
        // offset 262144.
        int[][] regions = memoryRegions(game, bArrSnapshot.length);
        int total = 0;
        for (int[] iArr : regions) {
            total += iArr[1];
        }
        byte[] bArr = new byte[total];
        int i = 0;
        for (int[] iArr : regions) {
            int start = iArr[0];
            int size = iArr[1];
            // A region that does not fit discards the whole result rather than returning a partial
            // copy. A GBA snapshot shorter than 397312 bytes gets no regions at all, so total
            // stays 0 and an empty array, not null, is returned.
            if (start + size > bArrSnapshot.length) {
                return null;
            }
            System.arraycopy(bArrSnapshot, start, bArr, i, size);
            i += iArr[1];
        }
        return bArr;
    }

    /**
     * Text size 12 on a rounded ripple background, clickable and focusable; primary only changes
     * the text color.
     */
    public static TextView makeButton(Game game, String text, boolean primary) {
        TextView button = UiHelper.createTextView(game, text, 12.0f, primary ? -875718 : -790556, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, UiHelper.dp(game, 6.0f), 0, UiHelper.dp(game, 6.0f));
        button.setBackground(UiHelper.rippleBackground(UiHelper.roundRect(-14669000, 8.0f, game), game, 8.0f));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    public static String keyName(int i) {
        // Code -10 names the direction pad, codes 0 to 9 index keyLabels, and any other code falls
        // back to a generic key label.
        return i == -10 ? "方向键" : (i >= 0 && i < 10) ? keyLabels[i] : "按键";
    }

    public static String saveTypeLabel(String str) {
        // Unknown ids, including null, fall through to the first label, the automatic choice,
        // because the comparison is saveTypeIds[i].equals(str).
        for (int i = 0; i < 7; i++) {
            if (saveTypeIds[i].equals(str)) {
                return saveTypeLabels[i];
            }
        }
        return saveTypeLabels[0];
    }

    /** Reads a battery save and fits it to the size the game expects. */
    public static byte[] readArchive(int romIndex, InputStream inputStream) throws IOException {
        // The whole file is buffered in memory. The size check runs after each write, so up to 4
        // MiB plus one 32 KiB read can be held before the import is refused.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(524288);
        byte[] buffer = new byte[32768];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, read);
            if (byteArrayOutputStream.size() > 4194304) {
                throw new IOException("文件过大，这不是 GBA 电池存档");
            }
        }
        byte[] data = byteArrayOutputStream.toByteArray();
        int length = data.length;
        int saveSize = Game.saveSize(romIndex);
        // A file that starts with the two characters of a JSON object opening, as exportSlot
        // produces, is a portable .sgslot document. It is turned away with a message pointing to
        // the other import path.
        if (length > 8 && data[0] == 123 && data[1] == 34) {
            throw new IOException("这是便捷存档 .sgslot，请用首页的“便捷存档管理”导入");
        }
        // A 131088-byte file has remainder 16 and is treated as 131072 bytes. An 8208-byte file is
        // kept whole because files of 64 KiB or less are never trimmed. A remainder above 512 also
        // keeps the full length.
        int remainder = length % 4096;
        // Drop a small trailer (e.g. an emulator footer) from large saves
        int trimmedLength = (remainder == 0 || remainder > 512 || length <= 65536) ? length : length - remainder;
        byte[] save = new byte[saveSize];
        // Bytes the file does not cover stay 0xFF, so a shorter save is padded rather than
        // zero-filled.
        Arrays.fill(save, (byte) -1);
        if (trimmedLength == saveSize) {
            System.arraycopy(data, 0, save, 0, saveSize);
            return save;
        }
        // A longer file is accepted only if every byte past saveSize is 0x00 or 0xFF. For example,
        // a 128 KiB file for a 64 KiB save loads if its second half is blank; any other byte there
        // raises the size-mismatch error.
        if (trimmedLength > saveSize) {
            for (int pos = saveSize; pos < trimmedLength; pos++) {
                if (data[pos] != -1 && data[pos] != 0) {
                    throw new IOException("存档大小为 " + (trimmedLength / 1024) + " KB，与" + Game.titleOf(romIndex) + "（" + (saveSize / 1024) + " KB）不匹配");
                }
            }
            System.arraycopy(data, 0, save, 0, saveSize);
            return save;
        }
        // A shorter file is copied as-is only for library ROMs with a non-empty file. Built-in
        // games need an exact size, with two exceptions. Indexes 6 and up also accept exactly 128
        // KiB when their save is larger than that. Indexes 0 and 1 get a dedicated message for a
        // 128 KiB file. The final message reports the untrimmed length.
        if (!Game.isLibraryRom(romIndex) || trimmedLength <= 0) {
            if (romIndex >= 6 && trimmedLength == 131072) {
                System.arraycopy(data, 0, save, 0, trimmedLength);
                return save;
            }
            if (romIndex < 2 && trimmedLength == 131072) {
                throw new IOException("灵魂金使用 512 KB 存档，这个 128 KB 文件不完整。请在原模拟器里把存档类型设为 Flash 512K 或使用完整存档。");
            }
            throw new IOException("存档大小为 " + (data.length / 1024) + " KB，" + Game.titleOf(romIndex) + "需要 " + (saveSize / 1024) + " KB");
        }
        System.arraycopy(data, 0, save, 0, trimmedLength);
        return save;
    }

    public static TextView makeHint(Game game, String str) {
        TextView hint = UiHelper.createTextView(game, str, 13.0f, -10061942, false);
        hint.setPadding(UiHelper.dp(game, 14.0f), UiHelper.dp(game, 4.0f), UiHelper.dp(game, 14.0f), UiHelper.dp(game, 8.0f));
        return hint;
    }

    /**
     * Pauses and resets the game, then builds the sheet top to bottom. First comes a row of quick
     * actions, then a horizontally scrolling row of slot cards. After that come options for
     * cheats, memory search, save type, a key-fit suggestion, undo, layout, settings, save
     * management, SAV export and returning to the library. zArr is a single boolean shared by
     * reference between the dismiss action and every listener created here, so an option can
     * change it before the sheet is dismissed.
     */
    public static void showPauseMenu(Game game) {
        game.paused = true;
        game.resetGameState();
        String platform = Game.isLibraryRom(game.romIndex) ? RomLibrary.platformLabel(RomLibrary.getPlatform(game.romIndex)) : "GBA";
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(game, Game.titleOf(game.romIndex), "\u5df2\u6682\u505c \u00b7 " + platform + " \u00b7 " + getLayoutName(game));
        boolean[] zArr = {false};
        bottomSheetDialog.dismissAction = new PauseMenuAction(zArr, game, 0);
        LinearLayout linearLayoutCreateHorizontalLayout = UiHelper.createHorizontalLayout(game);
        linearLayoutCreateHorizontalLayout.setPadding(UiHelper.dp(game, 8.0f), UiHelper.dp(game, 4.0f), UiHelper.dp(game, 8.0f), UiHelper.dp(game, 8.0f));
        linearLayoutCreateHorizontalLayout.addView(makeMenuItem(game, "\u25b6", "\u7ee7\u7eed\u6e38\u620f", true, new SimpleActionListener(bottomSheetDialog, 0)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
        linearLayoutCreateHorizontalLayout.addView(makeMenuItem(game, "\u21e9", "\u5feb\u901f\u4fdd\u5b58", false, new QuickSlotAction(bottomSheetDialog, game, 2)), makeMarginParams(game));
        linearLayoutCreateHorizontalLayout.addView(makeMenuItem(game, "\u21e7", "\u5feb\u901f\u8bfb\u53d6", false, new QuickSlotAction(game, bottomSheetDialog)), makeMarginParams(game));
        if (game.recorder != null) {
            linearLayoutCreateHorizontalLayout.addView(makeMenuItem(game, "\u25a0", "\u505c\u6b62\u5f55\u5c4f", false, new QuickSlotAction(bottomSheetDialog, game, 1)), makeMarginParams(game));
        } else {
            LinearLayout linearLayoutMakeActionButton = makeMenuItem(game, "\u25c9", "\u622a\u56fe", false, new ActionClickListener2(zArr, bottomSheetDialog, game, 3));
            // makeMenuItem adds the icon at child 0 and the label at child 1. If that structure
            // changes, the guard yields null instead of throwing, and HoldTouchListener then gets
            // no label.
            TextView textView = linearLayoutMakeActionButton.getChildCount() > 1 && linearLayoutMakeActionButton.getChildAt(1) instanceof TextView
                    ? (TextView) linearLayoutMakeActionButton.getChildAt(1) : null;
            // These one-element arrays give FrameDrawable and HoldTouchListener shared mutable
            // cells for the hold progress, the pressed state and the running animator, so both
            // objects read and write the same values.
            float[] fArr = {0.0f};
            boolean[] zArr2 = {false};
            ValueAnimator[] valueAnimatorArr = {null};
            FrameDrawable frameDrawable = new FrameDrawable(fArr, game);
            linearLayoutMakeActionButton.setForeground(frameDrawable);
            linearLayoutMakeActionButton.setOnTouchListener(new HoldTouchListener(zArr2, fArr, valueAnimatorArr, frameDrawable, textView, zArr, bottomSheetDialog, game));
            linearLayoutCreateHorizontalLayout.addView(linearLayoutMakeActionButton, makeMarginParams(game));
        }
        bottomSheetDialog.addRow(linearLayoutCreateHorizontalLayout);
        TextView textViewCreateTextView = UiHelper.createTextView(game,
                "\u5373\u65f6\u5b58\u6863 \u00b7 \u753b\u9762 + \u8fdb\u5ea6\uff08\u548c\u6e38\u620f\u5185 SAV \u5b58\u6863\u5206\u5f00\uff09\u00b7 \u957f\u6309\u62d6\u52a8\u8c03\u6574\u987a\u5e8f",
                13.0f, -6970445, false);
        textViewCreateTextView.setPadding(UiHelper.dp(game, 14.0f), UiHelper.dp(game, 6.0f), UiHelper.dp(game, 14.0f), UiHelper.dp(game, 6.0f));
        bottomSheetDialog.addRow(textViewCreateTextView);
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(game);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        DragReorderLayout dragReorderLayout = new DragReorderLayout(game, false);
        dragReorderLayout.setGravity(Gravity.TOP);
        dragReorderLayout.setPadding(UiHelper.dp(game, 10.0f), UiHelper.dp(game, 4.0f), UiHelper.dp(game, 10.0f), UiHelper.dp(game, 6.0f));
        dragReorderLayout.orderListener = new SettingValueListener(game, 6);
        // Cards follow the saved slot order. Slot 0 is titled as the quick save and the others by
        // number. hasSave is checked once per card, so the menu shows the files as they were when
        // it opened.
        for (int slot : getSlotOrder(game, game.romIndex)) {
            boolean hasSave = hasSlotSave(game, slot);
            File file = slotFile(game, game.romIndex, slot);
            LinearLayout card = UiHelper.createVerticalLayout(game);
            card.setPadding(UiHelper.dp(game, 4.0f), UiHelper.dp(game, 4.0f), UiHelper.dp(game, 4.0f), UiHelper.dp(game, 4.0f));
            ImageView imageView = new ImageView(game);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackground(UiHelper.roundRect(-16316148, 8.0f, game));
            imageView.setClipToOutline(true);
            if (hasSave) {
                // The thumbnail is the .png that saveOrLoadSlot writes next to the slot file. If
                // it is missing or fails to decode, the image keeps only its dark rounded
                // background.
                Bitmap bitmapDecodeThumbnail = GameLibraryView.loadScaledBitmap(new File(file + ".png"), 240);
                if (bitmapDecodeThumbnail != null) {
                    imageView.setImageBitmap(bitmapDecodeThumbnail);
                }
            }
            card.addView(new RoundedFrameLayout(game, imageView), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dp(game, 76.0f)));
            TextView title = UiHelper.createTextView(game, slot == 0 ? "\u5feb\u901f\u5b58\u6863" : "\u69fd " + slot, 13.0f, -790556, true);
            title.setPadding(UiHelper.dp(game, 2.0f), UiHelper.dp(game, 4.0f), 0, 0);
            card.addView(title);
            // The time shown is the later modification time of the slot file and its .bak,
            // formatted as MM-dd HH:mm with Locale.ROOT.
            String time = hasSave ? new SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(new Date(latestSaveTime(file))) : "\u7a7a\u69fd";
            TextView timeView = UiHelper.createTextView(game, time, 11.0f, -6970445, false);
            timeView.setPadding(UiHelper.dp(game, 2.0f), 0, 0, UiHelper.dp(game, 4.0f));
            card.addView(timeView);
            LinearLayout buttons = UiHelper.createHorizontalLayout(game);
            TextView saveButton = makeButton(game, "\u4fdd\u5b58", true);
            TextView loadButton = makeButton(game, "\u8bfb\u53d6", false);
            buttons.addView(saveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            layoutParams.leftMargin = UiHelper.dp(game, 4.0f);
            buttons.addView(loadButton, layoutParams);
            card.addView(buttons);
            // An empty slot keeps a visible load button, but it is disabled and dimmed. Saving
            // stays available for every slot.
            loadButton.setEnabled(hasSave);
            loadButton.setAlpha(hasSave ? 1.0f : 0.35f);
            saveButton.setOnClickListener(new ArchiveSlotListener(bottomSheetDialog, game, slot, hasSave));
            loadButton.setOnClickListener(new ArchiveSlotListener(hasSave, game, slot, bottomSheetDialog));
            card.setContentDescription(Game.slotLabel(slot) + (hasSave ? "\uff0c" + timeView.getText() : "\uff0c\u7a7a\u69fd"));
            // The tag carries the slot number so a reordered card can be mapped back to its slot.
            card.setTag(slot);
            dragReorderLayout.addView(card, new LinearLayout.LayoutParams(UiHelper.dp(game, 128.0f), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        horizontalScrollView.addView(dragReorderLayout);
        bottomSheetDialog.addRow(horizontalScrollView);
        bottomSheetDialog.addDivider();
        // The cheat list is stored as a JSON array string in the game's settings. A missing key
        // gives an empty array, and any parse failure leaves the count at 0; both show the
        // add-cheat hint instead of a count.
        int length = 0;
        try {
            length = new JSONArray(game.settings.getString(Game.cheatsKey(game.romIndex), "[]")).length();
        } catch (Exception unused) {
        }
        bottomSheetDialog.addOption("\u2726", "\u91d1\u624b\u6307", length == 0 ? "\u6dfb\u52a0\u4f5c\u5f0a\u7801" : length + " \u6761", -790556,
                new PauseMenuAction(zArr, game, 1));
        bottomSheetDialog.addOption("\u2315", "\u5185\u5b58\u641c\u7d22",
                "\u67e5\u627e\u6570\u503c\u3001\u6bd4\u8f83\u53d8\u5316\u3001\u751f\u6210\u5e76\u4fdd\u5b58\u91d1\u624b\u6307\u7801",
                -790556, new PauseMenuAction(zArr, game, 2));
        // The save-type choice appears only for library ROMs whose platform is gba.
        if (Game.isLibraryRom(game.romIndex) && "gba".equals(RomLibrary.getPlatform(game.romIndex))) {
            bottomSheetDialog.addOption("\u25a3", "GBA \u5b58\u6863\u7c7b\u578b",
                    saveTypeLabel(getSaveType(game, RomLibrary.getKey(game.romIndex))) + " \u00b7 \u4e0b\u6b21\u542f\u52a8\u751f\u6548", -790556,
                    new PauseMenuAction(zArr, game, 3));
        }
        // Picks at most one key to suggest. An entry needs at least 10 misses and a miss ratio of
        // at least 0.08. For a key with hits 90 and misses 20, presses is 110 and the ratio is
        // about 0.18.
        ViewState suggestedKeyA = null;
        TouchPadView touchPadView = game.touchPad;
        if (touchPadView != null) {
            float bestRatio = 0.0f;
            for (Object item : touchPadView.hitStats.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                float[] value = (float[]) entry.getValue();
                float hits = value[0];
                float misses = value[1];
                float presses = hits + misses;
                if (!(misses < 10.0f) && !(presses <= 0.0f)) {
                    float ratio = misses / presses;
                    // bestRatio is the highest ratio of qualifying keys so far, and it rises even
                    // when that key has nothing to suggest. A later key needs a strictly higher
                    // ratio to replace the suggestion.
                    if (ratio < 0.08f || ratio <= bestRatio) {
                        continue;
                    }
                    ViewState suggestedKey = new ViewState();
                    suggestedKey.count = (Integer) entry.getKey();
                    suggestedKey.index = Math.round(value[1]);
                    suggestedKey.total = Math.round(presses);
                    int code = suggestedKey.count;
                    // Code -10 uses the first key. Any other code goes through findKey, which also
                    // falls back to the first key when no code matches.
                    int size = (code == -10 ? (KeyEntry) touchPadView.keys.get(0) : findKey(touchPadView, code)).sizePercent;
                    // Keys smaller than 170 get enlarged by up to 15%
                    float scale;
                    // For size 150, (170 - 150) / 150 is about 0.133, below the cap, so the title
                    // reads 13%. For size 100 the quotient is 0.7 and the 0.15 cap applies.
                    if (size >= 170) {
                        scale = 0.0f;
                    } else {
                        float sizeF = size;
                        scale = Math.min(0.15f, (170.0f - sizeF) / sizeF);
                    }
                    suggestedKey.scale = scale;
                    // value[2] and value[3] are each divided by misses, halved, clamped to ±0.04
                    // and zeroed below 0.004. With misses 20 and value[2] = -1.2, -1.2 / 20 is
                    // -0.06, halved to -0.03, which gives a leftward nudge. value[3] = 0.04 gives
                    // 0.001, which is dropped.
                    float dx = value[2];
                    float dy = value[3] / misses;
                    suggestedKey.offsetX = Math.max(-0.04f, Math.min(0.04f, dx / misses * 0.5f));
                    suggestedKey.offsetY = Math.max(-0.04f, Math.min(0.04f, dy * 0.5f));
                    if (Math.abs(suggestedKey.offsetX) < 0.004f) {
                        suggestedKey.offsetX = 0.0f;
                    }
                    if (Math.abs(suggestedKey.offsetY) < 0.004f) {
                        suggestedKey.offsetY = 0.0f;
                    }
                    if (suggestedKey.scale != 0.0f || suggestedKey.offsetX != 0.0f || suggestedKey.offsetY != 0.0f) {
                        StringBuilder sb = new StringBuilder();
                        if (suggestedKey.scale > 0.0f) {
                            sb.append("\u653e\u5927 ");
                            sb.append(Math.round(suggestedKey.scale * 100.0f));
                            sb.append("%");
                        }
                        StringBuilder sb2 = new StringBuilder();
                        float offsetY = suggestedKey.offsetY;
                        // The vertical word is appended before the horizontal one. When both are
                        // present the two characters are swapped so the horizontal one comes
                        // first; up plus right becomes right then up.
                        sb2.append(offsetY < 0.0f ? "\u4e0a" : offsetY > 0.0f ? "\u4e0b" : "");
                        float offsetX = suggestedKey.offsetX;
                        sb2.append(offsetX < 0.0f ? "\u5de6" : offsetX > 0.0f ? "\u53f3" : "");
                        String string = sb2.toString();
                        if (!string.isEmpty()) {
                            if (sb.length() > 0) {
                                sb.append("\uff0c");
                            }
                            sb.append("\u5f80");
                            if (string.length() == 2) {
                                string = "" + string.charAt(1) + string.charAt(0);
                            }
                            sb.append(string);
                            sb.append("\u632a\u4e00\u70b9");
                        }
                        suggestedKey.title = sb.toString();
                        suggestedKeyA = suggestedKey;
                    }
                    bestRatio = ratio;
                }
            }
        }
        // The subtitle quotes misses over presses and the proposed change. CaptureCallback
        // receives the chosen suggestion together with the shared flag.
        if (suggestedKeyA != null) {
            bottomSheetDialog.addOption("\u25ce", "\u6309\u952e\u5efa\u8bae\uff1a" + keyName(suggestedKeyA.count) + "\u7ecf\u5e38\u6309\u504f",
                    "\u6309\u504f " + suggestedKeyA.index + " / " + suggestedKeyA.total + " \u6b21 \u00b7 \u9884\u89c8" + suggestedKeyA.title
                    + "\uff0c\u786e\u8ba4\u540e\u624d\u4f1a\u4fee\u6539", -875718, new CaptureCallback(zArr, game, suggestedKeyA));
        }
        // Undo is offered only when the settings hold a value under the touch pad's padUndo key.
        if (touchPadView != null && game.settings.contains(touchPadView.prefKey("padUndo"))) {
            bottomSheetDialog.addOption("\u21b6", "\u64a4\u9500\u4e0a\u6b21\u6309\u952e\u8c03\u6574", null, -790556, new GameActionTask(game, 26));
        }
        bottomSheetDialog.addOption("\u25a4", "\u5e03\u5c40",
                getLayoutName(game) + " \u00b7 \u8212\u9002\u7ad6\u5c4f / \u6c89\u6d78\u6a2a\u5c4f / \u7ecf\u5178\u638c\u673a",
                -790556, new PauseMenuAction(zArr, game, 4));
        bottomSheetDialog.addOption("\u2699", "\u8bbe\u7f6e",
                "\u753b\u9762\u3001\u6309\u952e\u3001\u5feb\u8fdb\u65b9\u5f0f\u53ea\u5bf9\u8fd9\u6b3e\u6e38\u620f\u751f\u6548\uff0c\u53ef\u6062\u590d\u9ed8\u8ba4",
                -790556, new PauseMenuAction(zArr, game, 5));
        bottomSheetDialog.addOption("\u25a4", "\u5b58\u6863\u7ba1\u7406",
                "\u5355\u72ec\u5220\u9664\u5373\u65f6\u5b58\u6863\uff1b\u6e38\u620f\u5185\u5b58\u6863\u8981\u56de\u5230\u6e38\u620f\u5e93\u518d\u5220",
                -790556, new PauseMenuAction(zArr, game, 6));
        bottomSheetDialog.addOption("\u21e1", "\u5bfc\u51fa\u6e38\u620f\u5185\u5b58\u6863\uff08SAV\uff09",
                "\u6e38\u620f\u91cc\u201c\u8bb0\u5f55\u201d\u4fdd\u5b58\u7684\u8fdb\u5ea6\uff0c\u53ef\u5728\u5176\u4ed6\u6a21\u62df\u5668\u4f7f\u7528",
                -790556, new PauseMenuAction(zArr, game, 7));
        bottomSheetDialog.addOption("\u2302", "\u8fd4\u56de\u6e38\u620f\u5e93",
                "\u4f1a\u81ea\u52a8\u4fdd\u5b58\u73b0\u5728\u7684\u753b\u9762\uff0c\u4e0b\u6b21\u53ef\u4ee5\u7ee7\u7eed",
                -790556, new PauseMenuAction(zArr, game, 8));
        bottomSheetDialog.show();
    }

    public static void showSaveTypeMenu(Game game, int romIndex) {
        // Only a running game is paused and reset, because the sheet can also open for a ROM that
        // is not being played.
        boolean wasInGame = game.inGame;
        if (wasInGame) {
            game.paused = true;
            game.resetGameState();
        }
        String key = RomLibrary.getKey(romIndex);
        String current = getSaveType(game, key);
        // The value stored under detected.<key> is turned into display text for the known ids. Any
        // other stored value is shown as-is.
        String detected = GameLibraryView.prefs(game).getString("detected." + key, null);
        if (detected != null) {
            switch (detected) {
                case "eeprom":
                    detected = "EEPROM";
                    break;
                case "flash128k":
                    detected = "Flash 128KB";
                    break;
                case "none":
                    detected = "\u672a\u627e\u5230\u6807\u8bc6";
                    break;
                case "sram":
                    detected = "SRAM";
                    break;
                case "flash64k":
                    detected = "Flash 64KB";
                    break;
                default:
                    break;
            }
        }
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(game, "GBA \u5b58\u6863\u7c7b\u578b",
                Game.titleOf(romIndex)
                + " \u00b7 \u4e0b\u6b21\u542f\u52a8\u6e38\u620f\u751f\u6548\uff1b\u4e0e\u5373\u65f6\u5b58\u6863\u5206\u5f00"
                + (detected == null ? "" : "\nROM \u91cc\u68c0\u6d4b\u5230\uff1a".concat(detected)));
        // GameActionTask2 receives wasInGame, since the game was only paused here if it was
        // running.
        bottomSheetDialog.dismissAction = new GameActionTask2(3, game, wasInGame);
        // One option per save type. The current one gets a check mark and the accent color, and
        // only auto and flash128k carry a description. Each ActionTask receives both the chosen id
        // and the current one.
        for (int i = 0; i < 7; i++) {
            String id = saveTypeIds[i];
            String description = i == 0
                    ? "\u6309\u6e38\u620f\u4ee3\u7801\u548c ROM \u91cc\u7684\u5b58\u6863\u6807\u8bc6\u81ea\u52a8\u9009\u62e9"
                    : "flash128k".equals(id)
                    ? "\u65e7\u7248\u7eff\u5b9d\u77f3\u6539\u7248\u53ef\u5c1d\u8bd5\u6b64\u9879\uff1b\u4e0d\u80fd\u4fdd\u8bc1\u4fee\u590d\u6240\u6709\u5b58\u6863\u9519\u8bef"
                    : null;
            bottomSheetDialog.addOption(id.equals(current) ? "\u2713" : "", saveTypeLabels[i], description,
                    id.equals(current) ? -875718 : -790556, new ActionTask(id, current, game, romIndex, 3));
        }
        bottomSheetDialog.show();
    }

    public static void showMemorySearch(Game game) {
        // A session is reused only while it belongs to the same game id. Otherwise a fresh one
        // starts at round 0 with 16-bit values (width 2).
        String id = Game.idOf(game.romIndex);
        MemorySearch pixelBuffer = memorySearch;
        if (pixelBuffer == null || !id.equals(pixelBuffer.gameId)) {
            MemorySearch fresh = new MemorySearch();
            fresh.valueWidth = 2;
            memorySearch = fresh;
            fresh.gameId = id;
        }
        MemorySearch search = memorySearch;
        InputDialogBuilder inputDialogBuilder = new InputDialogBuilder(game, "\u5185\u5b58\u641c\u7d22",
                "\u4ec5\u672c\u6e38\u620f RAM"
                + (isGameBoyMode(game) ? "\uff08C000\uff5eDFFF\uff09" : "\uff08EWRAM + IWRAM\uff09")
                + " \u00b7 8/16/32 \u4f4d\u65e0\u7b26\u53f7\u6570 \u00b7 \u5341\u8fdb\u5236\u6216 0x \u5341\u516d\u8fdb\u5236");
        BottomSheetDialog dialog = inputDialogBuilder.dialog;
        // Round 0 offers only the three start buttons, for widths of 1, 2 or 4 bytes, labelled as
        // 8, 16 and 32 bits. Later rounds show the candidate count and the filters.
        if (search.round == 0) {
            int[] widths = {1, 2, 4};
            for (int i = 0; i < 3; i++) {
                int width = widths[i];
                inputDialogBuilder.addButton("\u5f00\u59cb " + width * 8 + " \u4f4d\u641c\u7d22",
                        width == 1 ? "0\uff5e255\uff0c\u9002\u5408\u7b49\u7ea7\u3001\u9053\u5177\u6570\u91cf"
                        : width == 2 ? "0\uff5e65535\uff0c\u9002\u5408\u91d1\u94b1\u3001\u4f53\u529b"
                        : "\u66f4\u5927\u7684\u6570\u503c", new GameTask(game, width, 0));
            }
        } else {
            int candidates;
            // Before the first filter every aligned position is a candidate, so the count is
            // snapshot length / width. For GBA at 16 bits that is 294912 / 2 = 147456.
            if (search.tracksAll) {
                candidates = search.snapshot.length / search.valueWidth;
            } else {
                candidates = search.candidates == null ? 0 : search.candidates.length;
            }
            TextView textView = UiHelper.createTextView(game,
                    "\u7b2c " + search.round + " \u8f6e \u00b7 \u5f53\u524d\u5019\u9009 " + candidates + " \u4e2a \u00b7 "
                    + search.valueWidth * 8 + " \u4f4d", 15.0f, -875718, true);
            textView.setPadding(UiHelper.dp(game, 12.0f), UiHelper.dp(game, 4.0f), UiHelper.dp(game, 12.0f), 0);
            dialog.addRow(textView);
            EditText editText = inputDialogBuilder.createInputField("\u5f53\u524d\u6570\u503c\uff0c\u4f8b\u5982 100 \u6216 0x64", null);
            inputDialogBuilder.addButton("\u6309\u5f53\u524d\u6570\u503c\u7b5b\u9009", null, new CaptureCallback(editText, search, game, 0));
            String[] labels = {"\u6570\u503c\u589e\u52a0", "\u6570\u503c\u51cf\u5c11", "\u6570\u503c\u53d8\u5316", "\u6570\u503c\u4e0d\u53d8"};
            // Each mode number matches filterSearch: increased is 1, decreased 2, changed 4
            // (handled by its default branch) and unchanged 3. The label order differs from the
            // numbers.
            int[] modes = {1, 2, 4, 3};
            for (int i = 0; i < 4; i++) {
                inputDialogBuilder.addButton(labels[i], "\u4e0e\u4e0a\u4e00\u6b21\u641c\u7d22\u65f6\u6bd4\u8f83", new ApplyTask(game, search, modes[i]));
            }
            // Listing needs an explicit candidate array, so it is hidden while every position is
            // still tracked and when the list is empty. Above 50 entries, the hint says only the
            // first 50 are shown.
            if (!search.tracksAll) {
                int[] pixels = search.candidates;
                if (pixels != null && pixels.length > 0) {
                    inputDialogBuilder.addButton("\u67e5\u770b\u5019\u9009\u5730\u5740",
                            pixels.length > 50
                            ? "\u663e\u793a\u524d 50 \u4e2a\uff0c\u7ee7\u7eed\u7b5b\u9009\u53ef\u4ee5\u7f29\u5c0f\u8303\u56f4"
                            : search.candidates.length + " \u4e2a", new GameActionTask(game, 1));
                }
            }
            inputDialogBuilder.addButton("\u91cd\u65b0\u5f00\u59cb", null, new ActionRunnable(search, game, 0));
        }
        inputDialogBuilder.dialog.addOption("\u25b6", "\u8fd4\u56de\u6e38\u620f\u89c2\u5bdf\u6570\u503c\u53d8\u5316",
                "\u8ba9\u6e38\u620f\u91cc\u7684\u6570\u503c\u53d8\u4e00\u53d8\uff0c\u518d\u6253\u5f00\u5185\u5b58\u641c\u7d22\u7ee7\u7eed\u7b5b\u9009",
                -875718, null);
        dialog.show();
    }

    public static void showSaveManager(Game game, int romIndex) {
        // Nothing opens when the library has no entry for this index. z is true when this exact
        // ROM is running. In that case it is paused, and export, the continue section and
        // clear-all are left out.
        GameEntry entry = RomLibrary.findById(romIndex);
        if (entry == null) {
            return;
        }
        String key = entry.key;
        boolean z = game.inGame && game.romIndex == romIndex;
        if (z) {
            game.paused = true;
            game.resetGameState();
        }
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(game, "\u5b58\u6863\u7ba1\u7406",
                entry.label + " \u00b7 \u5220\u9664\u540e\u65e0\u6cd5\u6062\u590d\uff0c\u9700\u8981\u7684\u8bf7\u5148\u5bfc\u51fa");
        boolean[] zArr = {false};
        bottomSheetDialog.dismissAction = new DeferredAction(z, zArr, game, 0);
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        File file = new File(game.getFilesDir(), key + ".sav");
        addSectionHeader(game, bottomSheetDialog, "\u6e38\u620f\u5185\u5b58\u6863\uff08SAV\uff09");
        int entries;
        if (file.isFile()) {
            String str;
            // Sizes of 1 KiB or more are shown in whole KiB, rounded down by the shift; 1536 bytes
            // shows as 1 KB.
            if (file.length() >= 1024L) {
                str = (file.length() >> 10) + " KB";
            } else {
                str = file.length() + " B";
            }
            LinearLayout linearLayoutMakeSlotCard = makeSlotCard(game, null, "\u6e38\u620f\u5185\u5b58\u6863",
                    str + " \u00b7 " + simpleDateFormat.format(new Date(file.lastModified())));
            if (!z) {
                linearLayoutMakeSlotCard.addView(makeActionButton(game, "\u5bfc\u51fa", false, new ActionClickListener(bottomSheetDialog, game, romIndex)));
            }
            linearLayoutMakeSlotCard.addView(makeActionButton(game, "\u5220\u9664", true,
                    new DeleteSaveClickListener(z, game, bottomSheetDialog, zArr, file, key, romIndex)));
            bottomSheetDialog.addRow(linearLayoutMakeSlotCard);
            entries = 1;
        } else {
            bottomSheetDialog.addRow(makeHint(game, "\u8fd8\u6ca1\u6709\u6e38\u620f\u5185\u5b58\u6863"));
            entries = 0;
        }
        File continueFile = new File(game.getFilesDir(), key + ".continue");
        if (continueFile.isFile() && !z) {
            addSectionHeader(game, bottomSheetDialog, "\u7ee7\u7eed\u6e38\u620f");
            LinearLayout linearLayoutMakeSlotCard2 = makeSlotCard(game, GameLibraryView.continueImageFile(game, key),
                    "\u4e0a\u6b21\u79bb\u5f00\u65f6\u7684\u753b\u9762", simpleDateFormat.format(new Date(continueFile.lastModified())));
            linearLayoutMakeSlotCard2.addView(makeActionButton(game, "\u5220\u9664", true,
                    new ContinueDeleteListener(game, bottomSheetDialog, zArr, continueFile, key, romIndex)));
            bottomSheetDialog.addRow(linearLayoutMakeSlotCard2);
            entries++;
        }
        addSectionHeader(game, bottomSheetDialog, "\u5373\u65f6\u5b58\u6863");
        int[] slotOrder = getSlotOrder(game, romIndex);
        // i counts only listed slots and drives the empty-slots hint. entries also includes the
        // SAV and continue cards and gates clear-all.
        int i = 0;
        for (int slot : slotOrder) {
            File stateFile = slotFile(game, romIndex, slot);
            File backup = new File(stateFile + ".bak");
            // A slot is listed if either the state file or its .bak exists, with the later of the
            // two times. Delete hands the state, backup and thumbnail files to the listener.
            if (stateFile.exists() || backup.exists()) {
                i++;
                entries++;
                File thumbnail = new File(stateFile + ".png");
                LinearLayout linearLayoutMakeSlotCard3 = makeSlotCard(game, thumbnail, Game.slotLabel(slot),
                        simpleDateFormat.format(new Date(Math.max(stateFile.lastModified(), backup.lastModified()))));
                linearLayoutMakeSlotCard3.addView(makeActionButton(game, "\u5220\u9664", true,
                        new DeleteArchiveClick(game, bottomSheetDialog, zArr, slot, stateFile, backup, thumbnail, romIndex)));
                bottomSheetDialog.addRow(linearLayoutMakeSlotCard3);
            }
        }
        if (i == 0) {
            bottomSheetDialog.addRow(makeHint(game, "\u8fd8\u6ca1\u6709\u5373\u65f6\u5b58\u6863"));
        }
        // Clear-all needs more than one entry and a game that is not running.
        if (entries > 1 && !z) {
            bottomSheetDialog.addDivider();
            bottomSheetDialog.addOption("\u26a0", "\u5168\u90e8\u6e05\u9664",
                    "\u5220\u9664\u8fd9\u6b3e\u6e38\u620f\u7684\u6240\u6709\u5b58\u6863\uff08\u6e38\u620f\u672c\u8eab\u3001\u5c01\u9762\u548c\u91d1\u624b\u6307\u4fdd\u7559\uff09",
                    -33941, new ActionTask(zArr, game, key, romIndex));
        }
        bottomSheetDialog.show();
    }

    /**
     * Accepts trimmed decimal or 0x-prefixed hex, case-insensitive, and returns null instead of
     * throwing. Negative values and values wider than width bytes are rejected. With width 1 the
     * limit is 255, so 0x100 (256) gives null, as does -1.
     */
    public static Long parseAddress(String text, int width) {
        Long result = null;
        try {
            String lower = text.trim().toLowerCase(Locale.ROOT);
            long address = lower.startsWith("0x") ? Long.parseLong(lower.substring(2), 16) : Long.parseLong(lower);
            if (address >= 0L && address <= (width == 4 ? 4294967295L : (1L << width * 8) - 1L)) {
                result = address;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static File slotFile(Game game, int romIndex, int slot) {
        // Slot 0 is <id>.quick and slots 1 to 9 are <id>.slotN, both in the app's files dir. The
        // .bak, .png and .reserve companions are named by appending to this path.
        return new File(game.getFilesDir(), Game.idOf(romIndex) + (slot == 0 ? ".quick" : ".slot" + slot));
    }

    /** Checks an older snapshot against the current game and patches it where needed. */
    public static byte[] adaptSnapshot(int romIndex, byte[] snapshot, boolean editorAllowed) throws IOException {
        // At least 12 bytes are required because the checksum word sits at offset 8. Library ROMs
        // and indexes 2 to 5 pass unchanged. Games at index 6 and up are accepted only with one of
        // two listed checksums per id and otherwise throw. Indexes 0 and 1 may be patched below.
        if (snapshot.length < 12) {
            throw new IOException("\u5373\u65f6\u5b58\u6863\u683c\u5f0f\u5f02\u5e38");
        }
        // Read as a little-endian word and masked to an unsigned long so it compares correctly
        // against the positive literals.
        long checksum = readInt32(8, snapshot) & 0xffffffffL;
        if (Game.isLibraryRom(romIndex)) {
            return snapshot;
        }
        String id = Game.idOf(romIndex);
        if (romIndex >= 6) {
            switch (id) {
                case "monomyth_normal":
                    if (checksum == 1143081574L || checksum == 3122495417L) {
                        return snapshot;
                    }
                    break;
                case "rogue_permanent":
                    if (checksum == 2115468456L || checksum == 2816498365L) {
                        return snapshot;
                    }
                    break;
                case "er_normal":
                    if (checksum == 3539067979L || checksum == 3565187036L) {
                        return snapshot;
                    }
                    break;
                case "monomyth_permanent":
                    if (checksum == 1119464732L || checksum == 3241503908L) {
                        return snapshot;
                    }
                    break;
                case "rogue_normal":
                    if (checksum == 1353804343L || checksum == 2303085602L) {
                        return snapshot;
                    }
                    break;
                default:
                    break;
            }
            throw new IOException("\u6b64\u65e7\u7248\u5373\u65f6\u5b58\u6863\u4e0e\u5f53\u524d\u6e38\u620f\u4e0d\u517c\u5bb9\uff0c\u8bf7\u4ece\u6e38\u620f\u5185\u8bb0\u5f55\u7ee7\u7eed\u3002\u539f\u5b58\u6863\u6587\u4ef6\u5df2\u4fdd\u7559\u3002");
        }
        if (romIndex <= 1 && snapshot.length >= 659456) {
            // The expected value depends on the id; an id other than normal or permanent expects
            // 0. A state is patched only when its checksum differs from that value and the word at
            // 124592 lies in the given range.
            long expected = !id.equals("normal") ? !id.equals("permanent") ? 0L : 367483595L : 2692600467L;
            if (checksum != expected) {
                int value = readInt32(124592, snapshot);
                if (value >= 200278016 && value < 201326592) {
                    // The state is cloned before any write, so the caller's array stays untouched
                    // and the returned array is a different object. Which pair of writes follows
                    // depends on editorAllowed and the word at 609280.
                    snapshot = snapshot.clone();
                    if (editorAllowed && readInt32(609280, snapshot) == 827475795) {
                        writeInt32(snapshot, 124592, 200300717);
                        writeInt32(snapshot, 648100, 1);
                    } else {
                        writeInt32(snapshot, 124592, 136152581);
                        snapshot[125668] = 0;
                    }
                }
            }
        }
        return snapshot;
    }

    /** Reads a little-endian unsigned value of {@code width} bytes. */
    public static int readUnsigned(byte[] byteArray, int offset, int width) {
        // Bytes are combined low byte first, so width 2 over 0x34 0x12 gives 0x1234. Widths below
        // 4 are masked to width*8 bits. Width 4 returns the raw int, which may be negative, so
        // callers mask it with 0xffffffffL.
        int iCombine = 0;
        for (int i = 0; i < width; i++) {
            iCombine |= (byteArray[offset + i] & 255) << (i * 8);
        }
        return width != 4 ? iCombine & ((1 << (width * 8)) - 1) : iCombine;
    }

    public static byte[] readZipRecord(ZipFile zipFile, String name, int maxSize) throws IOException {
        // Rejects a missing entry, an unknown size (-1) or a declared size above maxSize. The
        // streaming check below enforces the same limit in case the data runs longer than
        // declared.
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null || entry.getSize() < 0L || entry.getSize() > maxSize) {
            throw new IOException("Invalid integrity record");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream inputStream = zipFile.getInputStream(entry)) {
            byte[] buffer = new byte[4096];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                if (output.size() + read > maxSize) {
                    throw new IOException("Oversized record");
                }
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    public static byte[] readContinueState(Game game, int romIndex) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // File layout: the editor flag as a boolean, the length, a 32-byte MAC, the state, and
        // nothing after it. continueMac mixes the ROM index and the flag into the MAC, so a
        // changed flag or a file from another ROM index fails verification.
        AtomicFile file = new AtomicFile(new File(game.getFilesDir(), Game.idOf(romIndex) + ".continue"));
        try (DataInputStream stream = new DataInputStream(file.openRead())) {
            boolean needsEditor = stream.readBoolean();
            int length = stream.readInt();
            if (length <= 0 || length > 16777216) {
                throw new IOException("\u4e0a\u6b21\u753b\u9762\u5df2\u635f\u574f");
            }
            byte[] digest = new byte[32];
            byte[] state = new byte[length];
            stream.readFully(digest);
            stream.readFully(state);
            if (stream.read() != -1 || !MessageDigest.isEqual(digest, computeMac(continueMac(romIndex, needsEditor), state))) {
                throw new IOException("\u4e0a\u6b21\u753b\u9762\u6821\u9a8c\u5931\u8d25");
            }
            // The flag is checked only after the MAC. adaptSnapshot receives the current unlock
            // state, not the stored flag.
            if (needsEditor && !game.isEditorUnlocked()) {
                throw new IOException("\u4e0a\u6b21\u753b\u9762\u9700\u8981\u5148\u6fc0\u6d3b\u4fee\u6539\u5668");
            }
            return adaptSnapshot(romIndex, state, game.isEditorUnlocked());
        } catch (FileNotFoundException e) {
            throw new IOException("\u6ca1\u6709\u4e0a\u6b21\u7684\u753b\u9762");
        }
    }

    public static byte[] readResumeState(Game game, int romIndex, byte[] digest) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // Unlike the continue file, this file stores no MAC; the caller passes the digest that
        // writeResumeState returned. Every failure throws a bare IOException. A missing file
        // surfaces as the FileNotFoundException from openRead, since it is not caught here.
        AtomicFile file = new AtomicFile(new File(game.getFilesDir(), Game.idOf(romIndex) + ".resume"));
        try (DataInputStream stream = new DataInputStream(file.openRead())) {
            // Kept as 0 or 1 so it enters the MAC as the same single byte writeResumeState used.
            int needsEditor = stream.readBoolean() ? 1 : 0;
            int length = stream.readInt();
            if (length <= 0 || length > 16777216 || digest == null || digest.length != 32) {
                throw new IOException();
            }
            if (needsEditor != 0 && !game.isEditorUnlocked()) {
                throw new IOException();
            }
            byte[] state = new byte[length];
            stream.readFully(state);
            // Trailing data makes read() return something other than -1, so it falls through to
            // the throw below, as a MAC mismatch does.
            if (stream.read() == -1) {
                Mac mac = quickStateMac();
                // The -1 prefix starts the resume MAC, continueMac uses -3, and slot MACs start
                // directly with the ROM index byte. Here the ROM index is cast to one byte.
                mac.update((byte) -1);
                mac.update((byte) romIndex);
                mac.update((byte) needsEditor);
                if (MessageDigest.isEqual(digest, computeMac(mac, state))) {
                    return adaptSnapshot(romIndex, state, needsEditor != 0);
                }
            }
            throw new IOException();
        }
    }

    /** Regions as {snapshot offset, size, bus address}. */
    public static int[][] memoryRegions(Game game, int snapshotLength) {
        // Game Boy mode uses one 8192-byte region whatever the snapshot length. GBA needs at least
        // 397312 bytes, which is 135168 + 262144, the end of the larger region; shorter snapshots
        // get no regions.
        if (isGameBoyMode(game)) {
            return new int[][]{{17408, 8192, 49152}};
        }
        if (snapshotLength < 397312) {
            return new int[0][];
        }
        return new int[][]{{135168, 262144, 33554432}, {102400, 32768, 50331648}};
    }

    public static void reserveSlotSpace(Game game) throws IOException {
        // Each empty slot gets a .reserve file of stateBytes + 65536 bytes, and saveOrLoadSlot and
        // importSlot delete it just before writing a real state. A sum of 65536 or less means
        // stateBytes was zero or negative, so the size is unknown.
        int iStateBytes = Game.stateBytes() + 65536;
        if (iStateBytes <= 65536) {
            throw new IOException("\u65e0\u6cd5\u786e\u5b9a\u5b58\u6863\u69fd\u5bb9\u91cf");
        }
        for (int i = 0; i < 10; i++) {
            File fileSlotFile = slotFile(game, game.romIndex, i);
            File file = new File(fileSlotFile + ".reserve");
            // Slots that have a state file or a .bak are skipped, and a reserve already at the
            // required size or larger is left alone.
            if (!fileSlotFile.isFile() && !new File(fileSlotFile + ".bak").isFile()) {
                long required = iStateBytes;
                if (file.length() < required) {
                    try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                        try {
                            // posix_fallocate allocates the range without writing data. Only
                            // EOPNOTSUPP and ENOSYS fall back to writing zeros. Any other errno,
                            // like any other exception in this block, deletes the partial reserve
                            // and is rethrown wrapped with a free-space message.
                            Os.posix_fallocate(randomAccessFile.getFD(), 0L, required);
                        } catch (ErrnoException ee) {
                            int errno = ee.errno;
                            if (errno != OsConstants.EOPNOTSUPP && errno != OsConstants.ENOSYS) {
                                throw ee;
                            }
                            // No fallocate support: fill the file with zeros instead
                            byte[] bArr = new byte[32768];
                            randomAccessFile.seek(0L);
                            // Writes whole 32 KiB chunks and then the rest, then syncs; 400000
                            // bytes takes 12 full chunks and a final 6784.
                            for (int remaining = iStateBytes; remaining > 0; remaining -= 32768) {
                                randomAccessFile.write(bArr, 0, Math.min(remaining, 32768));
                            }
                            randomAccessFile.getFD().sync();
                        }
                    } catch (Exception e) {
                        file.delete();
                        throw new IOException("\u65e0\u6cd5\u9884\u7559\u5b58\u6863\u7a7a\u95f4\uff0c\u8bf7\u68c0\u67e5\u8bbe\u5907\u5269\u4f59\u5bb9\u91cf", e);
                    }
                }
            }
        }
    }

    public static void confirmResetLayout(Game game) {
        // SettingsClickListener mode 3 handles cancel and mode 4 handles the confirmed reset.
        new AlertDialog.Builder(game)
                .setMessage("\u628a\u300c" + Game.titleOf(game.romIndex)
                + "\u300d\u7684\u753b\u9762\u3001\u6309\u952e\u548c\u5feb\u8fdb\u65b9\u5f0f\u6062\u590d\u6210\u9ed8\u8ba4\u8bbe\u7f6e\uff1f")
                .setNegativeButton("\u53d6\u6d88", new SettingsClickListener(game, 3))
                .setPositiveButton("\u6062\u590d\u9ed8\u8ba4", new SettingsClickListener(game, 4)).show();
    }

    public static void verifyPatchComponent(ByteBuffer patch, ByteArrayInputStream stream, byte[] originalHash) throws IOException, NoSuchAlgorithmException {
        // Stream layout: a 5-byte magic, the SHA-256 of the buffer before patching, and a
        // little-endian record count. Each record then has a little-endian offset and size
        // followed by that many bytes. The bytes go straight into patch's content, so the buffer
        // is changed even if the final hash check then fails.
        DataInputStream dataInputStream = new DataInputStream(stream);
        byte[] b = new byte[5];
        dataInputStream.readFully(b);
        if (!Arrays.equals(b, new byte[]{83, 71, 69, 68, 49})) {
            throw new IOException("修改器组件格式异常");
        }
        byte[] digest = new byte[32];
        dataInputStream.readFully(digest);
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // duplicate() shares the content but has its own position and limit, and clear() makes it
        // span the whole capacity from 0, so the first hash does not depend on the caller's
        // position. The second duplicate lets update consume a copy without moving byteBuffer.
        ByteBuffer byteBuffer = patch.duplicate();
        ((Buffer) byteBuffer).clear();
        messageDigest.update(byteBuffer.duplicate());
        if (!MessageDigest.isEqual(digest, messageDigest.digest())) {
            throw new IOException("修改器组件与当前游戏版本不匹配");
        }
        // DataInputStream reads big-endian, so reverseBytes yields the little-endian value stored
        // in the stream. The same applies to each offset and size below.
        int recordCount = Integer.reverseBytes(dataInputStream.readInt());
        if (recordCount < 1 || recordCount > 4096) {
            throw new IOException("修改器组件记录数异常");
        }
        byte[] bArr2 = new byte[16384];
        int prevVal = 0;
        for (int i = 0; i < recordCount; i++) {
            int offset = Integer.reverseBytes(dataInputStream.readInt());
            int size = Integer.reverseBytes(dataInputStream.readInt());
            // Records must be in ascending order, not overlap (each offset at or past the previous
            // end) and fit within the limit. A negative offset is caught because prevVal starts at
            // 0. Writing offset > limit - size avoids the int overflow that offset + size could
            // cause.
            if (offset < prevVal || size <= 0 || offset > byteBuffer.limit() - size) {
                throw new IOException("修改器组件数据范围异常");
            }
            ((Buffer) byteBuffer).position(offset);
            prevVal = offset + size;
            while (size > 0) {
                int toRead = Math.min(size, 16384);
                dataInputStream.readFully(bArr2, 0, toRead);
                byteBuffer.put(bArr2, 0, toRead);
                size -= toRead;
            }
        }
        ((Buffer) byteBuffer).clear();
        // After patching, the whole buffer is hashed again and must equal originalHash, and the
        // stream must be fully consumed.
        messageDigest.update(byteBuffer);
        if (dataInputStream.read() != -1 || !MessageDigest.isEqual(originalHash, messageDigest.digest())) {
            throw new IOException("修改器组件完整性校验失败");
        }
    }

    public static void showCandidateAddresses(Game game) {
        // Needs a filtered session, because candidates must be non-null. Shows at most 50 entries,
        // each with its bus address and the value from the last capture rather than live memory.
        MemorySearch pixelBuffer = memorySearch;
        InputDialogBuilder inputDialogBuilder = new InputDialogBuilder(game, "\u5019\u9009\u5730\u5740",
                pixelBuffer.candidates.length
                + " \u4e2a \u00b7 \u5730\u5740\u548c\u6570\u503c\u4ee5\u6700\u540e\u4e00\u6b21\u641c\u7d22\u4e3a\u51c6");
        for (int i = 0; i < Math.min(50, pixelBuffer.candidates.length); i++) {
            int offset = pixelBuffer.candidates[i];
            long value = readUnsigned(pixelBuffer.snapshot, offset, pixelBuffer.valueWidth) & 0xffffffffL;
            inputDialogBuilder.addButton(String.format(Locale.ROOT, "0x%08X", cheatAddress(game, offset)),
                    value + "  /  0x" + Long.toHexString(value).toUpperCase(Locale.ROOT),
                    () -> showAddressActions(game, offset, value));
        }
        inputDialogBuilder.addButton("\u8fd4\u56de\u7ee7\u7eed\u7b5b\u9009", null, new GameActionTask(game, 2));
        inputDialogBuilder.dialog.show();
    }

    public static LinearLayout makeSlotCard(Game game, File file, String str, String str2) {
        LinearLayout linearLayoutCreateHorizontalLayout = UiHelper.createHorizontalLayout(game);
        linearLayoutCreateHorizontalLayout.setPadding(UiHelper.dp(game, 10.0f), UiHelper.dp(game, 6.0f), UiHelper.dp(game, 6.0f), UiHelper.dp(game, 6.0f));
        // A null file shows a placeholder glyph. A file that does not exist still gets an empty
        // image frame of the same 64×44 dp size.
        if (file != null) {
            ImageView imageView = new ImageView(game);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap bitmapDecodeThumbnail = file.isFile() ? GameLibraryView.loadScaledBitmap(file, 200) : null;
            if (bitmapDecodeThumbnail != null) {
                imageView.setImageBitmap(bitmapDecodeThumbnail);
            }
            linearLayoutCreateHorizontalLayout.addView(new RoundedFrameLayout(game, imageView), new LinearLayout.LayoutParams(UiHelper.dp(game, 64.0f), UiHelper.dp(game, 44.0f)));
        } else {
            TextView textView = UiHelper.createTextView(game, "\u25a3", 20.0f, -875718, false);
            textView.setGravity(Gravity.CENTER);
            linearLayoutCreateHorizontalLayout.addView(textView, new LinearLayout.LayoutParams(UiHelper.dp(game, 64.0f), UiHelper.dp(game, 44.0f)));
        }
        LinearLayout linearLayoutMakeVerticalLayout = UiHelper.createVerticalLayout(game);
        linearLayoutMakeVerticalLayout.addView(UiHelper.createTextView(game, str, 14.0f, -790556, false));
        linearLayoutMakeVerticalLayout.addView(UiHelper.createTextView(game, str2, 12.0f, -6970445, false));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.leftMargin = UiHelper.dp(game, 10.0f);
        linearLayoutCreateHorizontalLayout.addView(linearLayoutMakeVerticalLayout, layoutParams);
        return linearLayoutCreateHorizontalLayout;
    }

    /**
     * Saves the current state into a slot or restores it from there.
     * Slot file layout: length, editor flag, HMAC-SHA256, state.
     */
    public static void saveOrLoadSlot(int slot, Game game, boolean save) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // Both paths build the same MAC input: the ROM index byte, then the slot byte for slots 1
        // to 9 only, then the editor flag byte, then the state. The ROM index is cast to a byte,
        // so only its low 8 bits take part.
        AtomicFile file = new AtomicFile(slotFile(game, game.romIndex, slot));
        Mac mac = quickStateMac();
        mac.update((byte) game.romIndex);
        if (slot != 0) {
            mac.update((byte) slot);
        }
        if (save) {
            byte[] state = Game.snapshot();
            if (state == null) {
                throw new IOException("\u6838\u5fc3\u672a\u80fd\u751f\u6210\u5feb\u7167");
            }
            byte editorFlag = (byte) (game.editorEnabled ? 1 : 0);
            mac.update(editorFlag);
            byte[] digest = computeMac(mac, state);
            // The reserve file is deleted first so the disk space it held is free for the new
            // state.
            new File(slotFile(game, game.romIndex, slot) + ".reserve").delete();
            FileOutputStream stream = file.startWrite();
            try {
                DataOutputStream output = new DataOutputStream(stream);
                output.writeInt(state.length);
                output.writeByte(editorFlag);
                output.write(digest);
                output.write(state);
                output.flush();
                // The data is synced to disk before finishWrite replaces the old file. On an
                // IOException, failWrite discards the new data and the previous file stays in
                // place.
                stream.getFD().sync();
                file.finishWrite(stream);
            } catch (IOException e) {
                file.failWrite(stream);
                throw e;
            }
            // The thumbnail is written after the state and outside the atomic write, so a failure
            // here only deletes the .png while the save itself stands.
            File thumbnail = new File(slotFile(game, game.romIndex, slot) + ".png");
            try (FileOutputStream output = new FileOutputStream(thumbnail)) {
                int[] pixels = Game.slotPixels();
                int frameSize = Game.frameSize();
                if (pixels != null) {
                    // frameSize packs the width in the high 16 bits and the height in the low 16,
                    // so 0x00F000A0 gives 240 by 160. The bitmap is written only when the pixel
                    // count matches width × height exactly.
                    int width = frameSize >> 16;
                    int height = frameSize & 0xffff;
                    if (pixels.length == width * height) {
                        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                                .compress(Bitmap.CompressFormat.PNG, 90, output);
                    }
                }
            } catch (IOException e) {
                thumbnail.delete();
            }
        } else {
            try (DataInputStream stream = new DataInputStream(file.openRead())) {
                int length = stream.readInt();
                int editorFlag = stream.readUnsignedByte();
                // The editor flag is read as an unsigned byte and must be 0 or 1. A length over 16
                // MiB is rejected before the state array is allocated.
                if (length <= 0 || length > 16777216 || editorFlag > 1) {
                    throw new IOException("\u5feb\u7167\u683c\u5f0f\u5f02\u5e38");
                }
                byte[] digest = new byte[32];
                byte[] state = new byte[length];
                stream.readFully(digest);
                stream.readFully(state);
                mac.update((byte) editorFlag);
                if (stream.read() != -1 || !MessageDigest.isEqual(digest, computeMac(mac, state))) {
                    throw new IOException("\u5feb\u7167\u6821\u9a8c\u5931\u8d25");
                }
                if (editorFlag == 1 && !game.editorEnabled) {
                    throw new IOException("\u6b64\u5feb\u7167\u9700\u8981\u5148\u6fc0\u6d3b\u4fee\u6539\u5668");
                }
                // adaptSnapshot may return a patched copy, and a false result from Game.restore is
                // turned into an error.
                if (!Game.restore(adaptSnapshot(game.romIndex, state, game.editorEnabled))) {
                    throw new IOException("\u6838\u5fc3\u65e0\u6cd5\u8bfb\u53d6\u6b64\u5feb\u7167");
                }
            } catch (FileNotFoundException e) {
                throw new IOException("\u8fd9\u4e2a\u5b58\u6863\u69fd\u4e3a\u7a7a");
            }
        }
    }

    public static void saveHitStats(TouchPadView touchPadView) {
        // Stores each entry as a JSON array of the four floats, keyed by the key code as a string,
        // under the touch pad's hitStats key. Every exception is swallowed. That includes a
        // ClassCastException if the editor is not a PrefsEditor, in which case nothing is saved.
        try {
            JSONObject json = new JSONObject();
            for (Object item : touchPadView.hitStats.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                float[] value = (float[]) entry.getValue();
                json.put(Integer.toString(((Integer) entry.getKey()).intValue()), new JSONArray().put(value[0]).put(value[1]).put(value[2]).put(value[3]));
            }
            SharedPreferences.Editor editor = touchPadView.game.settings.edit();
            String key = touchPadView.prefKey("hitStats");
            String string = json.toString();
            PrefsEditor prefsEditor = (PrefsEditor) editor;
            prefsEditor.putString(key, string);
            prefsEditor.apply();
        } catch (Exception unused) {
        }
    }

    public static void saveSlotOrder(Game game, int romIndex, int[] order) {
        // Written as comma-separated slot numbers under slotOrder.<game id>, which is the format
        // getSlotOrder parses back.
        StringBuilder builder = new StringBuilder();
        for (int slot : order) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(slot);
        }
        GameLibraryView.prefs(game).edit().putString("slotOrder." + Game.idOf(romIndex), builder.toString()).apply();
    }

    public static void showSearchDialog(Game game, int width) {
        // Uses the current memorySearch session. The known-value button hands the input field to
        // ActionTask, and the unknown-value button gives ApplyTask the chosen width.
        MemorySearch pixelBuffer = memorySearch;
        InputDialogBuilder inputDialogBuilder = new InputDialogBuilder(game, "\u5f00\u59cb " + width * 8 + " \u4f4d\u641c\u7d22",
                "\u6682\u505c\u5f53\u524d\u6e38\u620f\u5e76\u641c\u7d22 RAM\uff0c\u4e0d\u641c\u7d22 ROM \u6216\u5b58\u6863\u6587\u4ef6");
        EditText input = inputDialogBuilder.createInputField("\u521d\u59cb\u6570\u503c\uff08\u6e38\u620f\u91cc\u770b\u5230\u7684\u6570\uff09", null);
        inputDialogBuilder.addButton("\u641c\u7d22\u521d\u59cb\u6570\u503c", null, new ActionTask(input, width, game, pixelBuffer));
        inputDialogBuilder.addButton("\u521d\u59cb\u6570\u503c\u672a\u77e5",
                "\u5148\u8bb0\u5f55\u5168\u90e8 RAM\uff0c\u518d\u6839\u636e\u53d8\u5316\u7b5b\u9009", new ApplyTask(pixelBuffer, width, game));
        inputDialogBuilder.dialog.show();
    }

    public static int[] getSlotOrder(Game game, int romIndex) {
        // A stored order is used only when it has exactly 10 entries, each from 0 to 9 with no
        // repeats, for example 3,0,1,2,4,5,6,7,8,9. Anything else, including a parse error, falls
        // back to slots 0 to 9 sorted by KeyOrderComparator.
        String string = GameLibraryView.prefs(game).getString("slotOrder." + Game.idOf(romIndex), null);
        if (string != null) {
            try {
                String[] strArrSplit = string.split(",");
                int[] iArr = new int[strArrSplit.length];
                boolean[] seen = new boolean[10];
                boolean valid = strArrSplit.length == 10;
                for (int i = 0; i < strArrSplit.length && valid; i++) {
                    int slot = Integer.parseInt(strArrSplit[i].trim());
                    iArr[i] = slot;
                    // The loop stops at the first bad entry. iArr may then hold partial values,
                    // but it is returned only when every entry was valid.
                    valid = slot >= 0 && slot <= 9 && !seen[slot];
                    if (valid) {
                        seen[slot] = true;
                    }
                }
                if (valid) {
                    return iArr;
                }
            } catch (Exception unused) {
            }
        }
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (int slot = 0; slot <= 9; slot++) {
            arrayList.add(slot);
        }
        arrayList.sort(new KeyOrderComparator(game, romIndex));
        int[] iArr = new int[10];
        for (int i = 0; i < 10; i++) {
            iArr[i] = arrayList.get(i);
        }
        return iArr;
    }

    public static LinearLayout makeMenuItem(Game game, String icon, String label, boolean primary, View.OnClickListener onClickListener) {
        // A primary item gets a filled background and dark text; other items get an outlined
        // background. The label is single-line and also serves as the content description.
        LinearLayout item = UiHelper.createVerticalLayout(game);
        item.setGravity(Gravity.CENTER);
        item.setPadding(UiHelper.dp(game, 6.0f), UiHelper.dp(game, 10.0f), UiHelper.dp(game, 6.0f), UiHelper.dp(game, 10.0f));
        item.setBackground(UiHelper.rippleBackground(primary ? UiHelper.roundRect(-875718, 14.0f, game) : UiHelper.strokedRoundRect(-14669000, 14.0f, 536870911, game), game, 14.0f));
        TextView iconView = UiHelper.createTextView(game, icon, 18.0f, primary ? -15003130 : -790556, true);
        iconView.setGravity(Gravity.CENTER);
        item.addView(iconView);
        TextView labelView = UiHelper.createTextView(game, label, 13.0f, primary ? -15003130 : -790556, true);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine();
        item.addView(labelView);
        UiHelper.bindClick(item, onClickListener);
        item.setContentDescription(label);
        return item;
    }

    public static long latestSaveTime(File file) {
        // File.lastModified returns 0 for a missing file, so the time of whichever file exists
        // wins.
        return Math.max(file.lastModified(), new File(file + ".bak").lastModified());
    }

    /** Maps an offset in the search buffer to the console address, or -1. */
    public static long cheatAddress(Game game, int offset) {
        // The lengths passed only need to satisfy memoryRegions so the region table comes back,
        // and regions are walked in the order snapshotMemory concatenated them. On GBA, offset
        // 262160 lies past the first 262144 bytes, so it maps to the second region's address plus
        // 16. Offsets past every region give -1.
        for (int[] region : memoryRegions(game, isGameBoyMode(game) ? 25600 : 397312)) {
            int size = region[1];
            if (offset < size) {
                return (long) region[2] + offset;
            }
            offset -= size;
        }
        return -1L;
    }

    public static TextView makeActionButton(Game game, String text, boolean destructive, View.OnClickListener onClickListener) {
        // Destructive buttons use the warning color and bold text. All buttons here share a
        // transparent ripple background.
        TextView button = UiHelper.createTextView(game, text, 13.0f, destructive ? -33941 : -790556, destructive);
        button.setGravity(Gravity.CENTER);
        button.setPadding(UiHelper.dp(game, 12.0f), UiHelper.dp(game, 8.0f), UiHelper.dp(game, 12.0f), UiHelper.dp(game, 8.0f));
        button.setBackground(UiHelper.rippleBackground(new ColorDrawable(Color.TRANSPARENT), game, 10.0f));
        UiHelper.bindClick(button, onClickListener);
        return button;
    }

    public static void showAddressActions(Game game, int offset, long value) {
        // The width comes from the shared session, and the value field starts with the candidate's
        // last-read value.
        int width = memorySearch.valueWidth;
        String subtitle = String.format(Locale.ROOT,
                "\u5730\u5740 0x%08X \u00b7 %d \u4f4d \u00b7 \u6e38\u620f\u91cd\u542f\u540e\u5730\u5740\u542b\u4e49\u53ef\u80fd\u53d8\u5316",
                cheatAddress(game, offset), width * 8);
        InputDialogBuilder inputDialogBuilder = new InputDialogBuilder(game, "\u5730\u5740\u4e0e\u91d1\u624b\u6307", subtitle);
        EditText nameInput = inputDialogBuilder.createInputField("\u540d\u79f0\uff0c\u6bd4\u5982\uff1a\u91d1\u94b1", null);
        EditText valueInput = inputDialogBuilder.createInputField("\u9501\u5b9a\u6210\u591a\u5c11\uff08\u5341\u8fdb\u5236\u6216 0x\uff09",
                Long.toString(value));
        inputDialogBuilder.addButton("\u4fdd\u5b58\u4e3a\u91d1\u624b\u6307\uff08\u9ed8\u8ba4\u5173\u95ed\uff09",
                "\u53ef\u5728\u91d1\u624b\u6307\u5217\u8868\u4e2d\u5f00\u542f\u3001\u6539\u540d\u548c\u5220\u9664",
                new SaveCheatTask(valueInput, width, game, offset, value, nameInput));
        inputDialogBuilder.addButton("\u590d\u5236\u91d1\u624b\u6307\u7801", null, new CopyCodeTask(valueInput, width, game, offset, value));
        inputDialogBuilder.addButton("\u8fd4\u56de", null, new GameActionTask(game, 0));
        inputDialogBuilder.dialog.show();
    }

    /**
     * Captures RAM, sets round 1 and keeps the capture as the baseline. With no target nothing is
     * filtered yet, and tracksAll marks every aligned position as a candidate. With a target, only
     * the positions that match are kept.
     */
    public static String startSearch(Game game, MemorySearch pixelBuffer, Long target) {
        byte[] memory = snapshotMemory(game);
        if (memory == null) {
            return "\u8bfb\u53d6\u6e38\u620f\u5185\u5b58\u5931\u8d25";
        }
        pixelBuffer.snapshot = memory;
        pixelBuffer.round = 1;
        if (target == null) {
            pixelBuffer.tracksAll = true;
            pixelBuffer.candidates = null;
            return "\u5df2\u8bb0\u5f55 " + memory.length / pixelBuffer.valueWidth
                    + " \u4e2a\u4f4d\u7f6e\u7684\u5f53\u524d\u503c\u3002\u56de\u5230\u6e38\u620f\u8ba9\u8fd9\u4e2a\u6570\u53d8\u5316\uff0c\u518d\u56de\u6765\u9009\u201c\u53d8\u5927 / \u53d8\u5c0f / \u4e0d\u53d8 / \u6539\u53d8\u201d\u3002";
        }
        pixelBuffer.tracksAll = false;
        // One slot per aligned position is an upper bound on matches. Offsets step by the width,
        // so 16-bit values are checked at 0, 2, 4 and never at odd offsets.
        int[] matches = new int[memory.length / pixelBuffer.valueWidth + 1];
        int count = 0;
        int offset = 0;
        while (offset + pixelBuffer.valueWidth <= memory.length) {
            if ((readUnsigned(memory, offset, pixelBuffer.valueWidth) & 0xffffffffL) == target.longValue()) {
                matches[count] = offset;
                count++;
            }
            offset += pixelBuffer.valueWidth;
        }
        pixelBuffer.candidates = Arrays.copyOf(matches, count);
        return "\u627e\u5230 " + count + " \u4e2a\u7b49\u4e8e " + target + " \u7684\u4f4d\u7f6e";
    }

    /**
     * Scans a GBA ROM for save library markers, stores the result and returns the save type to use,
     * or null to let the core decide.
     */
    public static String detectSaveType(Context context, int romIndex, ByteBuffer rom) {
        // For non-GBA platforms it returns null without scanning or storing anything.
        int pos = 0;
        gsSignatureFound = false;
        if (!"gba".equals(RomLibrary.getPlatform(romIndex))) {
            return null;
        }
        String key = RomLibrary.getKey(romIndex);
        String configured = getSaveType(context, key);
        String detected;
        try {
            // Scans through a duplicate, so the caller's buffer position is left alone. Any
            // exception counts as no detection, which is stored as none.
            ByteBuffer view = rom.duplicate();
            ((Buffer) view).position(0);
            int limit = view.limit();
            byte[] chunk = new byte[1048576];
            int start = 0;
            boolean flash128k = false;
            boolean flash64k = false;
            boolean sram = false;
            boolean eeprom = false;
            boolean signature = false;
            while (start < limit) {
                int min = Math.min(1048576, limit - start);
                ((Buffer) view).position(start);
                view.get(chunk, 0, min);
                // Start positions stop 12 bytes before the chunk end. The 16-byte overlap lets the
                // next chunk begin over those bytes, and matchesAscii also refuses to read past
                // the array.
                for (; pos + 12 < min; pos++) {
                    byte b = chunk[pos];
                    if (b == 70) {
                        if (matchesAscii(chunk, pos, "FLASH1M_V")) {
                            flash128k = true;
                        } else if (matchesAscii(chunk, pos, "FLASH512_V") || matchesAscii(chunk, pos, "FLASH_V")) {
                            flash64k = true;
                        }
                    } else if (b == 83) {
                        if (matchesAscii(chunk, pos, "SRAM_V") || matchesAscii(chunk, pos, "SRAM_F_V")) {
                            sram = true;
                        }
                    } else if (b == 69) {
                        if (matchesAscii(chunk, pos, "EEPROM_V")) {
                            eeprom = true;
                        }
                    } else if (b == 71 && pos >= 16 && chunk[pos + 1] == 83 && chunk[pos + 2] == 0 && chunk[pos + 3] == 0
                            && chunk[pos - 15] == 16 && chunk[pos - 12] == 12 && chunk[pos - 4] == 3 && chunk[pos - 2] == 1) {
                        // Set when a fixed byte pattern surrounds pos; the pos >= 16 test keeps
                        // pos - 15 inside the chunk.
                        signature = true;
                    }
                }
                if (min < 1048576) {
                    break;
                }
                // Chunks overlap by 16 bytes so markers across a boundary are still found
                start += 1048560;
                pos = 0;
            }
            gsSignatureFound = signature;
            // When several markers appear, flash128k wins over flash64k, then sram, then eeprom.
            if (flash128k) {
                detected = "flash128k";
            } else if (flash64k) {
                detected = "flash64k";
            } else if (sram) {
                detected = "sram";
            } else if (eeprom) {
                detected = "eeprom";
            } else {
                detected = null;
            }
        } catch (Exception e) {
            detected = null;
        }
        // The finding is stored whatever type is configured, with none when nothing was found.
        context.getSharedPreferences("library", Context.MODE_PRIVATE).edit().putString("detected." + key, detected == null ? "none" : detected).apply();
        if (!"auto".equals(configured)) {
            return configured;
        }
        // A configured type wins. Under auto, only flash128k and sram are returned; any other
        // detection returns null so the core chooses.
        return !"flash128k".equals(detected) && !"sram".equals(detected) ? null : detected;
    }

    public static byte[] computeMac(Mac mac, byte[] data) {
        // Feeds the data in 16 KiB pieces and then finishes, and doFinal also resets the Mac. For
        // empty data the result covers only the prefix bytes the caller fed in before.
        for (int i = 0; i < data.length; i += 16384) {
            mac.update(data, i, Math.min(16384, data.length - i));
        }
        return mac.doFinal();
    }

    public static String getSaveType(Context context, String str) {
        // Stored per ROM key as savetype.<key>; a missing value reads as auto.
        return GameLibraryView.prefs(context).getString("savetype." + str, "auto");
    }

    public static void showToast(Game context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String formatCheatCode(Game game, int offset, int width, long value) {
        // Game Boy codes get one line per byte: 01, then the byte value, then the address low and
        // high bytes, with value bytes at ascending addresses. Address 0xC100, width 2, value
        // 0x1234 gives 013400C1 and 011201C1. Otherwise the code is eight hex address digits, a
        // colon and width*2 value digits, so 0x02000010, width 2, value 100 gives 02000010:0064.
        long address = cheatAddress(game, offset);
        if (isGameBoyMode(game)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < width; i++) {
                long target = i + address;
                int b = (int) (value >> i * 8 & 0xffL);
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(String.format(Locale.ROOT, "01%02X%02X%02X", Integer.valueOf(b),
                        Long.valueOf(target & 0xffL), Long.valueOf(target >> 8 & 0xffL)));
            }
            return builder.toString();
        }
        return String.format(Locale.ROOT, "%08X:%0" + width * 2 + "X", Long.valueOf(address),
                Long.valueOf((width == 4 ? 4294967295L : (1L << width * 8) - 1L) & value));
    }

    public static boolean hasSlotSave(Game game, int slot) {
        // Either the slot file or its .bak counts as a save, matching the check in
        // showSaveManager.
        File file = slotFile(game, game.romIndex, slot);
        return file.exists() || new File(file + ".bak").exists();
    }

    public static void confirmDelete(Game game, BottomSheetDialog parent, boolean[] handled, String title, String message, Runnable onDelete, int romIndex) {
        // The caller's flag is set before the parent is dismissed, so the parent's dismiss action
        // runs with the flag already true. The new sheet has its own confirmed flag, shared by its
        // dismiss action and both options.
        handled[0] = true;
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(game, title, message);
        boolean running = game.inGame && game.romIndex == romIndex;
        boolean[] confirmed = {false};
        bottomSheetDialog.dismissAction = new DeferredAction(running, confirmed, game, 1);
        bottomSheetDialog.addOption("", "\u53d6\u6d88", null, -790556, new ImportProgressTask(confirmed, game, romIndex));
        bottomSheetDialog.addOption("\u232b", "\u5220\u9664", null, -33941, new ActionTask(confirmed, onDelete, game, romIndex, 1));
        if (parent != null) {
            parent.dismiss();
        }
        bottomSheetDialog.show();
    }

    /** Checks that a SAV holds a complete, checksummed set of 14 save sectors. */
    public static void validateMonomythSave(String id, byte[] save) throws IOException {
        // Only ids starting with monomyth_ are checked; all others return at once.
        if (!id.startsWith("monomyth_")) {
            return;
        }
        if (save.length != 131072 && save.length != 524288) {
            throw new IOException("\u82f1\u96c4\u4e4b\u65c5\u9700\u8981 128 \u6216 512 KiB \u7684 SAV \u5b58\u6863");
        }
        HashMap<Long, Integer> sectors = new HashMap<>();
        // Scans the first 128 KiB as 4 KiB sectors, so a 512 KiB file is checked only there. The
        // footer fields used are the id at +4084, the checksum at +4086, a fixed word at +4088 and
        // a counter at +4092. The summed length is the low 15 bits of the first halfword.
        for (int offset = 0; offset < 131072; offset += 4096) {
            int sectorId = readUInt16(offset + 4084, save);
            if (sectorId < 14 && readUInt32(offset + 4088, save) == 134291493L) {
                int size = readUInt16(offset, save) & 0x7fff;
                if (size >= 4 && size <= 4084) {
                    long sum = 0L;
                    for (int pos = 0; pos + 4 <= size; pos += 4) {
                        // Adds the little-endian words of the data, then folds the high half into
                        // the low half. A sum of 0x0001FFFF gives (0x1FFFF + 0x1) & 0xFFFF = 0.
                        sum = (readUInt32(pos + offset, save) + sum) & 0xffffffffL;
                    }
                    if ((sum + (sum >>> 16) & 0xffffL) == readUInt16(offset + 4086, save)) {
                        long counter = readUInt32(offset + 4092, save);
                        // Valid sectors are grouped by counter, each setting bit sectorId. The
                        // first group with all 14 bits set, which is 16383, counts as a complete
                        // save.
                        int mask = 1 << sectorId | (sectors.containsKey(counter) ? sectors.get(counter) : 0);
                        if (mask == 16383) {
                            return;
                        }
                        sectors.put(counter, mask);
                    }
                }
            }
        }
        throw new IOException("\u6ca1\u6709\u627e\u5230\u5b8c\u6574\u4e14\u6821\u9a8c\u6709\u6548\u7684\u82f1\u96c4\u4e4b\u65c5\u8bb0\u5f55\uff0c\u8bf7\u9009\u62e9\u672c\u4f5c\u7684 SAV \u6587\u4ef6\uff1b\u539f\u5b58\u6863\u5df2\u4fdd\u7559");
    }

    public static void confirmAction(Game game, String title, String actionLabel, Runnable runnable) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(game, title, "\u5176\u4ed6\u69fd\u4f4d\u548c\u6e38\u620f\u5185 SAV \u5b58\u6863\u4fdd\u7559");
        // Cancel has no action; the second option runs the given runnable.
        bottomSheetDialog.addOption("", "\u53d6\u6d88", null, -790556, null);
        bottomSheetDialog.addOption("", actionLabel, null, -875718, runnable);
        bottomSheetDialog.show();
    }

    public static int readInt32(int offset, byte[] bytes) {
        // A little-endian signed read. Callers mask with 0xffffffffL when they need it unsigned,
        // and readUInt32 below is the same read widened to long.
        int low = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16;
        return (bytes[offset + 3] & 0xff) << 24 | low;
    }

    public static Mac continueMac(int romIndex, boolean needsEditor) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        Mac mac = quickStateMac();
        // The -3 prefix starts continue-state MACs. Unlike slot MACs, the ROM index goes in as
        // four big-endian bytes, so indexes above 255 stay distinct.
        mac.update((byte) -3);
        mac.update(new byte[]{(byte) (romIndex >>> 24), (byte) (romIndex >>> 16), (byte) (romIndex >>> 8), (byte) romIndex});
        mac.update((byte) (needsEditor ? 1 : 0));
        return mac;
    }

    public static long readUInt32(int offset, byte[] bytes) {
        long low = bytes[offset] & 0xffL | (bytes[offset + 1] & 0xffL) << 8 | (bytes[offset + 2] & 0xffL) << 16;
        return (bytes[offset + 3] & 0xffL) << 24 | low;
    }

    /** Exports a slot as a portable .sgslot JSON document. */
    public static byte[] exportSlot(Game game, int romIndex, int slot) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, JSONException {
        // && binds tighter than ||. The index must be a built-in 0 to 10 or have a library entry,
        // and the slot must be 0 to 9.
        if ((romIndex < 0 || romIndex >= 11) && RomLibrary.findById(romIndex) == null || slot < 0 || slot > 9) {
            throw new IOException("\u5b58\u6863\u69fd\u65e0\u6548");
        }
        File file = slotFile(game, romIndex, slot);
        AtomicFile atomicFile = new AtomicFile(file);
        Mac mac = quickStateMac();
        mac.update((byte) romIndex);
        if (slot != 0) {
            mac.update((byte) slot);
        }
        // Verifies the slot like readSlot but exports the raw state without adaptSnapshot. The
        // local MAC is left out; the document carries a SHA-256 instead, and importSlot signs the
        // state again with the local key.
        try (DataInputStream stream = new DataInputStream(atomicFile.openRead())) {
            int length = stream.readInt();
            int editorFlag = stream.readUnsignedByte();
            if (length <= 0 || length > 16777216 || editorFlag > 1) {
                throw new IOException("\u5feb\u7167\u683c\u5f0f\u5f02\u5e38");
            }
            byte[] digest = new byte[32];
            byte[] state = new byte[length];
            stream.readFully(digest);
            stream.readFully(state);
            mac.update((byte) editorFlag);
            if (stream.read() != -1 || !MessageDigest.isEqual(digest, computeMac(mac, state))) {
                throw new IOException("\u5feb\u7167\u6821\u9a8c\u5931\u8d25");
            }
            StringBuilder builder = new StringBuilder();
            byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(state);
            for (byte b : sha256) {
                builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            JSONObject object = new JSONObject();
            object.put("format", "goose-gba-state");
            object.put("version", 2);
            object.put("game", Game.idOf(romIndex));
            object.put("title", Game.titleOf(romIndex));
            object.put("slot", slot);
            object.put("savedAt", file.lastModified());
            object.put("requiresEditor", editorFlag == 1);
            object.put("stateSha256", builder.toString());
            ByteArrayOutputStream compressed = new ByteArrayOutputStream(131072);
            Deflater deflater = new Deflater(9);
            // Compressed at level 9. deflater.end() in finally releases the native memory even if
            // writing throws.
            try (DeflaterOutputStream output = new DeflaterOutputStream(compressed, deflater, 65536)) {
                output.write(state);
            } finally {
                deflater.end();
            }
            object.put("encoding", "zlib");
            object.put("stateBytes", length);
            object.put("stateBase64", Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP));
            // org.json escapes / as \/; the replace turns it back into an equivalent plain slash.
            return object.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            throw new IOException("\u8fd9\u4e2a\u5b58\u6863\u69fd\u4e3a\u7a7a");
        }
    }

    public static void writeInt32(byte[] bytes, int offset, int value) {
        // Little-endian: the low byte goes to offset.
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >>> i * 8);
        }
    }

    /** mode: 0 equals target, 1 increased, 2 decreased, 3 unchanged, otherwise changed. */
    public static String filterSearch(Game game, MemorySearch pixelBuffer, int mode, Long target) {
        // Needs a prior startSearch, since it compares against the stored snapshot. target is used
        // only by mode 0.
        byte[] memory = snapshotMemory(game);
        if (memory == null) {
            return "\u8bfb\u53d6\u6e38\u620f\u5185\u5b58\u5931\u8d25";
        }
        int width = pixelBuffer.valueWidth;
        int[] pixels = pixelBuffer.candidates;
        int count;
        if (pixelBuffer.tracksAll) {
            count = memory.length / width;
        } else {
            count = pixels.length;
        }
        int[] matches = new int[count];
        int found = 0;
        for (int index = 0; index < count; index++) {
            int offset;
            if (pixelBuffer.tracksAll) {
                offset = index * width;
            } else {
                offset = pixels[index];
            }
            // A candidate whose bytes run past the new capture is dropped.
            if (offset + width <= memory.length) {
                long now = readUnsigned(memory, offset, width) & 0xffffffffL;
                long before = readUnsigned(pixelBuffer.snapshot, offset, width) & 0xffffffffL;
                boolean keep;
                switch (mode) {
                    case 0:
                        keep = now == target.longValue();
                        break;
                    case 1:
                        keep = now > before;
                        break;
                    case 2:
                        keep = now < before;
                        break;
                    case 3:
                        keep = now == before;
                        break;
                    default:
                        keep = now != before;
                        break;
                }
                if (keep) {
                    matches[found] = offset;
                    found++;
                }
            }
        }
        // The new capture becomes the baseline, so the next filter compares against this round
        // rather than the first. A value that was 100 and is now 95 is kept by mode 2 and dropped
        // by mode 1.
        pixelBuffer.candidates = Arrays.copyOf(matches, found);
        pixelBuffer.tracksAll = false;
        pixelBuffer.snapshot = memory;
        pixelBuffer.round++;
        return "\u5269\u4e0b " + found + " \u4e2a";
    }

    public static void writeContinueState(Game game, int romIndex, boolean needsEditor, byte[] state) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // An empty state is refused. The file holds the flag, length, MAC and state in the order
        // readContinueState reads them.
        if (state.length == 0) {
            throw new IOException("\u6ca1\u6709\u53ef\u4fdd\u5b58\u7684\u73b0\u573a");
        }
        byte[] digest = computeMac(continueMac(romIndex, needsEditor), state);
        AtomicFile file = new AtomicFile(new File(game.getFilesDir(), Game.idOf(romIndex) + ".continue"));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream output = new DataOutputStream(stream);
            output.writeBoolean(needsEditor);
            output.writeInt(state.length);
            output.write(digest);
            output.write(state);
            output.flush();
            stream.getFD().sync();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    public static String expectedRomHash(String id) {
        // Returns a fixed 64-character hex string for the five listed ids and an empty string for
        // any other id.
        switch (id) {
            case "monomyth_normal":
                return "4f5b26deb5f78833795fd8d34df3037eae75bcc7a8e904e4d28d4b400efabee3";
            case "rogue_permanent":
                return "e3586cd57a08fbd7068ad96937b2f44e578bb0bd1f0db2a5dba846a494cc8f9a";
            case "er_normal":
                return "03c382ae7be98dbb34a3f4b3c9b6ca66eced23949cd7e606121e639f91699b81";
            case "monomyth_permanent":
                return "002d0563cb08f7cf7405c7ad078ccdd9610b55fc390895cb6ef4c8e9c2237c12";
            case "rogue_normal":
                return "18a52c9a51c920912802eec2611265e81301451bf86e611490a6b48aa26da259";
            default:
                return "";
        }
    }

    /** Writes the resume state and returns its MAC; the MAC itself is kept by the caller. */
    public static byte[] writeResumeState(Game game, int romIndex, boolean needsEditor, byte[] state) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // The MAC is computed first but never written. The caller must keep the returned digest
        // and pass it to readResumeState, or the file cannot be read back.
        Mac mac = quickStateMac();
        mac.update((byte) -1);
        mac.update((byte) romIndex);
        mac.update((byte) (needsEditor ? 1 : 0));
        byte[] digest = computeMac(mac, state);
        AtomicFile file = new AtomicFile(new File(game.getFilesDir(), Game.idOf(romIndex) + ".resume"));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream output = new DataOutputStream(stream);
            output.writeBoolean(needsEditor);
            output.writeInt(state.length);
            output.write(state);
            output.flush();
            stream.getFD().sync();
            file.finishWrite(stream);
            return digest;
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    public static boolean isGameBoyMode(Game game) {
        // Only library ROMs can be in Game Boy mode; a built-in game gives false here.
        return Game.isLibraryRom(game.romIndex) && RomLibrary.isGameBoy(game.romIndex);
    }

    public static int readUInt16(int offset, byte[] bytes) {
        int low = bytes[offset] & 0xff;
        return (bytes[offset + 1] & 0xff) << 8 | low;
    }

    public static void addSectionHeader(Game game, BottomSheetDialog bottomSheetDialog, String str) {
        TextView header = UiHelper.createTextView(game, str, 12.0f, -6970445, true);
        header.setPadding(UiHelper.dp(game, 14.0f), UiHelper.dp(game, 10.0f), UiHelper.dp(game, 14.0f), UiHelper.dp(game, 4.0f));
        bottomSheetDialog.addRow(header);
    }

    /** Imports a .sgslot document into a slot, re-signing it with the local key. */
    public static void importSlot(int romIndex, int slot, Game game, byte[] data) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // The document must be valid JSON, name the goose-gba-state format and belong to the
        // target game. For a foreign save, the message names the built-in game it belongs to, or
        // the raw id if none of indexes 0 to 10 match.
        if ((romIndex < 0 || romIndex >= 11) && RomLibrary.findById(romIndex) == null || slot < 0 || slot > 9) {
            throw new IOException("\u5b58\u6863\u69fd\u65e0\u6548");
        }
        JSONObject object;
        try {
            object = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("\u8fd9\u4e0d\u662f\u9e45\u6539\u4fbf\u6377\u5b58\u6863\u6587\u4ef6\uff08.sgslot\uff09");
        }
        if (!"goose-gba-state".equals(object.optString("format"))) {
            throw new IOException("\u8fd9\u4e0d\u662f\u9e45\u6539\u4fbf\u6377\u5b58\u6863\u6587\u4ef6\uff08.sgslot\uff09");
        }
        String gameId = object.optString("game");
        if (!Game.idOf(romIndex).equals(gameId)) {
            String owner = gameId;
            for (int index = 0; index < 11; index++) {
                if (Game.idOf(index).equals(gameId)) {
                    owner = Game.titleOf(index);
                }
            }
            throw new IOException("\u8fd9\u4e2a\u5b58\u6863\u5c5e\u4e8e\u201c" + owner
                    + "\u201d\uff0c\u4e0d\u80fd\u5bfc\u5165\u5230" + Game.titleOf(romIndex));
        }
        // Base64.DEFAULT also accepts the NO_WRAP output of exportSlot. For zlib, stateBytes is
        // the exact inflated size: a shorter stream fails in readFully, and a longer one fails the
        // read check.
        byte[] state = Base64.decode(object.optString("stateBase64"), Base64.DEFAULT);
        if ("zlib".equals(object.optString("encoding"))) {
            int stateBytes = object.optInt("stateBytes");
            if (stateBytes <= 0 || stateBytes > 16777216) {
                throw new IOException("\u5feb\u7167\u683c\u5f0f\u5f02\u5e38");
            }
            byte[] inflated = new byte[stateBytes];
            try (DataInputStream stream = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(state)))) {
                stream.readFully(inflated);
                if (stream.read() != -1) {
                    throw new IOException("\u5feb\u7167\u683c\u5f0f\u5f02\u5e38");
                }
            }
            state = inflated;
        }
        // A state without zlib encoding has its size checked only here.
        if (state.length < 12 || state.length > 16777216) {
            throw new IOException("\u5feb\u7167\u683c\u5f0f\u5f02\u5e38");
        }
        StringBuilder builder = new StringBuilder();
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(state);
        for (byte b : sha256) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        if (!builder.toString().equalsIgnoreCase(object.optString("stateSha256"))) {
            throw new IOException("\u6587\u4ef6\u6821\u9a8c\u5931\u8d25\uff0c\u53ef\u80fd\u5df2\u635f\u574f");
        }
        // Rejects states that are incompatible with this game
        adaptSnapshot(romIndex, state, true);
        // The stored flag is 0 only when the document says the editor is not needed and
        // requiresEditor agrees. A missing requiresEditor field counts as true.
        byte editorFlag = (byte) (!object.optBoolean("requiresEditor", true) && !requiresEditor(romIndex, state) ? 0 : 1);
        // Signed with the same MAC input saveOrLoadSlot uses, so the slot reads back through the
        // normal load and readSlot paths.
        Mac mac = quickStateMac();
        mac.update((byte) romIndex);
        if (slot != 0) {
            mac.update((byte) slot);
        }
        mac.update(editorFlag);
        byte[] digest = computeMac(mac, state);
        File file = slotFile(game, romIndex, slot);
        new File(file + ".reserve").delete();
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream output = new DataOutputStream(stream);
            output.writeInt(state.length);
            output.writeByte(editorFlag);
            output.write(digest);
            output.write(state);
            output.flush();
            stream.getFD().sync();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
        // Setting the file time to savedAt makes slot lists show when the state was made. The old
        // thumbnail is deleted because it showed the replaced state.
        long savedAt = object.optLong("savedAt");
        if (savedAt > 0L) {
            file.setLastModified(savedAt);
        }
        new File(file + ".png").delete();
    }

    /** Whether a state can only be loaded with the editor unlocked. */
    public static boolean requiresEditor(int romIndex, byte[] state) {
        // Library ROMs never need the editor. Indexes 6 and up are free only for one checksum per
        // id, which is one of the two adaptSnapshot accepts, so the other accepted checksum loads
        // only with the editor.
        if (Game.isLibraryRom(romIndex)) {
            return false;
        }
        if (romIndex >= 6) {
            String id = Game.idOf(romIndex);
            long checksum = readInt32(8, state) & 0xffffffffL;
            boolean known = false;
            switch (id) {
                case "monomyth_normal":
                    known = checksum == 1143081574L;
                    break;
                case "rogue_permanent":
                    known = checksum == 2816498365L;
                    break;
                case "er_normal":
                    known = checksum == 3539067979L;
                    break;
                case "monomyth_permanent":
                    known = checksum == 3241503908L;
                    break;
                case "rogue_normal":
                    known = checksum == 2303085602L;
                    break;
                default:
                    break;
            }
            return !known;
        }
        if (romIndex > 1) {
            // For indexes 2 to 5, a state under 397312 bytes counts as needing the editor.
            // Otherwise an odd word in range points into the state: 33554437 maps to 33554436 -
            // 33419268 = 135168. The top of the range keeps the 4-byte read below 397312, and the
            // target must be 4-byte aligned and hold one fixed value.
            if (state.length < 397312) {
                return true;
            }
            int pointer = readInt32(126160, state);
            if ((pointer & 1) != 0 && pointer >= 33554437 && pointer < 33816528) {
                int offset = (pointer & ~1) - 33419268;
                return (3 & offset) == 0 && readInt32(offset, state) == 826889544;
            }
            return false;
        }
        // For indexes 0 and 1, the same range test on the word at 124592 that triggers patching in
        // adaptSnapshot.
        if (state.length < 659456) {
            return true;
        }
        int pointer = readInt32(124592, state);
        return pointer >= 200278016 && pointer < 201326592;
    }

    public static KeyEntry findKey(TouchPadView touchPadView, int code) {
        // Searches from index 4, skipping the first four entries, and falls back to entry 0 when
        // no code matches, so keys must not be empty.
        for (int index = 4; index < touchPadView.keys.size(); index++) {
            if (((KeyEntry) touchPadView.keys.get(index)).code == code) {
                return (KeyEntry) touchPadView.keys.get(index);
            }
        }
        return (KeyEntry) touchPadView.keys.get(0);
    }

    public static String getLayoutName(Game game) {
        // A missing preset (read as -1) or any value outside 0 to 2 reads as custom.
        int preset = game.settings.getInt("layoutPreset", -1);
        return preset >= 0 && preset < 3 ? layoutNames[preset] : "\u81ea\u5b9a\u4e49";
    }

    public static void showLayoutMenu(Game game) {
        // Pauses without resetting game state, unlike showPauseMenu. Each preset option gets
        // GameTask mode 12 with its index. The reset option appears only when this game has its
        // own profile key.
        game.paused = true;
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(game, "\u5e03\u5c40",
                "\u53ea\u5bf9\u300c" + Game.titleOf(game.romIndex)
                + "\u300d\u751f\u6548\uff1b\u6309\u952e\u4f4d\u7f6e\u53ef\u5728\u8bbe\u7f6e\u91cc\u518d\u5fae\u8c03");
        bottomSheetDialog.dismissAction = new GameActionTask(game, 24);
        int preset = game.settings.getInt("layoutPreset", -1);
        for (int i = 0; i < 3; i++) {
            bottomSheetDialog.addOption(i == preset ? "\u2713" : "", layoutNames[i], layoutDescriptions[i],
                    i == preset ? -875718 : -790556, new GameTask(game, i, 12));
        }
        PrefixedPreferences prefs = game.settings;
        if (prefs instanceof PrefixedPreferences && prefs.hasProfileKey(Game.idOf(game.romIndex))) {
            bottomSheetDialog.addOption("\u21ba", "\u6062\u590d\u9ed8\u8ba4",
                    "\u8fd9\u6b3e\u6e38\u620f\u56de\u5230\u5168\u5c40\u8bbe\u7f6e\uff08\u753b\u9762\u3001\u6309\u952e\u3001\u5feb\u8fdb\u65b9\u5f0f\uff09",
                    -790556, new GameActionTask(game, 25));
        }
        bottomSheetDialog.show();
    }

    /**
     * Decrypts a packaged ROM: magic, 8-byte nonce prefix, then AES-GCM blocks of deflated data.
     * The block index fills the last four nonce bytes and the asset name is the AAD.
     */
    public static ByteBuffer loadRom(AssetManager manager, String name, int size) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, DataFormatException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The output buffer is direct, sized exactly, and decoding must fill it completely.
        // SecretKeySpec copies the key array, so the source bytes can be zeroed right after.
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        byte[] nonce = new byte[12];
        byte[] block = new byte[263168];
        byte[] aad = name.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = VaultKeyProvider.keyBytes();
        SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
        Arrays.fill(keyBytes, (byte) 0);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Opens <name>.sgrom and checks the leading magic int before reading the 8-byte nonce
        // prefix.
        try (DataInputStream stream = new DataInputStream(manager.open(name.concat(".sgrom"), 2))) {
            if (stream.readInt() != 1397185073) {
                throw new IOException("Invalid ROM container");
            }
            stream.readFully(nonce, 0, 8);
            byte[] expanded = new byte[262145];
            int blockIndex = 0;
            while (buffer.hasRemaining()) {
                // Each block must inflate to exactly 262144 bytes, or to whatever remains for the
                // last block. A 600000-byte ROM takes 262144, 262144 and 75712.
                int expected = Math.min(262144, buffer.remaining());
                int blockSize = stream.readInt();
                // A block must be longer than 16 bytes, the GCM tag size, and must fit the block
                // array.
                if (blockSize <= 16 || blockSize > 263168) {
                    throw new IOException("Invalid ROM block size");
                }
                stream.readFully(block, 0, blockSize);
                ByteBuffer nonceBuffer = ByteBuffer.wrap(nonce);
                int nextIndex = blockIndex + 1;
                // The block index fills nonce bytes 8 to 11, big-endian, so every block gets a
                // distinct nonce. The cipher is re-initialized for decryption (mode 2) with that
                // nonce and the asset name as AAD, so a reordered block or one from another asset
                // fails authentication.
                nonceBuffer.putInt(8, blockIndex);
                cipher.init(2, spec, new GCMParameterSpec(128, nonce));
                cipher.updateAAD(aad);
                byte[] plain = cipher.doFinal(block, 0, blockSize);
                Inflater inflater = new Inflater();
                try {
                    inflater.setInput(plain);
                    int total;
                    int inflated;
                    // expanded is one byte larger than any valid block, so output that runs too
                    // long shows up as total != expected. The loop also stops when inflate makes
                    // no progress.
                    for (total = 0; total < 262145 && !inflater.finished(); total += inflated) {
                        inflated = inflater.inflate(expanded, total, 262145 - total);
                        if (inflated == 0) {
                            break;
                        }
                    }
                    if (total != expected || !inflater.finished() || inflater.getRemaining() != 0) {
                        throw new IOException("Invalid expanded ROM block");
                    }
                    buffer.put(expanded, 0, total);
                } finally {
                    inflater.end();
                }
                blockIndex = nextIndex;
            }
            // Bytes after the last block are rejected. flip leaves the buffer at position 0 with
            // its limit at size.
            if (stream.read() != -1) {
                throw new IOException("Unexpected ROM length");
            }
        }
        ((Buffer) buffer).flip();
        return buffer;
    }

    public static byte[] readSlot(Game game, int romIndex, int slot, boolean editorAllowed) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // The same checks as the load path of saveOrLoadSlot, but for any ROM index, and it
        // returns the adapted bytes instead of restoring them. editorAllowed replaces the game's
        // own editor flag.
        AtomicFile file = new AtomicFile(slotFile(game, romIndex, slot));
        Mac mac = quickStateMac();
        mac.update((byte) romIndex);
        if (slot != 0) {
            mac.update((byte) slot);
        }
        try (DataInputStream stream = new DataInputStream(file.openRead())) {
            int length = stream.readInt();
            int editorFlag = stream.readUnsignedByte();
            if (length <= 0 || length > 16777216 || editorFlag > 1) {
                throw new IOException("\u5feb\u7167\u683c\u5f0f\u5f02\u5e38");
            }
            byte[] digest = new byte[32];
            byte[] state = new byte[length];
            stream.readFully(digest);
            stream.readFully(state);
            mac.update((byte) editorFlag);
            if (stream.read() != -1 || !MessageDigest.isEqual(digest, computeMac(mac, state))) {
                throw new IOException("\u5feb\u7167\u6821\u9a8c\u5931\u8d25");
            }
            if (editorFlag == 1 && !editorAllowed) {
                throw new IOException("\u6b64\u5b58\u6863\u9700\u8981\u5148\u6fc0\u6d3b\u4fee\u6539\u5668");
            }
            return adaptSnapshot(romIndex, state, editorAllowed);
        } catch (FileNotFoundException e) {
            throw new IOException("\u8fd9\u4e2a\u5b58\u6863\u69fd\u4e3a\u7a7a");
        }
    }

    public static LinearLayout.LayoutParams makeMarginParams(Game game) {
        // Zero width, WRAP_CONTENT height (-2) and weight 1 share the row equally, with an 8 dp
        // gap on the left.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
        params.leftMargin = UiHelper.dp(game, 8.0f);
        return params;
    }

    /** HMAC-SHA256 with a key kept in the Android keystore, created on first use. */
    public static Mac quickStateMac() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        // Loads the Android keystore and creates the HMAC key once under a fixed alias, with
        // purposes 12, sign and verify. Each call returns a new, initialized Mac, so callers add
        // their own prefix bytes without sharing state.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("sg-quick-state-v1")) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("sg-quick-state-v1", 12).build());
            keyGenerator.generateKey();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keyStore.getKey("sg-quick-state-v1", null));
        return mac;
    }

    public static boolean matchesAscii(byte[] bytes, int offset, String text) {
        // Compares each byte with the char value. Text that would reach past the array returns
        // false instead of throwing.
        if (text.length() + offset > bytes.length) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (bytes[offset + i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
