/*
 * Copies each reported value into slot 0 of the wrapped object, which must be a non-empty int[].
 */
package app.ui;

public final class IntHolder implements IntCallback {
	public final Object values;

	public IntHolder(Object values) {
		this.values = values;
	}

	@Override
	public void onValueChanged(int value) {
		((int[]) this.values)[0] = value;
	}
}
