/*
 * Loads the carousel images of one notification-center entry in the background and drives a
 * one-image-at-a-time slider on the given views. onPreExecute reads the entry's image URLs on the
 * UI thread, hides the slider if there are none and shows the progress bar. doInBackground
 * downloads, decodes and rounds each image in URL order. onPostExecute stores the bitmaps and
 * their URL indices on the entry, shows the first image and installs the next and previous
 * handlers, plus, when the nv_NC_stopSliderImagesClick resource is 0, a tap handler that sends an
 * inbox_click stat and runs the image's call-to-action. All three handlers share the currentIndex
 * cursor.
 */
package com.welmetix.welmetix.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.CallToActionLauncher;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.internal.RoundedImageProcessor;
import com.welmetix.welmetix.network.StatsSender;
import com.welmetix.welmetix.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * An AsyncTask runs only once, so each list position needs its own instance; the fields filled by
 * onPreExecute and doInBackground are then read by the click listeners for as long as the views
 * keep them.
 */
public class CarouselSliderTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {

    @SuppressLint("StaticFieldLeak")
    private ImageView imageView;
    /**
     * Index into notifications; every read and write of the entry goes through
     * notifications.get(position), so the entry at this index is the one the listeners act on when
     * they fire.
     */
    private int position;
    /**
     * Number of URLs read in onPreExecute; it stays 0 if that read throws, which makes
     * doInBackground do nothing.
     */
    private int urlCount;
    /**
     * Number of decoded bitmaps, set in onPostExecute; it bounds the slider and can be smaller
     * than urlCount.
     */
    private int imageCount;
    /**
     * Raw list; each element is turned into a URL string with toString in doInBackground.
     */
    private ArrayList imageUrls;
    /**
     * One field reused for every download; each connection is disconnected in the finally block
     * before the next URL is opened.
     */
    HttpURLConnection connection = null;
    private ArrayList<Bitmap> bitmaps;
    /**
     * Parallel to bitmaps: element k is the URL index that bitmap k came from, so a tap can find
     * the image's target even after skipped downloads.
     */
    private ArrayList<Integer> urlIndexes = new ArrayList<>();
    /**
     * Position in the bitmap list of the image on screen; starting at 0 means the first image is
     * shown and the previous button starts hidden.
     */
    private int currentIndex = 0;
    @SuppressLint("StaticFieldLeak")
    private Button nextButton;
    @SuppressLint("StaticFieldLeak")
    private Button prevButton;
    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Built in onPreExecute; used for targets "1" (open a URL) and "2" (launch an app).
     */
    private CallToActionLauncher actionHandler;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout sliderLayout;
    /**
     * The task reads the URL list from the entry at position and writes the bitmaps and URL
     * indices back into that same entry.
     */
    private ArrayList<NotificationsListDetails> notifications;

    /**
     * Only stores references; no view is touched until onPreExecute.
     */
    public CarouselSliderTask(ImageView imageView, int position, Button nextButton, Button prevButton, ProgressBar progressBar, RelativeLayout sliderLayout, ArrayList<NotificationsListDetails> notifications) {
        this.imageView = imageView;
        this.position = position;
        this.nextButton = nextButton;
        this.prevButton = prevButton;
        this.progressBar = progressBar;
        this.sliderLayout = sliderLayout;
        this.notifications = notifications;
    }

    /**
     * Builds a StatsSender from the stored preferences on each call and sends an inbox_click stat
     * with the given event name and value for nId. Exceptions are logged rather than thrown, so
     * the tap's action still runs; context must already be set by onPreExecute.
     */
    private void sendInboxClickEvent(String event, String actionTypeValue, String nId) {

        try {

            PrefsHelper prefsHelper = new PrefsHelper(context);

            StatsSender statsSender = new StatsSender(context, prefsHelper.getPreferences(), nId, null, "inbox_click", event, actionTypeValue);
            statsSender.sendStats();

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error15 = " + e, 0);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // If this throws, for example when position is out of range, the catch logs it and
            // urlCount stays 0.
            imageUrls = notifications.get(position).carouselImageUrls;
            urlCount = imageUrls.size();

            // With no URLs the whole slider is hidden; the task still runs, downloads nothing, and
            // onPostExecute returns at its empty-result check.
            if (urlCount == 0) {
                imageView.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                sliderLayout.setVisibility(View.GONE);
            }
            bitmaps = new ArrayList<>();
            context = WelmeTixCore.getAppContext();
            // The first image is shown first, so there is nothing to go back to.
            prevButton.setVisibility(View.INVISIBLE);
            actionHandler = new CallToActionLauncher(context);

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error1 = " + e, 0);
        }

        // Kept outside the try so the spinner appears even when the setup above failed;
        // onPostExecute hides it.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(Void... params) {
        Bitmap bmp;
        for (int i = 0; i < urlCount; i++) {
            String url = imageUrls.get(i).toString();
            URL imageUrl = AppUtils.getInstance(context).parseUrl(url);
            try {
                connection = (HttpURLConnection) imageUrl.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                bmp = BitmapFactory.decodeStream(bufferedInputStream);
                bufferedInputStream.close();
                // BitmapFactory.decodeStream returns null for data it cannot decode, so corner
                // rounding is applied only to a real bitmap.
                bmp = bmp == null ? null : RoundedImageProcessor.getInstance(context).roundCorners(bmp);
                // Images that fail to download or decode are skipped, so the bitmap list can be
                // shorter than the URL list; urlIndexes keeps each bitmap's URL index.
                if (bmp != null) {
                    bitmaps.add(bmp);
                    urlIndexes.add(i);
                }
            } catch (IOException e) {
                // Only I/O failures are caught here; the image is logged and skipped and the loop
                // moves on to the next URL.
                Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error2 = " + e, 0);
            } finally {
                // Runs on success and on failure, so each connection is released before the next
                // one is opened.
                if (connection != null) connection.disconnect();
            }
        }
        return bitmaps;
    }

    @Override
    protected void onPostExecute(ArrayList<Bitmap> result) {
        super.onPostExecute(result);

        // Hidden before the result check so the spinner never stays on after a failed load.
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        // When no image decoded, the views stay as onPreExecute left them and no handlers are
        // installed.
        if (result == null || result.size() == 0) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error in Crousel Image Download.", 0);
            return;
        }
        try {
            // The handlers read bitmaps back from this entry rather than from result, so the entry
            // holds the slider's data.
            notifications.get(position).carouselBitmaps = result;
            notifications.get(position).carouselBitmapUrlIndexes = urlIndexes;
            imageCount = notifications.get(position).carouselBitmaps.size();
            if (currentIndex == imageCount) {
                currentIndex = currentIndex - 1;
            }
            if (currentIndex == 0) {
                prevButton.setVisibility(View.INVISIBLE);
            }

            // currentIndex is 0 here, so this is the first image that decoded, which is not always
            // the one from URL 0.
            Bitmap bmp = notifications.get(position).carouselBitmaps.get(currentIndex);
            imageView.setImageBitmap(bmp);

            nextButton.setVisibility(View.VISIBLE);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Moves forward and clamps to the last bitmap. Example: with 3 bitmaps, a
                    // click at index 1 gives 2, which equals imageCount - 1, so the next button is
                    // hidden; the previous button is shown after any forward move.
                    if (currentIndex < imageCount) {

                        currentIndex = currentIndex + 1;
                        if (currentIndex >= imageCount - 1) {
                            currentIndex = imageCount - 1;
                        }
                        if (currentIndex == imageCount - 1) {
                            nextButton.setVisibility(View.INVISIBLE);
                        }
                        prevButton.setVisibility(View.VISIBLE);
                        Bitmap bmp = notifications.get(position).carouselBitmaps.get(currentIndex);
                        imageView.setImageBitmap(bmp);
                    }
                }
            });

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves back and clamps at 0, and the next button is always shown again.
                    // Example: a click at index 1 gives 0, which hides the previous button.
                    if (currentIndex >= 0 && currentIndex < imageCount) {
                        nextButton.setVisibility(View.VISIBLE);

                        currentIndex = currentIndex - 1;
                        if (currentIndex == -1) {
                            currentIndex = 0;
                        }
                        if (currentIndex == 0) {
                            prevButton.setVisibility(View.INVISIBLE);

                        }

                        Bitmap bmp = notifications.get(position).carouselBitmaps.get(currentIndex);
                        imageView.setImageBitmap(bmp);
                    }
                }
            });
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error3 = " + e, 0);
        }

        // Separate try, so an exception while setting up navigation above does not skip the tap
        // handler setup.
        try {
            int stopSlider = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);
            // A resource value of 0 makes the image tappable; any other value leaves the image
            // without a click listener.
            if (stopSlider == 0) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the index at click time and takes the image's URL index. Only
                        // indices 0, 1 and 2 have actions, each taken from the same position in
                        // carouselTargets and carouselTargetValues.
                        int index=urlIndexes.get(currentIndex);
                        // Example: if URL 0 failed to download, urlIndexes is [1, 2], so tapping
                        // the first shown image gives index 1 and runs the branch for slot 1.
                        if (index == 0) {
                            try {
                                // The stat goes out before the action, with the URL index as its
                                // actionType value.
                                sendInboxClickEvent("actionType", "0", notifications.get(position).notificationId);

                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error12 = " + e, 0);
                            }
                            String imageTarget = notifications.get(position).carouselTargets.get(0);
                            String imageTargetUrl = notifications.get(position).carouselTargetValues.get(0);
                            // The target code decides the action: "0" starts TempActivity with the
                            // entry's data, "1" opens the value as a URL, "2" launches an app from
                            // it; any other code does nothing beyond the stat.
                            switch (imageTarget) {
                                case "0":
                                    try {
                                        // The activity class is looked up by name when the image
                                        // is tapped; if it is not found, the error is logged and
                                        // nothing starts.
                                        Intent intent_temp = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                                        // context is the application context, not an Activity, and
                                        // Android requires FLAG_ACTIVITY_NEW_TASK to start an
                                        // activity from a non-Activity context.
                                        intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // The target value goes in as NextActivity; nid and sid
                                        // both carry the notificationId, and actionType and
                                        // callToAction both carry the slot number 0.
                                        intent_temp.putExtra("NextActivity", imageTargetUrl);
                                        intent_temp.putExtra("actionParamsArray", notifications.get(position).actionParams.toString());
                                        intent_temp.putExtra("type", notifications.get(position).type);
                                        intent_temp.putExtra("actionExtra", notifications.get(position).copyText);
                                        intent_temp.putExtra("nid", notifications.get(position).notificationId);
                                        intent_temp.putExtra("sid", notifications.get(position).notificationId);
                                        intent_temp.putExtra("isFromNC", true);
                                        intent_temp.putExtra("actionType", "0");
                                        intent_temp.putExtra("callToAction", 0);
                                        context.startActivity(intent_temp);
                                    } catch (ClassNotFoundException e) {
                                        Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error4 = " + e, 0);
                                    }
                                    break;
                                case "1":
                                    actionHandler.openUrl(imageTargetUrl);
                                    break;
                                case "2":
                                    actionHandler.launchApp(imageTargetUrl, false);
                                    break;
                            }
                        } else if (index == 1) {
                            try {
                                sendInboxClickEvent("actionType", "1", notifications.get(position).notificationId);
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error13 = " + e, 0);
                            }
                            String imageTarget = notifications.get(position).carouselTargets.get(1);
                            String imageTargetUrl = notifications.get(position).carouselTargetValues.get(1);
                            switch (imageTarget) {
                                case "0":
                                    try {
                                        Intent intent_temp = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                                        intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent_temp.putExtra("NextActivity", imageTargetUrl);
                                        intent_temp.putExtra("actionParamsArray", notifications.get(position).actionParams.toString());
                                        intent_temp.putExtra("type", notifications.get(position).type);
                                        intent_temp.putExtra("actionExtra", notifications.get(position).copyText);
                                        intent_temp.putExtra("nid", notifications.get(position).notificationId);
                                        intent_temp.putExtra("sid", notifications.get(position).notificationId);
                                        intent_temp.putExtra("isFromNC", true);
                                        intent_temp.putExtra("actionType", "1");
                                        intent_temp.putExtra("callToAction", 1);
                                        context.startActivity(intent_temp);
                                    } catch (ClassNotFoundException e) {
                                        Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error5 = " + e, 0);
                                    }
                                    break;
                                case "1":
                                    actionHandler.openUrl(imageTargetUrl);
                                    break;
                                case "2":
                                    actionHandler.launchApp(imageTargetUrl, false);
                                    break;
                            }
                        } else if (index == 2) {
                            try {
                                sendInboxClickEvent("actionType", "2", notifications.get(position).notificationId);
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error14 = " + e, 0);
                            }
                            String imageTarget = notifications.get(position).carouselTargets.get(2);
                            String imageTargetUrl = notifications.get(position).carouselTargetValues.get(2);
                            switch (imageTarget) {
                                case "0":
                                    try {
                                        Intent intent_temp = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                                        intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent_temp.putExtra("NextActivity", imageTargetUrl);
                                        intent_temp.putExtra("actionParamsArray", notifications.get(position).actionParams.toString());
                                        intent_temp.putExtra("type", notifications.get(position).type);
                                        intent_temp.putExtra("actionExtra", notifications.get(position).copyText);
                                        intent_temp.putExtra("nid", notifications.get(position).notificationId);
                                        intent_temp.putExtra("sid", notifications.get(position).notificationId);
                                        intent_temp.putExtra("isFromNC", true);
                                        intent_temp.putExtra("actionType", "2");
                                        intent_temp.putExtra("callToAction", 2);
                                        context.startActivity(intent_temp);
                                    } catch (ClassNotFoundException e) {
                                        Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error6 = " + e, 0);
                                    }
                                    break;
                                case "1":
                                    actionHandler.openUrl(imageTargetUrl);
                                    break;
                                case "2":
                                    actionHandler.launchApp(imageTargetUrl, false);
                                    break;
                            }

                        } else {
                            Logger.log(Logger.LogLevel.WARN, "NV-DC", "Wrong Index", 0);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DC", "Error7 = " + e, 0);
        }
    }

}
