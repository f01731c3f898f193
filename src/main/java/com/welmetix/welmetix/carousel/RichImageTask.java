package com.welmetix.welmetix.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.RoundedImageProcessor;
import com.welmetix.welmetix.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The type Rich image task for showing Gifs. This is a private class within the SDK and not meant to be inherited
 */
public class RichImageTask extends AsyncTask<Void, Void, AnimationDrawable> {
    /**
     * This is reassigned for every frame and only ever refers to the last connection opened.
     */
    HttpURLConnection connection = null;

    /**
     * The Frame duration ms.
     */
    int frameDurationMs = 800;
    @SuppressLint("StaticFieldLeak")
    private ImageView imageView;
    private ArrayList urls;
    private AnimationDrawable animation;
    @SuppressLint("StaticFieldLeak")
    private Context appContext;
    private int frameCount;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    private NotificationsListDetails details;

    /**
     * Instantiates a new Rich image task which handles rendering of Gifs. This is a private class within the SDK.
     *
     * @param imageView   the image view
     * @param position    the position of the item (not used)
     * @param progressBar the progress bar
     * @param details     the details incase if gif is rendering in Notification Center
     *                    which passes it position as integer and {@link NotificationsListDetails}
     *                    as object that is used for rendering
     */
    public RichImageTask(ImageView imageView, int position, ProgressBar progressBar, NotificationsListDetails details) {
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.details = details;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // The frame count is fixed here from details.gifUrls, so details and its gifUrls must be
        // non-null before execute() is called.
        appContext = WelmeTixCore.getAppContext();
        urls = details.gifUrls;
        frameCount = urls.size();
        animation = new AnimationDrawable();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load frames into an animation.
     *
     * @param params the params
     * @return the animation
     */
    protected AnimationDrawable loadFrames(Void... params) {
        // Frames are fetched one by one, in URL order, on the background thread. A URL that throws
        // IOException, or that does not decode to a bitmap, is skipped. The animation can
        // therefore hold fewer frames than there are URLs, down to none.
        for (int j = 0; j < frameCount; j++) {
            String url = urls.get(j).toString();
            URL imageUrl = AppUtils.getInstance(appContext).parseUrl(url);
            try {
                connection = (HttpURLConnection) imageUrl.openConnection();
                connection.connect();
                InputStream in = connection.getInputStream();
                BufferedInputStream bIn = new BufferedInputStream(in);
                Bitmap bmp = BitmapFactory.decodeStream(bIn);
                bIn.close();
                bmp = bmp == null ? null : RoundedImageProcessor.getInstance(appContext).roundCorners(bmp);
                if (bmp != null) {
                    BitmapDrawable drawable = new BitmapDrawable(bmp);
                    // Every frame lasts frameDurationMs, so five frames make a four-second cycle.
                    animation.addFrame(drawable, frameDurationMs);

                }

            } catch (IOException e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-DG", "Error1 = " + e, 0);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // This is always the instance created in onPreExecute, and it is returned even when no
        // frame was added.
        return animation;
    }

    /**
     * Show animation.
     *
     * @param animationDrawable the animation
     */
    protected void showAnimation(AnimationDrawable animationDrawable) {
        super.onPostExecute(animationDrawable);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (animationDrawable != null && animationDrawable.getNumberOfFrames() > 0) {
            imageView.setBackgroundDrawable(animationDrawable);
            animationDrawable.start();
            // The static image stays hidden while the animation plays and is shown again when a
            // click stops it.
            details.thumbnailView.setVisibility(View.INVISIBLE);
            // The animation is kept on details, so the click listener toggles whatever
            // details.gifAnimation holds at click time.
            details.gifAnimation = animationDrawable;
        } else {
            details.gifView.setVisibility(View.INVISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (details.gifAnimation.isRunning()) {
                    details.gifAnimation.stop();
                    details.thumbnailView.setVisibility(View.VISIBLE);
                } else {
                    details.gifAnimation.start();
                    details.thumbnailView.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    @Override
    protected void onPostExecute(AnimationDrawable bitmaps) {
        showAnimation(bitmaps);
    }

    @Override
    protected AnimationDrawable doInBackground(Void... voids) {
        return loadFrames(voids);
    }


}
