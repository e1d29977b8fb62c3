/*
 * Pairs a checked flag with the GameEntry it applies to.
 */
package app.ui;

public final class SettingState {
    public boolean checked;
    public GameEntry setting;
}
