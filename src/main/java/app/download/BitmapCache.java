package app.download;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapCache extends LruCache {
    /**
     * The limit is a quarter of the heap, capped at 100 MiB; with a 256 MiB heap that gives 64
     * MiB.
     */
    public static int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, 100 * 1024 * 1024);

    public BitmapCache() {
        super(maxSize);
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    // an entry weighs its bitmap's byte count
    @Override
    public int sizeOf(Object key, Object value) {
        return ((Bitmap) value).getByteCount();
    }

    // a recycled bitmap is dropped from the cache and not returned
    public synchronized Bitmap get(String url) {
        // A hit is removed and put back, so a recycled bitmap is left out of the cache.
        Bitmap bitmap = (Bitmap) super.get(url);
        if (bitmap != null) {
            remove(url);
            if (!bitmap.isRecycled()) {
                put(url, bitmap);
                return bitmap;
            }
        }
        return null;
    }
}
