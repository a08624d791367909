/*
 * Keeps decoded bitmaps in memory under string names, in an LruCache whose budget is one eighth of
 * the app's memory class. When the budget is exceeded, the least recently used entries are
 * evicted.
 */
package com.qualevan.vimobileplus;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapMemCache {
    private final LruCache<String, Bitmap> mMemoryCache;

    public BitmapMemCache(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // getMemoryClass is in megabytes, so a memory class of 128 gives a budget of 16 MiB.
        final int memClass = am.getMemoryClass();

        // Use 1/8th of the available memory for this memory cache
        final int cacheSize = 1024 * 1024 * memClass / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

    }

    synchronized public void save(String name, Bitmap bitmap)
    {
        // The first bitmap stored under a name wins, and a later save with that name is ignored
        // unless the first one has been evicted.
        if (mMemoryCache.get(name) == null) {
            mMemoryCache.put(name, bitmap);
        }
    }

    synchronized public Bitmap get(String name)
    {
        return mMemoryCache.get(name);
    }

}
