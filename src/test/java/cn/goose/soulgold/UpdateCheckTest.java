package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.ui.GooseUpdater;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class UpdateCheckTest {
    private UpdateServerStandIn server;

    @After
    public void stop() {
        if (server != null) server.close();
    }

    static TextView find(View view, String prefix) {
        // Depth first, so the first TextView in tree order whose text starts with the prefix wins
        // over later matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits up to 10 s for a settings-screen text starting with prefix. */
    static TextView await(String prefix) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s limit.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            TextView found = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), prefix);
            if (found != null) return found;
            Thread.sleep(20);
        }
        // fail throws; the return after it exists only because Java requires one.
        fail("no text " + prefix);
        return null;
    }

    /** Opens settings with the library's "⚙ 设置" button. */
    static void openSettings(Game game) {
        ShadowLooper.idleMainLooper();
        // The idle lets the library screen finish building before its settings button is looked
        // up.
        find(game.getWindow().getDecorView(), "⚙ 设置").performClick();
    }

    @Test
    public void checkFromSettingsEndsInTheUnsignedManifestRefusal() throws Exception {
        // The manifest has versionCode 999 and a matching package, so only the signature can stop
        // it.
        server = new UpdateServerStandIn()
                .put("manifest.json", "{\"android\":{\"package\":\"cn.goose.soulgold\",\"versionCode\":999,\"sha256\":\"00\",\"size\":1,\"parts\":[]}}".getBytes(StandardCharsets.UTF_8))
                .put("manifest.sig", "c2lnbmVkIGJ5IG5vYm9keQ==".getBytes(StandardCharsets.US_ASCII));
        ShadowSystemProperties.override("debug.goose.update", server.url());
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        openSettings(game);
        await("检查更新").performClick();
        // The refusal reason appears in brackets after the prefix.
        assertEquals("暂时无法检查更新（更新清单签名不对）", await("暂时无法检查更新").getText().toString());
        // Nothing was downloaded: the update folder is either missing or empty.
        assertTrue(new File(game.getFilesDir(), "update").list() == null
                || new File(game.getFilesDir(), "update").list().length == 0);
    }

    @Test
    public void automaticCheckWithoutAServerSaysItCannotCheck() throws Exception {
        int port;
        // Binding port 0 on loopback picks a free port. Closing the socket at once leaves that
        // port with no listener, so the check's connection fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        ShadowSystemProperties.override("debug.goose.update", "http://127.0.0.1:" + port);
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        openSettings(game);
        // Three seconds of looper time let the automatic check started with settings post its
        // result.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        String status = await("暂时无法检查更新").getText().toString();
        // The status gives a reason in brackets and ends by asking the player to switch networks.
        assertTrue(status, status.startsWith("暂时无法检查更新（") && status.endsWith("请切换网络后再试"));
    }

    @Test
    public void feedbackOpensTheLinkWithTheDeviceId() throws Exception {
        KeyStoreStandIn.install();
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        openSettings(game);
        ((View) await("意见反馈").getParent()).performClick();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The feedback link carries DeviceLicense.deviceId() as its id query parameter.
        assertEquals(app.ui.DeviceLicense.deviceId(), opened.getData().getQueryParameter("id"));
    }

    @Test
    public void aDownloadedUpdateIsInstalledOnceInstallsAreAllowed() throws Exception {
        org.robolectric.android.controller.ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();
        File apk = new File(new File(game.getFilesDir(), "update"), "121.apk");
        apk.getParentFile().mkdirs();
        // These four bytes are what the installer must later read back through the content URI.
        Files.write(apk.toPath(), new byte[] {80, 75, 3, 4});
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                android.net.Uri.parse("content://cn.goose.soulgold.updateapk/121.apk"), "application/vnd.android.package-archive");
        android.content.pm.ResolveInfo installer = new android.content.pm.ResolveInfo();
        installer.activityInfo = new android.content.pm.ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "InstallStart";
        installer.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        installer.activityInfo.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        // A system-flagged installer is registered for this content URI and APK type so the
        // install intent resolves to it.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(view, installer);
        // The verified download offers the install; installs not yet allowed send the player to the setting.
        game.updater.onDownloaded(apk, new org.json.JSONObject("{\"versionName\":\"1.2\"}"));
        ShadowLooper.idleMainLooper();
        // Accepting the offer starts the install; without permission a second dialog asks for it
        // instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("需要允许安装更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // That dialog's positive button opens the setting for allowing installs from unknown
        // sources.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(game).getNextStartedActivity().getAction());
        // Back with installs allowed, the install goes on to the system installer, reading through the provider.
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming with installs now allowed carries on the pending install.
        controller.pause().resume();
        Intent started = shadowOf(game).getNextStartedActivity();
        // The intent names the system installer's package, and reading its URI returns the file
        // written above.
        assertEquals("com.android.packageinstaller", started.getPackage());
        try (java.io.InputStream in = game.getContentResolver().openInputStream(started.getData())) {
            assertEquals("[80, 75, 3, 4]", java.util.Arrays.toString(in.readAllBytes()));
        }
    }

    private static void patch(File old, File out, byte[] patch) throws IOException {
        // applyPatch reads the patch from a file, so the bytes go to a temp file first.
        File p = File.createTempFile("patch", ".bin");
        Files.write(p.toPath(), patch);
        GooseUpdater.applyPatch(old, p, out);
    }

    /**
     * Header: "GDLT1", then the output length as 8 little-endian bytes at 5, 32 zero bytes, and
     * the op count as 4 little-endian bytes at 45. The ints follow from byte 49, each cut to its
     * low byte, so gdlt(3, 2, ...) sets byte 5 to 3 and byte 45 to 2.
     */
    private static byte[] gdlt(long outLen, int ops, int... ints) {
        byte[] rest = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) rest[i] = (byte) ints[i];
        byte[] b = new byte[5 + 8 + 32 + 4 + rest.length];
        System.arraycopy("GDLT1".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 5);
        for (int i = 0; i < 8; i++) b[5 + i] = (byte) (outLen >>> (8 * i));
        for (int i = 0; i < 4; i++) b[45 + i] = (byte) (ops >>> (8 * i));
        System.arraycopy(rest, 0, b, 49, rest.length);
        return b;
    }

    @Test
    public void applyPatchRefusesABadPatch() throws Exception {
        File old = File.createTempFile("old", ".apk");
        Files.write(old.toPath(), new byte[] {10, 20, 30, 40});
        File out = File.createTempFile("out", ".apk");
        // copy 2 bytes from offset 1, then the literal 7: "20 30 7"
        byte[] ok = gdlt(3, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 7);
        patch(old, out, ok);
        assertEquals("[20, 30, 7]", java.util.Arrays.toString(Files.readAllBytes(out.toPath())));
        byte[][] bad = {
            "GDLT2".getBytes(StandardCharsets.US_ASCII),
            gdlt(3, 1, 2),
            gdlt(4, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 7),
            java.util.Arrays.copyOf(ok, ok.length + 1),
            java.util.Arrays.copyOf(ok, ok.length - 1)};
        // The cases are, in order: a wrong magic, an op of type 2, a declared length of 4 for 3
        // written bytes, a trailing extra byte, and a patch cut one byte short.
        String[] expected = {"差异包格式不对", "差异包格式不对", "差异包不完整", "差异包不完整", null};
        for (int i = 0; i < bad.length; i++) {
            try {
                patch(old, out, bad[i]);
                fail("patch " + i + " was applied");
            } catch (IOException e) {
                // A null entry accepts any IOException message, so the cut-short patch only has to
                // fail.
                if (expected[i] != null) assertEquals(expected[i], e.getMessage());
            }
        }
    }
}
