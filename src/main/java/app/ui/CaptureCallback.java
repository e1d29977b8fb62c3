/*
 * Runs one of several deferred UI and game actions, chosen by kind, using three untyped slots
 * whose meaning depends on the kind. Each case casts first, second and third back to the types it
 * expects, so a slot in the wrong order fails with a ClassCastException only when run executes.
 * Some cases chain: kind 8 loads a cover image and posts kind 9 to apply it, and kind 3 waits on a
 * thread before handing off to the UI thread. Kind 10 applies a pad-key adjustment as a live
 * preview and adds an apply and cancel panel.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.File;
import java.util.ArrayList;

public final class CaptureCallback implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Stores the arguments in the order given: game in first, item in second and value in third.
     */
    public CaptureCallback(Game game, Object item, Object value, int kind) {
        this.kind = kind;
        this.first = game;
        this.second = item;
        this.third = value;
    }

    /**
     * Rotates the arguments: the first goes to second, the second to third and the third to first.
     * For example, kind 9 is built from (view, key, bitmap), so the view lands in second, the key
     * in third and the bitmap in first, which is exactly what case 9 reads.
     */
    public CaptureCallback(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.second = first;
        this.third = second;
        this.first = third;
    }

    /**
     * Fixed to kind 10. The flag array is kept by reference, so the write in run is visible to any
     * other holder of the same array.
     */
    public CaptureCallback(boolean[] resultFlag, Game game, ViewState state) {
        this.kind = 10;
        this.second = resultFlag;
        this.first = game;
        this.third = state;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String text = ((EditText) second).getText().toString();
                MemorySearch searchState = (MemorySearch) third;
                // The typed text is parsed against the search's value width. A null result skips
                // filtering and shows a prompt toast instead.
                Long address = CheatUtils.parseAddress(text, searchState.valueWidth);
                Game game = (Game) first;
                // Unlike ApplyTask, this passes value 0 and supplies the parsed number as the last
                // argument.
                String message = address == null ? "先输入一个范围内的数值" : CheatUtils.filterSearch(game, searchState, 0, address);
                CheatUtils.showToast(game, message);
                CheatUtils.showMemorySearch(game);
                break;
            }
            case 1: {
                Game game = (Game) first;
                Thread thread = (Thread) second;
                // Wait for the previous thread to finish unless running on it
                if (thread != null && thread != Thread.currentThread()) {
                    try {
                        // The join is bounded to 8 seconds and an interrupt is swallowed, so the
                        // surface is attached even if the old thread is still alive.
                        thread.join(8000L);
                    } catch (InterruptedException interruptedException) {
                    }
                }
                game.attachSurface(((SurfaceHolder) third).getSurface());
                break;
            }
            case 2: {
                Game game = (Game) first;
                TextView statusView = (TextView) second;
                TextView actionView = (TextView) third;
                statusView.setText(game.updater.statusText);
                // The action label switches to install only when the status text contains the
                // install phrase; otherwise it offers an update check.
                actionView.setText(game.updater.statusText.contains("点这里安装") ? "安装" : "检查更新");
                break;
            }
            case 3: {
                Game game = (Game) first;
                Thread thread = (Thread) second;
                AlertDialog dialog = (AlertDialog) third;
                if (thread != null) {
                    try {
                        // Waits at most 3 seconds, then continues whether or not the thread has
                        // finished.
                        thread.join(3000L);
                    } catch (InterruptedException interruptedException) {
                    }
                }
                // Hands the game and the dialog to an ActionRunnable of kind 4 on the UI thread.
                game.runOnUiThread(new ActionRunnable(game, dialog, 4));
                break;
            }
            case 4: {
                Game game = (Game) first;
                AlertDialog dialog = (AlertDialog) second;
                byte[] imported = (byte[]) third;
                if (dialog != null) {
                    // Acts only while this dialog is still the game's current dialog and is
                    // showing; otherwise the imported result is dropped without effect.
                    if (game.dialog == dialog && dialog.isShowing()) {
                        if (imported == null) {
                            // The positive button is enabled again so the user
                            // can retry after a null import.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            Toast.makeText(game, "授权已保存，当前进度暂时无法保存。可返回游戏或重试。", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // On success, the imported bytes replace the game buffer, emulation stops
                        // and both flags are reset before the dialog closes.
                        game.buffer = imported;
                        game.stopEmulation();
                        game.dirty2 = false;
                        game.fullscreen = true;
                        dialog.dismiss();
                        SurfaceView surface = game.surfaceView;
                        // If a valid surface already exists, surfaceCreated is called directly
                        // with its holder, so surface setup runs again for that surface.
                        if (surface != null && surface.getHolder().getSurface().isValid()) {
                            game.surfaceCreated(game.surfaceView.getHolder());
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 5:
                Game thisGame = (Game) first;
                CoverLayout frameRects = (CoverLayout) second;
                Bitmap frame = (Bitmap) third;
                try {
                    RectF screenRect = new RectF(frameRects.dst);
                    screenRect.intersect(0.0f, 0.0f, thisGame.themeView.getWidth(), thisGame.themeView.getHeight());
                    // The frame's destination rect is intersected with the theme view, and each
                    // side is rounded and kept at least 1 so createBitmap never receives zero.
                    // Example: dst (-20,100,1100,700) in a 1080 by 1920 view becomes
                    // (0,100,1080,700), which gives a 1080 by 600 bitmap.
                    Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(screenRect.width())), Math.max(1, Math.round(screenRect.height())), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(out);
                    // Shifting by the rect's top-left lets the following draws use full-view
                    // coordinates while only the clipped region lands in the bitmap.
                    canvas.translate(-screenRect.left, -screenRect.top);
                    ThemeView.drawCachedBackground(canvas, thisGame.themeView.getWidth(), thisGame.themeView.getHeight(), ThemeView.readFrameStyle(thisGame));
                    ThemeView.drawFrame(canvas, frameRects, ThemeView.readFrameStyle(thisGame), thisGame.getResources().getDisplayMetrics().density, true);
                    // The background and frame are drawn first at full view size, then the game
                    // frame is scaled into frameRects.src on top with bitmap filtering.
                    canvas.drawBitmap(frame, null, frameRects.src, new Paint(Paint.FILTER_BITMAP_FLAG));
                    thisGame.saveScreenshot(out);
                } catch (Exception e) {
                    Toast.makeText(thisGame, "截图失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Runs whether or not capture succeeded, so paused is always cleared and system
                // UI is always hidden again.
                thisGame.paused = false;
                thisGame.hideSystemUi();
                break;
            // Removes the cover view from its layout first, then runs the follow-up action.
            case 6:
                ((FrameLayout) second).removeView((CoverView) third);
                ((Runnable) first).run();
                break;
            case 7:
                ((GameLibraryView) second).startGame((GameCoverView) third, ((GameEntry) first).slot);
                break;
            case 8:
                ListCoverView coverView = (ListCoverView) second;
                // A failed load caches nothing but still posts kind 9, so the view then receives a
                // null image.
                Bitmap image = GameLibraryView.loadScaledBitmap((File) third, 480);
                final String previousSubtitle = (String) first;
                if (image != null) {
                    GameLibraryView.bitmapCache.put(previousSubtitle, image);
                }
                // Posting through the view moves the image assignment onto the view's UI thread.
                coverView.post(new CaptureCallback(coverView, previousSubtitle, image, 9));
                break;
            case 9:
                ListCoverView view = (ListCoverView) second;
                // The image is applied only if the view still shows the same subtitle, so a view
                // rebound to another entry during the load keeps its own image.
                if (((String) third).equals(view.subtitle)) {
                    view.image = (Bitmap) first;
                    view.invalidate();
                    break;
                }
                break;
            case 10:
                boolean[] resultFlag = (boolean[]) second;
                Game game3 = (Game) first;
                ViewState state = (ViewState) third;
                // Set before any early return so the dismiss listener leaves paused on.
                resultFlag[0] = true;
                TouchPadView pad = game3.emulator2;
                FrameLayout layout = game3.frameLayout;
                // With no pad or layout nothing is previewed, but the flag has already been set to
                // true.
                if (pad == null || layout == null) {
                    return;
                }
                game3.paused = true;
                // The saved layout string is read before any key changes and is later handed to
                // the apply listener.
                final String previousLayout = pad.game.settings.getString(pad.prefKey("padLayout"), "");
                ArrayList<KeyEntry> targets = new ArrayList<>();
                final int keyId = state.count;
                // -10 applies the adjustment to the first four keys
                if (keyId == -10) {
                    for (int i = 0; i < 4; i++) {
                        targets.add(pad.keys.get(i));
                    }
                } else {
                    targets.add(CheatUtils.findKey(pad, keyId));
                }
                for (KeyEntry entry : targets) {
                    final float previousOpacity = entry.sizePercent;
                    // Size scales by 1 + scale, is rounded and is capped at 200: 80 with scale
                    // 0.25 gives 100, and 180 gives 225, which is capped to 200. Positions shift
                    // by the offsets and are clamped to 0..1, so 0.95 + 0.1 becomes 1.0.
                    entry.sizePercent = Math.min(200, Math.round(previousOpacity * (1.0f + state.scale)));
                    entry.posX = Math.max(0.0f, Math.min(1.0f, entry.posX + state.offsetX));
                    entry.posY = Math.max(0.0f, Math.min(1.0f, entry.posY + state.offsetY));
                }
                // The highlight uses keyId as given, including -10 for the group of four keys.
                pad.highlightedKey = keyId;
                pad.invalidate();
                LinearLayout row = UiHelper.createHorizontalLayout(game3);
                row.setPadding(UiHelper.dp(game3, 14.0f), UiHelper.dp(game3, 10.0f), UiHelper.dp(game3, 10.0f), UiHelper.dp(game3, 10.0f));
                row.setBackground(UiHelper.strokedRoundRect(-267051995, 16.0f, 872415231, game3));
                ViewGroup column = UiHelper.createVerticalLayout(game3);
                column.addView(UiHelper.createTextView(game3, "预览：" + CheatUtils.keyName(keyId) + " " + state.title, 14.0f, -790556, true));
                column.addView(UiHelper.createTextView(game3, "按偏 " + state.index + " 次 / 共 " + state.total + " 次 · 虚线是新的判定范围", 12.0f, -6970445, false));
                row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                View cancelBtn = UiHelper.createButton(game3, "取消", false, null);
                View applyBtn = UiHelper.createButton(game3, "应用", true, null);
                LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnLp.leftMargin = UiHelper.dp(game3, 8.0f);
                row.addView(cancelBtn, btnLp);
                row.addView(applyBtn, new LinearLayout.LayoutParams(btnLp));
                // Panel width is 24 dp narrower than the layout, capped at 520 dp, anchored
                // bottom-centre.
                FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(Math.min(layout.getWidth() - UiHelper.dp(game3, 24.0f), UiHelper.dp(game3, 520.0f)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                panelParams.bottomMargin = UiHelper.dp(game3, 16.0f);
                layout.addView(row, panelParams);
                // The prior hit-zone visibility is boxed in a one-element array for the cancel
                // task, then hit zones are forced on for the preview.
                boolean[] previousShowHitZones = {pad.showHitZones};
                pad.showHitZones = true;
                pad.invalidate();
                final ScanTask cancelTask = new ScanTask(game3, layout, row, pad, previousShowHitZones, 1);
                // The cancel task is wrapped and stored on the game as previewCancel. The cancel
                // button's listener receives only the game, while the apply listener gets the pad,
                // the saved layout, the state and the cancel task.
                game3.previewCancel = new ActionRunnable(pad, cancelTask, 7);
                cancelBtn.setOnClickListener(new GameClickListener(game3, 5));
                applyBtn.setOnClickListener(new MenuOptionClickListener(pad, game3, previousLayout, state, cancelTask));
                break;
            // Any other kind deletes all three files. File.delete returns false instead of
            // throwing when a file is absent, and those results are ignored here.
            default:
                ((File) second).delete();
                ((File) third).delete();
                ((File) first).delete();
        }
    }
}
