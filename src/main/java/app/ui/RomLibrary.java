/*
 * Keeps a process-wide library of imported game ROMs in a static list guarded by the class lock,
 * and persists it as JSON in shared preferences. An import opens a content URI (raw, gzip or zip),
 * streams it through copyAndHash into a temporary file and a SHA-1 digest, and classifies the
 * header with detectPlatform. It then derives a content key, renames the temp file into place and
 * adds an entry with the smallest free slot number. Entries imported with directPlay keep only the
 * source URI, and loadGameBuffer later reads either the copied file or that URI into a direct
 * buffer. Granted folder URIs are stored separately, and scanFolder walks a document tree to
 * collect candidate files; prefs must be assigned before any method that reads or writes it runs.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RomLibrary {

    /**
     * Shared library state; every method shown here that iterates or changes it does so while
     * holding the RomLibrary class lock, either as a synchronized static method or inside a
     * synchronized (RomLibrary.class) block.
     */
    public static final ArrayList<GameEntry> games = new ArrayList<>();

    /**
     * Holds the "folders" JSON array of tree URI strings and the "list" JSON array of entries
     * written by saveList.
     */
    public static SharedPreferences prefs;

    /**
     * Returns a snapshot copy, so callers can iterate without holding the lock while imports or
     * removals change the live list.
     */
    public static synchronized ArrayList<GameEntry> getGames() {
        return new ArrayList<>(games);
    }


    public static synchronized ArrayList<String> loadFolders() {
        ArrayList<String> result = new ArrayList<>();
        try {
            // A missing key parses as an empty array; a malformed value is swallowed by the catch
            // and yields whatever was added before the failure.
            JSONArray arr = new JSONArray(prefs.getString("folders", "[]"));
            for (int i = 0; i < arr.length(); i++) result.add(arr.getString(i));
        } catch (Exception ignored) {}
        return result;
    }

    /** 记下用户授权过的文件夹。 */
    public static synchronized void addFolder(Uri treeUri) {
        // Duplicate detection compares the full URI string, so the same tree granted twice is
        // stored once.
        ArrayList<String> folders = loadFolders();
        String s = treeUri.toString();
        if (folders.contains(s)) return;
        folders.add(s);
        prefs.edit().putString("folders", new JSONArray(folders).toString()).apply();
    }


    /**
     * The path is the same for every platform: filesDir/userroms/<key>.gba. The directory is
     * created on each call so callers can write without checking.
     */
    public static File romFile(Context context, String key) {
        File dir = new File(context.getFilesDir(), "userroms");
        dir.mkdirs();
        return new File(dir, key + ".gba");
    }


    /** 把流复制到 target（为 null 时只丢弃），最多保留 64 MB，对保留的字节算摘要，并把开头的字节填进 header。
     *  stats[0] = 读到的总字节数；
     *  stats[1] = 64 MB 之后是否还有非 0x00/0xFF 的字节；
     *  stats[2] = 保留部分里最后一个非 0x00/0xFF 字节之后的位置。
     *  返回保留的字节数。 */
    public static long copyAndHash(FilterInputStream in, File target,
                                    MessageDigest md, byte[] header, long[] stats) throws IOException {
        byte[] buf = new byte[65536];
        long total = 0;
        boolean hasData = false;
        long rawTotal = 0;
        long lastData = 0;
        try (OutputStream out = target == null
                ? new NullOutputStream()
                : new BufferedOutputStream(new FileOutputStream(target), 65536)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                rawTotal += n;
                // keep is the part of this chunk that still fits under the 64 MB cap. Example:
                // with total at 64 MB minus 1000 and n = 65536, keep = 1000 and the other 64536
                // bytes are only scanned; once total reaches the cap, keep is 0.
                int keep = (int)Math.max(0, Math.min((long)n, 67108864L - total));
                if (!hasData) {
                    // Only bytes beyond the cap are scanned, and scanning stops for the rest of
                    // the stream once one non-padding byte has been seen.
                    for (int i = keep; i < n; i++) {
                        if (buf[i] != 0 && buf[i] != (byte)0xFF) { hasData = true; break; }
                    }
                }
                if (keep > 0) {
                    // Fills header from the first kept bytes. Example: with a 0x200 header and a
                    // first read of 65536 bytes, 0x200 bytes are copied and later chunks skip
                    // this.
                    if (total < header.length) {
                        System.arraycopy(buf, 0, header,
                                (int)total, (int)Math.min(keep, header.length - total));
                    }
                    // Scanning backwards finds the last non-padding byte of this chunk; its end
                    // offset in the whole stream is total + i + 1, and the running maximum gives
                    // stats[2].
                    for (int i = keep - 1; i >= 0; i--) {
                        if (buf[i] != 0 && buf[i] != (byte)0xFF) {
                            lastData = Math.max(lastData, total + i + 1);
                            break;
                        }
                    }
                    out.write(buf, 0, keep);
                    md.update(buf, 0, keep);
                    total += keep;
                }
            }
        }
        // stats[0] counts every byte read, including the discarded tail, so it can exceed the
        // returned kept size.
        stats[0] = rawTotal;
        stats[1] = hasData ? 1 : 0;
        stats[2] = lastData;
        return total;
    }

    /** 删掉 filesDir 根目录下以 "key." 开头的文件。 */
    public static void deleteRomFiles(Context context, String key) {
        // Looks only in the filesDir root. Example: key "user_abc" matches "user_abc.gba" and
        // "user_abc.sav" but not "user_abcd.gba".
        File[] files = context.getFilesDir().listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(key + ".")) f.delete();
        }
    }

    /** GB 卡带头 0x104 处 logo 的前 24 字节。 */
    public static final int[] logoBytes = {
            0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D, 0x00, 0x0B, 0x03, 0x73, 0x00,
            0x83, 0x00, 0x0C, 0x00, 0x0D, 0x00, 0x08, 0x11, 0x1F, 0x88, 0x89, 0x00, 0x0E
    };

    /** 按卡带头和文件名后缀判断平台："gba" / "gb" / "gbc"，认不出返回 null。 */
    public static String detectPlatform(String name, byte[] header) {
        name = name.toLowerCase(Locale.ROOT);
        // Requires a header of at least 0xC0 bytes and 0x96 at 0xB2, then checks the byte at 0xBD
        // against a complement of the sum over 0xA0..0xBC. Example: if all 29 summed bytes are
        // zero, the expected value is -(0x19) & 0xFF = 0xE7.
        if (header.length >= 0xC0 && header[0xB2] == (byte)0x96) {
            int sum = 0;
            for (int i = 0xA0; i <= 0xBC; i++) sum += header[i] & 0xFF;
            if ((-(sum + 0x19) & 0xFF) == (header[0xBD] & 0xFF)) return "gba";
        }

        // The strict check runs only when the header reaches 0x150 bytes, so the logo and checksum
        // indexes stay in bounds.
        boolean match = header.length >= 0x150;
        for (int i = 0; match && i < logoBytes.length; i++) {
            if ((header[0x104 + i] & 0xFF) != (logoBytes[i] & 0xFF)) match = false;
        }
        if (match) {
            int sum = 0;
            // Subtracts each byte plus one over 0x134..0x14C (25 bytes). Example: if all are zero,
            // sum = -25 and the low byte 0xE7 must equal the byte at 0x14D.
            for (int i = 0x134; i <= 0x14C; i++) sum = sum - (header[i] & 0xFF) - 1;
            if ((sum & 0xFF) == (header[0x14D] & 0xFF)) return detectGbPlatform(name, header);
        }

        // Past the strict checks, a .gba or .agb name wins even over a blank header.
        if (name.endsWith(".gba") || name.endsWith(".agb")) return "gba";
        // 开头 0xC0 字节全是 0x00/0xFF 时不是游戏。
        boolean bank0Blank = true;
        for (int i = 0; i < 0xC0 && i < header.length; i++) {
            if (header[i] != 0 && header[i] != (byte)0xFF) { bank0Blank = false; break; }
        }
        if (bank0Blank) return null;

        // The fallback below reads offsets up to 0x143 without length checks, so the header must
        // be at least 0x144 bytes long; importRom passes 0x200.
        boolean gbaEntry = (header[0x03] & 0xFF) == 0xEA || (header[0xB2] & 0xFF) == 0x96;
        int fuzzyLogo = 0;
        // Counts exact logo byte matches; the later branch accepts 12 or more of the 24 as a
        // damaged but probable logo.
        for (int i = 0; i < logoBytes.length; i++) {
            if ((header[0x104 + i] & 0xFF) == logoBytes[i]) fuzzyLogo++;
        }
        // An extension decides before the header hints, so a .gb file whose header looks like a
        // gba entry is still routed to detectGbPlatform.
        if (name.endsWith(".gb") || name.endsWith(".gbc") || name.endsWith(".sgb")) {
            return detectGbPlatform(name, header);
        } else if (name.endsWith(".gba") || name.endsWith(".agb")
                || name.endsWith(".bin") || name.endsWith(".mb")) {
            return "gba";
        } else if (gbaEntry) {
            return "gba";
        } else if (fuzzyLogo >= logoBytes.length / 2) {
            return detectGbPlatform(name, header);
        }
        return null;
    }

    public static String detectGbPlatform(String name, byte[] header) {
        // Reads the flag byte at 0x143; 0x80 or 0xC0, or a .gbc name, selects "gbc". The name
        // arrives already lower-cased from detectPlatform.
        int cgb = header[0x143] & 0xFF;
        if (cgb == 0x80 || cgb == 0xC0 || name.endsWith(".gbc")) return "gbc";
        return "gb";
    }

    /**
     * Any value other than "gb" or "gbc", including null, is labelled GBA.
     */
    public static String platformLabel(String platform) {
        if ("gb".equals(platform)) return "GB";
        if ("gbc".equals(platform)) return "GBC";
        return "GBA";
    }


    /** 导入一个游戏文件。内部键取内容 SHA-1 的前 12 位十六进制：同一个 ROM 重复导入会命中已有的条目。 */
    public static SettingState importRom(Context context, Uri uri, boolean directPlay, boolean gbaFallback)
            throws IOException {
        String name;
        // The display name is used for error messages, type checks and the default label. If the
        // query fails or returns nothing, the part of the last path segment after its last '/' is
        // used, or "" when there is no segment.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {
                android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
            else {
                String seg = uri.getLastPathSegment();
                name = seg == null ? "" : seg.substring(seg.lastIndexOf('/') + 1);
            }
        } catch (Exception e) {
            String seg = uri.getLastPathSegment();
            name = seg == null ? "" : seg.substring(seg.lastIndexOf('/') + 1);
        }

        // These rejections use only the outer file name, before any bytes are read, so the
        // messages can tell the user what kind of file was picked.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".7z") || lower.endsWith(".rar")) {
            throw new IOException(name + "：暂不支持 7z / rar 压缩包，请先解压，解压出来的游戏文件可以直接导入");
        }
        if (lower.endsWith(".sav") || lower.endsWith(".sgslot") || lower.endsWith(".srm")
                || lower.endsWith(".ss0") || lower.endsWith(".state")) {
            throw new IOException(
                    name + "：这是存档文件，请选择游戏文件（存档可在游戏的\u201c⋯\u201d里导入）");
        }
        if (lower.endsWith(".ips") || lower.endsWith(".ups") || lower.endsWith(".bps")) {
            throw new IOException(name + "：这是补丁文件，需要先打到原版 ROM 上再导入");
        }
        // directPlay 时不复制 ROM，只记下 URI，用时再从源读取。
        File temp = null;
        // The temp name uses nanoTime to keep concurrent imports apart. When temp stays null,
        // copyAndHash writes to a discarding stream but still hashes and fills the header.
        if (!directPlay) {
            File dir = new File(context.getFilesDir(), "userroms");
            dir.mkdirs();
            temp = new File(dir, "import-" + System.nanoTime() + ".tmp");
        }
        // 0x200 bytes cover every header offset read later, up to the 0x14D checksum byte.
        byte[] header = new byte[0x200];
        long[] stats = new long[3];
        long size;
        String key;
        String platform;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (Exception noSha1) {
            throw new IOException("校验失败");
        }
        try {
            String[] entryName = new String[1];
            try (FilterInputStream in = openRomStream(context, uri, entryName)) {
                size = copyAndHash(in, temp, md, header, stats);
            }
            // A zip entry's own name takes precedence over the archive name, both for platform
            // detection and for the label.
            String sourceName = entryName[0] != null ? entryName[0] : name;
            // 连 GB 卡带头都装不下。
            if (size < 0x150) throw new IOException("文件太小，不是游戏文件");
            platform = detectPlatform(sourceName, header);
            if (platform == null && gbaFallback) platform = "gba";
            if (platform == null) throw new IOException("不是有效的 GBA / GB / GBC 游戏文件");
            // A non-gba result above 8 MB is reclassified as gba. Example: a 16 MB file whose
            // header detected as "gb" becomes "gba".
            if (!"gba".equals(platform) && size > 8388608L) {
                platform = "gba";
            }
            // 超出 32 MB 的部分只是 0x00/0xFF 填充时截到 32 MB。
            if ("gba".equals(platform) && size > (32 << 20)
                    && stats[2] <= (32 << 20) && stats[1] == 0) {
                // Applies only when no data lies past 64 MB (stats[1] == 0) and the last data byte
                // ends at or before 32 MB. Example: a 40 MB file whose tail is all 0xFF is
                // recorded as 32 MB, while the copied file keeps all 40 MB and loadGameBuffer
                // reads just the recorded size.
                size = 32 << 20;
            }
            StringBuilder hex = new StringBuilder();
            for (byte d : md.digest())
                hex.append(String.format(Locale.ROOT, "%02x", d));
            // The key is the first 12 hex characters, which is 48 bits of the SHA-1, so identical
            // content maps to the same key whatever the file name.
            key = "user_" + hex.substring(0, 12);

            SettingState settingState = new SettingState();
            // 同样内容已导入过：直接返回已有条目。
            synchronized (RomLibrary.class) {
                // The duplicate check and the 1000-entry limit share one lock hold. The lock is
                // released for the rename and taken again when the entry is added, so the limit is
                // checked before that release.
                for (GameEntry g : games)
                    if (g.key.equals(key)) {
                        settingState.setting = g;
                        settingState.checked = true;
                        return settingState;
                    }
                if (games.size() >= 1000)
                    throw new IOException("最多导入 1000 款游戏，请先删除一些");
            }
            // The target is deleted first because renameTo may not overwrite an existing file. The
            // key is content-derived, so any old file there holds the same bytes.
            if (!directPlay) {
                File target = romFile(context, key);
                target.delete();
                if (!temp.renameTo(target))
                    throw new IOException("存储空间不足，导入失败");
            }
            // 显示名：去掉后缀的文件名，没有就用卡带头里的标题，再没有就叫“GBA 游戏”之类。
            String label = sourceName.replaceAll("(?i)\\.(gba|gbc|gb|sgb|agb|bin|mb|rom|zip|gz)$", "").trim();
            // The label falls back to the header title when stripping the extension leaves
            // nothing. Example: "My Game.gba" gives "My Game", while ".gba" leaves "" and uses the
            // header title.
            if (label.isEmpty()) label = readTitle(platform, header);
            if (label.isEmpty()) label = platformLabel(platform) + " 游戏";
            if (label.length() > 40) label = label.substring(0, 40);
            synchronized (RomLibrary.class) {
                GameEntry e = new GameEntry();
                e.key = key;
                e.label = label;
                e.platform = platform;
                e.size = size;
                e.addedAt = System.currentTimeMillis();
                if (directPlay) e.uri = uri.toString();
                // fullSize is recorded only when non-padding data lay beyond 64 MB; it is the raw
                // byte count, larger than size.
                if (stats[1] == 1) e.fullSize = stats[0];
                // GBA 游戏代码：头里 0xAC 起的 4 字节。
                if ("gba".equals(platform)) {
                    StringBuilder code = new StringBuilder();
                    for (int i = 0xAC; i < 0xB0; i++) {
                        int b = header[i] & 0xFF;
                        code.append(b >= 32 && b < 127 ? (char) b : '?');
                    }
                    e.gameCode = code.toString();
                }
                // 找最小的空闲编号。
                boolean[] used = new boolean[1000];
                // Marks slot numbers 100..1099 as used. Example: with slots 100, 101 and 103
                // taken, indexes 0, 1 and 3 are true, the loop stops at 2, and the new entry gets
                // slot 102.
                for (GameEntry g : games) used[g.slot - 100] = true;
                int slot = 0;
                while (used[slot])
                    slot++;
                e.slot = slot + 100;
                games.add(e);
                saveList();
                settingState.setting = e;
                return settingState;
            }

        } catch (IOException e) {
            // Messages already starting with the file name, or the library-full message, pass
            // through unchanged; any other message gets the name prefix, and a null message
            // becomes a generic read failure.
            String m = e.getMessage();
            if (m != null && (m.startsWith("最多") || m.startsWith(name))) throw e;
            throw new IOException(name + "：" + (m == null ? "读取失败" : m));
        } finally {
            // After a successful rename, temp no longer exists at its old path, so this delete
            // only removes leftovers from failed imports.
            if (temp != null) temp.delete();
        }
    }

    /** 打开 URI 的输入流，带 64 KB 缓冲。 */
    public static BufferedInputStream openUriStream(Context context, Uri uri) throws IOException {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (Exception ignored) {}
        // openInputStream can return null or throw; both cases become this one IOException.
        if (in == null) throw new IOException("无法读取这个文件");
        return new BufferedInputStream(in, 65536);
    }

    /** 读卡带头里的 ASCII 标题。 */
    public static String readTitle(String platform, byte[] header) {
        StringBuilder t = new StringBuilder();
        // The title region is 0xA0..0xAB for gba and 0x134..0x142 otherwise. Reading stops at the
        // first zero byte, and other non-printable bytes are dropped.
        int start = "gba".equals(platform) ? 0xA0 : 0x134;
        int end = "gba".equals(platform) ? 0xAC : 0x143;
        for (int i = start; i < end && i < header.length; i++) {
            int b = header[i] & 0xFF;
            if (b == 0) break;
            if (b >= 32 && b < 127) t.append((char) b);
        }
        return t.toString().trim();
    }

    /** 压缩包里的文件名先按 UTF-8 读，不行再按 GBK。 */
    public static FilterInputStream openRomStream(Context context, Uri uri, String[] name) throws IOException {
        // ZipInputStream throws IllegalArgumentException when an entry name cannot be decoded in
        // the given charset. The whole URI is then reopened from the start with GBK, because the
        // first stream is already partly consumed.
        try {
            return openStreamWithCharset(context, uri, name, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException bad) {
            try {
                return openStreamWithCharset(context, uri, name, Charset.forName("GBK"));
            } catch (IllegalArgumentException stillBad) {
                throw new IOException("压缩包里的文件名无法识别，请解压后导入");
            }
        }
    }

    /** 打开游戏数据流：gz 直接解压；zip 里取第一个 ROM 后缀的条目，没有就取最大的非文本 / 存档 / 补丁条目；
     *  其他文件原样返回。name 不为 null 时 name[0] 填压缩包里的文件名。 */
    public static FilterInputStream openStreamWithCharset(Context context, Uri uri, String[] name,
                                                   java.nio.charset.Charset charset)
            throws IOException {
        BufferedInputStream buffered = openUriStream(context, uri);
        // Peeks at two bytes and resets, so every returned stream starts at offset 0. An empty
        // file gives -1 twice and is returned as a raw stream.
        buffered.mark(4);
        int first = buffered.read();
        int second = buffered.read();
        buffered.reset();

        // The gzip stream is handed back undecompressed; decompression happens as the caller
        // reads. No inner name is known, so name[0] is cleared.
        if (first == 0x1F && second == 0x8B) { // gz
            if (name != null) name[0] = null;
            BufferedInputStream gzip = new BufferedInputStream(
                    new java.util.zip.GZIPInputStream(buffered, 65536), 65536);
            return gzip;
        }
        if (!(first == 'P' && second == 'K')) {
            if (name != null) name[0] = null;
            return buffered;
        }
        // The first pass returns at once on the first entry with a ROM extension, leaving the
        // stream positioned at that entry's data. ZipInputStream reports end of data at the end of
        // that entry.
        ZipInputStream zip = new ZipInputStream(buffered, charset);
        String bestName = null;
        long bestSize = -1;
        ZipEntry zipEntry;
        while ((zipEntry = zip.getNextEntry()) != null) {
            if (zipEntry.isDirectory()) continue;
            String entryName = zipEntry.getName();
            String lowerName = entryName.toLowerCase(Locale.ROOT);
            if (isRomFile(lowerName) && !lowerName.endsWith(".sav")) {
                if (name != null) name[0] = entryName.substring(entryName.lastIndexOf('/') + 1);
                return zip;
            }
            long size = zipEntry.getSize();
            // Local zip headers often carry no size (-1), so the entry is read through and its
            // bytes counted. This also moves the stream on to the next entry.
            if (size < 0) {
                // 条目大小未知时读一遍数出来。
                byte[] buf = new byte[65536];
                size = 0;
                int n;
                while ((n = zip.read(buf)) > 0) size += n;
            }
            // Ties keep the earlier entry because the comparison is strict.
            if (size > bestSize && !lowerName.endsWith(".txt") && !lowerName.endsWith(".sav")
                    && !lowerName.endsWith(".ips") && !lowerName.endsWith(".ups") && !lowerName.endsWith(".bps")) {
                bestSize = size;
                bestName = entryName;
            }
        }
        zip.close();
        // Rejects archives whose best entry is smaller than 0x150 bytes, the same floor importRom
        // uses for header detection.
        if (bestName == null || bestSize < 0x150) throw new IOException("压缩包里没有找到 GBA / GB / GBC 游戏");
        // A ZipInputStream cannot rewind, so the URI is opened a second time and entries are
        // skipped until the chosen name is found.
        BufferedInputStream targetBuffered = openUriStream(context, uri);
        ZipInputStream target = new ZipInputStream(targetBuffered, charset);
        ZipEntry match;
        while ((match = target.getNextEntry()) != null) {
            if (match.getName().equals(bestName)) {
                if (name != null) name[0] = bestName.substring(bestName.lastIndexOf('/') + 1);
                return target; // 调用方读完自己关。
            }
        }
        target.close();
        throw new IOException("压缩包读取失败");
    }

    public static synchronized void saveList() {
        JSONArray arr = new JSONArray();
        try {
            for (GameEntry g : games) {
                JSONObject o = new JSONObject();
                // Slot is stored under "id" and the label under "title". "uri" and "size" are
                // written only for URI-backed entries. An exception mid-loop still saves the
                // entries added before it.
                o.put("id", g.slot);
                o.put("key", g.key);
                o.put("title", g.label);
                o.put("added", g.addedAt);
                o.put("platform", g.platform);
                if (g.uri != null) {
                    o.put("uri", g.uri);
                    o.put("size", g.size);
                }
                if (g.gameCode != null && !g.gameCode.isEmpty()) o.put("code", g.gameCode);
                if (g.fullSize > 0) o.put("full", g.fullSize);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        // apply() commits in memory at once and writes to disk in the background.
        prefs.edit().putString("list", arr.toString()).apply();
    }


    /** 分配直接缓冲区；内存不足时给出可读的错误。 */
    public static ByteBuffer allocateBuffer(long sizeBytes) throws IOException {
        try {
            // The long is cast to int; callers shown here cap it at 64 MB, so the cast keeps the
            // value.
            return ByteBuffer.allocateDirect((int)sizeBytes);
        } catch (OutOfMemoryError e) {
            throw new IOException("内存不足，无法载入这个 " + (sizeBytes >> 20)
                    + " MB 的游戏，请关闭其他应用后重试");
        }
    }


    /**
     * Assumes every entry has a non-null platform; importRom sets it on each entry it creates.
     */
    public static synchronized ArrayList<GameEntry> findByPlatform(String platform) {
        ArrayList<GameEntry> result = new ArrayList<>();
        for (GameEntry g : games)
            if (g.platform.equals(platform)) result.add(g);
        return result;
    }

    public static boolean isGameBoy(int slot) {
        // An unknown slot reports "gba" through getPlatform, so this returns false for it.
        String p = getPlatform(slot);
        return "gb".equals(p) || "gbc".equals(p);
    }

    public static String getPlatform(int slot) {
        GameEntry g = findById(slot);
        return g == null ? "gba" : g.platform;
    }

    public static synchronized void renameGame(String newName, int slot) {
        GameEntry game = findById(slot);
        if (game == null) return;
        // Blank names are ignored rather than cleared, and long names are cut to 40 characters
        // like imported labels.
        newName = newName.trim();
        if (newName.isEmpty()) return;
        if (newName.length() > 40) newName = newName.substring(0, 40);
        game.label = newName;
        saveList();
    }

    /** 从库里移除一款游戏，并删掉复制进来的 ROM 文件。 */
    public static void removeGame(Context context, int slot) {
        GameEntry game;
        synchronized (RomLibrary.class) {
            game = findById(slot);
            if (game == null) return;
            // The list is saved under the lock, and the file is deleted after it is released. For
            // URI-backed entries no copy exists and the delete has nothing to remove.
            games.remove(game);
            saveList();
        }
        romFile(context, game.key).delete();
    }

    /** 读出一款游戏的 ROM：优先用库里复制的文件，没有就从记下的 URI 读。 */
    public static ByteBuffer loadGameBuffer(Context context, int slot) throws IOException {
        // findById takes the lock only for the lookup; the rest runs unlocked on the returned
        // entry.
        GameEntry game = findById(slot);
        if (game == null) throw new IOException("游戏文件不存在，请重新导入");
        File f = romFile(context, game.key);
        ByteBuffer buffer;
        // The recorded size caps the read, with a floor of 192 bytes. Example: a 40 MB file
        // recorded as 32 MB reads 32 MB; with size 0 the full file length is used.
        if (f.isFile()) {
            // 截到记下的大小（不少于 192 字节）。
            long size = Math.min(f.length(),
                    game.size > 0 ? Math.max(game.size, 192L) : f.length());
            // The 192-byte minimum keeps the later header reads at 0x03 and 0xB2 in bounds.
            if (size < 192L || size > 67108864L)
                throw new IOException("游戏文件已损坏，请重新导入");
            buffer = allocateBuffer(size);
            try (FileInputStream in = new FileInputStream(f)) {
                java.nio.channels.FileChannel ch = in.getChannel();
                while (buffer.hasRemaining())
                    if (ch.read(buffer) < 0) throw new IOException("读取游戏文件失败");
            }
            buffer.flip();
        // 没有复制的文件：按源 URI 读出。
        } else if (game.uri != null) {
            InputStream inStream;
            try {
                inStream = openRomStream(context, Uri.parse(game.uri), null);
            } catch (IOException noSource) {
                throw new IOException("找不到「" + game.label + "」的游戏文件：可能已被移动或删除。"
                        + "请在首页重新扫描文件夹或重新导入。");
            }
            try {
                // Without a recorded size, 64 MB is reserved and filled as far as the stream goes.
                // flip then sets the limit to the number of bytes actually read.
                buffer = allocateBuffer(
                        game.size > 0 ? Math.min(game.size, 67108864L) : 67108864L);
                byte[] buf = new byte[65536];
                while (buffer.hasRemaining()) {
                    int n = inStream.read(buf, 0, Math.min(buf.length, buffer.remaining()));
                    if (n == -1) break;
                    buffer.put(buf, 0, n);
                }
                buffer.flip();
                if (buffer.limit() < 192) throw new IOException("游戏文件已损坏，请重新导入");
            } finally {
                inStream.close();
            }
        } else {
            throw new IOException("游戏文件不存在，请重新导入");
        }

        // Patches the loaded copy only, never the stored file. The logo patch needs a limit of at
        // least 0x150, since it writes at 0x104..0x107.
        if ("gba".equals(game.platform)) {
            if ((buffer.get(0x03) & 0xFF) != 0xEA
                    && (buffer.get(0xB2) & 0xFF) != 0x96) // 入口和 0xB2 的固定值都不对时补上 0x96。
                buffer.put(0xB2, (byte) 0x96);
        } else if (buffer.limit() >= 0x150) {
            // 补回 logo 的前 4 字节。
            for (int i = 0; i < 4; i++)
                buffer.put(0x104 + i, (byte) logoBytes[i]);
        }
        return buffer;
    }


    // ── 从文件夹扫描 ROM ──
    // 用 buildChildDocumentsUriUsingTree() 逐层列出 SAF 文件夹树。

    public static boolean isRomFile(String lowerName) {
        // The names must already be lower-case; callers pass lower-cased names.
        return lowerName.endsWith(".gba") || lowerName.endsWith(".gb")
                || lowerName.endsWith(".gbc") || lowerName.endsWith(".sgb")
                || lowerName.endsWith(".agb") || lowerName.endsWith(".mb")
                || lowerName.endsWith(".bin") || lowerName.endsWith(".rom");
    }


    /**
     * Linear search; slot numbers are unique because importRom allocates the smallest unused one.
     */
    public static synchronized GameEntry findById(int slot) {
        for (GameEntry g : games)
            if (g.slot == slot) return g;
        return null;
    }


    public static String getKey(int slot) {
        GameEntry g = findById(slot);
        // A placeholder key is returned for unknown slots instead of null.
        return g == null ? "user_missing" : g.key;
    }


    public static void scanFolder(Context context, Uri treeUri, String parentDocId,
                           int depth, ArrayList<Uri> found) {
        // 最多递归 5 层，最多收 1000 个。
        if (depth > 5 || found.size() >= 1000) return;
        // A call with depth above 5 returns at once, and each level of recursion adds one to
        // depth, which bounds how deep the tree walk goes.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);

        ArrayList<String> folderIds = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(childrenUri,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                             DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                             DocumentsContract.Document.COLUMN_MIME_TYPE,
                             DocumentsContract.Document.COLUMN_SIZE},
                null, null, null)) {
            // The shared found list is checked on every row, so the 1000 cap holds across all
            // recursive calls.
            while (cursor != null && cursor.moveToNext() && found.size() < 1000) {
                String docId = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);

                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    folderIds.add(docId);
                    continue;
                }
                String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
                boolean isRom = isRomFile(lower);
                // .bin / .rom 只收 256 KB 及以上的。
                boolean binTooSmall = (lower.endsWith(".bin") || lower.endsWith(".rom"))
                        && cursor.getLong(3) < 262144L;
                // Large .bin and .rom files are accepted whatever their extension says. .zip and
                // .gz files are accepted at any size, and their contents are checked only at
                // import.
                boolean looksLikeZip = lower.endsWith(".zip") || lower.endsWith(".gz")
                        || (lower.endsWith(".bin") || lower.endsWith(".rom")) && !binTooSmall;
                if ((isRom && !binTooSmall) || looksLikeZip) {
                    found.add(DocumentsContract.buildDocumentUriUsingTree(treeUri, docId));
                } // 其他后缀（如 .sav）跳过。
            }
        } catch (Exception ignored) {}
        // Subfolders are visited after the cursor is closed, so only one cursor is open at a time.
        // A query failure keeps the files found so far.
        for (String subDocId : folderIds)
            scanFolder(context, treeUri, subDocId, depth + 1, found);
    }
}
