/*
 * Single-method callback that receives an integer value, as SeekLabelListener reports it.
 */
package app.ui;

public interface IntCallback { void onValueChanged(int value); }
