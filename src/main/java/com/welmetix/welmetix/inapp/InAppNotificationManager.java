/*
 * Loads cached in-app message definitions from a per-"bid" JSON file on a background task and
 * parses each entry into an InAppMessage. An entry is kept only when its page list admits the
 * current screen name, and the kept set is registered in the "NotificationLists" stored list. When
 * parsing finishes, showTemplates runs on the main thread. It passes each kept message through a
 * fixed chain of gates: show caps, token filling, custom rules, launch interval, app and OS
 * ranges, the never-show list and closed/resume state. It then schedules the matching display
 * after the page delay, or hands the message to ScrollHandler. Counters and markers persist in
 * SharedPreferences and StoredListManager, so startFetch must run after construction for anything
 * to be shown.
 */
package com.welmetix.welmetix.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.Logger.LogLevel;
import com.welmetix.welmetix.internal.ScrollHandler;
import com.welmetix.welmetix.internal.StoredListManager;
import com.welmetix.welmetix.network.StatsReporter;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppNotificationManager {

    /**
     * Messages admitted by parseNotifications. Filled on the FetchInAppTask worker thread and read
     * by showTemplates from onPostExecute on the main thread, so the read happens only after
     * parsing has ended.
     */
    public ArrayList<InAppMessage> notifications = new ArrayList<>();
    /**
     * Simple screen name compared, exactly and case-sensitively, with each pageUrls entry while
     * parsing.
     */
    public String fragmentName;
    public Context context;
    public String tag;
    /**
     * Set once in the constructor from the "bid" preference. For example, bid 42 gives
     * "nv_notifications_42.txt", and a missing bid gives "nv_notifications_0.txt".
     */
    private String notificationsFileName;
    public SharedPreferences prefs;
    /**
     * Source of placeholder values for replaceTokens; when null, no placeholder is filled.
     */
    private JSONObject values;
    /**
     * User tokens that checkCustomRules tests each rule against.
     */
    private JSONObject customData;
    /**
     * Holds the "NotificationLists" counters and the "NeverShowList" entries, both as lists of
     * PopupConfig.
     */
    private StoredListManager storage;

    /**
     * Resolves the cache file name and the screen name before any fetch. A dotted fragment keeps
     * only its last segment, so "com.app.ui.HomeFragment" becomes "HomeFragment". A null fragment
     * falls back to the context's own class name, such as "MainActivity".
     */
    public InAppNotificationManager(Context context, SharedPreferences prefs, JSONObject values, JSONObject customData, String fragment) {

        this.context = context;
        this.prefs = prefs;
        int bid = prefs.getInt("bid", 0);
        notificationsFileName = "nv_notifications_" + bid + ".txt";

        if (fragment == null) {
            this.fragmentName = this.context.getClass().getSimpleName();
        } else {

            if (fragment.contains(".")) {

                // lastIndexOf plus one points just past the last dot, so a name ending in a dot
                // leaves an empty fragmentName.
                int dotIndex = fragment.lastIndexOf(".") + 1;
                fragment = fragment.substring(dotIndex, fragment.length());

            }

            this.fragmentName = fragment;

        }

        this.values = values;
        this.customData = customData;
        // Created after context is assigned because StoredListManager is built from this.context.
        storage = new StoredListManager(this.context);

    }


    /**
     * Runs on the worker thread. Each array element must carry every key read in the first try
     * block, or it is skipped. The later keys are optional and, when missing or of the wrong type,
     * leave the InAppMessage field as it was. Admission then depends on hideTokens, pageUrls and
     * pageUrlCond. The method always ends by saving the whole notifications list, even when the
     * input is null.
     */
    private void parseNotifications(JSONArray listOfInApps) {
        if (listOfInApps != null) {
            for (int i = 0; i < listOfInApps.length(); i++) {

                try {

                    Logger.log(Logger.LogLevel.INFO,NV_RNFA,"InparseJsn" + "!!!!!!",0);
                    InAppMessage notificationDetails = new InAppMessage();
                    JSONObject notification;
                    try {
                        // getJSONObject throws when the element is not an object, so such an
                        // element is skipped through the catch below.
                        notification = listOfInApps.getJSONObject(i);
                        // brandID must be present; its value is not used
                        notification.getString("brandID");
                        notificationDetails.htmlContent = notification.getString("description");
                        notificationDetails.notificationId = notification.getString("notificationID");
                        notificationDetails.templateType = notification.getString("template");
                        // org.json getInt also accepts a numeric string such as "5", but rejects
                        // text that is not a number.
                        notificationDetails.timeDelayPage = notification.getInt("timeDelayPage");
                        notificationDetails.maxTimesPerUser = notification.getInt("noOfTimesPerUser");
                        notificationDetails.firstActionType = notification.getString("actionTarget");
                        notificationDetails.firstButtonText = notification.getString("actionText");
                        notificationDetails.firstButtonUrl = notification.getString("actionUrl");
                        notificationDetails.pageUrlCond = notification.getString("pageUrlCond");
                        notificationDetails.backgroundColor = notification.getString("bgColor");
                        notificationDetails.buttonColor = notification.getString("ctaBgColor");
                        notificationDetails.buttonTextColor = notification.getString("ctaColor");
                        notificationDetails.closeIconColor = notification.getString("fontColor");
                        notificationDetails.scroll = notification.getInt("scroll");
                        notificationDetails.pos = notification.getInt("pos");
                        notificationDetails.customRuleGc = notification.getInt("customRuleGC");
                        // customRule is required here, even though checkCustomRules also copes
                        // with a null array; a missing customRule drops the message.
                        notificationDetails.customRule = notification.getJSONArray("customRule");
                        notificationDetails.firstButtonParams = notification.getJSONArray("actionParams");
                        notificationDetails.appLaunches = notification.getInt("appLaunches");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error24 = " + e,0);
                        // continue moves to the next element, so a message missing a required key
                        // enters neither notifications nor the stored list.
                        continue;
                    }
                    try {
                        // Each optional field sits in its own try, so one missing key does not
                        // stop the remaining fields from being read.
                        notificationDetails.animationType = notification.getString("animation");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error7 = " + e,0);
                    }

                    try {
                        notificationDetails.ctaTemplate = notification.getInt("ctaTemplate");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error8 = " + e,0);
                    }
                    try {
                        // app_version and os_version stay unset when absent, which checkAppVersion
                        // and checkOsVersion treat as no restriction.
                        notificationDetails.appVersion = notification.getJSONArray("app_version");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error9 = " + e,0);
                    }
                    try {
                        notificationDetails.osVersion = notification.getJSONArray("os_version");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error10 = " + e,0);
                    }
                    try {
                        // When noOfTimesPerAL is absent, maxTimesPerAppLaunch keeps whatever value
                        // InAppMessage gives it, and checkMaxLaunchCount compares against that
                        // value.
                        notificationDetails.maxTimesPerAppLaunch = notification.getInt("noOfTimesPerAL");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error11 = " + e,0);
                    }
                    try {
                        notificationDetails.imageWidth = notification.getInt("width");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error12 = " + e,0);
                    }
                    try {
                        notificationDetails.imageHeight = notification.getInt("height");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error13 = " + e,0);
                    }

                    try {
                        notificationDetails.firstButtonOptions = notification.getJSONObject("actionExtra");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error14 = " + e,0);
                    }
                    try {
                        notificationDetails.secondButtonOptions = notification.getJSONObject("actionExtraTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error15 = " + e,0);
                    }
                    try {
                        notificationDetails.secondActionType = notification.getString("actionTargetTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error16 = " + e,0);
                    }
                    try {
                        notificationDetails.secondButtonText = notification.getString("actionTextTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error17 = " + e,0);
                    }
                    try {
                        notificationDetails.secondButtonUrl = notification.getString("actionUrlTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error18 = " + e,0);
                    }
                    try {
                        notificationDetails.secondButtonParams = notification.getJSONArray("actionParamsTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error19 = " + e,0);
                    }

                    try {
                        // close_btn, repeat_click and repeat_close are read as strings and stored
                        // unparsed for the displayer.
                        notificationDetails.closeButtonDelay = notification.getString("close_btn");
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error20 = " + e,0);
                    }

                    try {
                        notificationDetails.actionCloseCondition = notification.getString("repeat_click");
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error21 = " + e,0);
                    }

                    try {
                        notificationDetails.crossCloseCondition = notification.getString("repeat_close");
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error22 = " + e,0);
                    }

                    try {
                        notificationDetails.dynamicTokens = notification.getJSONObject("dynamicTokens");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error23 = " + e,0);
                        // An empty object lets replaceTokens call keys() without a null check and
                        // simply find no placeholders.
                        notificationDetails.dynamicTokens = new JSONObject();
                    }
                    try {
                        // hideTokens and pageUrls share one try, so a missing key in either drops
                        // the message. Unlike the outer catch, this one does not stop the loop.
                        notificationDetails.hideTokens = notification.getInt("hideTokens");

                        JSONArray jsonArray = notification.getJSONArray("pageUrls");
                        // An empty pageUrls array admits the message on every screen, whatever
                        // pageUrlCond says.
                        if (jsonArray == null || jsonArray.length() == 0){
                            notifications.add(notificationDetails);
                        }else if(notificationDetails.pageUrlCond.equals("0")) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                String url = jsonArray.getString(j);
                                if (url.equals(this.fragmentName)) {
                                    notifications.add(notificationDetails);
                                    // break stops after the first match so the same message is
                                    // never added twice.
                                    break;
                                }
                            }
                        }else if(notificationDetails.pageUrlCond.equals("1")){
                            boolean flag = false;
                            for(int j=0;j<jsonArray.length();j++) {
                                String url = jsonArray.getString(j);
                                if (url.equals(this.fragmentName)) {
                                    // The loop keeps scanning after a match; this changes nothing
                                    // because flag only ever becomes true.
                                    flag = true;
                                }
                            }

                            if(flag == false){
                                notifications.add(notificationDetails);
                            }

                        }

                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error24 = " + e,0);
                    }

                } catch (Exception e) {
                    // Any exception other than a JSONException from the blocks above ends all
                    // parsing. Messages already added stay, and the save below still runs.
                    Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error25 = " + e,0);
                    break;
                }
            }
        }


        // Registers every admitted message, with its viewCount as the starting timesShown, so the
        // count gates in showTemplates find an entry for it.
        saveNotificationList(toStoredList(notifications));
    }

    /**
     * Returns the index of the nth occurrence of value, or 0 when there is none or str is null.
     * Callers read 0 as "do not cut". For "4.2.1", ".", 2, the first search finds index 1, the
     * second search from 2 finds 3, and 3 is returned. For "4.2", the second search gives -1, so
     * the result becomes 0.
     */
    public static int indexOfNth(String str, String value, int nth) {
        int offset = 0;
        try {
            offset = str.indexOf(value);
            // The pre-decrement means nth 1 (or less) returns the first occurrence without a
            // further search.
            while (--nth > 0 && offset != -1) {
                offset = str.indexOf(value, offset + 1);
            }
        } catch (Exception e) {
        }
        if (offset == -1) {
            offset = 0;
        }
        return offset;
    }

    /**
     * Starts the only path that fills notifications and leads to showTemplates.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void startFetch() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 on, a plain execute() uses a serial executor, so the thread pool lets
            // this task run alongside other AsyncTasks.
            new FetchInAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new FetchInAppTask().execute();
        }
    }


    /**
     * Being a non-static inner class, the task holds the manager and reaches its context, file
     * name and parse state directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class FetchInAppTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The third argument, 10, is passed as given to AppUtils.readJsonArrayFile.
                JSONArray campaigns = AppUtils.getInstance(context).readJsonArrayFile(context,notificationsFileName, 10);
                // A null or empty file skips parsing and so also skips saveNotificationList;
                // showTemplates still runs on whatever notifications holds.
                if (campaigns != null && campaigns.length() > 0) {
                    parseNotifications(campaigns);
                }
            } catch (Exception e) {
                // Errors are swallowed so that doInBackground returns normally and onPostExecute
                // still fires.
                Logger.log(context, Logger.LogLevel.INFO, NV_RNFA, "Error = " + e,0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, where the displayers and the main handler
            // expect to be used.
            showTemplates();
        }
    }


    /**
     * Returns the context as an Activity, or null when it is some other Context, because the
     * failed cast throws ClassCastException and is caught. A null ctx also yields null.
     */
    public Activity getActivity(Context ctx) {
        Activity act = null;
        try {
            act = (Activity) ctx;
        }catch (Exception e){
            act = null;
        }
        return act;

    }

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String NV_RNFA = "NV-RNFA";

    /**
     * Gates run in a fixed order, and the first to fail skips the message. The first two read the
     * stored counters, and replaceTokens rewrites htmlContent before display. checkResume may
     * rewrite the closed list in preferences. For a timed message, the view and click counters are
     * raised when the display is posted, not when it appears.
     */
    public void showTemplates() {

        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"InShwtmplts!!!!!!",1);
        // One ScrollHandler serves every message in this pass and receives the manager so it can
        // call back into it.
        final ScrollHandler scrollHandler = new ScrollHandler(this);
        try {
            if (notifications != null) {
                for (int i = 0; i < notifications.size(); i++) {

                    // A new displayer per message, captured by that message's Runnable.
                    final InAppDisplayer displayer = new InAppDisplayer(context);
                    final String notiID = notifications.get(i).notificationId;
                    final InAppMessage notificationDetails = notifications.get(i);
                    // Launch counter read from preferences and used by the interval gate below.
                    int appLaunches = prefs.getInt("app_launches", 0);
                    // Logs the launch counter modulo the message's interval. For example, 7
                    // launches with an interval of 3 logs 1.
                    Logger.log(Logger.LogLevel.INFO,NV_RNFA,"AppLaunchCount = " + appLaunches % (notificationDetails.appLaunches),1);
                    // Captured for the anonymous Runnables, where this would name the Runnable
                    // rather than the manager.
                    final InAppNotificationManager instance = this;
                    if (checkMaxCount(notiID, notificationDetails)) {
                        if (checkMaxLaunchCount(notiID, notificationDetails)) {
                            // Returns false only when hideTokens is 1 and some token has no entry
                            // in values. On success, htmlContent has already been rewritten in
                            // place.
                            if (replaceTokens(notificationDetails.dynamicTokens, notificationDetails)) {
                                if (checkCustomRules(notificationDetails, customData)) {
                                    // With mark false, checkFirstView only reads ViewedIds and
                                    // never records anything. Otherwise the launch count must be a
                                    // multiple of the interval. With an interval of 3, launches 6
                                    // and 9 pass, while 7 fails unless the message is unviewed.
                                    if (checkFirstView(notiID, false) || appLaunches % (notificationDetails.appLaunches) == 0) {
                                        if (checkAppVersion(notificationDetails)) {
                                            if (checkOsVersion(notificationDetails)) {
                                                if (!isNeverShowAgain(notiID)) {
                                                    if (!checkResume(notiID)) {
                                                        Logger.log(context,Logger.LogLevel.INFO,NV_RNFA,"InAllChckClrd!!!!",0);
                                                        // timeDelayPage is in seconds, and postDelayed takes
                                                        // milliseconds, so 5 becomes 5000.
                                                        int timeDelay = notificationDetails.timeDelayPage * 1000;

                                                        // A scroll of 0 shows the message after the page
                                                        // delay; any other value leaves timing to
                                                        // ScrollHandler, and these counters are not raised
                                                        // here.
                                                        if (notificationDetails.scroll == 0) {
                                                            // Raising timesShown and maxTimes here means
                                                            // checkMaxCount and checkMaxLaunchCount see this
                                                            // showing on their next call, even before the delay
                                                            // ends.
                                                            incrementViewCount(notiID);
                                                            incrementClickCount(notiID);
                                                            // Dispatch by template code. Codes "1" and "2" are
                                                            // dialogs, "3", "101" and "7" are web popups, "4",
                                                            // "102" and "8" are full-screen, and "5" and "6" are
                                                            // in-layout, chosen further by pos. An unmatched
                                                            // code posts nothing, although the counters above
                                                            // were already raised.
                                                            if (notificationDetails.templateType.equals("1")) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        // Rechecked when the Runnable fires, since the
                                                                        // screen may have finished during the delay or the
                                                                        // context may not be an Activity at all.
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showWebAlertDialog(context, notificationDetails, instance);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("2")) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showTwoButtonDialog(notificationDetails, instance);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("3")) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            // The last argument is the only difference from code
                                                                            // "7", which passes 1. Code "101" below likewise
                                                                            // passes 0.
                                                                            displayer.showWebPopup(notificationDetails, instance, 0);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("7")) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showWebPopup(notificationDetails, instance, 1);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("101")) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showWebPopup(notificationDetails, instance, 0);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("4") || notificationDetails.templateType.equals("102")) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            // Codes "4" and "102" share this branch with mode 0,
                                                                            // and code "8" uses mode 1.
                                                                            displayer.showFullScreenActivity(notificationDetails, instance, 0);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("8")) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showFullScreenActivity(notificationDetails, instance, 1);
                                                                        }
                                                                    }
                                                                }, timeDelay);

                                                            } else if (notificationDetails.templateType.equals("5") && notificationDetails.pos == 0) {
                                                                // Types "5" and "6" need pos 0 (linear) or pos 1
                                                                // (relative). Type "5" passes 0 as the last argument
                                                                // and "6" passes 1. Any other pos matches no branch.
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showInLinearLayout(notificationDetails, instance, 0);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("5") && notificationDetails.pos == 1) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showInRelativeLayout(notificationDetails, instance, 0);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("6") && notificationDetails.pos == 0) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showInLinearLayout(notificationDetails, instance, 1);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            } else if (notificationDetails.templateType.equals("6") && notificationDetails.pos == 1) {
                                                                WelmeTixCore.mainHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Activity activity = getActivity(context);
                                                                        if(activity!=null && !activity.isFinishing()) {
                                                                            displayer.showInRelativeLayout(notificationDetails, instance, 1);
                                                                        }
                                                                    }
                                                                }, timeDelay);
                                                            }

                                                        } else {
                                                            // Scroll-triggered messages skip the counter
                                                            // increments made above for timed ones.
                                                            scrollHandler.handleScroll(notificationDetails);
                                                        }


                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }


                }
            }
        } catch (Exception e) {
            // An exception here ends the loop, so messages later in the list are not evaluated in
            // this pass.
            Logger.log(context, Logger.LogLevel.ERROR, NV_RNFA, "Error1 = " + e,0);
        }


    }

    /**
     * Reports whether notiID is absent from "ViewedIds" and, when mark is true, records it. A
     * fresh HashSet is written because the set returned by getStringSet must not be modified.
     */
    public boolean checkFirstView(String notiID, boolean mark) {
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> viewedIDs = prefs.getStringSet("ViewedIds", null);
        boolean firstView = true;
        Set<String> tempSet = new HashSet<>();

        if (viewedIDs != null) {
            for (String id : viewedIDs) {
                tempSet.add(id);
                // break leaves tempSet partial, but a write happens only when no match was found,
                // so by then tempSet holds every stored id.
                if (id.equals(notiID)) {
                    firstView = false;
                    break;
                }
            }
        }

        // With mark false, the preference is never written, so repeated calls keep returning true
        // for an unseen id.
        if (firstView && mark) {
            tempSet.add(notiID);
            editor.putStringSet("ViewedIds", tempSet);
            editor.apply();
        }
        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"checkIfFirstView!!!!!!" + firstView,1);
        return firstView;
    }

    /**
     * Same pattern on "ClickedIds", but it always records. The first call for "n1" returns true
     * and stores it, and later calls return false.
     */
    public boolean checkAndMarkClicked(String notiID) {
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> clickedIds = prefs.getStringSet("ClickedIds", null);
        boolean firstClick = true;
        Set<String> tempSet = new HashSet<>();

        if (clickedIds != null) {
            for (String id : clickedIds) {
                tempSet.add(id);
                if (id.equals(notiID)) {
                    firstClick = false;
                    break;
                }
            }
        }

        if (firstClick) {
            tempSet.add(notiID);
            editor.putStringSet("ClickedIds", tempSet);
            editor.apply();
        }
        return firstClick;
    }


    /**
     * Passes this manager and the message to a new StatsReporter and starts it with activate().
     */
    public void syncNotification(InAppMessage notificationDetails) {
        StatsReporter serverAsync = new StatsReporter(this, notificationDetails);
        serverAsync.activate();
    }

    /**
     * Looks up the first stored entry whose text equals id and allows display while timesShown is
     * below maxTimesPerUser. With a limit of 3, counts 0 to 2 pass and 3 blocks. A missing entry,
     * a null list or a load error all allow.
     */
    public boolean checkMaxCount(String id, InAppMessage notificationDetails) {
        try {
            ArrayList<PopupConfig> objectList = storage.loadList("NotificationLists");
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    if (id.equals(objectList.get(i).text)) {
                        if (objectList.get(i).timesShown < notificationDetails.maxTimesPerUser) {
                            Logger.log(Logger.LogLevel.INFO,NV_RNFA,"checkMaxCount!!!!!!true",0);
                            return true;
                        } else {
                            Logger.log(Logger.LogLevel.INFO,NV_RNFA,"checkMaxCount!!!!!!false",0);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR,NV_RNFA,"Error2 = " + e,0);
        }
        return true;

    }

    /**
     * Same lookup, but compares maxTimes, raised by incrementClickCount, with
     * maxTimesPerAppLaunch. With a limit of 1, the first showing passes and every later one is
     * blocked until the entry is reset.
     */
    public boolean checkMaxLaunchCount(String id, InAppMessage notificationDetails) {
        try {
            ArrayList<PopupConfig> objectList = storage.loadList("NotificationLists");
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    if (id.equals(objectList.get(i).text)) {
                        if (objectList.get(i).maxTimes < notificationDetails.maxTimesPerAppLaunch) {
                            Logger.log(Logger.LogLevel.INFO,NV_RNFA,"MaxCountLaunch!!!!!!true",0);
                            return true;
                        } else {
                            Logger.log(Logger.LogLevel.INFO,NV_RNFA,"MaxCountLaunch!!!!!!false",0);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR,NV_RNFA,"Error3 = " + e,0);
        }
        return true;

    }

    /**
     * True only when some "NeverShowList" entry's text equals id; an empty list or a load error
     * leaves the message showable.
     */
    public boolean isNeverShowAgain(String id) {
        try {
            ArrayList<PopupConfig> objectList = storage.loadList("NeverShowList");
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    if (id.equals(objectList.get(i).text)) {
                        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"IsNeverShowAgain!!!!!!true",1);
                        return true;
                    }
                }
            }
            Logger.log(Logger.LogLevel.INFO,NV_RNFA,"IsNeverShowAgain!!!!!!false",0);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR,NV_RNFA,"Error4 = " + e,0);
        }
        return false;

    }

    /**
     * Loads the list, raises timesShown on the first matching entry and saves the whole list back.
     * When no entry matches, nothing is saved.
     */
    public void incrementViewCount(String id) {
        try {
            ArrayList<PopupConfig> objectList = storage.loadList("NotificationLists");
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    if (id.equals(objectList.get(i).text)) {
                        objectList.get(i).timesShown = objectList.get(i).timesShown + 1;
                        storage.saveList(objectList, "NotificationLists");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR,NV_RNFA,"Error5 = " + e,0);
        }

    }

    /**
     * Raises maxTimes rather than a click count; checkMaxLaunchCount reads that value as the
     * per-launch tally.
     */
    public void incrementClickCount(String id) {
        try {
            ArrayList<PopupConfig> objectList = storage.loadList("NotificationLists");
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    if (id.equals(objectList.get(i).text)) {
                        objectList.get(i).maxTimes = objectList.get(i).maxTimes + 1;
                        storage.saveList(objectList, "NotificationLists");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR,NV_RNFA,"Error6 = " + e,0);
        }
    }

    /**
     * Each app_version element is a range, with key "d" read as the lower bound and "e" as the
     * upper bound, both inclusive. The first range containing the current version code returns
     * true. A null or empty array means no restriction.
     */
    public boolean checkAppVersion(InAppMessage notificationDetails) {
        boolean showNotification = false;
        double appFrom = 0.0;
        // Bounds live outside the loop, so a bound that fails to parse in one range keeps the
        // value left by the previous range, or this default for the first range.
        double appTo = 2100000000.0;
        double currVer = AppUtils.getInstance(context).getVersionCode();

        if(notificationDetails.appVersion != null && notificationDetails.appVersion.length() != 0) {
            for (int i = 0; i < notificationDetails.appVersion.length(); i++) {
                try {
                    String appFr = notificationDetails.appVersion.getJSONObject(i).getString("d");
                    int index = 0;
                    // Cuts a bound at its second dot so that it parses as a double, so "4.2.1"
                    // becomes 4.2. "10" and "4.2" stay whole.
                    index = indexOfNth(appFr,".",2);
                    if(index != 0){
                        appFr = appFr.substring(0,index);
                    }
                    appFrom = Double.parseDouble(appFr);
                } catch (Exception e) {
                    Logger.log(LogLevel.ERROR,NV_RNFA,"Error26 = " + e,0);
                }

                try {
                    String appTe = notificationDetails.appVersion.getJSONObject(i).getString("e");
                    int index = 0;
                    index = indexOfNth(appTe,".",2);
                    if(index != 0){
                        appTe = appTe.substring(0,index);
                    }
                    appTo = Double.parseDouble(appTe);
                } catch (Exception e) {
                    Logger.log(LogLevel.ERROR,NV_RNFA,"Error27 = " + e,0);
                }

                // For example, the range "10" to "20" with version code 15 passes, and code 25
                // fails unless a later range admits it.
                if (currVer >= appFrom && currVer <= appTo) {
                    showNotification = true;
                    break;
                } else {
                    showNotification = false;
                }
            }
        }else {
            return true;
        }
        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"AppVersion = " + showNotification,1);
        return showNotification;

    }

    /**
     * Same range test against AppUtils' Android version, with an upper default of 1000. For
     * example, the range "7.0" to "9.1.2" is trimmed to 7.0 to 9.1, so 8.0 passes.
     */
    public boolean checkOsVersion(InAppMessage notificationDetails) {
        boolean showNotification = false;
        double osFrom = 0.0;
        double osTo = 1000.0;
        double osVer = AppUtils.getInstance(context).getAndroidVersion();

        if(notificationDetails.osVersion != null && notificationDetails.osVersion.length() != 0) {
            for (int i = 0; i < notificationDetails.osVersion.length(); i++) {
                try {
                    String osFr = notificationDetails.osVersion.getJSONObject(i).getString("d");
                    int index = 0;
                    index = indexOfNth(osFr,".",2);
                    if(index != 0){
                        osFr = osFr.substring(0,index);
                    }
                    osFrom = Double.parseDouble(osFr);
                } catch (Exception e) {
                    Logger.log(LogLevel.ERROR,NV_RNFA,"Error28 = " + e,0);
                }
                try {
                    String osTe = notificationDetails.osVersion.getJSONObject(i).getString("e");
                    int index = 0;
                    index = indexOfNth(osTe,".",2);
                    if(index != 0){
                        osTe = osTe.substring(0,index);
                    }
                    osTo = Double.parseDouble(osTe);
                } catch (Exception e) {
                    Logger.log(LogLevel.ERROR,NV_RNFA,"Error29 = " + e,0);
                }


                if (osVer >= osFrom && osVer <= osTo) {
                    showNotification = true;
                    break;
                } else {
                    showNotification = false;
                }
            }
        }else {
            return true;
        }
        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"OSVersion = " +  showNotification,1);
        return showNotification;
    }

    /**
     * Each rule names a user-token key ("e"), a data type ("d"), a condition code ("c") and a
     * target ("v"). A customRuleGc of 1 requires every rule to pass; any other value needs just
     * one. An empty rule array passes. A missing token key, an unknown code, a null userTokens or
     * any parse error makes that rule fail.
     */
    public boolean checkCustomRules(InAppMessage notificationDetails, JSONObject userTokens) {

        boolean showNotification = false;
        JSONArray customRule = notificationDetails.customRule;
        if (customRule == null) {
            customRule = new JSONArray();
        }

        if (customRule.length() == 0 ) {
            showNotification = true;
            return showNotification;
        } else {

            for (int k = 0; k < customRule.length(); k++) {
                // Reset per rule, so each verdict comes only from its own rule.
                showNotification = false;

                try {
                    if (!userTokens.has(customRule.getJSONObject(k).getString("e"))) {
                        showNotification = false;
                    } else {
                        String condition = customRule.getJSONObject(k).getString("c");
                        String dataType = customRule.getJSONObject(k).getString("d");
                        switch (dataType) {
                            // String type: "0" means equal, "1" not equal, "4" contains the target
                            // and "5" does not contain it. Codes "2" and "3" are not handled, so
                            // the rule fails.
                            case "0":
                                String tValStr = customRule.getJSONObject(k).getString("v");
                                String cValStr = userTokens.getString(customRule.getJSONObject(k).getString("e"));
                                switch (condition) {
                                    case "0":
                                        if (cValStr.equals(tValStr)) {
                                            showNotification = true;
                                        }
                                        break;
                                    case "1":
                                        if (!cValStr.equals(tValStr)) {
                                            showNotification = true;
                                        }
                                        break;
                                    case "4":
                                        if (cValStr.contains(tValStr)) {
                                            showNotification = true;
                                        }
                                        break;
                                    case "5":
                                        if (!cValStr.contains(tValStr)) {
                                            showNotification = true;
                                        }
                                        break;
                                }
                                break;
                            // Integer type: "0" means equal, "1" not equal, "2" user value greater
                            // and "3" user value smaller. With {"e":"age","c":"2","v":18} and age
                            // 25, the rule passes.
                            case "1":
                                int tValInt = customRule.getJSONObject(k).getInt("v");
                                int cValInt = userTokens.getInt(customRule.getJSONObject(k).getString("e"));
                                switch (condition) {
                                    case "0":
                                        if (cValInt == tValInt) {
                                            showNotification = true;
                                        }
                                        break;
                                    case "1":
                                        if (cValInt != tValInt) {
                                            showNotification = true;
                                        }
                                        break;
                                    case "2":
                                        if (cValInt > tValInt) {
                                            showNotification = true;
                                        }
                                        break;
                                    case "3":
                                        if (cValInt < tValInt) {
                                            showNotification = true;
                                        }
                                        break;
                                }
                                break;
                            case "2":
                                String tValDate = customRule.getJSONObject(k).getString("v");
                                String cValDate = userTokens.getString(customRule.getJSONObject(k).getString("e"));
                                Date date1 = null, date2 = null;
                                // Dates compare at day granularity in yyyy-MM-dd. A value that
                                // fails to parse leaves a date null, and the comparison then
                                // throws into the catch below, failing the rule.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    date1 = sdf.parse(cValDate);
                                    date2 = sdf.parse(tValDate);
                                } catch (Exception e) {
                                    Logger.log(LogLevel.ERROR,NV_RNFA,"Error32 = " + e,0);
                                }

                                try {
                                    switch (condition) {
                                        case "0":
                                            if (date1.equals(date2)) {
                                                showNotification = true;
                                            }
                                            break;
                                        case "1":
                                            if (!date1.equals(date2)) {
                                                showNotification = true;
                                            }
                                            break;
                                        case "2":
                                            // date1 is the user's value and date2 the target, so
                                            // "2" passes when the user date falls after the
                                            // target.
                                            if (date1.after(date2)) {
                                                showNotification = true;
                                            }
                                            break;
                                        case "3":
                                            if (date1.before(date2)) {
                                                showNotification = true;
                                            }
                                            break;
                                    }
                                } catch (Exception e) {
                                    Logger.log(LogLevel.ERROR,NV_RNFA,"Error33 = " + e,0);
                                }
                                break;
                            case "3":
                                // Boolean type supports only "0" (equal) and "1" (not equal).
                                boolean tValBool = customRule.getJSONObject(k).getBoolean("v");
                                boolean cValBool = userTokens.getBoolean(customRule.getJSONObject(k).getString("e"));

                                if (condition.equals("0")) {
                                    if (cValBool == tValBool) {
                                        showNotification = true;
                                    }
                                } else if (condition.equals("1")) {
                                    if (cValBool != tValBool) {
                                        showNotification = true;
                                    }
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    Logger.log(LogLevel.ERROR,NV_RNFA,"Error33 = " + e,0);
                }

                if (showNotification) {
                    if (notificationDetails.customRuleGc == 1) {
                        // In all-rules mode, a pass returns only at the last rule. Earlier passes
                        // move on, and any failure returns false immediately.
                        if (k == customRule.length() - 1) {
                            Logger.log(Logger.LogLevel.INFO,NV_RNFA,"tokensCheck1 !!!!!!true",0);
                            return true;
                        }
                    } else {
                        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"tokensCheck2 !!!!!!true",0);
                        // In any-rule mode, the first passing rule decides, and failures move on
                        // to the next rule.
                        return true;
                    }
                } else {
                    if (notificationDetails.customRuleGc == 1) {
                        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"tokensCheck3 !!!!!!false",0);
                        return false;
                    }
                }

            }

        }
        // Reached only in any-rule mode when no rule passed, so the value returned is false.
        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"tokensCheck4 !!!!!!" + showNotification,1);
        return showNotification;
    }

    /**
     * Fills "[[key]]" placeholders in htmlContent for each key of dynamicTokens. A value from
     * values is preferred. If values lacks the key and hideTokens is 0, the default from
     * dynamicTokens is used. If hideTokens is 1, the method returns false and the message is not
     * shown. If values is null, nothing is replaced and the result is true.
     */
    public boolean replaceTokens(JSONObject customTokens, InAppMessage notificationDetails) {

        ArrayList<String> list = new ArrayList<>();
        // Keys are copied first so the replacement loop can index them.
        Iterator<String> iter = customTokens.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            list.add(key);
        }
        for (int j = 0; j < list.size(); j++) {
            if (values != null) {
                if (values.has(list.get(j))) {
                    try {
                        // Example: htmlContent "Plan: [[plan]]" with values {"plan":"gold"}
                        // becomes "Plan: gold". The replacement changes htmlContent on the shared
                        // InAppMessage itself. A placeholder already filled stays filled, and
                        // replacements made before a later false return are kept.
                        notificationDetails.htmlContent = notificationDetails.htmlContent.replace("[[" + list.get(j) + "]]", values.getString(list.get(j)));
                    } catch (JSONException e) {
                        Logger.log(LogLevel.ERROR,NV_RNFA,"Error34 = " + e,0);
                    }

                } else {
                    if (notificationDetails.hideTokens == 0) {
                        try {
                            // Example with hideTokens 0: values lacks "name", and dynamicTokens
                            // holds {"name":"there"}, so "Hi [[name]]" becomes "Hi there". A
                            // hideTokens value other than 0 or 1 leaves the placeholder as is.
                            notificationDetails.htmlContent = notificationDetails.htmlContent.replace("[[" + list.get(j) + "]]", customTokens.getString(list.get(j)));
                        } catch (JSONException e) {
                            Logger.log(LogLevel.ERROR,NV_RNFA,"Error35 = " + e,0);
                        }

                    } else if (notificationDetails.hideTokens == 1) {
                        //Don't replace , just return false
                        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"tokensCheck!!!!!!false",0);
                        return false;

                    }

                }
            }
        }
        Logger.log(Logger.LogLevel.INFO,NV_RNFA,"tokensCheck!!!!!!true",0);
        return true;

    }

    /**
     * Builds one PopupConfig per message, with text set to the id and timesShown set to viewCount;
     * maxTimes keeps PopupConfig's own default. A null input gives an empty list.
     */
    public ArrayList<PopupConfig> toStoredList(ArrayList<InAppMessage> notificationDetailsList) {

        ArrayList<PopupConfig> listToSend = new ArrayList<>();
        if (notificationDetailsList != null) {
            for (int i = 0; i < notificationDetailsList.size(); i++) {
                InAppMessage notificationDetails = notificationDetailsList.get(i);
                PopupConfig entry = new PopupConfig();
                entry.text = notificationDetails.notificationId;
                entry.timesShown = notificationDetails.viewCount;
                listToSend.add(entry);
            }
        }
        return listToSend;
    }

    @SuppressLint("SimpleDateFormat")
    public void saveNotificationList(ArrayList<PopupConfig> notificationDetailsList) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

        String currentDateString = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Defaults to today on first use, so the first save goes through the same-day merge.
        String storedDateString = prefs.getString("currentDate", currentDateString);


        Date currentDate = null;
        Date storedDate = null;
        try {
            // Both strings are parsed back through dd/MM/yyyy, so each Date is a midnight and
            // comparisons ignore the time of day.
            currentDate = formatter.parse(currentDateString);
            storedDate = formatter.parse(storedDateString);

        } catch (ParseException e) {
            Logger.log(LogLevel.ERROR,NV_RNFA,"Error36 = " + e,0);
        }

        //if the stored date is before today's date, clear the list and save this one.
        if(storedDate.compareTo(currentDate)<0){
            storage.clearList("NotificationLists");
            storage.saveList(notificationDetailsList, "NotificationLists");
        }else if(storedDate.compareTo(currentDate) == 0){
            //dates are equal, check for duplicate entries to add

            ArrayList<PopupConfig> objectList = storage.loadList("NotificationLists");
            if(objectList != null) {
                for (int i = 0; i < notificationDetailsList.size(); i++) {

                    boolean repeated = false;
                    for (int j = 0; j < objectList.size(); j++) {

                        // Duplicates are found by text (the message id); the stored entry wins, so
                        // its timesShown and maxTimes survive the merge.
                        if(objectList.get(j).text.equals(notificationDetailsList.get(i).text)){
                            repeated = true;
                            break;
                        }
                    }
                    if (repeated == false){
                        objectList.add(notificationDetailsList.get(i));
                    }
                }
            }

            storage.saveList(objectList, "NotificationLists");
        }
        SharedPreferences.Editor prefE = prefs.edit();
        // Written on every call, so the next save compares against the day of this one.
        prefE.putString("currentDate",""+currentDateString);
        prefE.apply();
    }



    /**
     * Decides whether a message is held back after being closed. Two sources are checked. The
     * first is the persisted "NV_ClosedNotificationList" JSON array of {nid, resumeDate}. The
     * second is the in-memory WelmeTixCore.offlineNotifications, which holds the message
     * back for the rest of the session. True means do not show.
     */
    boolean checkResume(String NID){
        SharedPreferences prefI  = prefs;
        boolean resume = false;
        // Checks the persisted list only when it exists and is non-empty.
        if(prefI.contains("NV_ClosedNotificationList")) {
            String closedSavedList = prefI.getString("NV_ClosedNotificationList", "");
        if(!closedSavedList.isEmpty()){
            JSONArray arr = null;
            boolean resumeSet = false;
            try {
                arr = new JSONArray(closedSavedList);
                Logger.log(Logger.LogLevel.INFO,NV_RNFA,"-------Data Fetched from Prefs------",2);
                for (int i=0;i<arr.length();i++){
                    Logger.log(Logger.LogLevel.INFO,NV_RNFA,arr.get(i)+"",2);
                    // A missing nid or resumeDate throws JSONException, which abandons the rest of
                    // the persisted check; the session list below is still consulted.
                    String nid = arr.getJSONObject(i).getString("nid");
                    if(nid.equals(NID)){
                        String resumeDate = arr.getJSONObject(i).getString("resumeDate");
                        // resumeDate must match yyyy-MM-dd HH:mm:ss.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date rd = null, cd = null;
                        try {
                            rd = sdf.parse(resumeDate);
                            cd = Calendar.getInstance().getTime();
                        } catch (Exception e) {
                            Logger.log(LogLevel.ERROR,NV_RNFA,"Error41 = " + e,0);
                        }
                        // The message is held back only when DateUtils.getDifferenceMillis(now,
                        // resumeDate) is negative. Otherwise its entry is dropped, so later checks
                        // do not parse it again.
                        long d = DateUtils.getDifferenceMillis(cd,rd);
                        if(d<0) {
                            resume = true;
                            Logger.log(Logger.LogLevel.INFO,NV_RNFA,"InApp with NID = " + NID + " will resume on " + rd + ".",0);
                        }else{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // JSONArray.remove exists only from API 19, so on older devices
                                // the entry stays and is evaluated again on each call.
                                arr.remove(i);
                                resumeSet = true;
                            }
                        }
                        // Only the first entry with a matching nid is considered.
                        break;
                    }
                }

                //add data to sharedprefs
                if (resumeSet) {
                    // Writes back only when an entry was removed, keeping the stored string
                    // unchanged otherwise.
                    SharedPreferences.Editor prefE = prefI.edit();
                    prefE.putString("NV_ClosedNotificationList", arr.toString()).apply();
                }

            } catch (JSONException e) {
                Logger.log(LogLevel.ERROR,NV_RNFA,"Error42 = " + e,0);
            }
        }
        }

        // The in-memory session list is consulted only when the persisted list has not already
        // held the message back.
        if(!resume && WelmeTixCore.offlineNotifications.length()>0) {
            Logger.log(Logger.LogLevel.INFO,NV_RNFA,"-------Data Fetched from SessionList------",2);
            Logger.log(Logger.LogLevel.INFO,NV_RNFA,WelmeTixCore.offlineNotifications + "",2);
            for (int i = 0; i < WelmeTixCore.offlineNotifications.length(); i++) {
                String nid = null;
                try {
                    nid = WelmeTixCore.offlineNotifications.getJSONObject(i).getString("nid");
                } catch (JSONException e) {
                    Logger.log(LogLevel.ERROR,NV_RNFA,"Error43 = " + e,0);
                }
                // Any session entry whose nid equals NID holds the message back for the rest of
                // the session.
                if (nid.equals(NID)) {
                    resume = true;
                    Logger.log(LogLevel.ERROR,NV_RNFA,"InApp with NID = " + NID + " will resume in next session.",0);
                    break;
                }
            }
        }
        return resume;
    }



}
