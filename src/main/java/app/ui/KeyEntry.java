package app.ui;

/**
 * One touch-pad key. Its size starts at 100 percent, and the menu keeps it within 50..200 when
 * adjusted.
 */
public final class KeyEntry {
    public final int code;
    public final boolean turbo;
    public float posX;
    public float posY;
    public int sizePercent = 100;
    public int alphaPercent = 100;
    public int comboMask;

    public KeyEntry(int code, boolean turbo, float posX, float posY) {
        this.code = code;
        this.turbo = turbo;
        this.posX = posX;
        this.posY = posY;
    }
}
