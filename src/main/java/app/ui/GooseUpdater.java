/*
 * Checks update mirrors for a signed JSON manifest describing a newer build of this package,
 * fetches that build either as a delta patch applied to the installed APK or as a full download,
 * verifies it and offers to install it. checkForUpdate tries the base URLs in order and trusts a
 * manifest only after its RSA signature verifies. downloadParts joins hash-named chunks into
 * download.bin, and applyPatch rebuilds a new APK from the old one. The result is staged as
 * building.apk and renamed to <versionCode>.apk once checked. Progress goes through setStatus into
 * statusText, and onDownloaded records the APK that the install dialog later reads.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GooseUpdater {
    /**
     * Base URLs tried in order; each ends with "/" because manifest.json, manifest.sig and
     * b/<hash> are appended directly.
     */
    public static final String[] mirrorUrls = {
            "https://emulator-updates.example/",
            "https://www.emulator-updates.example/",
            "https://update-mirror.example/"};

    public final Game game;
    public final File updateDir;
    public final SharedPreferences prefs;
    public InstallStatusReceiver installReceiver;

    /**
     * Set by startCheck before the worker thread starts, so a second call while it is set returns
     * without starting another thread.
     */
    public volatile boolean checking;
    /**
     * Volatile because the worker thread writes it and the status listener reads it after being
     * posted to the UI thread.
     */
    public volatile String statusText = "";
    public Runnable statusListener;

    /**
     * Written on the worker thread by onDownloaded and read on the UI thread by the dialog
     * methods, hence volatile.
     */
    public volatile File downloadedApk;
    public volatile JSONObject downloadedInfo;
    /**
     * Limits the automatic dialog in maybeShowInstallDialog to one showing per updater;
     * showInstallDialog itself ignores this flag.
     */
    public boolean installPrompted;
    public boolean ready;

    public GooseUpdater(Game game) {
        this.game = game;
        // Holds <versionCode>.apk files, building.apk, download.bin and the parts chunk cache.
        this.updateDir = new File(game.getFilesDir(), "update");
        // The "mobile" key read here lets downloads proceed on a metered network without the
        // caller allowing it.
        this.prefs = game.getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    // ---- 检查 ----

    public final void startCheck(final boolean allowMetered) {
        if (checking) {
            return;
        }
        checking = true;
        // The allowMetered choice is passed to the task along with this updater.
        new Thread(new GameActionTask2(this, allowMetered, 5), "GooseUpdate").start();
    }

    /**
     * Does blocking network and file I/O; failures after a mirror has been accepted surface as
     * IOException or JSONException to the caller.
     */
    public final void checkForUpdate(boolean allowMetered) throws IOException, JSONException {
        // Falls back to 0 when the lookup fails, so any manifest versionCode above 0 then counts
        // as newer.
        long local = currentVersionCode();
        // 清理已装过的旧安装包
        File[] old = updateDir.listFiles();
        if (old != null) {
            for (File f : old) {
                String n = f.getName();
                // Deletes leftover APKs no newer than the installed build; with local 120, 119.apk
                // is removed and 121.apk kept, while names that are not a number are always
                // removed. building.apk is spared here.
                if (n.endsWith(".apk") && !n.equals("building.apk")) {
                    try {
                        if (Long.parseLong(n.substring(0, n.length() - 4)) <= local) {
                            f.delete();
                        }
                    } catch (NumberFormatException e) {
                        f.delete();
                    }
                }
            }
        }

        setStatus("正在检查更新…");
        String[] bases;
        String override = null;
        try {
            // Reads the system property through reflection; any failure leaves override null and
            // the mirror list is used.
            override = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, "debug.goose.update");
        } catch (Exception e) {
            // ignore
        }
        if (override != null && override.startsWith("http")) {
            // 系统属性 debug.goose.update 可指定其他更新地址
            bases = new String[]{override.endsWith("/") ? override : override + "/"};
        } else {
            bases = mirrorUrls;
        }
        JSONObject android = null;
        String sourceBase = null;
        String problem = null;
        boolean badSignature = false;
        // A failed mirror records only the first error and moves on, though a bad signature
        // overwrites it. A verified manifest ends the loop either way, so an up-to-date answer
        // returns without asking the other mirrors.
        for (String base : bases) {
            byte[] manifestBytes;
            String sigText;
            try {
                ByteArrayOutputStream manifest = new ByteArrayOutputStream();
                // The timestamp query keeps each request distinct, together with the no-cache
                // header set in download.
                download(base + "manifest.json?t=" + System.currentTimeMillis(), manifest, null);
                manifestBytes = manifest.toByteArray();
                ByteArrayOutputStream sigOut = new ByteArrayOutputStream();
                download(base + "manifest.sig?t=" + System.currentTimeMillis(), sigOut, null);
                sigText = new String(sigOut.toByteArray(), StandardCharsets.US_ASCII);
            } catch (Exception e) {
                if (problem == null) {
                    problem = e.getMessage();
                }
                continue;
            }
            // A body that does not start with '{' is treated as an unavailable mirror without
            // checking its signature.
            if (manifestBytes.length == 0 || manifestBytes[0] != '{') {
                if (problem == null) {
                    problem = "更新地址暂不可用";
                }
                continue;
            }
            boolean signed = false;
            try {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                // 公钥模数，指数为 65537
                BigInteger modulus = new BigInteger(1, Base64.decode(
                        "nfafN/8qXwDMI5oCYY6yLIAv0Yte3Ckko27Fmjrzdeu8n9wBaPdZpJYz6U5XY98tL5vnTsbuEaViPmHDVJ3fhyDF6Q4WcHbxOzOCRAgeB5YSES2yAg5hl50rWjcaM3Ea7tdIGPz15Tg7p6xP8yMxih6t4jjbg6sNKnMlDQohmM+22EHzAufhIAh8bXuyPYEewikExPTlG1AbnjxXCy+vmcjxSSnkXDWrTbqikhR+dCCmbq3DTWNCfvNe9iorGSr0EVnxEaHfXMkRIw3BbIeCnXKmMOwBdKxUkXIlbwpn3ZW8FUvpZYNO62tQNsc+qZvEUw0cvNKIukX5t7WScI5U5w==",
                        Base64.DEFAULT));
                PublicKey pub = factory.generatePublic(
                        new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537L)));
                Signature verify = Signature.getInstance("SHA256withRSA");
                verify.initVerify(pub);
                verify.update(manifestBytes);
                // The signature covers the raw manifest bytes exactly as downloaded, before
                // parsing; trim keeps a trailing newline out of the Base64 input, and any
                // exception leaves signed false.
                signed = verify.verify(Base64.decode(sigText.trim(), Base64.DEFAULT));
            } catch (Exception ignored) {
            }
            if (!signed) {
                problem = "更新清单签名不对";
                // Marks the failure as a signature problem, which later drops the advice to switch
                // networks.
                badSignature = true;
                continue;
            }
            String manifestText = new String(manifestBytes, StandardCharsets.UTF_8);
            android = new JSONObject(manifestText).optJSONObject("android");
            // The manifest must carry an android object with this package name and a higher
            // versionCode; otherwise the check ends as up to date. A missing "package" field
            // throws JSONException out of this method.
            if (android == null || !game.getPackageName().equals(android.getString("package"))
                    || android.getLong("versionCode") <= local) {
                setStatus("已是最新版本");
                return;
            }
            // Chunks are later fetched from the same mirror whose manifest was verified.
            sourceBase = base;
            break;
        }
        if (android == null) {
            setStatus("暂时无法检查更新（" + (problem == null ? "无法连接更新服务器" : problem) + "）"
                    + (badSignature ? "" : "，请切换网络后再试"));
            return;
        }
        String versionName = android.optString("versionName");
        String fileName = android.getLong("versionCode") + ".apk";
        File target = new File(updateDir, fileName);
        // An APK saved by an earlier run is reused when its hash still matches, skipping the
        // download.
        if (target.isFile() && sha256Hex(target).equals(android.getString("sha256"))) {
            onDownloaded(target, android);
            return;
        }

        boolean metered = true;
        try {
            // Stays true when the query fails, so an unknown network is treated as metered.
            metered = ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .isActiveNetworkMetered();
        } catch (Exception ignored) {
        }
        String sourceHash = null;
        JSONObject best = null;
        try {
            JSONArray deltas = android.optJSONArray("deltas");
            JSONObject d = null;
            if (deltas != null) {
                for (int i = 0; i < deltas.length(); i++) {
                    // Picks the first delta whose source version equals the installed one and
                    // whose fromSha256 matches the installed APK; that hash is computed at most
                    // once. Any exception abandons the search and leaves a full download.
                    d = deltas.getJSONObject(i);
                    if (d.getLong("from") != local) {
                        continue;
                    }
                    if (sourceHash == null) {
                        sourceHash = sha256Hex(new File(game.getApplicationInfo().sourceDir));
                    }
                    if (sourceHash.equals(d.getString("fromSha256"))) {
                        best = d;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The size shown to the user is the delta's when one was chosen, otherwise the full APK's.
        long shown = best != null ? best.getLong("size") : android.getLong("size");
        // On a metered network the download waits unless the caller or the "mobile" preference
        // allows it; only the status is updated.
        if (metered && !allowMetered && !prefs.getBoolean("mobile", false)) {
            setStatus("发现新版本 " + versionName + "（" + formatSize(shown) + "），连接 Wi-Fi 后自动下载，或在这里点\u201c检查更新\u201d立即下载");
            return;
        }

        updateDir.mkdirs();
        // Work happens under building.apk so an unverified file never carries the
        // <versionCode>.apk name that a later run would reuse.
        File part = new File(updateDir, "building.apk");
        boolean ok = false;
        // Any failure in the delta path deletes building.apk and falls through to the full
        // download.
        if (best != null) {
            try {
                File patch = downloadParts(sourceBase, best.getJSONArray("parts"),
                        "差异包", best.getLong("size"));
                setStatus("正在生成新版本安装包…");
                applyPatch(new File(game.getApplicationInfo().sourceDir), patch, part);
                patch.delete();
                // The rebuilt file must hash to the full APK's sha256, not the patch's.
                if (!sha256Hex(part).equals(android.getString("sha256"))) {
                    throw new IOException("差异包结果不对");
                }
                ok = true;
            } catch (Exception e) {
                part.delete();
            }
        }
        if (!ok) {
            if (!downloadParts(sourceBase, android.getJSONArray("parts"),
                    "安装包", android.getLong("size")).renameTo(part)) {
                throw new IOException("无法保存安装包");
            }
            if (!sha256Hex(part).equals(android.getString("sha256"))) {
                part.delete();
                throw new IOException("安装包校验不对");
            }
        }
        // Beyond the hash, the archive must parse with this package name and the manifest's
        // versionCode; an unparseable archive gives 0 and is rejected.
        PackageInfo archivePi =
                game.getPackageManager().getPackageArchiveInfo(part.getPath(), 0);
        long archiveCode = archivePi == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archivePi.getLongVersionCode() : archivePi.versionCode;
        if (archivePi == null || !game.getPackageName().equals(archivePi.packageName)
                || archiveCode != android.getLong("versionCode")) {
            part.delete();
            throw new IOException("安装包内容不对");
        }
        if (!part.renameTo(target)) {
            throw new IOException("无法保存安装包");
        }
        onDownloaded(target, android);
    }

    // ---- 下载与补丁 ----

    public final File downloadParts(String baseUrl, JSONArray parts, String what, long totalSize)
            throws IOException, JSONException {
        // Each entry of parts is [sha256, length]. Chunks are cached as parts/<hash>, so after a
        // failed run a retry fetches only missing or damaged chunks, and all chunks are written
        // into download.bin in list order. totalSize is used only for the status text.
        File partsDir = new File(updateDir, "parts");
        partsDir.mkdirs();
        File out = new File(updateDir, "download.bin");
        long done = 0;
        try (OutputStream dst = new BufferedOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < parts.length(); i++) {
                JSONArray part = parts.getJSONArray(i);
                String hash = part.getString(0);
                File cached = new File(partsDir, hash);
                // A cached chunk is reused only if it exists, has the listed length and hashes to
                // its own name.
                if (!cached.isFile() || cached.length() != part.getLong(1)
                        || !sha256Hex(cached).equals(hash)) {
                    // The download goes to a .tmp file and is renamed only after its hash checks
                    // out, so a partial chunk never sits under the hash name.
                    File tmp = new File(partsDir, hash + ".tmp");
                    DownloadProgress progress = new DownloadProgress(this, what,
                            done, totalSize);
                    try (OutputStream partDst = new BufferedOutputStream(new FileOutputStream(tmp))) {
                        // Chunks are addressed by hash under the b/ path of the chosen base URL.
                        download(baseUrl + "b/" + hash, partDst, progress);
                    }
                    if (!sha256Hex(tmp).equals(hash)) {
                        tmp.delete();
                        throw new IOException("下载的分块校验不对");
                    }
                    if (!tmp.renameTo(cached)) {
                        throw new IOException("无法保存");
                    }
                }
                try (InputStream src = new FileInputStream(cached)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = src.read(buf)) > 0) {
                        dst.write(buf, 0, n);
                    }
                }
                // Progress advances by the listed chunk length; with two chunks of 4 MiB each, the
                // status reads 4.0 MB and then 8.0 MB of the total.
                done += part.getLong(1);
                setStatus("正在下载" + what + " " + formatSize(done) + " / " + formatSize(totalSize));
            }
        }
        // Reached only when every chunk was copied, since exceptions skip it; the cache is then
        // emptied.
        File[] rest = partsDir.listFiles();
        for (File f : rest) {
            f.delete();
        }
        return out;
    }

    /**
     * Writes the response body into dst without closing it, so the caller keeps ownership of the
     * stream. Any status other than 200 becomes an IOException naming the code.
     */
    public static void download(String url, OutputStream dst, DownloadProgress progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Cache-Control", "no-cache");
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long done = 0;
            long reported = 0;
            try (InputStream src = conn.getInputStream()) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = src.read(buf)) > 0) {
                    dst.write(buf, 0, n);
                    done += n;
                    // Reports once more than 1 MiB has arrived since the last report; with full 64
                    // KiB reads, 16 reads give exactly 1048576, which is not more, so the first
                    // report comes after the 17th read.
                    if (progress != null && done - reported > 1 << 20) {
                        reported = done;
                        progress.reportProgress(done);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Patch layout: "GDLT1", an 8-byte little-endian output length, 32 skipped bytes, a 4-byte
     * little-endian operation count, then operations. Kind 0 copies an offset and length from the
     * old file; kind 1 carries a length followed by that many new bytes.
     */
    public static void applyPatch(File oldFile, File patchFile, File out) throws IOException {
        try (RandomAccessFile oldRaf = new RandomAccessFile(oldFile, "r");
             DataInputStream patch = new DataInputStream(new BufferedInputStream(new FileInputStream(patchFile)));
             OutputStream dst = new BufferedOutputStream(new FileOutputStream(out))) {
            byte[] magic = new byte[5];
            patch.readFully(magic);
            if (!"GDLT1".equals(new String(magic, StandardCharsets.US_ASCII))) {
                throw new IOException("差异包格式不对");
            }
            long outLen = readLong(patch);
            patch.skipBytes(32);
            long ops = 0;
            // Little-endian count; bytes 03 01 00 00 give 3 + 256 = 259 operations.
            for (int shift = 0; shift < 32; shift += 8) {
                ops |= (long) patch.readUnsignedByte() << shift;
            }
            long written = 0;
            byte[] copyBuf = new byte[65536];
            for (long i = 0; i < ops; i++) {
                int kind = patch.readUnsignedByte();
                if (kind == 0) {
                    // 从旧安装包复制一段
                    long off = readLong(patch);
                    long len = readLong(patch);
                    // readFully throws EOFException if the copied range runs past the end of the
                    // old APK.
                    oldRaf.seek(off);
                    while (len > 0) {
                        int n = (int) Math.min(copyBuf.length, len);
                        oldRaf.readFully(copyBuf, 0, n);
                        dst.write(copyBuf, 0, n);
                        len -= n;
                        written += n;
                    }
                } else if (kind == 1) {
                    // 差异包内直接携带的新数据
                    long len = readLong(patch);
                    while (len > 0) {
                        int n = (int) Math.min(copyBuf.length, len);
                        patch.readFully(copyBuf, 0, n);
                        dst.write(copyBuf, 0, n);
                        len -= n;
                        written += n;
                    }
                } else {
                    throw new IOException("差异包格式不对");
                }
            }
            // The output must reach exactly the declared length and the patch must have no
            // trailing bytes.
            if (written != outLen || patch.read() != -1) {
                throw new IOException("差异包不完整");
            }
        }
    }

    /**
     * Reads eight bytes little-endian; bytes 10 27 followed by six zeros give 0x2710 = 10000, and
     * a set top bit yields a negative value.
     */
    public static long readLong(DataInputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 8) {
            value |= (long) in.readUnsignedByte() << shift;
        }
        return value;
    }

    public final long currentVersionCode() {
        try {
            PackageInfo pi = game.getPackageManager().getPackageInfo(game.getPackageName(), 0);
            // Uses the long version code on Android 9 and later, the int field before that.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- 下载完成 ----

    public final void onDownloaded(File apk, JSONObject info) {
        downloadedApk = apk;
        downloadedInfo = info;
        String msg = "新版本 " + info.optString("versionName") + " 已下载，点这里安装";
        // The status is set before the UI-thread task is posted.
        setStatus(msg);
        game.runOnUiThread(new ReceiverRegistrar(this, 1));
    }

    public final void maybeShowInstallDialog() {
        // The automatic prompt is skipped during play, while the activity finishes, when already
        // shown, or with nothing downloaded.
        if (downloadedApk == null || game.inGame || installPrompted || game.isFinishing()) {
            return;
        }
        installPrompted = true;
        showInstallDialog();
    }

    public final void showInstallDialog() {
        if (downloadedApk == null) {
            // With nothing downloaded, the request becomes a fresh check that is allowed on a
            // metered network.
            startCheck(true);
            return;
        }
        JSONObject info = downloadedInfo;
        String notes = info.optString("notes");
        new AlertDialog.Builder(game)
                .setTitle("新版本 " + info.optString("versionName") + " 已下载")
                .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                        + "安装后游戏库、存档和设置都会保留。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("安装", new InstallClickListener(this, 0))
                .show();
    }

    // ---- 安装 ----

    public final void setStatus(String text) {
        statusText = text;
        // The listener is read once into a local so a concurrent change cannot swap it between the
        // null check and the post.
        Runnable listener = statusListener;
        if (listener != null) {
            game.runOnUiThread(listener);
        }
    }

    public final void installApk(File apk) {
        if (apk == null || !apk.isFile()) {
            return;
        }
        try {
            // The content URI uses the authority package name plus ".updateapk" and the APK's file
            // name as its path.
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(game.getPackageName() + ".updateapk")
                    .path(apk.getName())
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // 优先选系统自带的安装器
            String best = null;
            // Among system apps that can handle the intent, one whose package contains
            // "packageinstaller" wins; otherwise the first system match is used.
            for (ResolveInfo ri : game.getPackageManager()
                    .queryIntentActivities(intent, 0)) {
                ActivityInfo ai = ri.activityInfo;
                // Non-system handlers are skipped.
                if (ai == null || (ai.applicationInfo.flags
                        & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                    continue;
                }
                if (best == null || ai.packageName.contains("packageinstaller")) {
                    best = ai.packageName;
                }
                if (ai.packageName.contains("packageinstaller")) {
                    break;
                }
            }
            if (best != null) {
                intent.setPackage(best);
                game.startActivity(intent);
                return;
            }
        } catch (Exception e) {
        }
        // Reached when no system handler was found or building the intent failed; the APK is
        // passed to a background thread.
        Toast.makeText(game, "正在准备安装…", Toast.LENGTH_SHORT).show();
        new Thread(new ActionRunnable(this, apk, 16)).start();
    }

    // ---- 小工具 ----

    public static String sha256Hex(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            // Reads in 64 KiB blocks until read returns no data.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking keeps negative bytes at two digits, so -1 prints as ff; the 64 lowercase
                // digits are compared with manifest values using equals, which is case-sensitive.
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String formatSize(long bytes) {
        // Divides by 1048576 and keeps one decimal, so 5242880 bytes give "5.0 MB"; Locale.ROOT
        // keeps the dot as the decimal separator.
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }
}
