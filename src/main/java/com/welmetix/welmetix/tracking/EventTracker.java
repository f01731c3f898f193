/*
 * Decides from a scope string whether an event should be sent now, and hands accepted events to
 * the network EventTracker. trackEvent stores attributes and ltv in preferences and puts the name
 * into the eventName and eventRecord fields. It then routes by scope: 1 sends every time; 2 and 3
 * send only when the name is not yet in the SessionEventsList or LifetimeEventsList stored list; 7
 * or more send when enough whole days have passed since a stored date. The private helpers read
 * those fields, so they only work after trackEvent has set them. Every send goes through
 * sendEventToServer, which also checks the analytics switch.
 */
package com.welmetix.welmetix.tracking;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.DetailsSerializer;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.utils.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class EventTracker {

    private Context context;
    /**
     * Set by trackEvent and read by the private helpers during the same call, in place of
     * parameters.
     */
    private String eventName;
    private PrefsHelper storage;
    /**
     * One record reused across calls: trackEvent overwrites its eventId, and this same object is
     * what gets added to a stored list.
     */
    private EventRecord eventRecord;
    
    public EventTracker(Context context) {
        this.context = context;
        this.eventRecord = new EventRecord();
        this.storage = new PrefsHelper(this.context);
    }

    // Returns SessionEventsList
    private ArrayList<EventRecord> getSessionEvents() {
        ArrayList<EventRecord> sessionArrayList = new ArrayList<>();
        try {
            // The default is a serialized empty list, so a missing key yields an empty list. If
            // deserializing fails, the empty list built above is returned instead.
            sessionArrayList = (ArrayList<EventRecord>)
                    DetailsSerializer.deserialize(this.storage.getPreferences().getString("SessionEventsList",
                            DetailsSerializer.serialize(new ArrayList<EventRecord>())));
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR, "NV-ET","Error2 = "+e,1);
        }

        return sessionArrayList;
    }

    // Returns LifeTimeEventsList
    private ArrayList<EventRecord> getLifetimeEvents() {
        ArrayList<EventRecord> lifetimeArrayList = new ArrayList();
        try {
            // Same pattern as the session list, under the LifetimeEventsList key.
            lifetimeArrayList = (ArrayList<EventRecord>)
                    DetailsSerializer.deserialize(this.storage.getPreferences().getString("LifetimeEventsList",
                            DetailsSerializer.serialize(new ArrayList<EventRecord>())));
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR, "NV-ET","Error3 = "+e,1);
        }
        return lifetimeArrayList;
    }

    /**
     * Scope 1 sends on every call, with no stored check.
     */
    private void sendEvent() {
        sendEventToServer(this.eventName, null, false);
    }

    private void addToSessionEvents() {
        try {
            ArrayList<EventRecord> sessionArrayList = getSessionEvents();
            // The event is sent only when no stored record has the same eventId. For example,
            // tracking "signup" twice adds and sends it once, and the second call does nothing.
            boolean isNewEvent = true;
            if (sessionArrayList != null && sessionArrayList.size() != 0) {
                for (int i = 0; i < sessionArrayList.size(); i++) {
                    if (sessionArrayList.get(i).eventId.equals(this.eventRecord.eventId)) {
                        isNewEvent = false;
                        break;
                    }
                }
            }
            if (sessionArrayList != null && isNewEvent) {
                sessionArrayList.add(this.eventRecord);
                // The list is saved before sending, so the event counts as recorded even when
                // sendEventToServer skips it because analytics is off.
                this.storage.putString("SessionEventsList", DetailsSerializer.serialize(sessionArrayList));
                sendEventToServer(this.eventName, null, false);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ET", "Error4 = " + e, 0);
        }
    }

    private void addToLifetimeEvents() {
        try {
            // Same rule as addToSessionEvents, checked against the LifetimeEventsList list.
            ArrayList<EventRecord> lifetimeArrayList = getLifetimeEvents();
            boolean isNewEvent = true;
            if (lifetimeArrayList != null && lifetimeArrayList.size() != 0) {
                for (int i = 0; i < lifetimeArrayList.size(); i++) {
                    if (lifetimeArrayList.get(i).eventId.equals(this.eventRecord.eventId)) {
                        isNewEvent = false;
                        break;
                    }
                }
            }
            if (lifetimeArrayList != null && isNewEvent) {
                lifetimeArrayList.add(this.eventRecord);
                this.storage.putString("LifetimeEventsList", DetailsSerializer.serialize(lifetimeArrayList));
                sendEventToServer(this.eventName, null, false);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ET","Error5 = "+e,0);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void trackPeriodically(String eventScope) {
        if (this.context != null) {
            try {
                // Each periodic event has its own key holding a yyyy-MM-dd HH:mm:ss date. A
                // missing or empty value sends the event at once.
                String nvPrefKey = "nv_Periodicity4Event_" + this.eventName;
                String nvPeriodicEventStoredLastDate = this.storage.getPreferences().getString(nvPrefKey, Constants.emptyString);
                int nvShouldIncludeEventScopeValueLastDaySetting = this.context.getResources().getInteger(R.integer.nv_ShouldIncludeEventScopeValueLastDay);

                if (nvPeriodicEventStoredLastDate == null || nvPeriodicEventStoredLastDate.isEmpty()) {
                    sendEventToServer(this.eventName, eventScope, false);
                } else {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Now is formatted and parsed again, so both dates drop milliseconds and
                        // compare at second precision. toDays truncates, so 7 days 23 hours gives
                        // daysDiff 7.
                        String currentDate = df.format(calendar.getTime());
                        Date parsedStoredDate = df.parse(nvPeriodicEventStoredLastDate);
                        Date parsedCurrentDate = df.parse(currentDate);
                        long difference = parsedCurrentDate.getTime() - parsedStoredDate.getTime();
                        long daysDiff = TimeUnit.MILLISECONDS.toDays(difference);

                        // remainingDays is used only in the log text; it can be 0 or negative.
                        long remainingDays = Integer.parseInt(eventScope)-daysDiff;

                        // With the resource set to 1, the event is sent once daysDiff reaches the
                        // scope; otherwise only once it exceeds it. For example, scope "7" with
                        // daysDiff 7 sends in the first case, and in the second it logs 0
                        // remaining days.
                        boolean nvShouldIncludeEventScopeValueLastDay = nvShouldIncludeEventScopeValueLastDaySetting == 1;
                        if (nvShouldIncludeEventScopeValueLastDay){

                            if(daysDiff >= Integer.parseInt(eventScope)){
                                sendEventToServer(this.eventName, eventScope, false);
                            }else{
                                Logger.log(Logger.LogLevel.INFO, "NV-ET",this.eventName+" event can be track once in "+eventScope+" days. It will track after "+remainingDays+" days",1);
                            }

                        }else{
                            if (daysDiff > Integer.parseInt(eventScope)){
                                sendEventToServer(this.eventName, eventScope, false);
                            }else {

                                // daysDiff 0 means less than one full day has passed since the
                                // stored date.
                                if(daysDiff == 0){
                                    Logger.log(Logger.LogLevel.INFO, "NV-ET",this.eventName+" event can be track once in "+eventScope+" days. It will track from tomorrow or later.",1);
                                }else{
                                    Logger.log(Logger.LogLevel.INFO, "NV-ET",this.eventName+" event can be track once in "+eventScope+" days. It will track after "+remainingDays+" days",1);
                                }

                            }
                        }

                    } catch (ParseException e) {
                        // An unparseable stored date is logged and the event is not sent.
                        Logger.log(Logger.LogLevel.ERROR, "NV-ET","Error6 = "+e,0);
                    }
                }
            } catch (Exception e2) {
                // Other failures land here, such as the integer resource not being found.
                Logger.log(this.context, Logger.LogLevel.ERROR, "NV-ET","Error7 = "+e2,0);
            }

        }else{
            Logger.log(Logger.LogLevel.ERROR, "NV-ET","Found Context NULL",0);
        }
    }

    /**
     * eventScope is compared with equals, so a null scope throws and is logged at the catch below.
     * A non-numeric scope outside "1" to "6" fails parseInt the same way.
     */
    public void trackEvent(String eventName, JSONObject attributes, String ltv, String eventScope) {
        if (this.context != null) {
            // Both fields must be set before the branch, as every helper reads them instead of
            // taking parameters.
            this.eventName = eventName;
            this.eventRecord.eventId = eventName;
            try {
                // Attributes and ltv go under fixed keys instead of being passed along, so each
                // call overwrites the previous call's values.
                this.storage.putString("attributes", attributes != null ? attributes.toString() : Constants.emptyString);
                this.storage.putString("ltv", ltv);
                if (eventScope.equals("2")) {
                    addToSessionEvents();
                } else if (eventScope.equals("3")) {
                    addToLifetimeEvents();
                } else if (eventScope.equals("1")) {
                    sendEvent();
                } else if (eventScope.equals("4") || eventScope.equals("5") || eventScope.equals("6")) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-ET", "NV_Event_Error: Invalid Scope value. Kindly refer the Welmetix Docs.",1);
                } else if (Integer.parseInt(eventScope) >= 7) {
                    trackPeriodically(eventScope);
                } else {
                    Logger.log(this.context, Logger.LogLevel.INFO,"NV-ET", "Invalid Scope found for Event Tracking!",0);
                }
            } catch (Exception e) {
                Logger.log(this.context, Logger.LogLevel.ERROR, "NV-ET","Error1 = "+e,0);
            }

        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-ET","Context not found.",0);
        }
    }

    /**
     * isInstallOrUpdate true bypasses the analytics switch. It must not be null, because the Boolean is
     * unboxed. eventScope is null for scopes 1 to 3 and holds the day count for periodic events.
     */
    public void sendEventToServer(String eventName, String eventScope, Boolean isInstallOrUpdate) {
        boolean isAnalyticsEventsAccess = false;
        // Unboxing the Boolean here is why a null argument throws. Otherwise the static
        // WelmeTixCore.analyticsEnabled flag decides, and a disabled flag only logs.
        if (isInstallOrUpdate){
            isAnalyticsEventsAccess = true;
            Logger.log(Logger.LogLevel.INFO, "NV-ET","Found Install/Update Event!!",0);
        }else {
            if (com.welmetix.welmetix.WelmeTixCore.analyticsEnabled) {
                isAnalyticsEventsAccess = true;
            }else {
                Logger.log( Logger.LogLevel.INFO,"NV-ET","Found Analytics/Events Status is InActive",1);
            }
        }
        if(isAnalyticsEventsAccess){
            // The fully qualified name is needed because this class is also called EventTracker.
            // The network one gets the preferences, the name, the app version code, the Android
            // version and the scope, and trackEvent is called on it right away.
            com.welmetix.welmetix.utils.AppUtils nvUtils = com.welmetix.welmetix.utils.AppUtils.getInstance(this.context);
            new com.welmetix.welmetix.network.EventTracker(this.context, this.storage.getPreferences(), eventName,
                    nvUtils.getVersionCode(), nvUtils.getAndroidVersion(), eventScope).trackEvent();
        }
    }


}
