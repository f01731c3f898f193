/*
 * Builds and posts a rich push notification whose custom view and big-picture style show an image
 * downloaded from the push's image URL. handleIntent parses the intent into PushData, records the
 * id, title, message and tag, and starts BigPictureTask. Only a successful download reaches
 * showNotification, so no notification appears when the image cannot be fetched. showNotification
 * posts the notification; a main-thread runnable from loadLargeIcon then reposts it through the
 * same builder with a large icon, either the app icon or one fetched by LargeIconTask. Reposting
 * with the same id and tag replaces the shown notification rather than adding one.
 */
package com.welmetix.welmetix.push.richpush;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.Logger.LogLevel;
import com.welmetix.welmetix.push.PushData;
import com.welmetix.welmetix.push.PushNotificationBuilder;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.utils.ResourceHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RichPushNotifier {
    /**
     * Static, so all instances share it; each handleIntent call reassigns it.
     */
    public static NotificationManager notificationManager;
    private String notificationId, title, message, notificationTag;
    private Context context;
    private Bitmap appIcon, bigPicture;
    private PushNotificationBuilder pushManager;
    /**
     * Shared by the first post and the large-icon repost. Setting the large icon and calling build
     * again keeps the content view, style and intent set earlier.
     */
    private NotificationCompat.Builder builder;
    private Notification notification;
    private AppUtils configStore;
    private String logTag = "NV-CRP1";
    private PushData pushData;
    /**
     * Attached to info and error logs for this delivery.
     */
    private JSONObject payloadJson;

    public RichPushNotifier(Context context) {
        this.context = context;
        configStore = AppUtils.getInstance(context);
        pushManager = PushNotificationBuilder.getInstance();
    }

    /**
     * Called from BigPictureTask.onPostExecute, which runs on the main thread. loadLargeIcon only
     * queues a runnable there, so that runnable executes after this method has returned and after
     * the first notify. It then rebuilds from this builder.
     */
    private void showNotification() {
        loadLargeIcon(pushData.getIcon());
        try {
            // NV_CustomSP1 holds Image, Title and Message.
            RemoteViews smallNotificationLayout = new RemoteViews(context.getPackageName(), R.layout.nv_custom_sp_1);
            smallNotificationLayout.setViewVisibility(R.id.mainRL2, View.GONE);
            smallNotificationLayout.setImageViewBitmap(R.id.nv_pushImage, bigPicture);
            smallNotificationLayout.setTextViewText(R.id.nv_title, title);
            smallNotificationLayout.setTextViewText(R.id.nv_msg, message);
            smallNotificationLayout.setImageViewBitmap(R.id.appIcon, appIcon);

            // The same PendingIntent fires on a tap of the custom layout and on a tap of the
            // notification body.
            PendingIntent mLauncher = pushData.createPendingIntent(Constants.defaultType);
            smallNotificationLayout.setOnClickPendingIntent(R.id.mainPushLayout, mLauncher);

            // The expanded view shows the downloaded picture with the message as summary, while
            // the custom layout supplies the normal content view.
            NotificationCompat.BigPictureStyle nv_richpictureStyle = new NotificationCompat.BigPictureStyle();
            nv_richpictureStyle.bigPicture(bigPicture).setSummaryText(message);
            builder.setCustomContentView(smallNotificationLayout) // Set small SP1 for rich push.
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setStyle(nv_richpictureStyle)
                    .setContentIntent(mLauncher)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setColor(pushManager.getIconColor(context));

            notification = builder.build();
            // Tag and id must match the reposts in loadLargeIcon and LargeIconTask so that those
            // reposts replace this notification. notificationId must parse as an int.
            if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                notificationManager.notify(notificationTag, Integer.parseInt(notificationId), notification);
            } else {
                notificationManager.notify(Integer.parseInt(notificationId), notification);
            }

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * Picks the large icon from the push icon value. A value ending in .jpg, .jpeg or .png is
     * downloaded by LargeIconTask. Anything else, including null or empty, falls back to appIcon
     * and reposts at once. The suffix check is exact and case-sensitive, so "logo.PNG" or
     * "icon.png?v=2" take the appIcon path.
     */
    private void loadLargeIcon(String iconUrl) {
        // Posting to the main looper queues the work behind the current main-thread message
        // instead of running it immediately.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Boolean default_largeIconImg = false;
                if (iconUrl == null || iconUrl.isEmpty()) {
                    Logger.log(LogLevel.INFO, logTag, "Icon Url is Null/Empty.", 0, payloadJson);
                    default_largeIconImg = true;
                } else if (iconUrl.endsWith(".jpg") || iconUrl.endsWith(".jpeg") || iconUrl.endsWith(".png")) {
                    new LargeIconTask(builder, notificationManager).execute(iconUrl);
                } else {
                    Logger.log(LogLevel.INFO, logTag, "Icon Value is not a URL.", 0, payloadJson);
                    default_largeIconImg = true;
                }

                if (default_largeIconImg == true) {
                    try {
                        builder.setLargeIcon(appIcon);
                        notification = builder.build();
                        if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                            notificationManager.notify(notificationTag, Integer.parseInt(notificationId), notification);
                        } else {
                            notificationManager.notify(Integer.parseInt(notificationId), notification);
                        }
                    } catch (Exception e) {
                        Logger.log(context, LogLevel.ERROR, logTag, "Error5 = " + e, 0);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Sets pushData, notificationManager, builder and the fields that showNotification and both
     * tasks read, so it must run before either task. A failed parse only logs: no download starts,
     * so nothing is posted.
     */
    public void handleIntent(Intent intentInfo) {
        pushData = new PushData(context, intentInfo);
        boolean parseSuccess = pushData.parse();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = PushNotificationBuilder.getInstance().createNotificationBuilder("", context);

        payloadJson = new JSONObject();
        try {
            payloadJson.put("PUSH-NID", notificationId);
            payloadJson.put("Payload", configStore.dumpExtras(intentInfo.getExtras(), false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (parseSuccess) {
            notificationId = pushData.getNid();
            message = pushData.getMessage();
            title = pushData.getTitle();
            notificationTag = pushData.getTag();
            String nv_ImageUrl = pushData.getBigUrl();
            // The literal "empty" skips the download; any other value starts BigPictureTask.
            if (!nv_ImageUrl.equals("empty")) {
                new BigPictureTask(nv_ImageUrl).execute();
            }
        } else {
            Logger.log(LogLevel.ERROR, logTag, "There was an Error in Parsing Push Data.", 0);
        }

        try {
            // The app icon is the large-icon fallback and the icon in the custom layout.
            appIcon = ResourceHelper.getInstance(context).getAppIcon(context.getPackageManager(), context.getPackageName());
        } catch (Exception e) {
            Logger.log(context, LogLevel.ERROR, logTag, "Error47 = " + e, 0);
        }
    }

    /**
     * A non-static inner task, so it reads outer fields such as appIcon, notificationTag,
     * notificationId and payloadJson. It keeps a reference to the enclosing instance while it
     * runs.
     */
    @SuppressLint("StaticFieldLeak")
    public class LargeIconTask extends AsyncTask<String, Void, Bitmap> {
        NotificationCompat.Builder builder;
        NotificationManager notificationManager;
        InputStream stream = null;
        Bitmap bitmap = null;

        LargeIconTask(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager) {
            this.builder = mBuilder;
            this.notificationManager = mNotificationManager;
        }

        @Override
        protected Bitmap doInBackground(String... imgUrl) {
            try {
                stream = new URL(imgUrl[0]).openStream();
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Logger.log(context, LogLevel.ERROR, logTag, "Error4 = " + e, 0);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap imgBitmap) {
            super.onPostExecute(imgBitmap);
            try {
                if (imgBitmap == null) {
                    Logger.log(LogLevel.INFO, logTag, "Downloaded Icon is Null.", 0, payloadJson);
                    builder.setLargeIcon(appIcon);
                } else {
                    builder.setLargeIcon(imgBitmap);
                }
                notification = builder.build();
                if (notificationTag != null && !notificationTag.isEmpty()) {
                    notificationManager.notify(notificationTag, Integer.parseInt(notificationId), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(notificationId), notification);
                }
            } catch (Exception e) {
                Logger.log(context, LogLevel.ERROR, logTag, "Error3 = " + e, 0);
            }
        }
    }

    /**
     * Downloads the big picture; only a non-null result leads to showNotification.
     */
    @SuppressLint("StaticFieldLeak")
    private class BigPictureTask extends AsyncTask<Void, Void, Bitmap> {
        HttpURLConnection connection = null;
        String imageUrl;
        Bitmap bitmap;

        private BigPictureTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.log(LogLevel.VERBOSE, logTag, "Image Downloading Start", 2);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                URL url = configStore.parseUrl(imageUrl);
                this.connection = (HttpURLConnection) url.openConnection();
                this.connection.connect();
                InputStream inputStream = this.connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, logTag, "Error1 = " + e, 0, payloadJson);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                Logger.log(LogLevel.INFO, logTag, "Image Downloading finish.", 2);
                bigPicture = bitmap;
                showNotification();
            } else {
                Logger.log(LogLevel.ERROR, logTag, "Downloaded Bitmap Image is NULL.", 2, payloadJson);
            }
        }
    }
}
