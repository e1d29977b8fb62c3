/*
 * Routes clicks from several different buttons through one listener, with mode choosing the
 * behaviour. Mode 0 toggles and saves editor grid snapping. Mode 1 opens the cheat dialog, and
 * mode 2 opens the orientation picker. Mode 3 captures the screen through PixelCopy, mode 4 closes
 * an overlay panel, and any other mode dismisses a bottom sheet and runs a follow-up action after
 * a delay. The fields target, extra and context are untyped slots, and each case casts them to the
 * types it needs, so a constructor call must pass objects that match its mode.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import org.json.JSONArray;

public final class ActionClickListener2 implements View.OnClickListener {

    public final Object target, extra;
    /**
     * Typed as KeyEvent.Callback so the same field can hold either the Game activity or, in the
     * default mode, the LinearLayout whose postDelayed runs the action.
     */
    public final KeyEvent.Callback context;
    public final int mode;

    public ActionClickListener2(Game game, Object panel, Object f, int mode) {
        this.mode = mode;
        this.context = game;
        this.target = panel;
        this.extra = f;
    }

    public ActionClickListener2(Object panel, Object f, KeyEvent.Callback game, int mode) {
        this.mode = mode;
        this.target = panel;
        this.extra = f;
        this.context = game;
    }

    /**
     * Always builds a mode 0 grid toggle; extra must be the runnable that refreshes the editor
     * tab.
     */
    public ActionClickListener2(TouchPadView pad, Game g, ActionRunnable r) {
        this.mode = 0;
        this.target = pad;
        this.context = g;
        this.extra = r;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                TouchPadView p_edit = (TouchPadView) target;
                // Flips the pad's flag and saves it as editorGrid; apply() writes to disk in the
                // background, but the in-memory preference changes immediately.
                boolean gridOn = !p_edit.snapToGrid;
                p_edit.snapToGrid = gridOn;
                Game g_edit = (Game) context;
                SharedPreferences.Editor ep = g_edit.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                ep.putBoolean("editorGrid", gridOn);
                ep.apply();
                Runnable refreshTab = (Runnable) extra;
                // The tab is refreshed before the pad is invalidated, so both redraw with the new
                // grid state.
                refreshTab.run();
                p_edit.invalidate();
                // The hint toast appears only when the grid is switched on, not when it is
                // switched off.
                if (gridOn) Toast.makeText(g_edit, "已显示网格：拖动按键会吸附到网格交点", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                final Game gc = (Game) context;
                final JSONArray cheats = (JSONArray) target;
                // Passes -1 as the index and uses only the first runnable of the array held in
                // extra.
                gc.showCheatDialog(cheats, -1, ((Runnable[])extra)[0]);
                break;
            case 2:
                //select orientation
                Game gos = (Game) context;
                // The current orientation mode starts checked; the choice goes to
                // DialogChoiceListener kind 2 together with the label to update and the settings
                // container to rebuild.
                new AlertDialog.Builder(gos).setTitle("屏幕方向").setSingleChoiceItems(Game.orientationLabels, gos.getOrientationMode(), new DialogChoiceListener(gos, (TextView) target, (LinearLayout) extra, 2)).show();
                break;
            case 3:
                ((boolean[]) target)[0] = true;
                BottomSheetDialog oldDialog = (BottomSheetDialog) extra;
                Game g_capture = (Game) context;
                oldDialog.dismiss();
                // Every early return below resets paused to false.
                g_capture.paused = true;
                // Capture the current display via PixelCopy
                if (g_capture.surfaceView == null || g_capture.themeView == null || g_capture.surfaceView.getWidth() < 2) {
                    g_capture.paused = false;
                    return;
                }
                // Layout is computed from themeView's size, while the bitmap uses surfaceView's
                // size.
                CoverLayout layout = g_capture.computeLayout(g_capture.themeView.getWidth(), g_capture.themeView.getHeight());
                if (layout == null) {
                    g_capture.paused = false;
                    return;
                }
                Bitmap bmp = Bitmap.createBitmap(g_capture.surfaceView.getWidth(), g_capture.surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                CaptureCallback doCapture = new CaptureCallback(g_capture, layout, bmp, 5);
                try {
                    // PixelCopy fills bmp asynchronously and reports to ScreenCopyListener on the
                    // main thread; if the request throws, doCapture runs at once with bmp still
                    // transparent.
                    PixelCopy.request(g_capture.surfaceView, bmp, new ScreenCopyListener(bmp, doCapture), new Handler(Looper.getMainLooper()));
                } catch (Exception e) {
                    // PixelCopy failed, run the capture action directly
                    doCapture.run();
                }
                break;
            case 4:
                FrameLayout parent = (FrameLayout) target;
                LinearLayout panel = (LinearLayout) extra;
                Game g_goBack = (Game) context;
                // The panel is removed before the pause-menu check, so it is gone whether or not
                // the menu reopens.
                parent.removeView(panel);
                // The pause menu reopens only in game and not while paused is set.
                if (g_goBack.inGame && !g_goBack.paused) CheatUtils.showPauseMenu(g_goBack);
                break;
            default:
                BottomSheetDialog bsd = (BottomSheetDialog) target;
                bsd.dismiss();
                Runnable action = (Runnable) extra;
                // A null action only dismisses the sheet and schedules nothing.
                if (action != null) {
                    Context cont = bsd.context;
                    // The action is delayed by whatever UiHelper returns for 120, so it runs after
                    // the sheet has started closing rather than in the same frame.
                    long delay = UiHelper.getAnimDuration(cont, 120);
                    ((LinearLayout) this.context).postDelayed(action, delay);
                }

        }
    }
}
