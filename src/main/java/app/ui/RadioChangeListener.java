/*
 * Writes the checked button's ID minus 1000 into target[0], then runs the callback; for example,
 * ID 1002 stores 2.
 */
package app.ui;

import android.widget.RadioGroup;

public final class RadioChangeListener implements RadioGroup.OnCheckedChangeListener {
	public final int[] target;
	public final Runnable onChange;

	public RadioChangeListener(int[] target, ScreenSizeUpdater onChange) {
		this.target = target;
		this.onChange = onChange;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		this.target[0] = checkedId - 1000;
		this.onChange.run();
	}
}
