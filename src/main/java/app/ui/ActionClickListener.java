/*
 * Click listener with two behaviours chosen by constructor. Mode 0 writes its index into a
 * one-element selection array shared with ChoiceStyler and then runs that styler to restyle the
 * buttons. Mode 1 dismisses a bottom sheet and then asks Game to export the save numbered by its
 * value.
 */
package app.ui;

import android.view.View;

import cn.goose.soulgold.Game;

public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final Object action;
    public final int value;
    public final int mode;

    public ActionClickListener(BottomSheetDialog dialog, Game game, int s) {
        this.mode = 1;
        this.target = dialog;
        this.action = game;
        this.value = s;
    }

    public ActionClickListener(int[] selection, int index, ChoiceStyler styler) {
        this.mode = 0;
        this.target = selection;
        this.value = index;
        this.action = styler;
    }

    @Override
    public final void onClick(View view) {
        int s = this.value;
        Object action = this.action;
        Object target = this.target;
        // Any mode other than 0 takes the export path, so only the array-based constructor reaches
        // the selection branch.
        switch (mode) {
            case 0: {
                int[] sel = (int[]) target;
                sel[0] = s;
                ((Runnable) action).run();
                break;
            }
            default: {
                ((BottomSheetDialog) target).dismiss();
                ((Game) action).exportSave(s);
                break;
            }
        }
    }
}
