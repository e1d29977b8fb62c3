/*
 * Adds a key to a touch pad from a list pick: the chosen index plus 4 becomes the key code,
 * matching lists cut from keyLabels starting at index 4. The new key sits at the pad centre and
 * becomes the dragged key.
 */
package app.ui;

import android.content.DialogInterface;

public final class KeyAddListener implements DialogInterface.OnClickListener {
    public final TouchPadView keyboard;
    public final int variant;

    public KeyAddListener(TouchPadView v, int variant) {
        this.keyboard = v;
        this.variant = variant;
    }

    @Override
    public final void onClick(DialogInterface dialog, int choice) {
        int code = choice + 4;
        // Variant 1 creates a turbo key.
        boolean secondary = (variant == 1);
        KeyEntry entry = new KeyEntry(code, secondary, 0.5F, 0.5F);
        entry.comboMask = 0;
        keyboard.keys.add(entry);
        keyboard.dragKey = keyboard.keys.size() - 1;
        keyboard.invalidate();
    }
}
