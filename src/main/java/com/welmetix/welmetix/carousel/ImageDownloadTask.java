/*
 * Downloads one image off the UI thread and hands the decoded Bitmap, or null on any failure, to a
 * BitmapAsyncResponse callback. doInBackground delegates to downloadBitmap, and onPostExecute,
 * which AsyncTask runs on the UI thread, passes the result to the callback through deliverBitmap.
 */
package com.welmetix.welmetix.carousel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private Bitmap bitmap;
    private BitmapAsyncResponse callback;

    public ImageDownloadTask(BitmapAsyncResponse delegate) {
        this.callback = delegate;
    }

    /**
     * Uses only urls[0]; any exception, such as a malformed URL or a failed read, is logged and
     * leaves the result null. The stream is closed in finally whether or not decoding worked.
     */
    protected Bitmap downloadBitmap(String... urls) {
        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(urls[0]);
            inputStream = url.openStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-BIT", "Error1 = " + e, 0);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        publishProgress();
        this.bitmap = bitmap;
        return bitmap;
    }

    protected void deliverBitmap(Bitmap result) {
        callback.onBitmapLoaded(result);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        deliverBitmap(result);
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        return downloadBitmap(url);
    }
}
