package app.ui;

/**
 * Plain mutable holder whose fields have no checks and start as null, zero or false.
 */
public final class PixelBuffer {
    public byte[] bytes;
    public String gameId;
    public int round;
    public int width;
    public boolean tracksAll;
    public int[] pixels;
}
