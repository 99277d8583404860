package com.bririlin.appstudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads images off the main thread and sets them on their ImageView on the main thread.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    /** Bitmaps kept by URL, read and written on the main thread only. */
    private final Map<String, Bitmap> mCache = new HashMap<>();

    public void download(ImageView imageView, String... urls) {
        download(imageView, false, urls);
    }

    /**
     * Opens each URL in turn until one decodes, and sets that bitmap (null when none did). With
     * cache, the bitmap is kept by its URL and a kept URL is set at once.
     */
    public void download(final ImageView imageView, final boolean cache, final String... urls) {
        if (cache) {
            for (String url : urls) {
                Bitmap cached = mCache.get(url);
                if (cached != null) {
                    setImageBitmap(imageView, cached);
                    return;
                }
            }
        }

        new AsyncTask<Void, Void, Bitmap>() {
            private String mUrl;

            @Override
            protected Bitmap doInBackground(Void... params) {
                for (String url : urls) {
                    try (InputStream in = new URL(url).openStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            mUrl = url;
                            return bitmap;
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to download " + url, e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (cache && bitmap != null) {
                    mCache.put(mUrl, bitmap);
                }
                setImageBitmap(imageView, bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the bitmap at once on a view that has been laid out, else right after its layout: a
     * cover takes its height from its width.
     */
    private static void setImageBitmap(final ImageView imageView, final Bitmap bitmap) {
        if (imageView.getWidth() > 0) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
