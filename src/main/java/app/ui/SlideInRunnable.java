/*
 * Slides the bottom sheet up into place, starting one sheet-height below it;
 * BottomSheetDialog.show posts it after layout.
 */
package app.ui;

import android.view.View;

public final class SlideInRunnable implements Runnable {
    public final BottomSheetDialog dialog;
    public final long duration;

    public SlideInRunnable(BottomSheetDialog dialog, long duration) {
        this.dialog = dialog;
        this.duration = duration;
    }

    @Override
    public final void run() {
        View sheet = this.dialog.sheet;
        // getHeight is non-zero only after layout, so running this before layout would start the
        // slide from 0 and show no motion.
        sheet.setTranslationY(sheet.getHeight());
        sheet.animate().translationY(0.0f).setDuration(this.duration).setInterpolator(UiHelper.DECELERATE_INTERPOLATOR).start();
    }
}
