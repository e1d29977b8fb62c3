/*
 * Dismisses its bottom sheet dialog on click. Every kind value leads to the same dismiss call, so
 * kind does not change the behaviour.
 */
package app.ui;

import android.view.View;

public final class SimpleActionListener implements View.OnClickListener {
    public final int kind;
    public final BottomSheetDialog owner;

    public SimpleActionListener(BottomSheetDialog dialog, int kind) {
        this.kind = kind;
        this.owner = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
        case 0:
            owner.dismiss();
            break;
        default:
            owner.dismiss();
            break;
        }
    }
}
