package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import cn.goose.soulgold.Game;

/**
 * Single-choice callback of the settings pickers. Type 0 filter, 1 A/B key style, 2 quality
 * (pixel scaling), 3 d-pad style. The choice is stored under the key Game.loadSettings and
 * TouchPadView read, the row's value text is updated and the dialog closes.
 */
public final class OptionPickerListener implements DialogInterface.OnClickListener {
    public final Game game;
    public final TextView valueView;
    public final int type;

    public OptionPickerListener(Game game, TextView valueView, int type) {
        this.game = game;
        this.valueView = valueView;
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Game g = game;
        String key;
        String[] items;
        switch (type) {
            case 0:
                key = "filter";
                items = g.filterNames;
                break;
            case 1:
                key = "abStyle";
                items = TouchPadView.abModeNames;
                break;
            case 2:
                key = "quality";
                items = g.scaleLabels;
                break;
            default:
                key = "dpadStyle";
                items = TouchPadView.dpadModeNames;
                break;
        }
        SharedPreferences.Editor editor = g.settings.edit();
        editor.putInt(key, which);
        editor.apply();
        if (valueView != null && items != null && which >= 0 && which < items.length) {
            valueView.setText(items[which]);
        }
        // Single-choice lists stay open on their own.
        dialog.dismiss();
        switch (type) {
            case 0:
                g.filterIndex = which;
                g.loadSettings(true);
                break;
            case 2:
                g.counter = which;
                g.loadSettings(true);
                break;
            default:
                // The pad reads its styles in loadLayout.
                if (g.emulator2 != null) g.emulator2.loadLayout();
                break;
        }
    }
}
