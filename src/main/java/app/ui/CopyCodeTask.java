/*
 * Reads a typed value from an EditText and checks it against a width of digits bytes. On success
 * it copies a formatted cheat code to the clipboard; on failure it reports the range error and
 * shows the address actions again.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.EditText;

import cn.goose.soulgold.Game;

public final class CopyCodeTask implements Runnable {
    public final EditText input;
    public final int digits;
    public final Game game;
    public final int slot;
    public final long value;
    public CopyCodeTask(EditText input, int digits, Game game, int slot, long value) {
        this.input = input;
        this.digits = digits;
        this.game = game;
        this.slot = slot;
        this.value = value;
    }
    @Override
    public final void run() {
        String text = input.getText().toString();
        int byteCount = digits;
        // digits serves as the byte count. A null result is handled as out of range, and the toast
        // names the bit width: with digits 2 the message shows 16 (2 * 8).
        Long addr = CheatUtils.parseAddress(text, byteCount);
        Game g = game;
        if (addr == null) {
            StringBuilder message = new StringBuilder("数值超出 ");
            CheatUtils.showToast(g, message.append(byteCount * 8).append(" 位范围").toString());
            // The address actions are shown again with the same slot and value that this task was
            // built with.
            CheatUtils.showAddressActions(g, slot, value);
        } else {
            String formatted = CheatUtils.formatCheatCode(g, slot, byteCount, addr);
            ((ClipboardManager) g.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("金手指", formatted));
            CheatUtils.showToast(g, "已复制");
            CheatUtils.showCandidateAddresses(g);
        }
    }
}
