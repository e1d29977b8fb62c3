/*
 * LRU cache of bitmaps whose capacity is counted in bytes: sizeOf charges each entry its
 * getByteCount, so maxSize is a byte budget, not an entry count.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

/** 以位图字节数计量大小的 LruCache。 */
public final class BitmapCache extends LruCache {

    public BitmapCache(int maxSize, int mode) {
        super(maxSize);
        this.mode = mode;
    }

    @Override
    public int sizeOf(Object key, Object value) {
        int mode = this.mode;
        if (mode == 0) {
            return ((Bitmap) value).getByteCount();
        }
        return ((Bitmap) value).getByteCount();
    }

    public final int mode;
}
