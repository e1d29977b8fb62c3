/*
 * Runs one of many small game-screen actions picked by an integer id, so one Runnable type can be
 * posted to a thread or handed to a dialog as its callback. Most ids show a toast or open a dialog
 * through CheatUtils. Others change shared Game fields such as paused, busy, fullscreen, recorder,
 * statusView and rewindSeconds. Some ids chain to others: id 6 builds a prompt whose dismiss and
 * confirm actions are new tasks with ids 7 and 8, and id 5 posts an ActionRunnable when renewal
 * fails. Any id not listed falls to the default branch, which tries to start screen recording.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.util.ArrayList;

public final class GameActionTask implements Runnable {
    /**
     * Chooses the branch taken in run. It is fixed at construction, so each task object performs
     * exactly one action every time it runs.
     */
    public final int actionId;
    public final Game game;

    public GameActionTask(Game game, int actionId) {
        this.actionId = actionId;
        this.game = game;
    }

    @Override
    public final void run() {
        Game game = this.game;
        switch (actionId) {
            // Ids 0 and 1 lead to the same call.
            case 0:
                CheatUtils.showCandidateAddresses(game);
                return;
            case 1:
                CheatUtils.showCandidateAddresses(game);
                return;
            case 2:
                CheatUtils.showMemorySearch(game);
                return;
            case 3:
                game.updateSpeedLabel();
                return;
            case 4:
                game.finishRecording();
                return;
            case 5:
                // game.getClass() throws NullPointerException when game is null, so it only acts
                // as a null check.
                game.getClass();
                // renew receives the result of needsModuleRefresh as its argument.
                // InvalidDataException is handled specially and every other exception is dropped,
                // so no exception leaves run.
                try {
                    if (game.cheatStore.isLicensed()) {
                        DeviceLicense licenseManager = game.cheatStore;
                        licenseManager.renew(licenseManager.needsModuleRefresh());
                    }
                } catch (InvalidDataException e) {
                    // Clearing fullscreen also blocks id 12's short path later, because that path
                    // requires fullscreen to be true.
                    game.fullscreen = false;
                    game.runOnUiThread(new ActionRunnable(game, e, 6));
                } catch (Exception ignored) {
                }
                return;
            case 6:
                Game game2 = this.game;
                // A stored value below 1, such as 0 or -3, is raised to 1. A missing key gives 5.
                int max = Math.max(1, game2.settings.getInt("rewindSeconds", 5));
                // With rewind enabled, the clamped seconds only go into rewindSeconds and no prompt
                // appears. With it off, paused is set while the prompt is up.
                if (!game2.settings.getBoolean("rewindEnabled", false)) {
                    game2.paused = true;
                    game2.resetGameState();
                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(game2, "开启回溯？", "回溯会在后台定时保存游戏快照（占用额外内存，快照过慢时自动降频）。开启后点圆点键退回 " + max + " 秒，时长可在 设置 → 倍速与回溯 里调。");
                    // Dismissing the sheet runs id 7, which clears paused and hides the system UI
                    // again, undoing the pause set above.
                    bottomSheetDialog.dismissAction = new GameActionTask(game2, 7);
                    // This first option has a null action, unlike the second, which carries a task
                    // with id 8. The integer colors are packed ARGB values.
                    bottomSheetDialog.addOption("", "暂不开启", null, -790556, null);
                    bottomSheetDialog.addOption("⟲", "开启回溯", null, -875718, new GameActionTask(game2, 8));
                    bottomSheetDialog.show();
                    return;
                }
                game2.rewindSeconds = max;
                return;
            case 7:
                game.paused = false;
                game.hideSystemUi();
                return;
            case 8:
                // The cast assumes settings.edit() returns a PrefsEditor. Any other editor type
                // throws ClassCastException here.
                PrefsEditor prefsEditor = (PrefsEditor) game.settings.edit();
                // Only the flag is saved here. rewindSeconds is set the next time id 6 runs with
                // rewind enabled.
                prefsEditor.putBoolean("rewindEnabled", true);
                prefsEditor.apply();
                Toast.makeText(game, "回溯已开启，游戏运行几秒后就能用", Toast.LENGTH_SHORT).show();
                return;
            case 9:
                game.getClass();
                Toast.makeText(game, "修改器组件需要更新，已进入普通游戏", Toast.LENGTH_LONG).show();
                return;
            case 10:
                game.getClass();
                Toast.makeText(game, "设备无法使用该画质，已恢复之前的设置", Toast.LENGTH_LONG).show();
                return;
            case 11:
                game.getClass();
                Toast.makeText(game, "原速音频启动失败，已改用不变调的加速声音", Toast.LENGTH_SHORT).show();
                return;
            case 12:
                Game game4 = this.game;
                // The action only runs while a game is shown and the activity is not finishing.
                // Otherwise the id does nothing.
                if (game4.inGame && !game4.isFinishing()) {
                    // When not ready, the modifier is locked: busy is set, paused is cleared, and
                    // no dialog opens.
                    if (!game4.ready) {
                        game4.busy = true;
                        game4.paused = false;
                        Toast.makeText(game4, "安装包签名异常，修改器已锁定。游戏存档已保留。", 1).show();
                        return;
                    }
                    // Only cores whose names start with rogue_, monomyth_ or er_ can take the
                    // short path, which enables the modifier without opening a dialog.
                    if (Game.coreName(game4.romIndex).startsWith("rogue_") || Game.coreName(game4.romIndex).startsWith("monomyth_") || Game.coreName(game4.romIndex).startsWith("er_")) {
                        String coreName = Game.coreName(game4.romIndex);
                        coreName.getClass();
                        int modeIndex;
                        // The five exact core names map to 0 through 4. Another name with a
                        // matching prefix, for example rogue_hard, maps to -1. That leaves str
                        // empty, so the short path fails and the dialog below is built.
                        switch (coreName) {
                            case "monomyth_normal":
                                modeIndex = 0;
                                break;
                            case "rogue_permanent":
                                modeIndex = 1;
                                break;
                            case "er_normal":
                                modeIndex = 2;
                                break;
                            case "monomyth_permanent":
                                modeIndex = 3;
                                break;
                            case "rogue_normal":
                                modeIndex = 4;
                                break;
                            default:
                                modeIndex = -1;
                                break;
                        }
                        String str = "";
                        switch (modeIndex) {
                            case 0:
                                str = "c66226ba17aa537169f8d87a93326c8a14ee77a86e8db039f42bc6f9da4ca230";
                                break;
                            case 1:
                                str = "46f4724b37103fac783cc315bdac101119af433ad6764cf626e7a5bbe414bf85";
                                break;
                            case 2:
                                str = "1a3179dc32042802f3f3116829e8623fcbdf5fda8531f0515edff0a5b8060386";
                                break;
                            case 3:
                                str = "d1296e5dbaed18ceeca758587d21bdf796de11a79e450c330b7e4d77a88e5975";
                                break;
                            case 4:
                                str = "6688bdfb08bf63c7c133e92e4dc6228249b9cb10e270d1a9f38a87d312bc4c81";
                                break;
                        }
                        // The short path needs all three conditions: a non-empty constant,
                        // fullscreen still set, and isReady returning true.
                        if (!str.isEmpty() && game4.fullscreen && game4.isReady()) {
                            game4.paused = false;
                            // The hint is chosen by prefix. rogue_ is checked first, then er_, and
                            // any other core, which can only be monomyth_ here, gets the last
                            // message.
                            Toast.makeText(game4, Game.coreName(game4.romIndex).startsWith("rogue_") ? "修改器已启用：打开游戏开始菜单后按 SELECT" : Game.coreName(game4.romIndex).startsWith("er_") ? "修改器已启用：开始菜单里的红色「修改器」，或按 SELECT" : "修改器已启用：开始菜单 → 背包 →「重要物品」→ 修改器", 1).show();
                            return;
                        }
                    }
                    // resetGameState runs before the device id is read. If the read throws, busy
                    // is set, paused is cleared, and the method returns without a dialog.
                    game4.resetGameState();
                    String deviceId;
                    try {
                        deviceId = DeviceLicense.deviceId();
                    } catch (Exception unused2) {
                        game4.busy = true;
                        game4.paused = false;
                        Toast.makeText(game4, "无法读取本机密钥", 1).show();
                        return;
                    }
                    LinearLayout newVerticalLayout = game4.newVerticalLayout();
                    newVerticalLayout.setPadding(game4.dpToPx(18), 0, game4.dpToPx(18), 0);
                    newVerticalLayout.addView(game4.createTextView("将机器码发给管理员，收到激活码后粘贴。各游戏版本共用一次授权。", 14, -855067));
                    LinearLayout linearLayout = new LinearLayout(game4);
                    // 16 is Gravity.CENTER_VERTICAL, so the id text and the copy button line up in
                    // the middle of the row.
                    linearLayout.setGravity(16);
                    newVerticalLayout.addView(linearLayout);
                    TextView createTextView = game4.createTextView(deviceId, 14, -1522068);
                    createTextView.setTextIsSelectable(true);
                    // A width of 0 with weight 1 makes the id text fill the row's free width
                    // beside the button. The -2 height is WRAP_CONTENT.
                    linearLayout.addView(createTextView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    Button button = new Button(game4);
                    button.setText("复制机器码");
                    linearLayout.addView(button);
                    button.setOnClickListener(new ClickHandler(game4, deviceId, 1));
                    EditText editText = new EditText(game4);
                    editText.setSingleLine(true);
                    editText.setHint("输入 60 位激活码");
                    newVerticalLayout.addView(editText);
                    ScrollView scrollView = new ScrollView(game4);
                    scrollView.addView(newVerticalLayout);
                    // The positive button gets a null listener here. Its real handler is attached
                    // after show(), because getButton only returns buttons once the dialog is
                    // shown. Replacing the button's listener also stops AlertDialog from
                    // dismissing the dialog automatically on that click.
                    game4.dialog = new AlertDialog.Builder(game4).setTitle("小星の修改器 · 首次联网激活").setView(scrollView).setNegativeButton("返回游戏", null).setPositiveButton("验证并启用", null).create();
                    game4.dialog.setOnDismissListener(new DismissHandler(game4, 0));
                    boolean isLicensed = game4.cheatStore.isLicensed();
                    if (isLicensed) {
                        game4.dialog.setTitle("正在准备修改器");
                        // 8 is View.GONE. It hides the whole input area, so only the restore
                        // message is visible.
                        newVerticalLayout.setVisibility(8);
                        game4.dialog.setMessage("正在恢复此设备已有的授权，请稍候。");
                    }
                    game4.dialog.show();
                    if (isLicensed) {
                        // -1 is DialogInterface.BUTTON_POSITIVE, the same button that gets the
                        // handler below.
                        game4.dialog.getButton(-1).setText("重试");
                    }
                    game4.dialog.getButton(-1).setOnClickListener(new EditorClickHandler(game4, editText, isLicensed, newVerticalLayout));
                    // When already licensed, the handler is clicked in code right away. Restoring
                    // therefore begins without user input, and the button stays as "retry" if that
                    // attempt fails.
                    if (game4.cheatStore.isLicensed()) {
                        editText.setHint("正在恢复已有授权");
                        game4.dialog.getButton(-1).performClick();
                        return;
                    }
                    return;
                }
                return;
            case 13:
                game.getClass();
                Toast.makeText(game, "存档写入失败", Toast.LENGTH_LONG).show();
                return;
            case 14:
                game.getClass();
                Toast.makeText(game, "空槽空间预留失败，仍可读取已有存档。请检查剩余空间。", Toast.LENGTH_LONG).show();
                return;
            case 15:
                game.getClass();
                CheatUtils.showPauseMenu(game);
                return;
            case 16:
                game.getClass();
                Toast.makeText(game, "此现场需要先激活修改器，已从游戏内记录启动", Toast.LENGTH_LONG).show();
                return;
            case 17:
                game.getClass();
                Toast.makeText(game, "这个游戏暂时无法使用金手指", Toast.LENGTH_SHORT).show();
                return;
            case 18:
                game.getClass();
                Toast.makeText(game, "设备无法使用此滤镜，已恢复之前的设置", Toast.LENGTH_LONG).show();
                return;
            case 19:
                game.getClass();
                int imported = 0;
                // Every saved folder is rescanned. scanFolder fills found with the document URIs
                // it discovers under that tree.
                for (String folder : RomLibrary.loadFolders()) {
                    Uri treeUri = Uri.parse(folder);
                    ArrayList<Uri> found = new ArrayList<>();
                    RomLibrary.scanFolder(game, treeUri, DocumentsContract.getTreeDocumentId(treeUri), 0, found);
                    // Skip files already in the library, import the rest
                    nextUri:
                    for (Uri uri : found) {
                        // The lock on RomLibrary.class is held only while reading the games list.
                        // The import below runs outside it.
                        synchronized (RomLibrary.class) {
                            String uriText = uri.toString();
                            for (GameEntry entry : RomLibrary.games) {
                                // A URI already present as some entry's uri is skipped, so
                                // rescanning never imports the same file twice.
                                if (uriText.equals(entry.uri)) {
                                    continue nextUri;
                                }
                            }
                        }
                        try {
                            // A file is counted only when the result's checked flag is false. An
                            // exception from one file is dropped, so the remaining files are still
                            // tried.
                            if (!RomLibrary.importRom(game, uri, true, false).checked) {
                                imported++;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (imported > 0) {
                    // The count is shown on the UI thread, and only when at least one file was
                    // imported.
                    game.runOnUiThread(new GameTask(game, imported, 2));
                    return;
                }
                return;
            case 20:
                // The field is cleared before the view is removed, so a second run finds null and
                // returns. A view that is already detached is simply forgotten.
                View view = game.statusView;
                game.statusView = null;
                if (view == null || view.getParent() == null) {
                    return;
                }
                ((ViewGroup) view.getParent()).removeView(view);
                return;
            case 21:
                if (game.isFinishing()) {
                    return;
                }
                game.coreLoader.startCheck(false);
                return;
            case 22:
                game.openFilePicker();
                return;
            case 23:
                game.getClass();
                // The chosen tree comes back to the activity's result callback with request code
                // 3401.
                game.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 3401);
                return;
            case 24:
                // Id 24 does the same as id 7.
                game.paused = false;
                game.hideSystemUi();
                return;
            case 25:
                CheatUtils.confirmResetLayout(game);
                return;
            case 26:
                TouchPadView touchPadView = game.touchPad;
                if (touchPadView != null) {
                    // Undo copies padUndo into padLayout. An empty or missing undo removes
                    // padLayout instead. padUndo is always removed, so running undo twice in a row
                    // clears padLayout on the second run.
                    String undo = game.settings.getString(touchPadView.prefKey("padUndo"), "");
                    SharedPreferences.Editor edit = game.settings.edit();
                    if (undo.isEmpty()) {
                        edit.remove(touchPadView.prefKey("padLayout"));
                    } else {
                        edit.putString(touchPadView.prefKey("padLayout"), undo);
                    }
                    edit.remove(touchPadView.prefKey("padUndo"));
                    edit.apply();
                    // The layout is reloaded after apply, so the view picks up the restored or
                    // cleared value.
                    touchPadView.loadLayout();
                    Toast.makeText(game, "已撤销上次按键调整", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            default:
                // Recording starts only when no recorder exists and a game is running. recorder is
                // assigned only after start succeeds, so a failed start leaves it null and a later
                // run can try again.
                if (game.recorder == null && game.inGame) {
                    try {
                        Recorder recorder = new Recorder(game, game.sampleRate);
                        recorder.start();
                        game.recorder = recorder;
                    } catch (Exception e) {
                        Toast.makeText(game, "无法开始录屏：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    game.vibrate();
                    ViewGroup frameLayout = game.frameLayout;
                    // Without a frameLayout, recording still runs, but no badge or start toast
                    // appears.
                    if (frameLayout != null) {
                        TextView badge = UiHelper.createTextView(game, "● 录制中 00:00", 13.0f, -2833, true);
                        badge.setPadding(game.dpToPx(12), game.dpToPx(6), game.dpToPx(12), game.dpToPx(6));
                        // The first argument is a packed ARGB color that includes alpha, drawn as
                        // a rounded rectangle with a 16 radius.
                        badge.setBackground(UiHelper.roundRect(-793565666, 16.0f, game));
                        badge.setContentDescription("录屏中，点一下停止");
                        badge.setOnClickListener(new GameClickListener(game, 0));
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
                        layoutParams.topMargin = game.dpToPx(10);
                        layoutParams.leftMargin = game.dpToPx(10);
                        frameLayout.addView(badge, layoutParams);
                        // recordingOverlay keeps the badge so it can be found after this method
                        // returns.
                        game.recordingOverlay = badge;
                        long startTime = System.currentTimeMillis();
                        // The ticker is posted to the badge with the start time, so the elapsed
                        // time in its label can be counted from that moment.
                        badge.post(new RecordingTicker(game, badge, startTime));
                        Toast.makeText(game, "开始录屏，点左上角红色标记停止", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
