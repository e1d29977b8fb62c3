/*
 * Each listener is bound to one index of a shared cheat-code JSONArray and to the dialog showing
 * that entry. On click it mutates that array in place and saves it.
 */
package app.ui;

import android.view.View;

import cn.goose.soulgold.Game;

import org.json.JSONArray;

// 列表逐条删除：删除后写回、收弹窗、回调刷新并 toast
public final class RemoveItemListener implements View.OnClickListener {
    public final Game game;
    public final JSONArray items;
    public final int position;
    public final android.app.Dialog dialog;
    public final Runnable onRemoved;

    public RemoveItemListener(Game game, JSONArray items, int i, android.app.Dialog d, Runnable onRemoved) {
        this.game = game;
        this.items = items;
        this.position = i;
        this.dialog = d;
        this.onRemoved = onRemoved;
    }

    @Override
    public void onClick(View w) {
        final Game g = game;
        final JSONArray a = items;
        final int i = position;
        final android.app.Dialog d = dialog;
        // JSONArray.remove shifts every later element down by one, and this same array object is
        // then saved.
        a.remove(i);
        // Saving happens before onRemoved runs, so the callback sees the list that is already
        // persisted.
        g.saveCheatCodes(a);
        d.dismiss();
        onRemoved.run();
        android.widget.Toast.makeText(g, "已删除", android.widget.Toast.LENGTH_SHORT).show();
    }
}
