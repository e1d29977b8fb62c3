/*
 * Runnable that turns the entered value and optional name into a cheat for the given slot and
 * appends it, switched off, to the game's stored cheat list, then shows the candidate addresses
 * again. If the value does not fit, it shows a toast and reopens the actions for that address
 * instead of saving.
 */
package app.ui;

import android.widget.EditText;

import cn.goose.soulgold.Game;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveCheatTask implements Runnable {
    public final EditText valueField;
    public final int bits;
    public final Game game;
    public final int slot;
    public final long address;
    public final EditText nameField;

    public SaveCheatTask(EditText valueField, int bits, Game game, int slot, long address, EditText nameField) {
        this.valueField = valueField;
        this.bits = bits;
        this.game = game;
        this.slot = slot;
        this.address = address;
        this.nameField = nameField;
    }

    @Override
    public final void run() {
        // A null result is treated as out of range; bits counts bytes here, since the message
        // shows bits * 8, so 4 reads as 32.
        Long value = CheatUtils.parseAddress(this.valueField.getText().toString(), this.bits);
        if (value == null) {
            CheatUtils.showToast(game, "数值超出 " + (this.bits * 8) + " 位范围");
            CheatUtils.showAddressActions(game, slot, this.address);
            return;
        }
        try {
            JSONArray cheats = game.loadJsonArray();
            String name = nameField.getText().toString().trim();
            if (name.isEmpty()) {
                // A blank or whitespace-only name falls back to the cheat address as eight
                // uppercase hex digits; for example 0x2000 gives 内存 00002000.
                name = String.format(Locale.ROOT, "内存 %08X", CheatUtils.cheatAddress(game, slot));
            }
            // fmt is 0 in Game Boy mode and 2 otherwise; on is false, so the entry starts switched
            // off.
            cheats.put(new JSONObject().put("name", name).put("code", CheatUtils.formatCheatCode(game, slot, this.bits, value)).put("fmt", CheatUtils.isGameBoyMode(game) ? 0 : 2).put("on", false));
            game.saveCheatCodes(cheats);
            CheatUtils.showToast(game, "已加入金手指列表，尚未开启");
        } catch (Exception e) {
            // Any failure while loading, building or saving ends in one toast, and the candidate
            // list is still shown afterward.
            CheatUtils.showToast(game, "保存失败");
        }
        CheatUtils.showCandidateAddresses(game);
    }
}
