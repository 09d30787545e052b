package com.fenrivik.ng.news.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of bitmaps by URL, sized in kilobytes.
 */
public class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache(ImageCacheParams cacheParams) {
        super(cacheParams.memCacheSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024 + 1;
    }

    public static class ImageCacheParams {
        // An eighth of the heap, in kilobytes.
        int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

        public ImageCacheParams(Context context, String uniqueName) {
        }
    }
}
