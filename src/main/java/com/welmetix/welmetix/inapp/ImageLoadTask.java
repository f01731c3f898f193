/*
 * Downloads an image on a worker thread, decodes it, and posts an ImageSetTask to the main looper
 * to show it. The task keeps the target view, an optional listener and the popup view and layout
 * as final fields, and ImageSetTask reads them from there once the bitmap is ready.
 */
package com.welmetix.welmetix.inapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welmetix.welmetix.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class ImageLoadTask implements Runnable {
    final Context context;
    final ImageView imageView;
    final InAppDisplayer.PageLoadListener pageLoadListener;
    final View popupView;
    final LinearLayout popupLayout;
    final String url;

    ImageLoadTask(InAppDisplayer displayer, String url, Context context, ImageView imageView, InAppDisplayer.PageLoadListener pageLoadListener, View popupView, LinearLayout popupLayout) {
        this.url = url;
        this.context = context;
        this.imageView = imageView;
        this.pageLoadListener = pageLoadListener;
        this.popupView = popupView;
        this.popupLayout = popupLayout;
    }

    @Override
    public void run() {
        Handler mainHandler;
        InputStream input = null;
        try {
            // A blocking network read, so run must execute off the main thread, where Android
            // rejects network access.
            input = new URL(this.url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            Drawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
            // decodeStream returns null for data it cannot decode. In that case nothing is posted
            // and the listener is never called.
            if (bitmap != null) {
                // the image has to be set on the UI thread
                mainHandler = new Handler(this.context.getMainLooper());
                mainHandler.post(new ImageSetTask(this,drawable));
            }
        } catch (IOException e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error8 = " + e, 0);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
