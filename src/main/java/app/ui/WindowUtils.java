/*
 * Sets the display cutout mode field on the given window layout parameters.
 */
package app.ui;

import android.view.WindowManager;

/** Display cutout helper. */
public abstract class WindowUtils
{
    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode)
    {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
