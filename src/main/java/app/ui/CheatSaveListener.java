/*
 * Handles saving a cheat from the edit dialog. The trimmed code is checked with
 * Game.normalizeCheatCodes. Only if that yields lines is an entry written into the shared
 * JSONArray and persisted through saveCheatCodes, after which the dialog closes and onSaved runs.
 * The format is read from formatHolder[0] at click time, so a choice made after construction is
 * honored.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.goose.soulgold.Game;

import org.json.JSONArray;
import org.json.JSONObject;

/** 编辑对话框里的「保存并启用」：解析格式 → 存储 → 刷新本地视图。 */
public final class CheatSaveListener implements View.OnClickListener {
    public final Game game;
    public final EditText codeInput;
    public final boolean useHex;
    public final int[] formatHolder;
    public final EditText nameInput;
    /** 要替换的条目位置；小于 0 时追加到末尾 */
    public final int index;
    public final JSONArray cheats;
    public final Dialog dialog;
    public final Runnable onSaved;

    public CheatSaveListener(Game game, EditText codeInput, boolean useHex, int[] formatHolder, EditText nameInput,
            int index, JSONArray cheats, Dialog dialog, Runnable onSaved) {
        this.game = game;
        this.codeInput = codeInput;
        this.useHex = useHex;
        this.formatHolder = formatHolder;
        this.nameInput = nameInput;
        this.index = index;
        this.cheats = cheats;
        this.dialog = dialog;
        this.onSaved = onSaved;
    }

    @Override
    public final void onClick(View btn) {
        Game g = this.game;
        String raw = this.codeInput.getText().toString().trim();
        String lines = Game.normalizeCheatCodes(raw, this.useHex, this.formatHolder[0]);
        // Invalid input leaves the dialog open with an error on the code field, and nothing is
        // stored.
        if (lines == null || lines.isEmpty()) {
            this.codeInput.setError("格式不对，请对照下方说明");
            return;
        }
        try {
            // The stored code is the raw trimmed text, not the normalized lines; a blank name
            // falls back to 金手指, and the entry is always saved as enabled.
            JSONObject entry = new JSONObject()
                    .put("name", this.nameInput.getText().toString().trim().isEmpty()
                            ? "金手指" : this.nameInput.getText().toString().trim())
                    .put("code", raw)
                    .put("fmt", this.formatHolder[0])
                    .put("on", true);
            // JSONArray.put with an index overwrites that position, so an edited entry keeps its
            // place in the list.
            if (this.index >= 0) this.cheats.put(this.index, entry);
            else this.cheats.put(entry);
        } catch (Exception e) { }
        // Persisting before onSaved runs means the callback sees the stored list.
        g.saveCheatCodes(this.cheats);
        this.dialog.dismiss();
        this.onSaved.run();
        Toast.makeText(g, "金手指已保存并启用",
                Toast.LENGTH_SHORT).show();
    }
}
