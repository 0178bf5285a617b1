/*
 * A string-keyed bitmap cache held in memory and capped at half of the VM's maximum heap. The cap
 * is measured in kilobytes of bitmap data, and the least recently used entries are evicted once it
 * is exceeded.
 */
package ro.daldalio.virtualcard.fragments;

import android.graphics.Bitmap;
import android.util.LruCache;

public class LMemoryCache {
    private LruCache<String, Bitmap> memoryCache;

    public LMemoryCache(){
        // Heap limit in KB; e.g. a 256 MB heap gives 262144 KB and a 131072 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 2;

        memoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }


    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Stores only when the key is absent, so an existing bitmap is kept; the lookup also marks
        // that entry as recently used.
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

}
