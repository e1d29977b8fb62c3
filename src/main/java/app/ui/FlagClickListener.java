/*
 * Sets flags[0] to false when index is 0, or to true for any other index, and then runs the shared
 * action. Two listeners sharing one array can therefore act as a pair of choices.
 */
package app.ui;

import android.view.View;

public final class FlagClickListener implements View.OnClickListener {

    public final boolean[] flags;
    public final Runnable action;
    public final int index;

    public FlagClickListener(boolean[] flags, ScreenSizeUpdater action, int index) {
        this.index = index;
        this.flags = flags;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0:
                this.flags[0] = false;
                this.action.run();
                break;
            default:
                this.flags[0] = true;
                this.action.run();
        }
    }
}
