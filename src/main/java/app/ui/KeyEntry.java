package app.ui;

/**
 * One touch-pad key. Opacity starts at 100, and the menu keeps it within 50..200 when adjusted.
 */
public final class KeyEntry {
    public final int index;
    public final boolean isSecondary;
    public float posX;
    public float posY;
    public int opacity = 100;
    public int baseOpacity = 100;
    public int layer;

    public KeyEntry(int index, boolean isSecondary, float posX, float posY) {
        this.index = index;
        this.isSecondary = isSecondary;
        this.posX = posX;
        this.posY = posY;
    }
}
