package com.qualetia.android;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

import java.util.LinkedHashMap;
import java.util.Map;

class BitmapMemCache implements ImageLoader.ImageCache {
    /**
     * The max size of the cache in bytes
     */
    private long MAX_SIZE = Runtime.getRuntime().maxMemory() / 8;
    /**
     * The number of bytes in the cache.
     */
    private long size;
    /**
     * Linked Hash map is used so that it will return the least recently used entry.
     */
    private final LinkedHashMap<String, Bitmap> map;

    BitmapMemCache() {
        this.map = new LinkedHashMap<String, Bitmap>(0, 0.75f, true);
    }

    @Override
    public synchronized Bitmap getBitmap(String key) {
        Preconditions.checkNotNull(key);
        return map.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap value) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(value);

        synchronized (this) {
            size += sizeOf(value);
            final Bitmap previous = map.put(key, value);

            // If there is a pre-existing value, remove its bytes from the size of the map.
            if (previous != null) {
                size -= sizeOf(previous);
            }
        }

        // Loop to keep deleting least recently used entries until we fall below the maximum size allowed.
        while (true) {
            synchronized (this) {
                if (size <= MAX_SIZE || map.isEmpty()) {
                    break;
                }

                final Map.Entry<String, Bitmap> next = map.entrySet().iterator().next();
                final String lruKey = next.getKey();
                final Bitmap lruValue = next.getValue();
                map.remove(lruKey);
                size -= sizeOf(lruValue);
            }
        }
    }

    /**
     * Gets the size of the bitmap in bytes.
     */
    private int sizeOf(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
