/*
 * Shows an ongoing custom notification with a logo and up to four tappable icon slots, built from
 * one push intent. handleIntent copies the push extras and the JSON array under the "crousel"
 * extra's "sticky_push" key into fields of a shared singleton, then starts one background task for
 * the logo and one for the slot icons. When the icon task finishes on the main thread it calls
 * buildNotification, which fills a RemoteViews layout from those fields, posts it under a fixed id
 * and clears the slot fields for the next push. The nested service cancels that same id when the
 * close button is tapped. getInstance must be called first, because handleIntent, both tasks and
 * buildNotification read the static context it sets.
 */
package com.welmetix.welmetix.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.OpenUrlService;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all state of one sticky push in instance and static fields. A single instance from
 * getInstance is reused, so each handleIntent overwrites the previous push's values.
 */
public class StickyPN {

    /*
        StickyPushCloseReceiver : To close sticky notification on tap of cross button
     */
    public static class StickyPushCloseReceiver extends Service {
        /**
         * Returning null means the service can only be started, as the close PendingIntent does,
         * and not bound.
         */
        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                intent.getIntExtra("id", 0);
                // Fetched from this service's own context. The static field is shared with
                // buildNotification, which reassigns it on each build.
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(stickyNotificationId);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV_StickyPush", "Error64 = " + e, 0);
            }
            // The result comes from Service's default implementation, which is START_STICKY for
            // apps targeting API 5 or later.
            return super.onStartCommand(intent, flags, startId);
        }
    }


    /**
     * Set both here and in buildNotification, each time from getSystemService.
     */
    static NotificationManager notificationManager;
    private WeakReference<Context> contextRef;
    /**
     * Rebuilt by each icon download and holding only the bitmaps that downloaded, so its size can
     * be below four and its indexes need not match the slots.
     */
    ArrayList<Bitmap> bitmaps;
    /**
     * Icons for slots one to four. BitmapsLoadTask writes them on its worker thread and
     * buildNotification reads them. A null icon hides that slot's layout.
     */
    private Bitmap iconBitmap1, iconBitmap2, iconBitmap3, iconBitmap4;
    /**
     * Per-slot action data from each sticky_push entry's "v" and "k" keys. An empty value hides
     * the slot. The key picks how a tap is routed: "0" opens an activity, "1" to "4" start the URL
     * service, and "5" reuses the incoming push intent with a "TIME" extra.
     */
    private String actionValue1 = "", actionValue2 = "", actionValue3 = "", actionValue4 = "", actionKey1 = null, actionKey2 = null, actionKey3 = null, actionKey4 = null;
    /**
     * Labels from the "t" keys. An empty label hides its text view.
     */
    private String text1 = "", text2 = "", text3 = "", text4 = "";
    private String sound;
    /**
     * imageUrlN stays empty unless entry N had a non-empty "d" URL. imageExtN is that URL from its
     * last dot onward, for example ".png", and decides whether the icon is tinted.
     */
    private String imageUrl1 = "", imageUrl2 = "", imageUrl3 = "", imageUrl4 = "", imageExt1 = "", imageExt2 = "", imageExt3 = "", imageExt4 = "", tempImageExt = "";
    /**
     * intent is the push being handled. The "5" action reuses this same object rather than a copy.
     */
    private Intent intent, clickIntent1, clickIntent2, clickIntent3, clickIntent4;
    private PendingIntent clickPendingIntent1, clickPendingIntent2, clickPendingIntent3, clickPendingIntent4;
    private RemoteViews remoteViews;
    /**
     * Push extras copied onto the click intents. tag, nid and sid are added only when non-null.
     */
    String sessionId = null, tag, actionParams = null, actionExtra = null;
    NotificationCompat.Builder notificationBuilder;
    Notification notification;
    /**
     * The parsed "crousel" extra and its "sticky_push" array. The array is read at indexes 0 to 3
     * for the four slots.
     */
    private JSONArray stickyPushArray;
    private JSONObject payload;
    private Bitmap logoBitmap;
    /**
     * pushType is the "type" extra, passed on to the activity action. logoExt is the logo URL from
     * its last dot onward and decides tinting in the same way as imageExtN.
     */
    private String closeButtonVisibility, pushType, logoExt = "";
    /**
     * logoUrl is the "icon" extra. journeyInfo is copied onto the activity and URL click intents.
     */
    String logoUrl = "", journeyInfo;
    /**
     * Obtained again in each handleIntent. buildNotification uses it for the builder and the sound
     * URI.
     */
    private PushNotificationBuilder notificationHelper;
    /**
     * One entry per parsed slot, in slot order: the image URL or the placeholder "noImage". This
     * keeps download index i mapped to slot i + 1.
     */
    ArrayList<String> imageUrls;
    /**
     * Fixed id used both to post and to cancel, so a new sticky push replaces the one already
     * shown instead of adding another.
     */
    static int stickyNotificationId = 123;
    /**
     * Values cached by the resource getters and buildNotification. resourceId is scratch space
     * that each getter overwrites. A getter that throws returns its field's earlier value.
     */
    private int iconTextVisibility, resourceId, textSize, iconColor, textColor, logoColor, closeButtonColor;
    static StickyPN instance;
    /**
     * Strong static reference read by every method that uses a context. It is replaced on every
     * getInstance call.
     */
    static Context context;
    /**
     * The "nid" extra, kept static. When it is null the "nid" extras are left off the intents,
     * while "notiID" is put either way.
     */
    static String notificationId = null;


    /**
     * Creates the instance lazily on the first call. Every call then repoints both context fields
     * at the given context.
     */
    public static StickyPN getInstance(Context context) {
        if (instance == null) {
            instance = new StickyPN();
        }

        instance.contextRef = new WeakReference<Context>(context);
        StickyPN.context = context;
        return instance;
    }

    public StickyPN() {
    }


    /**
     * Runs on the main thread from BitmapsLoadTask.onPostExecute, after the download fields are
     * filled. It builds the logo, the four slots, the labels and the close button into a layout,
     * posts it with stickyNotificationId, and then resets the slot state.
     */
    private void buildNotification(ArrayList<Bitmap> bitmapList) {
        int smallIcon = R.drawable.small;

        Intent deleteIntent;

        // A new RemoteViews is created per build, so no view state or click handler from an
        // earlier push carries over.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.nv_sticky_push_layout);
        remoteViews.setViewVisibility(R.id.mainPushLayout, View.GONE);

        //Set up logo/main icon
        if (logoBitmap != null) {
            // The logo is tinted only when its URL ended in ".png" or ".PNG". Other suffixes, such
            // as ".jpg" or ".Png", are drawn as downloaded. A tint failure is logged and leaves
            // the logo view as the layout defines it.
            try {
                if (logoExt.equals(".png") || logoExt.equals(".PNG")) {
                    Bitmap resultBitmap = tintBitmap(logoBitmap, getLogoColor());
                    remoteViews.setImageViewBitmap(R.id.logoIcon, resultBitmap);
                } else {
                    remoteViews.setImageViewBitmap(R.id.logoIcon, logoBitmap);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error32 = " + e, 0);
            }
        }

        //Checks if values are available then only set icons, text and onClickLayout
        if (!imageUrl1.equals("") && !actionValue1.equals("")) {
            // Slot one gets its image and click only when it has both an image URL and an action
            // value. The icon is tinted under the same suffix rule as the logo.
            try {
                if (imageExt1.equals(".png") || imageExt1.equals(".PNG")) {
                    Bitmap resultBitmap = tintBitmap(iconBitmap1, getIconColor());
                    remoteViews.setImageViewBitmap(R.id.iconOneI, resultBitmap);
                } else {
                    remoteViews.setImageViewBitmap(R.id.iconOneI, iconBitmap1);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error33 = " + e, 0);
            }

            try {


                // The action key chooses the target. "0" opens TempActivity with the target name
                // in NextActivity, "1" to "4" start OpenUrlService with the key as "target", and
                // "5" reuses the push intent. A null key throws here and is caught below, so the
                // slot shows its icon but has no click handler.
                if (actionKey1.equals("0")) {

                    try {
                        // The class is looked up by name at run time. actionType carries the
                        // zero-based slot index, "0" to "3" for slots one to four, in every branch
                        // except "5".
                        clickIntent1 = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                        clickIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        clickIntent1.putExtra("NextActivity", actionValue1);
                        clickIntent1.putExtra("actionParamsArray", actionParams);
                        clickIntent1.putExtra("actionType", "0");
                        clickIntent1.putExtra("type", pushType);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error34 = " + e, 0);
                    }
                    try {
                        clickIntent1.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error35 = " + e, 0);
                    }
                    try {
                        clickIntent1.putExtra("callToAction", 1);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error36 = " + e, 0);
                    }
                    try {
                        clickIntent1.putExtra("actionExtra", actionExtra);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error37 = " + e, 0);
                    }
                    // When null, nid and sid are absent from the intent rather than stored as null
                    // values.
                    if (notificationId != null) clickIntent1.putExtra("nid", notificationId);
                    if (sessionId != null) clickIntent1.putExtra("sid", sessionId);
                    // The request code is the millisecond clock cast to int, plus 1 to 3 for slots
                    // two to four, so slots built in the same millisecond do not share one. Without
                    // FLAG_UPDATE_CURRENT, if a matching PendingIntent already exists, it is
                    // returned as is and keeps its earlier extras.
                    clickPendingIntent1 = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), clickIntent1, Constants.immutableFlag);


                } else if (actionKey1.equals("1") || actionKey1.equals("2") || actionKey1.equals("3") || actionKey1.equals("4")) {
                    // notiID is put even when null, while nid is added only when non-null. Both
                    // carry the same value.
                    clickIntent1 = new Intent(context, OpenUrlService.class);
                    clickIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    clickIntent1.putExtra("target", actionKey1);
                    clickIntent1.putExtra("url", actionValue1);
                    clickIntent1.putExtra("notiID", notificationId);
                    clickIntent1.putExtra("actionType", "0");
                    try {
                        clickIntent1.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error38 = " + e, 0);
                    }
                    if(tag!=null)clickIntent1.putExtra("tag", tag);
                    if(notificationId!=null)clickIntent1.putExtra("nid", notificationId);
                    if(sessionId!=null)clickIntent1.putExtra("sid", sessionId);
                    // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this
                    // intent's extras instead of keeping its old ones.
                    clickPendingIntent1 = PendingIntent.getService(context, (int) System.currentTimeMillis(), clickIntent1, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);

                } else if (actionKey1.equals("5")) {
                    //reuses the incoming push intent
                    clickIntent1 = intent;
                    // actionValue1 must parse as a long, so "1700" gives 1700L. Any other text
                    // throws NumberFormatException, which is caught below, and the slot gets no
                    // click handler.
                    clickIntent1.putExtra("TIME", Long.parseLong(actionValue1));
                    clickIntent1.putExtra("notiID", notificationId);
                    clickPendingIntent1 = PendingIntent.getService(context, (int) System.currentTimeMillis(), clickIntent1, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                }

                remoteViews.setOnClickPendingIntent(R.id.layoutOne, clickPendingIntent1);

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error39 = " + e, 0);
            }
        } else {
            // Only slot one logs when it is skipped. Slots two to four have no such log.
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Image url for Icon 1 is empty!!", 0);
        }

        //two
        if (!imageUrl2.equals("") && !actionValue2.equals("")) {
            // Works like slot one, with view ids iconTwoI and layoutTwo, actionType "1" and
            // request-code offset 1.
            try {
                if (imageExt2.equals(".png") || imageExt2.equals(".PNG")) {
                    Bitmap resultBitmap = tintBitmap(iconBitmap2, getIconColor());
                    remoteViews.setImageViewBitmap(R.id.iconTwoI, resultBitmap);
                } else {
                    remoteViews.setImageViewBitmap(R.id.iconTwoI, iconBitmap2);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error40 = " + e, 0);
            }
            try {

                if (actionKey2.equals("0")) {
                    try {
                        clickIntent2 = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                        clickIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        clickIntent2.putExtra("NextActivity", actionValue2);
                        clickIntent2.putExtra("actionParamsArray", actionParams);
                        clickIntent2.putExtra("actionType", "1");
                        clickIntent2.putExtra("type", pushType);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error41 = " + e, 0);
                    }
                    try {
                        clickIntent2.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error42 = " + e, 0);
                    }
                    try {
                        clickIntent2.putExtra("callToAction", 1);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error43 = " + e, 0);
                    }
                    try {
                        clickIntent2.putExtra("actionExtra", actionExtra);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error44 = " + e, 0);
                    }
                    if (notificationId != null) clickIntent2.putExtra("nid", notificationId);
                    if (sessionId != null) clickIntent2.putExtra("sid", sessionId);
                    clickPendingIntent2 = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1, clickIntent2, Constants.immutableFlag);

                } else if (actionKey2.equals("1") || actionKey2.equals("2") || actionKey2.equals("3") || actionKey2.equals("4")) {
                    clickIntent2 = new Intent(context, OpenUrlService.class);
                    clickIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    clickIntent2.putExtra("target", actionKey2);
                    clickIntent2.putExtra("url", actionValue2);
                    clickIntent2.putExtra("notiID", notificationId);
                    clickIntent2.putExtra("actionType", "1");
                    try {
                        clickIntent2.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error45 = " + e, 0);
                    }
                    if(tag!=null)clickIntent2.putExtra("tag", tag);
                    if(notificationId!=null)clickIntent2.putExtra("nid", notificationId);
                    if(sessionId!=null)clickIntent2.putExtra("sid", sessionId);
                    clickPendingIntent2 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, clickIntent2, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                } else if (actionKey2.equals("5")) {
                    //reuses the incoming push intent
                    clickIntent2 = intent;
                    clickIntent2.putExtra("TIME", Long.parseLong(actionValue2));
                    clickIntent2.putExtra("notiID", notificationId);
                    clickPendingIntent2 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, clickIntent2, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                }

                remoteViews.setOnClickPendingIntent(R.id.layoutTwo, clickPendingIntent2);

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error46 = " + e, 0);
            }
        }

        //three
        if (!imageUrl3.equals("") && !actionValue3.equals("")) {
            // Works like slot one, with view ids iconThreeI and layoutThree, actionType "2" and
            // request-code offset 2.
            try {
                if (imageExt3.equals(".png") || imageExt3.equals(".PNG")) {
                    Bitmap resultBitmap = tintBitmap(iconBitmap3, getIconColor());
                    remoteViews.setImageViewBitmap(R.id.iconThreeI, resultBitmap);
                } else {
                    remoteViews.setImageViewBitmap(R.id.iconThreeI, iconBitmap3);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error47 = " + e, 0);
            }
            try {

                if (actionKey3.equals("0")) {
                    try {
                        clickIntent3 = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                        clickIntent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        clickIntent3.putExtra("NextActivity", actionValue3);
                        clickIntent3.putExtra("actionParamsArray", actionParams);
                        clickIntent3.putExtra("actionType", "2");
                        clickIntent3.putExtra("type", pushType);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error48 = " + e, 0);
                    }
                    try {
                        clickIntent3.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error49 = " + e, 0);
                    }
                    try {
                        clickIntent3.putExtra("callToAction", 1);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error50 = " + e, 0);
                    }
                    try {
                        clickIntent3.putExtra("actionExtra", actionExtra);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error51 = " + e, 0);
                    }
                    if (notificationId != null) clickIntent3.putExtra("nid", notificationId);
                    if (sessionId != null) clickIntent3.putExtra("sid", sessionId);
                    clickPendingIntent3 = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 2, clickIntent3, Constants.immutableFlag);

                } else if (actionKey3.equals("1") || actionKey3.equals("2") || actionKey3.equals("3") || actionKey3.equals("4")) {
                    clickIntent3 = new Intent(context, OpenUrlService.class);
                    clickIntent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    clickIntent3.putExtra("target", actionKey3);
                    clickIntent3.putExtra("url", actionValue3);
                    clickIntent3.putExtra("notiID", notificationId);
                    clickIntent3.putExtra("actionType", "2");
                    try {
                        clickIntent3.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error52 = " + e, 0);
                    }
                    if(tag!=null)clickIntent3.putExtra("tag", tag);
                    if(notificationId!=null)clickIntent3.putExtra("nid", notificationId);
                    if(sessionId!=null)clickIntent3.putExtra("sid", sessionId);
                    clickPendingIntent3 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, clickIntent3, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                } else if (actionKey3.equals("5")) {
                    //reuses the incoming push intent
                    clickIntent3 = intent;
                    clickIntent3.putExtra("TIME", Long.parseLong(actionValue3));
                    clickIntent3.putExtra("notiID", notificationId);
                    clickPendingIntent3 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, clickIntent3, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                }

                remoteViews.setOnClickPendingIntent(R.id.layoutThree, clickPendingIntent3);

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error53 = " + e, 0);
            }
        }

        //four
        if (!imageUrl4.equals("") && !actionValue4.equals("")) {
            // Works like slot one, with view ids iconFourI and layoutFour, actionType "3" and
            // request-code offset 3.
            try {
                if (imageExt4.equals(".png") || imageExt4.equals(".PNG")) {
                    Bitmap resultBitmap = tintBitmap(iconBitmap4, getIconColor());
                    remoteViews.setImageViewBitmap(R.id.iconFourI, resultBitmap);
                } else {
                    remoteViews.setImageViewBitmap(R.id.iconFourI, iconBitmap4);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error54 = " + e, 0);
            }

            try {
                if (actionKey4.equals("0")) {
                    try {
                        clickIntent4 = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                        clickIntent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        clickIntent4.putExtra("NextActivity", actionValue4);
                        clickIntent4.putExtra("actionParamsArray", actionParams);
                        clickIntent4.putExtra("actionType", "3");
                        clickIntent4.putExtra("type", pushType);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error55 = " + e, 0);
                    }
                    try {
                        clickIntent4.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error56 = " + e, 0);
                    }
                    try {
                        clickIntent4.putExtra("callToAction", 1);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error57 = " + e, 0);
                    }
                    try {
                        clickIntent4.putExtra("actionExtra", actionExtra);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error58 = " + e, 0);
                    }
                    if (notificationId != null) clickIntent4.putExtra("nid", notificationId);
                    if (sessionId != null) clickIntent4.putExtra("sid", sessionId);
                    clickPendingIntent4 = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 3, clickIntent4, Constants.immutableFlag);

                } else if (actionKey4.equals("1") || actionKey4.equals("2") || actionKey4.equals("3") || actionKey4.equals("4")) {
                    clickIntent4 = new Intent(context, OpenUrlService.class);
                    clickIntent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    clickIntent4.putExtra("target", actionKey4);
                    clickIntent4.putExtra("url", actionValue4);
                    clickIntent4.putExtra("notiID", notificationId);
                    clickIntent4.putExtra("actionType", "3");
                    try {
                        clickIntent4.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error59 = " + e, 0);
                    }
                    if(tag!=null)clickIntent4.putExtra("tag", tag);
                    if(notificationId!=null)clickIntent4.putExtra("nid", notificationId);
                    if(sessionId!=null)clickIntent4.putExtra("sid", sessionId);
                    clickPendingIntent4 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3, clickIntent4, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                } else if (actionKey4.equals("5")) {
                    //reuses the incoming push intent
                    clickIntent4 = intent;
                    clickIntent4.putExtra("TIME", Long.parseLong(actionValue4));
                    clickIntent4.putExtra("notiID", notificationId);
                    clickPendingIntent4 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3, clickIntent4, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                }

                remoteViews.setOnClickPendingIntent(R.id.layoutFour, clickPendingIntent4);

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error60 = " + e, 0);
            }
        }
        //Checking if icon texts are to be hidden
        try {
            // isIconTextVisible is an optional integer resource in the host app. getIdentifier
            // returns 0 when it is absent, which selects the default of showing the labels.
            int textVisibilityId = context.getResources().getIdentifier("isIconTextVisible", "integer", context.getPackageName());
            if (textVisibilityId != 0) {//if visibility is assigned
                iconTextVisibility = context.getResources().getInteger(textVisibilityId);
            } else {//default case
                iconTextVisibility = 1;
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error61 = " + e, 0);
        }

        // Any positive value, such as 1 or 2, shows the labels. 0 or a negative value hides all
        // four. If the lookup above threw, the value from the previous build is used, starting at
        // 0.
        if (iconTextVisibility == 1 || iconTextVisibility > 0) {//show text
            remoteViews.setTextViewText(R.id.tv1, text1);
            // setTextViewTextSize needs API 16. On older versions the layout's own text size
            // stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) remoteViews.setTextViewTextSize(R.id.tv1, TypedValue.COMPLEX_UNIT_SP, getTextSize());
            remoteViews.setTextColor(R.id.tv1, getTextColor());

            remoteViews.setTextViewText(R.id.tv2, text2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) remoteViews.setTextViewTextSize(R.id.tv2, TypedValue.COMPLEX_UNIT_SP, getTextSize());
            remoteViews.setTextColor(R.id.tv2, getTextColor());

            remoteViews.setTextViewText(R.id.tv3, text3);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) remoteViews.setTextViewTextSize(R.id.tv3, TypedValue.COMPLEX_UNIT_SP, getTextSize());
            remoteViews.setTextColor(R.id.tv3, getTextColor());

            remoteViews.setTextViewText(R.id.tv4, text4);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) remoteViews.setTextViewTextSize(R.id.tv4, TypedValue.COMPLEX_UNIT_SP, getTextSize());
            remoteViews.setTextColor(R.id.tv4, getTextColor());
        } else {
            remoteViews.setViewVisibility(R.id.tv1, View.GONE);
            remoteViews.setViewVisibility(R.id.tv2, View.GONE);
            remoteViews.setViewVisibility(R.id.tv3, View.GONE);
            remoteViews.setViewVisibility(R.id.tv4, View.GONE);
        }

        // Runs after the branch above, so an empty label is hidden even when labels are shown.
        if (text1.equals("")) remoteViews.setViewVisibility(R.id.tv1, View.GONE);
        if (text2.equals("")) remoteViews.setViewVisibility(R.id.tv2, View.GONE);
        if (text3.equals("")) remoteViews.setViewVisibility(R.id.tv3, View.GONE);
        if (text4.equals("")) remoteViews.setViewVisibility(R.id.tv4, View.GONE);


        //line divider setting is read but not applied to the layout
        try {
            int lineDividerVisibilityID = context.getResources().getIdentifier("isLineVisibleAfterIcon", "integer", context.getPackageName());
            if (lineDividerVisibilityID != 0) {//if visibility is assigned
                context.getResources().getInteger(lineDividerVisibilityID);
            }

        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error62 = " + e, 0);
        }



        // A slot is shown only with both a downloaded bitmap and an action value. A failed or
        // undecodable download leaves the bitmap null and hides the slot even if its URL was set.
        if (iconBitmap1 == null || actionValue1.equals("")) {
            remoteViews.setViewVisibility(R.id.layoutOne, View.GONE);
        }

        if (iconBitmap2 == null || actionValue2.equals("")) {
            remoteViews.setViewVisibility(R.id.layoutTwo, View.GONE);
        }

        if (iconBitmap3 == null || actionValue3.equals("")) {
            remoteViews.setViewVisibility(R.id.layoutThree, View.GONE);
        }

        if (iconBitmap4 == null || actionValue4.equals("")) {
            remoteViews.setViewVisibility(R.id.layoutFour, View.GONE);
        }

        // The close icon is read as a bitmap from the cross_nv_new drawable. It is tinted with the
        // nvStickyCloseBtnColorFilter colour when the host app defines one.
        Resources res = context.getResources();
        Drawable img = res.getDrawable(R.drawable.cross_nv_new);
        Bitmap icon = ((BitmapDrawable) img).getBitmap();
        try {
            Bitmap resultIcon = tintBitmap(icon, getCloseButtonColor());
            remoteViews.setImageViewBitmap(R.id.closeBtn, resultIcon);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error63 = " + e, 0);
        }

        // Only "0" hides the close button; any other value, or none, shows it.
        // closeButtonVisibility holds the payload's "crossButton" value.
        if ("0".equals(closeButtonVisibility)) remoteViews.setViewVisibility(R.id.layoutFive, View.GONE);
        else remoteViews.setViewVisibility(R.id.layoutFive, View.VISIBLE);

        // Reassigns the static manager that the close service also uses.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = notificationHelper.createNotificationBuilder("", context);

        // The notification is ongoing and not auto-cancelled, so neither a swipe nor a tap
        // dismisses it. The close button's service cancels it. The sound comes from the "sound"
        // extra of the push.
        notificationBuilder
                .setSmallIcon(smallIcon)
                .setCustomContentView(remoteViews)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSound(notificationHelper.getSoundUri(context, sound))
                .setPriority(Notification.PRIORITY_LOW);

        notification = notificationBuilder.build();

        // Fixed request code 780, so every build asks for the same close PendingIntent, which
        // carries no per-push data.
        int deleteButtonId = 780;
        deleteIntent = new Intent(context, StickyPushCloseReceiver.class);
        deleteIntent.putExtra("id", deleteButtonId);
        PendingIntent closePendingIntent = PendingIntent.getService(context, deleteButtonId, deleteIntent, Constants.immutableFlag);
        remoteViews.setOnClickPendingIntent(R.id.layoutFive, closePendingIntent);


        notificationManager.notify(stickyNotificationId, notification);


        // Slot state is cleared after posting, so a later push with fewer entries does not show
        // this push's icons, labels, URLs or close-button setting. The action keys and the shared
        // extras are left as they are; handleIntent overwrites them only when the new payload
        // supplies them.
        closeButtonVisibility = null;
        logoBitmap = null;
        iconBitmap1 = null;
        iconBitmap2 = null;
        iconBitmap3 = null;
        iconBitmap4 = null;
        actionValue1 = "";
        actionValue2 = "";
        actionValue3 = "";
        actionValue4 = "";
        text1 = "";
        text2 = "";
        text3 = "";
        text4 = "";
        imageUrl1 = "";
        imageUrl2 = "";
        imageUrl3 = "";
        imageUrl4 = "";
        imageExt1 = "";
        imageExt2 = "";
        imageExt3 = "";
        imageExt4 = "";

    }

    /**
     * Takes a region of the source into a new bitmap and draws it through a SRC_IN colour filter.
     * The filter replaces each pixel's colour with the given colour and scales that colour's alpha
     * by the pixel's alpha. Callers wrap it in try blocks, so an exception here only skips setting
     * that image.
     */
    private Bitmap tintBitmap(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, p);
        return resultBitmap;
    }

    /**
     * Downloads the slot icons off the main thread and then hands over to buildNotification.
     * Results go into the outer instance's icon and extension fields as well as the returned list.
     */
    @SuppressLint("StaticFieldLeak")
    private class BitmapsLoadTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
        ArrayList urls;
        int bitmapCount;
        HttpURLConnection connection = null;

        BitmapsLoadTask(Intent intent, ArrayList<String> urlList) {
            urls = urlList;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Taken on the main thread before the background work starts, from the list
            // handleIntent built.
            bitmapCount = urls.size();
        }

        /**
         * Called from doInBackground, so it runs on the worker thread. Each URL is fetched in
         * turn. "noImage" entries are skipped and keep a null bitmap.
         */
        protected ArrayList<Bitmap> downloadBitmaps(Void... params) {
            bitmaps = new ArrayList();
            for (int i = 0; i < bitmapCount; i++) {
                // urls is a raw ArrayList, so each element is turned into a String with toString.
                String mUrl = urls.get(i).toString();
                if (!mUrl.equals("noImage")) {
                    URL url = AppUtils.getInstance(context).parseUrl(mUrl);
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        BufferedInputStream bi = new BufferedInputStream(connection.getInputStream());
                        // decodeStream returns null for data it cannot decode. The null is still
                        // stored, and buildNotification later hides that slot.
                        Bitmap bmp = BitmapFactory.decodeStream(bi);
                        // The extension is the URL from its last dot onward. A URL ending icon.PNG
                        // gives ".PNG", which buildNotification tints. One ending icon.jpg gives
                        // ".jpg", which is drawn untinted.
                        tempImageExt = mUrl.substring(mUrl.lastIndexOf("."));

                        if (i == 0) {
                            iconBitmap1 = bmp;
                            imageExt1 = tempImageExt;
                        }
                        if (i == 1) {
                            iconBitmap2 = bmp;
                            imageExt2 = tempImageExt;
                        }
                        if (i == 2) {
                            iconBitmap3 = bmp;
                            imageExt3 = tempImageExt;
                        }
                        if (i == 3) {
                            iconBitmap4 = bmp;
                            imageExt4 = tempImageExt;
                        }
                        bitmaps.add(bmp);

                    } catch (IOException e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error31 = " + e, 0);
                    }
                }
            }

            return bitmaps;
        }

        /**
         * Calls the base onPostExecute, then builds and posts the notification on the main thread.
         */
        protected void applyBitmaps(ArrayList<Bitmap> bmps) {
            super.onPostExecute(bmps);
            buildNotification(bmps);
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bmps) {
            applyBitmaps(bmps);

        }

        @Override
        protected ArrayList<Bitmap> doInBackground(Void... params) {
            return downloadBitmaps(params);
        }
    }


    /**
     * Downloads the logo into the outer logoBitmap and logoExt fields. Both tasks are started with
     * execute(), which uses AsyncTask's serial executor by default. handleIntent starts this one
     * first, so the logo download ends before the icon downloads begin.
     */
    @SuppressLint("StaticFieldLeak")
    private class LogoLoadTask extends AsyncTask<Void, Void, Bitmap> {
        HttpURLConnection connection = null;
        String logoUrl;

        LogoLoadTask(String url) {
            logoUrl = url;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap downloadLogo(Void... params) {
            try {
                URL url = AppUtils.getInstance(context).parseUrl(logoUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                BufferedInputStream bi = new BufferedInputStream(connection.getInputStream());
                // logoExt is set before decoding, so it reflects this URL even when decoding
                // yields null.
                logoExt = logoUrl.substring(logoUrl.lastIndexOf("."));
                logoBitmap = BitmapFactory.decodeStream(bi);
            } catch (IOException e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error30 = " + e, 0);
            }

            // On IOException the field is returned unchanged, which is null after the previous
            // build's reset.
            return logoBitmap;
        }

        /**
         * Does nothing beyond the base call. The logo reaches the notification only through
         * logoBitmap.
         */
        protected void applyLogo(Bitmap bmp) {
            super.onPostExecute(bmp);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            applyLogo(bmp);

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return downloadLogo(params);
        }
    }

    /**
     * Entry point for one push. It copies the extras into fields, parses the slot JSON, then
     * starts the logo and icon downloads. The notification is posted later, when the icon task
     * completes. Each read sits in its own try, so a missing value is logged and the rest still
     * runs.
     */
    public void handleIntent(Intent intent) {
        this.intent = intent;
        imageUrls = new ArrayList<>();
        notificationHelper = PushNotificationBuilder.getInstance();

        try {
            // getExtras() returns null for an intent with no extras. The resulting
            // NullPointerException is caught here and in each read below, and that field keeps its
            // previous value.
            notificationId = this.intent.getExtras().getString("nid");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error1 = " + e, 0);
        }

        try {
            sessionId= this.intent.getExtras().getString("sid");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error2 = " + e, 0);
        }

        try {
            journeyInfo = this.intent.getExtras().getString("journeyInfo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error3 = " + e, 0);
        }

        try {
            // getStringExtra returns null for a missing key, or for an intent without extras,
            // instead of throwing.
            pushType = intent.getStringExtra("type");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error4 = " + e, 0);
        }

        try {
            actionParams = this.intent.getExtras().getString("actionParams");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error5 = " + e, 0);
        }
        try {
            actionExtra= this.intent.getExtras().getString("actionExtra");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error6 = " + e, 0);
        }

        try {
            tag = this.intent.getExtras().getString("tag");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error7 = " + e, 0);
        }

        //get notification sound
        try {
            sound = this.intent.getExtras().getString("sound");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error8 = " + e, 0);
        }

        try {
            // A missing "icon" extra makes logoUrl null, so equals throws and no logo task starts.
            // An empty string also skips the task.
            logoUrl = this.intent.getExtras().getString("icon");
            if (!logoUrl.equals("")) {
                LogoLoadTask logoTask = new LogoLoadTask(logoUrl);
                logoTask.execute();
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error9 = " + e, 0);
        }

        try {
            // The "crousel" extra holds a JSON object as text. If it is missing or not valid JSON,
            // all slot parsing is skipped and imageUrls stays empty. The icon task still runs and
            // posts a notification with every slot hidden.
            String crouselJson= intent.getExtras().getString("crousel");
            payload = new JSONObject(crouselJson);

            //get cross button visiblity status
            try {
                closeButtonVisibility = payload.getString("crossButton");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error10 = " + e, 0);
            }

            try {
                // getString coerces any value to text, so "sticky_push" may be a nested array or a
                // string holding one. Both parse here.
                String stickyPush = payload.getString("sticky_push");
                stickyPushArray = new JSONArray(stickyPush);
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error11 = " + e, 0);
            }

            try {
                // Each entry is an object with a "t" label, a "v" action value, a "k" action key
                // and a "d" image URL. With fewer than four entries, getJSONObject throws for the
                // missing indexes. Those slots then keep the values left by the previous build's
                // reset.
                text1 = stickyPushArray.getJSONObject(0).getString("t");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error12 = " + e, 0);
            }
            try {
                actionValue1 = stickyPushArray.getJSONObject(0).getString("v");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error13 = " + e, 0);
            }

            try {
                actionKey1 = stickyPushArray.getJSONObject(0).getString("k");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error14 = " + e, 0);
            }

            try {
                // An empty "d" adds the placeholder "noImage" so that later URLs stay at their
                // slot's index. For example, entries whose "d" values are "" and "a.png" give
                // imageUrls ["noImage", "a.png"], and a.png is downloaded as slot two.
                String one = stickyPushArray.getJSONObject(0).getString("d");
                if (one.equals("") || one.equals(null)) {
                    imageUrls.add("noImage");
                } else {
                    imageUrls.add(one);
                    imageUrl1 = one;
                }

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error15 = " + e, 0);
            }


            //TWO
            try {
                // Slot two, read from index 1 in the same way as slot one.
                text2 = stickyPushArray.getJSONObject(1).getString("t");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error16 = " + e, 0);
            }


            try {
                actionValue2 = stickyPushArray.getJSONObject(1).getString("v");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error17 = " + e, 0);
            }

            try {
                actionKey2 = stickyPushArray.getJSONObject(1).getString("k");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error18 = " + e, 0);
            }

            try {
                String two = stickyPushArray.getJSONObject(1).getString("d");
                if (two.equals("") || two.equals(null)) {
                    imageUrls.add("noImage");
                } else {
                    imageUrls.add(two);
                    imageUrl2 = two;
                }

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error19 = " + e, 0);
            }


            //THREE

            try {
                // Slot three, read from index 2 in the same way as slot one.
                text3 = stickyPushArray.getJSONObject(2).getString("t");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error20 = " + e, 0);
            }

            try {
                actionValue3 = stickyPushArray.getJSONObject(2).getString("v");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error21 = " + e, 0);
            }

            try {
                actionKey3 = stickyPushArray.getJSONObject(2).getString("k");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error22 = " + e, 0);
            }

            try {
                String three = stickyPushArray.getJSONObject(2).getString("d");
                if (three.equals("") || three.equals(null)) {
                    imageUrls.add("noImage");
                } else {
                    imageUrls.add(three);
                    imageUrl3 = three;
                }

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error23 = " + e, 0);
            }


            //FOUR


            try {
                // Slot four, read from index 3 in the same way as slot one.
                text4 = stickyPushArray.getJSONObject(3).getString("t");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error24 = " + e, 0);
            }

            try {
                actionValue4 = stickyPushArray.getJSONObject(3).getString("v");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error25 = " + e, 0);
            }

            try {
                actionKey4 = stickyPushArray.getJSONObject(3).getString("k");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error26 = " + e, 0);
            }

            try {
                String four = stickyPushArray.getJSONObject(3).getString("d");
                if (four.equals("") || four.equals(null)) {
                    imageUrls.add("noImage");
                } else {
                    imageUrls.add(four);
                    imageUrl4 = four;
                }

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error27 = " + e, 0);
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error28 = " + e, 0);
        }

        try {
            // Runs even when parsing failed, because this task's completion is the only path to
            // buildNotification.
            new BitmapsLoadTask(null, imageUrls).execute();
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error29 = " + e, 0);
        }
    }

    /**
     * Reads the optional nvStickyIconsColorFiler colour resource from the host app by name.
     * Without it the tint is #00000000, fully transparent. On an exception the previous iconColor,
     * initially 0, is returned.
     */
    private Integer getIconColor() {
        try {
            resourceId = context.getResources().getIdentifier("nvStickyIconsColorFiler", "color", context.getPackageName());
            if (resourceId != 0) {//if color is assigned
                iconColor = context.getResources().getColor(resourceId);
            } else {//default case
                iconColor = Color.parseColor("#00000000");
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error65 = " + e, 0);
        }
        return iconColor;
    }

    /**
     * nvStickyIconsTextSize is used in sp and must lie from 6 to 14. An out-of-range value or a
     * missing resource gives 10, so 12 stays 12 and 20 becomes 10.
     */
    private Integer getTextSize() {
        try {
            resourceId = context.getResources().getIdentifier("nvStickyIconsTextSize", "integer", context.getPackageName());
            if (resourceId != 0) {//if text size is assigned
                textSize = context.getResources().getInteger(resourceId);
                if (!(textSize >= 6 && textSize <= 14)) {
                    textSize = 10;
                }
            } else {//default case
                textSize = 10;
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error66 = " + e, 0);
        }
        return textSize;
    }


    /**
     * Same lookup as the icon colour, for the logo tint, read from the nvStickyLogoColorFilter
     * resource. It defaults to fully transparent.
     */
    private Integer getLogoColor() {
        try {
            resourceId = context.getResources().getIdentifier("nvStickyLogoColorFilter", "color", context.getPackageName());
            if (resourceId != 0) {//if color is assigned
                logoColor = context.getResources().getColor(resourceId);
            } else {//default case
                logoColor = Color.parseColor("#00000000");
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error67 = " + e, 0);
        }
        return logoColor;
    }


    /**
     * Same lookup for the close-button tint, read from the nvStickyCloseBtnColorFilter resource.
     * It defaults to fully transparent.
     */
    private Integer getCloseButtonColor() {
        try {
            resourceId = context.getResources().getIdentifier("nvStickyCloseBtnColorFilter", "color", context.getPackageName());
            if (resourceId != 0) {//if color is assigned
                closeButtonColor = context.getResources().getColor(resourceId);
            } else {//default case
                closeButtonColor = Color.parseColor("#00000000");
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error68 = " + e, 0);
        }
        return closeButtonColor;
    }

    /**
     * Unlike the tint getters, a missing nvStickyIconTextColor falls back to an opaque grey,
     * #424242.
     */
    private Integer getTextColor() {
        try {
            resourceId = context.getResources().getIdentifier("nvStickyIconTextColor", "color", context.getPackageName());
            if (resourceId != 0) {//if color is assigned
                textColor = context.getResources().getColor(resourceId);
            } else {//default case
                textColor = Color.parseColor("#424242");
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error69 = " + e, 0);
        }
        return textColor;
    }
}
