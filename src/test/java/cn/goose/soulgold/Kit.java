package cn.goose.soulgold;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Small shared steps of the library tests: start, click by text, answer pickers, wait, make ROMs. */
final class Kit {
    static Game start() {
        return Robolectric.buildActivity(Game.class).setup().get();
    }

    /** Clicks the nearest clickable view around the first TextView whose text starts with {@code text}. */
    static void click(View root, String text) {
        ShadowLooper.idleMainLooper();
        View v = find(root, text);
        if (v == null) fail("no \"" + text + "\" in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Lets the sheets' show/dismiss animations finish. */
    static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first view of the given type in the tree, depth first, or null. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = first(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** Opens the ⋯ menu of the card or row that shows {@code title}. */
    static void menu(View root, String title) {
        near(root, title, "⋯");
    }

    /** Clicks {@code button} in the smallest view around the text {@code anchor} that holds one. */
    static void near(View root, String anchor, String button) {
        ShadowLooper.idleMainLooper();
        View v = find(root, anchor);
        while (find(v, button) == null) v = (View) v.getParent();
        click(v, button);
    }

    /** Presses a button of the latest AlertDialog (BUTTON_POSITIVE, ...). */
    static void press(int which) {
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static View dialog() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    static void clickInDialog(String text) {
        click(dialog(), text);
    }

    static String screen(Activity a) {
        ShadowLooper.idleMainLooper();
        return texts(a.getWindow().getDecorView());
    }

    /** Answers the last started picker the way the system does. */
    static Intent answer(Activity a, Uri... uris) {
        Intent asked = org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            android.content.ClipData clip = android.content.ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new android.content.ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        org.robolectric.Shadows.shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        return asked;
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", cond.getAsBoolean());
    }

    static File file(String name, byte[] bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    static Uri uri(String name, byte[] bytes) throws Exception {
        return Uri.fromFile(file(name, bytes));
    }

    /** Imports a small GBA game as the "选择文件" import does and returns its library id. */
    static int rom(String title) throws Exception {
        return app.ui.RomLibrary.importRom(RuntimeEnvironment.getApplication(),
                uri(title + ".gba", gba(title, "TEST", 8192)), false, false).setting.slot;
    }

    /** A GBA cartridge image with a valid header: title, game code, fixed 0x96 and complement. */
    static byte[] gba(String title, String code, int size) {
        byte[] b = new byte[size];
        b[3] = (byte) 0xEA;
        System.arraycopy(title.getBytes(), 0, b, 0xA0, title.length());
        System.arraycopy(code.getBytes(), 0, b, 0xAC, 4);
        b[0xB2] = (byte) 0x96;
        int sum = 0;
        for (int i = 0xA0; i <= 0xBC; i++) sum += b[i] & 0xFF;
        b[0xBD] = (byte) (-(sum + 0x19));
        b[size - 1] = (byte) title.hashCode();
        return b;
    }

    /** A GB cartridge with the logo and header checksum; {@code cgb} sets the colour flag. */
    static byte[] gb(boolean cgb) {
        byte[] b = new byte[0x8000];
        for (int i = 0; i < app.ui.RomLibrary.logoBytes.length; i++) b[0x104 + i] = (byte) app.ui.RomLibrary.logoBytes[i];
        System.arraycopy("POCKET".getBytes(), 0, b, 0x134, 6);
        if (cgb) b[0x143] = (byte) 0x80;
        int sum = 0;
        for (int i = 0x134; i <= 0x14C; i++) sum = sum - (b[i] & 0xFF) - 1;
        b[0x14D] = (byte) sum;
        return b;
    }

    /** Adds a game to the saved list (as an earlier import would) so the next start shows it. */
    static void saved(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("library", 0).edit().putString("list", json).commit();
    }
}
