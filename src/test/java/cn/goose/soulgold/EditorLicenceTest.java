/*
 * Robolectric tests of the editor licence. The editor entry stays locked, activation codes are
 * checked for length before any request, the server refuses codes, receipts that fail verification
 * count as no licence, and a refused renewal clears only the receipt and modules. Every test
 * installs the keystore and a local licence server. Connections reach that server through a
 * JVM-wide default socket factory that trusts it and the debug.goose.license system property. The
 * server records each request path, and the endpoint order is checked through those paths.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import app.ui.DeviceLicense;
import app.ui.GameActionTask;
import app.ui.InvalidDataException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS can't start with Conscrypt's EC provider first
public class EditorLicenceTest {
    /**
     * Sixty characters, the length redeemCode accepts. The five-character code shows any other
     * length is refused before a request.
     */
    private static final String CODE = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789AB";
    private LicenseServerStandIn server;
    private SSLSocketFactory defaultFactory;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        server = new LicenseServerStandIn();
        // The JVM-wide factory is saved here so stop can put it back. Otherwise later tests would
        // keep trusting this server.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        ShadowSystemProperties.override("debug.goose.license", server.url());
    }

    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        // endpointIndex is static and tests change it, so it is reset to 0 for the next test.
        DeviceLicense.endpointIndex = 0;
        server.close();
    }

    @Test
    public void editorEntryIsLockedAndActivationIsRefused() throws Exception {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        game.startGame(Kit.rom("EDITOR"));
        game.surfaceCreated(game.surfaceView.getHolder());
        try {
            // The running game asks for the editor: the loop pauses and posts the entry, which is locked.
            ((SgCore) game.core).askForEditor();
            Kit.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("安装包签名异常，修改器已锁定。游戏存档已保留。", ShadowToast.getTextOfLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(game.paused);
        } finally {
            // Stopping the loop and joining in finally keeps the game thread from outliving the
            // test even when an assertion throws.
            game.running2 = false;
            game.gameThread.join(5000);
        }
        // The step behind the lock ("验证并启用" → GameLoadTask) is refused by the server.
        try {
            // redeemCode throws before storeResponse can run. The single request goes to endpoint
            // 0, and no code is stored.
            game.cheatStore.storeResponse(DeviceLicense.redeemCode(CODE));
            fail("activation accepted");
        } catch (Exception e) {
            assertEquals("激活码无效或已被使用", e.getMessage());
        }
        // path(i) is endpoint i without its first seven characters, the form in which the server
        // records requests.
        assertEquals(Collections.singletonList(path(0)), server.requests);
        assertFalse(game.cheatStore.prefs().contains("code"));
        assertFalse(game.fullscreen);
    }

    @Test
    public void wrongCodeIsRefusedBeforeAnyRequest() throws Exception {
        try {
            DeviceLicense.redeemCode("12345");
            fail("code accepted");
        } catch (java.io.IOException e) {
            assertEquals("请输入 60 位激活码", e.getMessage());
        }
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void refusedRenewalClearsOnlyTheReceiptAndModules() throws Exception {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        SharedPreferences prefs = game.cheatStore.prefs();
        // Seeds a receipt that does not verify together with seen, moduleRevision and a sealed
        // module. The copy of the whole map lets the start check compare every key.
        prefs.edit().putString("code", forgedReceipt()).putLong("seen", 1700000000L)
                .putInt("moduleRevision", 18).putString("sealed.rogue_normal", "iv.data").commit();
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        // At start (GameActionTask 5) a receipt that doesn't verify is no licence: nothing is sent or cleared.
        new GameActionTask(game, 5).run();
        assertTrue(server.requests.isEmpty());
        assertEquals(before, prefs.getAll());
        // The restore path's renewal, refused by the server, clears the receipt and modules and keeps the rest.
        try {
            game.trySaveState(false);
            fail("renewal accepted");
        } catch (InvalidDataException e) {
            assertEquals("激活码无效或已被使用", e.getMessage());
        }
        // Only seen survives; code, moduleRevision and sealed.rogue_normal are removed.
        assertEquals(Collections.singletonMap("seen", 1700000000L), prefs.getAll());
    }

    @Test
    public void verifyReceiptRefusesMalformedAndForgedReceipts() {
        // Covers null, empty, a three-character signature, a 01 version field with 340 signature
        // characters, a trailing extra '=', and the 342-character all-'A' receipt. verifyReceipt
        // returns 0 for each.
        String[] receipts = {null, "", "SG3.1.1700000000.abc", "SG3.01.1700000000." + forgedReceipt().substring(19),
                forgedReceipt() + "=", forgedReceipt()};
        for (String receipt : receipts) assertEquals(receipt, 0L, DeviceLicense.verifyReceipt(receipt));
    }

    private static String path(int i) {
        return DeviceLicense.endpoints[i].substring(7);
    }

    @Test
    public void endpointsAreTriedFromTheLastOneThatAnsweredAndOnlyPastServersThatAreDown() throws Exception {
        // With endpoints 3 and 4 down and the index at 3, requests go to 3, then 4, then wrap to
        // 0. Endpoint 0 answers and refuses the code.
        server.unavailable.addAll(Arrays.asList(path(3), path(4)));
        DeviceLicense.endpointIndex = 3;
        try {
            DeviceLicense.redeemCode(CODE);
            fail();
        } catch (InvalidDataException e) {
            assertEquals("激活码无效或已被使用", e.getMessage());
        }
        assertEquals(Arrays.asList(path(3), path(4), path(0)), server.requests);
        server.requests.clear();
        // From index 2, which answers, only endpoint 2 is asked. A refusal from a server that is
        // up ends the attempt without trying the others.
        DeviceLicense.endpointIndex = 2;
        try {
            DeviceLicense.redeemCode(CODE);
            fail();
        } catch (InvalidDataException e) {
            assertEquals(Collections.singletonList(path(2)), server.requests);
        }
        // With endpoints 0 to 4 all down, redeemCode gives up with the connection message. The
        // index stays at 2, the last endpoint that answered.
        for (int i = 0; i < 5; i++) server.unavailable.add(path(i));
        try {
            DeviceLicense.redeemCode(CODE);
            fail();
        } catch (IOException e) {
            assertEquals("连不上激活服务器，请切换 Wi-Fi / 移动数据后重试（服务繁忙）", e.getMessage());
        }
        assertEquals(2, DeviceLicense.endpointIndex);
    }

    private static String forgedReceipt() {
        // 342 'A' characters after the SG3.1.1900000000. prefix; the tests expect verifyReceipt to
        // return 0 for it.
        char[] sig = new char[342];
        Arrays.fill(sig, 'A');
        return "SG3.1.1900000000." + new String(sig);
    }
}
