/*
 * Keeps decoded bitmaps in memory keyed by URL, evicting the least recently used ones once the
 * limit is passed.
 */
package com.fendavan.sdk.http;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by URL, limited to an eighth of the heap.
 */
public class InMemoryImageCache {

    /**
     * The limit is in bytes because sizeOf returns each bitmap's byte count. With a 256 MB maximum
     * heap it comes to 32 MB.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public Bitmap getFromCache(String url) {
        return cache.get(url);
    }

    public void addInCache(String url, Bitmap bitmap) {
        // Null URLs or bitmaps are dropped here, because LruCache.put rejects null keys and
        // values.
        if (url != null && bitmap != null)
            cache.put(url, bitmap);
    }
}
