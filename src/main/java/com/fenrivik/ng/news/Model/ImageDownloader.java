package com.fenrivik.ng.news.Model;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.fenrivik.ng.news.database.DatabaseHelper;
import com.fenrivik.ng.news.util.ImageFetcher;

/**
 * Loads a feed item's image into a row. With a DatabaseHelper the scaled image is also kept as
 * PNG bytes in the item and saved, so later binds need no download.
 */
public class ImageDownloader {

    public void download(final DatabaseHelper databaseHelper, final FeedData feedData, ImageView imageView, int size) {
        new ImageFetcher.LoadTask(feedData.getLinkImage(), imageView, size) {
            byte[] png;

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = super.doInBackground(params);
                if (bitmap != null && databaseHelper != null)
                    png = Utitlites.ConvertBitmapToByteArray(bitmap);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (png != null) {
                    feedData.setImageArray(png);
                    databaseHelper.UpdateFeedData(feedData);
                }
                super.onPostExecute(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
