/*
 * Runs one of many small UI or background jobs, chosen by the integer mode, with two untyped
 * Object slots whose meaning changes from mode to mode. Each case casts payload and context to the
 * types it needs, so a caller must pair the right objects with the right mode or a
 * ClassCastException follows. Some modes chain: mode 8 builds a sheet whose options post mode 10,
 * mode 14 finishes a recording and posts mode 15 to the UI thread, and mode 16 posts mode 17 when
 * installation throws.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class ActionRunnable implements Runnable {
    public final int mode;
    /**
     * payload and context have no fixed type; only mode decides what each case in run() casts them
     * to.
     */
    public final Object payload;
    public final Object context;

    /**
     * Same fields as the other constructor, but the arguments come in a different order: the Game
     * always lands in context.
     */
    public ActionRunnable(Game game, Object payload, int mode) {
        this.mode = mode;
        this.context = game;
        this.payload = payload;
    }

    public ActionRunnable(Object payload, Object context, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (mode) {
            // This branch catches every mode not listed, including 17, which case 16 posts on
            // failure. context must be the Exception.
            default: // Update installation failed
                GooseUpdater failedUpdater = (GooseUpdater) payload;
                // context is read as an Exception, and its message is appended to a fixed Chinese
                // prefix for the toast.
                String exMessage = "无法安装更新：" + ((Exception) context).getMessage();
                Toast.makeText(failedUpdater.game, exMessage, Toast.LENGTH_LONG).show();
                return;
            case 0: // Reset the memory search and reopen it
                MemorySearch searchState = (MemorySearch) payload;
                // All four search fields are cleared before showMemorySearch, so the reopened
                // panel reads the reset state and not the last round.
                searchState.candidates = null;
                searchState.snapshot = null;
                searchState.round = 0;
                searchState.tracksAll = false;
                CheatUtils.showMemorySearch((Game) context);
                return;
            case 1:
                InputDialogBuilder inputDialog = (InputDialogBuilder) payload;
                Runnable callback = (Runnable) context;
                // confirmed is set before the callback runs, so mode 2 on this dialog leaves
                // paused and the system UI alone.
                inputDialog.confirmed = true;
                inputDialog.game.paused = true;
                callback.run();
                return;
            case 2:
                InputDialogBuilder inputDialog2 = (InputDialogBuilder) payload;
                Game game = (Game) context;
                // Acts as the close path for the dialog: unless mode 1 confirmed it first, closing
                // unpauses the game and hides the system UI again.
                if (!inputDialog2.confirmed) {
                    game.paused = false;
                    game.hideSystemUi();
                }
                return;
            case 3:
                TouchPadView touchPadView = (TouchPadView) context;
                // Label and colour both follow snapToGrid: on gives the "on" label in -875718, off
                // gives the plain label in -1, opaque white as an ARGB int.
                String touchBtnText = touchPadView.snapToGrid ? "▦ 网格 开" : "▦ 网格";
                Button touchBtn = (Button) payload;
                touchBtn.setText(touchBtnText);
                touchBtn.setTextColor(touchPadView.snapToGrid ? -875718 : -1);
                return;
            case 4:
                AlertDialog alertDialog = (AlertDialog) payload;
                Game game2 = (Game) context;
                // Any exception from dismiss is swallowed, so the reset steps below always run.
                try {
                    alertDialog.dismiss();
                } catch (Exception ignored) {
                }
                // gameThread is dropped and the state reset before any rebuild; buildLayout is
                // skipped once the activity is finishing.
                game2.gameThread = null;
                game2.resetGameState();
                if (!game2.isFinishing()) {
                    game2.buildLayout();
                }
                return;
            case 5:
                TextView activeStatusView = ((Game) context).statusView;
                TextView statusView = (TextView) payload;
                // The view is shown only if it is still the Game's current statusView; a view
                // replaced since this task was posted stays as it is.
                if (activeStatusView == statusView) {
                    statusView.setVisibility(View.VISIBLE);
                }
                return;
            case 6:
                Game mainGame = (Game) context;
                InvalidDataException licenseException = (InvalidDataException) payload;
                // Shows the exception text, then rebuilds the layout only outside a running game,
                // so an active session's screen is left in place.
                Toast.makeText(mainGame, licenseException.getMessage(), Toast.LENGTH_LONG).show();
                if (!mainGame.inGame) {
                    mainGame.buildLayout();
                }
                return;
            case 7:
                TouchPadView touchPadViewReset = (TouchPadView) payload;
                // The layout is reloaded before the Runnable in context runs, so the follow-up
                // sees the reloaded layout.
                touchPadViewReset.loadLayout();
                ((Runnable) context).run();
                return;
            case 8:
                GameLibraryView gameLibraryView = (GameLibraryView) payload;
                ArrayList<GameEntry> games = (ArrayList<GameEntry>) context;
                // Each entry becomes one option; picking it posts mode 10 with the GameLibraryView
                // as payload and the entry as context, which opens the game menu for that entry's
                // slot.
                var sheet = new BottomSheetDialog(gameLibraryView.game, "管理哪个版本？", null);
                for (GameEntry entry : games) {
                    sheet.addOption("⋯", entry.label, null, -790556, new ActionRunnable(gameLibraryView, entry, 10));
                }
                sheet.show();
                return;
            case 9:
                var gameLibraryView1 = (GameLibraryView) payload;
                // context is the new sort key, stored under "sort" with apply(), which writes
                // asynchronously; the tabs and list are then rebuilt to show the new order.
                GameLibraryView.prefs(gameLibraryView1.game).edit().putString("sort", (String) context).apply();
                gameLibraryView1.rebuildTabs();
                gameLibraryView1.refresh();
                return;
            case 10:
                GameEntry gameEntry = (GameEntry) context;
                GameLibraryView.showGameMenu(((GameLibraryView) payload).game, gameEntry.slot);
                return;
            case 11:
                ((GameLibraryView) payload).overlay.removeView((View) context);
                return;
            case 12:
                FrameLayout frameLayout = (FrameLayout) context;
                LinearLayout card = (LinearLayout) payload;
                // The card is removed only while it is still a child of this frame, so a second
                // run, or a card already moved elsewhere, changes nothing.
                if (card.getParent() == frameLayout) {
                    frameLayout.removeView(card);
                }
                return;
            case 13:
                View view = (View) payload;
                view.setBackground((Drawable) context);
                return;
            case 14: // Wait for the recorder to finish, then save the recording
                Recorder recorder = (Recorder) payload;
                Consumer<String> consumer = (Consumer<String>) context;
                synchronized (recorder.lock) {
                    // Waits at most 8000 ms, polling every 200 ms while holding recorder.lock;
                    // wait() releases the lock during each pause so stopping can be set elsewhere.
                    // An interrupt or the timeout both end the loop the same way, so saving goes
                    // ahead even if stopping never became true.
                    long endTime = System.currentTimeMillis() + 8000;
                    while (!recorder.stopping && System.currentTimeMillis() < endTime) {
                        try {
                            recorder.lock.wait(200);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }

                if (recorder.encoderThread != null) {
                    recorder.encoderThread.quitSafely();
                }
                String recordPath;
                // Any failure while saving becomes a null path, which the callback receives
                // instead of a location.
                try {
                    recordPath = recorder.saveToGallery();
                } catch (Exception error) {
                    recordPath = null;
                }
                // outputFile is deleted whether or not the save worked.
                recorder.outputFile.delete();
                // The result goes back on the UI thread through mode 15; the consumer is cast to
                // RecordSavedCallback here, so a Consumer of any other class fails at this line.
                recorder.game.runOnUiThread(new ActionRunnable((RecordSavedCallback) consumer, recordPath, 15));
                return;
            case 15:
                Consumer<String> recordSavedCallback = (Consumer<String>) payload;
                // context is the saved path, or null when saving failed in mode 14.
                recordSavedCallback.accept((String) context);
                return;
            case 16: // Install the downloaded update through PackageInstaller
                GooseUpdater appUpdater = (GooseUpdater) payload;
                File file = (File) context;
                Game game6 = appUpdater.game;
                try {
                    PackageInstaller packageInstaller = game6.getPackageManager().getPackageInstaller();
                    // MODE_FULL_INSTALL together with this app's own package name makes the
                    // session an update of the running app.
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName(game6.getPackageName());
                    int sessionId = packageInstaller.createSession(params);
                    try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                        // The APK is written as one entry named base.apk, with its full length
                        // declared up front; fsync flushes the copied bytes to the session before
                        // commit.
                        try (OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                            try (InputStream in = new FileInputStream(file)) {
                                byte[] buf = new byte[64 * 1024];
                                int n;
                                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                                session.fsync(out);
                            }
                        }

                        game6.runOnUiThread(new ReceiverRegistrar(appUpdater, 0));
                        // The status callback is an explicit broadcast limited to this package,
                        // wrapped in a PendingIntent whose request code is the session id, so each
                        // session gets its own intent. From Android 12 (S) it is marked mutable so
                        // the installer can add its status extras.
                        Intent cb = new Intent("cn.goose.soulgold.UPDATE_INSTALLED").setPackage(game6.getPackageName());
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                        PendingIntent pi = PendingIntent.getBroadcast(game6, sessionId, cb, flags);
                        session.commit(pi.getIntentSender());
                    }
                } catch (Exception error) {
                    // A failure while creating, writing or committing the session is reported on
                    // the UI thread as mode 17, with the exception as context.
                    game6.runOnUiThread(new ActionRunnable(appUpdater, error, 17));
                }
                return;
        }
    }
}
