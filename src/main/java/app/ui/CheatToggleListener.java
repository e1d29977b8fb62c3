package app.ui;

import cn.goose.soulgold.Game;

import org.json.JSONArray;

public final class CheatToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final Game game;
    public final JSONArray codes;
    public final int index;
    public CheatToggleListener(Game game, JSONArray codes, int index) {
        this.game = game;
        this.codes = codes;
        this.index = index;
    }
    @Override public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
        try {
            codes.getJSONObject(index).put("on", checked);
        } catch (Exception ignored) {}
        game.saveCheatCodes(codes);
    }
}
