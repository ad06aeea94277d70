/*
 * Caches decoded bitmaps by URL for Volley's ImageLoader in an LruCache whose entry sizes and
 * limit are both in kilobytes, evicting least recently used entries once the limit is passed.
 */
package com.jalriren.geekapp.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return sizeOfBitmap(key,value);
    }

    static public int defaultCacheSize () {
        // A 64 MB heap gives 65536 KB here, so the limit is 8192 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory/8;
    }

    public BitmapCache() {
        this(defaultCacheSize());
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    protected int sizeOfBitmap(String key, Bitmap bitmap) {
        int rowBytes = bitmap.getRowBytes();
        int height = bitmap.getHeight();
        // Integer division: rows of 1000 bytes times 500 rows is 500000 bytes, counted as 488 KB.
        return rowBytes * height / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url,bitmap);
    }

}
