/*
 * Downloads one notification-center entry's slider images on a background thread, rounds their
 * corners, and shows them one at a time in a single ImageView with next and previous buttons.
 * onPreExecute reads the URL list from the entry at position and sets up the shared fields on the
 * UI thread. doInBackground hands off to loadBitmaps, which fills bitmaps and urlIndexes.
 * onPostExecute hands the result to showBitmaps, which stores both lists back on the entry and
 * wires the click listeners. Those listeners share currentIndex, and an image click sends a stats
 * event and opens a target chosen by the slide's URL index.
 */
package com.welmetix.welmetix.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * The type Slider image task for Rendering SliderImages.
 * This is a private class within the SDK and not meant to be inherited
 */
public class SliderImageTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
    /**
     * Every slide's bitmap is drawn into this one view, and it is also the target for image
     * clicks.
     */
    @SuppressLint("StaticFieldLeak")
    private ImageView imageView;
    /**
     * Their click listeners, set in showBitmaps, move currentIndex one step and redraw imageView.
     */
    @SuppressLint("StaticFieldLeak")
    private LinearLayout nextButton, previousButton;
    /**
     * This is the index of the slide on screen. The next, previous and image click listeners all
     * read and change this one field, and the image click takes its URL index to choose the target.
     */
    private int currentIndex = 0;
    /**
     * urlCount is set in onPreExecute and bounds the download loop. imageCount is the number of
     * decoded bitmaps, set in showBitmaps and used by the button listeners as the upper bound.
     */
    private int imageCount, urlCount;
    /**
     * Created in onPreExecute and filled in loadBitmaps. The same list object becomes the entry's
     * sliderBitmaps.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * Runs parallel to bitmaps. For example, if the second of three URLs fails, bitmaps holds two
     * images and this list holds [0, 2].
     */
    private ArrayList<Integer> urlIndexes = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private Context appContext;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    /**
     * Handles slide targets of type "1" (open a URL) and "2" (launch an app).
     */
    private CallToActionLauncher actionHandler;
    /**
     * The entry at position supplies the URLs, targets and notification data, and it receives the
     * loaded bitmaps.
     */
    private ArrayList<NotificationsListDetails> notificationList;
    /**
     * This list is untyped, so each element is turned into a string with toString before it is
     * parsed.
     */
    private ArrayList urls;
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout container;
    private int position;

    /**
     * Instantiates a new Slider image task.
     *
     * @param imageView        the image view
     * @param position         the position of the notification in the list
     * @param previousButton   the previous button
     * @param nextButton       the next button
     * @param progressBar      the progress bar
     * @param container        the container
     * @param notificationList the notification list that takes {@link NotificationsListDetails} as object
     */
    public SliderImageTask(ImageView imageView, int position, LinearLayout previousButton,
                           LinearLayout nextButton, ProgressBar progressBar, RelativeLayout container,
                           ArrayList<NotificationsListDetails> notificationList) {
        this.imageView = imageView;
        this.position = position;
        this.nextButton = nextButton;
        this.previousButton = previousButton;
        this.progressBar = progressBar;
        this.container = container;
        this.notificationList = notificationList;

    }

    /**
     * Sends one "inbox_click" stats event carrying the given action and value for the notification
     * id. Any exception is logged here, so a failed stats send does not stop the click action that
     * follows.
     */
    private void trackEvent(String action, String value, String nvId) {
        try {
            // Needs appContext, which onPreExecute sets before any listener can run.
            StatsSender statsSender = new StatsSender(appContext, new PrefsHelper(appContext).getPreferences(), nvId, null, "inbox_click", action, value);
            statsSender.sendStats();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error12 = " + e, 0);
        }
    }


    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // If anything in this block throws, urlCount stays 0 and bitmaps stays null. loadBitmaps then
        // returns null and showBitmaps only logs an error.
        try {
            // A position outside the list or a missing URL list throws here, and the catch below
            // handles it.
            urls = notificationList.get(position).sliderImageUrls;
            urlCount = urls.size();
            // With no URLs the whole slider area is hidden. bitmaps is still created afterwards,
            // so loadBitmaps returns an empty list and showBitmaps takes its error branch.
            if (urlCount == 0) {
                imageView.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
            }
            bitmaps = new ArrayList<>();
            // Fetched on the UI thread before doInBackground, because the download loop needs it
            // for parseUrl and the corner rounding.
            appContext = WelmeTixCore.getAppContext();
            actionHandler = new CallToActionLauncher(appContext);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error1 = " + e, 0);
        }
        // The progress bar stays visible while downloads run, and showBitmaps hides it again.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Load bitmaps.
     *
     * @param params the params
     * @return the downloaded bitmaps
     */
    protected ArrayList<Bitmap> loadBitmaps(Void... params) {
        // Downloads run in URL order, and a URL that throws IOException or does not decode is
        // skipped. A bitmap's index matches its URL's index only while no earlier download was
        // skipped, so urlIndexes keeps each bitmap's URL index.
        for (int j = 0; j < urlCount; j++) {
            String url = urls.get(j).toString();
            // Parsing goes through the app utility rather than the URL constructor directly. Its
            // result is opened below without a null check.
            URL imageUrl = AppUtils.getInstance(appContext).parseUrl(url);
            // The connection is local to each pass, so the finally block disconnects only this
            // URL's connection.
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) imageUrl.openConnection();
                connection.connect();
                InputStream in = connection.getInputStream();
                BufferedInputStream bIn = new BufferedInputStream(in);
                // decodeStream returns null when the bytes are not a decodable image, and such a
                // URL then adds nothing.
                Bitmap bmp = BitmapFactory.decodeStream(bIn);
                bIn.close();
                // Rounding is applied only to a successfully decoded bitmap.
                bmp = bmp == null ? null : RoundedImageProcessor.getInstance(appContext).roundCorners(bmp);
                if (bmp != null) {
                    // These two adds always happen together, which keeps urlIndexes the same
                    // length as bitmaps.
                    bitmaps.add(bmp);
                    urlIndexes.add(j);
                }

            } catch (IOException e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error2 = " + e, 0);
            } finally {
                // Runs after both a successful read and an IOException.
                if (connection != null) connection.disconnect();
            }
        }
        // This is the field itself, not a copy. It is empty when every download was skipped.
        return bitmaps;
    }

    /**
     * Show bitmaps.
     *
     * @param bitmaps the bitmaps
     */
    protected void showBitmaps(ArrayList<Bitmap> bitmaps) {
        // Calls the base AsyncTask method directly, because this class's onPostExecute only
        // delegates here.
        super.onPostExecute(bitmaps);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // null means onPreExecute failed before the list was created. An empty list means no image
        // decoded. Both cases go to the logging branch.
        if (bitmaps != null && bitmaps.size() != 0) {
            try {
                // The listeners below read bitmaps through the entry, so these stored lists are
                // what they navigate.
                notificationList.get(position).sliderBitmaps = bitmaps;
                notificationList.get(position).sliderBitmapUrlIndexes = urlIndexes;
                imageCount = notificationList.get(position).sliderBitmaps.size();
                // Pulls the index back inside the list when it equals the count. For example, with
                // currentIndex 3 and imageCount 3 it becomes 2.
                if (currentIndex == imageCount) {
                    currentIndex--;
                }
                Bitmap bitmap = notificationList.get(position).sliderBitmaps.get(currentIndex);
                imageView.setImageBitmap(bitmap);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Increments and then clamps to the last slide. For example, with
                        // imageCount 3 a click at index 2 gives 3, which is clamped back to 2, so
                        // the last slide stays shown.
                        if (currentIndex < imageCount) {
                            currentIndex += 1;
                            if (currentIndex >= (imageCount - 1)) {
                                currentIndex = (imageCount - 1);
                            }
                            Bitmap bitmap = notificationList.get(position).sliderBitmaps.get(currentIndex);
                            imageView.setImageBitmap(bitmap);

                        }
                    }
                });

                nextButton.setVisibility(View.VISIBLE);
                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Decrements and then clamps at zero. A click at index 0 gives -1, which
                        // is reset to 0, so the first slide stays shown.
                        if (currentIndex >= 0 && currentIndex < imageCount) {
                            currentIndex -= 1;
                            if (currentIndex == -1) {
                                currentIndex = 0;
                            }
                            Bitmap bitmap = notificationList.get(position).sliderBitmaps.get(currentIndex);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            } catch (Exception e) {
                // Display or listener errors are logged, and execution continues to the
                // image-click setup.
                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error3 = " + e, 0);
            }
            try {
                // This integer resource acts as a switch. A value of 0 enables slide clicks, and
                // any other value leaves the image without a click listener.
                int clickEventStop = appContext.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);
                if (clickEventStop == 0) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only slides 0, 1 and 2 react to a click; on any later slide the
                            // click does nothing. The slide's URL index picks the same entry in
                            // sliderTargets and sliderTargetValues, so both lists need an entry at
                            // that index.
                            switch (urlIndexes.get(currentIndex)) {
                                // For example, with urlIndexes [0, 2] and currentIndex 1, the
                                // click lands in case 2 and reads target entry 2, not entry 1.
                                case 0:
                                    try {
                                        trackEvent("actionType", "0", notificationList.get(position).notificationId);
                                    } catch (Exception e) {
                                        Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error13 = " + e, 0);
                                    }
                                    // A type of "0" opens an in-app screen through TempActivity,
                                    // "1" opens the value as a URL, and "2" launches an app. Any
                                    // other type does nothing beyond the tracking call.
                                    String type = notificationList.get(position).sliderTargets.get(0);
                                    String target = notificationList.get(position).sliderTargetValues.get(0);
                                    switch (type) {
                                        case "0":
                                            try {
                                                // The activity class is resolved by name at run
                                                // time, and a lookup failure is only logged.
                                                // FLAG_ACTIVITY_NEW_TASK is set because the intent
                                                // is started from the application context rather
                                                // than an Activity.
                                                Intent intent_temp = new Intent(appContext, Class.forName("com.welmetix.welmetix" +
                                                        ".internal.TempActivity"));
                                                intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent_temp.putExtra("NextActivity", target);
                                                intent_temp.putExtra("actionParamsArray", notificationList.get(position).actionParams.toString());
                                                intent_temp.putExtra("type", notificationList.get(position).type);
                                                intent_temp.putExtra("actionExtra", notificationList.get(position).copyText);
                                                intent_temp.putExtra("nid", notificationList.get(position).notificationId);
                                                // Both nid and sid carry the notification id.
                                                intent_temp.putExtra("sid", notificationList.get(position).notificationId);
                                                intent_temp.putExtra("isFromNC", true);
                                                // The string actionType and the integer callToAction
                                                // both carry the slide's URL index.
                                                intent_temp.putExtra("actionType", "0");
                                                intent_temp.putExtra("callToAction", 0);
                                                appContext.startActivity(intent_temp);
                                            } catch (ClassNotFoundException e) {
                                                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error4 = " + e, 0);
                                            }
                                            break;
                                        case "1":
                                            actionHandler.openUrl(target);
                                            break;
                                        case "2":
                                            actionHandler.launchApp(target, false);
                                            break;
                                    }
                                    break;
                                // Same flow as case 0, using index 1 for the tracking value, the
                                // target lookups and the extras.
                                case 1:
                                    try {
                                        trackEvent("actionType", "1", notificationList.get(position).notificationId);
                                    } catch (Exception e) {
                                        Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error14 = " + e, 0);
                                    }
                                    type = notificationList.get(position).sliderTargets.get(1);
                                    target = notificationList.get(position).sliderTargetValues.get(1);
                                    switch (type) {
                                        case "0":
                                            try {
                                                Intent intent_temp = new Intent(appContext, Class.forName("com.welmetix.welmetix" +
                                                        ".internal.TempActivity"));
                                                intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent_temp.putExtra("NextActivity", target);
                                                intent_temp.putExtra("actionParamsArray", notificationList.get(position).actionParams.toString());
                                                intent_temp.putExtra("type", notificationList.get(position).type);
                                                intent_temp.putExtra("actionExtra", notificationList.get(position).copyText);
                                                intent_temp.putExtra("nid", notificationList.get(position).notificationId);
                                                intent_temp.putExtra("sid", notificationList.get(position).notificationId);
                                                intent_temp.putExtra("isFromNC", true);
                                                intent_temp.putExtra("actionType", "1");
                                                intent_temp.putExtra("callToAction", 1);
                                                appContext.startActivity(intent_temp);
                                            } catch (ClassNotFoundException e) {
                                                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error5 = " + e, 0);
                                            }
                                            break;
                                        case "1":
                                            actionHandler.openUrl(target);
                                            break;
                                        case "2":
                                            actionHandler.launchApp(target, false);
                                            break;
                                    }
                                    break;
                                // Same flow as case 0, using index 2 throughout.
                                case 2:
                                    try {
                                        trackEvent("actionType", "2", notificationList.get(position).notificationId);
                                    } catch (Exception e) {
                                        Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error15 = " + e, 0);
                                    }
                                    type = notificationList.get(position).sliderTargets.get(2);
                                    target = notificationList.get(position).sliderTargetValues.get(2);
                                    switch (type) {
                                        case "0":
                                            try {
                                                Intent intent_temp = new Intent(appContext, Class.forName("com.welmetix.welmetix" +
                                                        ".internal.TempActivity"));
                                                intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent_temp.putExtra("NextActivity", target);
                                                intent_temp.putExtra("actionParamsArray", notificationList.get(position).actionParams.toString());
                                                intent_temp.putExtra("type", notificationList.get(position).type);
                                                intent_temp.putExtra("actionExtra", notificationList.get(position).copyText);
                                                intent_temp.putExtra("nid", notificationList.get(position).notificationId);
                                                intent_temp.putExtra("sid", notificationList.get(position).notificationId);
                                                intent_temp.putExtra("isFromNC", true);
                                                intent_temp.putExtra("actionType", "2");
                                                intent_temp.putExtra("callToAction", 2);
                                                appContext.startActivity(intent_temp);
                                            } catch (ClassNotFoundException e) {
                                                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error6 = " + e, 0);
                                            }
                                            break;
                                        case "1":
                                            actionHandler.openUrl(target);
                                            break;
                                        case "2":
                                            actionHandler.launchApp(target, false);
                                            break;
                                    }

                                    break;
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // Catches a failed resource lookup or listener setup, so the slider still shows
                // without click actions.
                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error7 = " + e, 0);
            }

        } else {
            // Reached when no bitmap is available, so the buttons and listeners are never wired.
            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error in Slider Image Download", 0);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
        // Runs on the UI thread, which makes it safe for showBitmaps to touch views.
        showBitmaps(bitmaps);
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(Void... voids) {
        // Runs on a worker thread and only downloads and decodes. It changes no views.
        return loadBitmaps(voids);
    }


}
