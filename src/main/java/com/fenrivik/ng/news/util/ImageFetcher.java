/*
 * Keeps one LRU memory cache keyed by URL and loads images for views through LoadTask on the
 * thread pool. mImageCache starts null, so addImageCache must run before loadImage or clearCache.
 * loadImage shows a cached bitmap at once; otherwise it starts a task whose result is put in the
 * cache and then shown. Each view's tag holds the URL it should currently show, and that tag is
 * how stale results are dropped.
 */
package com.fenrivik.ng.news.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.fenrivik.ng.news.SelectNewspapersActivity;

/**
 * Loads images off the UI thread, scaled to one size and kept in a memory cache.
 */
public class ImageFetcher {
    private final int mImageSize;
    private ImageCache mImageCache;

    public ImageFetcher(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    public void loadImage(final String url, ImageView imageView) {
        Bitmap cached = mImageCache.get(url);
        if (cached != null) {
            // Setting the tag here makes any still-running task for an earlier URL find a
            // different tag, so it cannot overwrite this cached image.
            imageView.setTag(url);
            imageView.setImageBitmap(cached);
            return;
        }
        new LoadTask(url, imageView, mImageSize) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // closeCache may have cleared the cache while the download ran, so a null cache
                // just skips storing.
                if (bitmap != null && mImageCache != null)
                    mImageCache.put(url, bitmap);
                super.onPostExecute(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearCache() {
        mImageCache.evictAll();
    }

    public void closeCache() {
        mImageCache = null;
    }

    /**
     * Downloads one URL, scales it so its longer side is the size, and shows it on the view
     * unless the view has been bound to another URL meanwhile.
     */
    public static class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final ImageView imageView;
        private final int size;

        public LoadTask(String url, ImageView imageView, int size) {
            this.url = url;
            this.imageView = imageView;
            this.size = size;
            // The tag is set and the old image cleared at construction, so a reused view stops
            // showing its previous picture immediately.
            imageView.setTag(url);
            imageView.setImageDrawable(null);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = SelectNewspapersActivity.downloadBitmap(url);
            if (bitmap == null)
                return null;
            // Scaling also works upward, not only down. At size 200, an 800x400 image gets scale
            // 0.25 and becomes 200x100, and a 100x50 image becomes 200x100 too. A 1000x2 image
            // would round its height to 0, so Math.max keeps it at 1.
            float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && url.equals(imageView.getTag()))
                imageView.setImageBitmap(bitmap);
        }
    }
}
