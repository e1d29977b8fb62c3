/*
 * Opens the system document picker for any openable file type, tagging the request with a code
 * built from pageId and slot.
 */
package app.ui;

import android.content.Intent;

import cn.goose.soulgold.Game;

/** 打开系统文件选择(OPEN_DOCUMENT)。<br>
 <br>
 requestCode 按槽位类型编码:<br>
 <ul>
 <li>Game.isUserCore(pageId) 时 → 200000 + (pageId-100)*10 + slot;
 <li>其它槽位 → 520 + pageId*10 + slot。
 </ul> */
public final class FilePickRunnable implements Runnable {
    public final Game game;
    public final int pageId, slot;
    public FilePickRunnable(Game game, int pageId, int slot) { this.game = game; this.pageId = pageId; this.slot = slot; }
    @Override
    public final void run() {
        // Examples: a user core on pageId 103 with slot 2 gives 200000 + 3*10 + 2 = 200032; pageId
        // 4 with slot 2 gives 520 + 40 + 2 = 562.
        int code = Game.isUserCore(pageId) ? (200000 + (pageId - 100) * 10 + slot) : (520 + pageId * 10 + slot);
        game.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), code);
    }
}
