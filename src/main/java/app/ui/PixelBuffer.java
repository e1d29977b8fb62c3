package app.ui;

/**
 * Plain mutable holder whose fields have no checks and start as null, zero or false.
 */
public final class PixelBuffer {
    public byte[] bytes;
    public String name;
    public int length;
    public int width;
    public boolean dirty;
    public int[] pixels;
}
