/*
 * Closes its bottom sheet when the Back key is released, and consumes only that one event.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final BottomSheetDialog dialog;

    public BackKeyListener(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        BottomSheetDialog dialog = this.dialog;
        dialog.getClass();
        // Key-down events and all other keys return false, so the dialog keeps its default
        // handling for them; acting only on ACTION_UP dismisses once per press.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
        dialog.dismiss();
        return true;
    }
}
