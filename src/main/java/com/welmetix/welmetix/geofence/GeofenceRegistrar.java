/*
 * Registers circular geofences with Google Play services from a JSON file of notification entries.
 * The constructor starts a GoogleApiClient connection, and once onConnected fires a background
 * thread first asks to remove the geofences tied to the stored PendingIntent request code, then
 * reads the file for the stored bid and adds each usable entry as its own one-geofence request.
 * Transitions go to GeofenceTransitionsIntentService through a PendingIntent whose request code is
 * kept in shared preferences, so a later run can remove what an earlier one added. Results of
 * removes and adds both arrive in onResult and are logged by handleStatus.
 */
package com.welmetix.welmetix.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.SessionUtils;
import com.welmetix.welmetix.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class GeofenceRegistrar implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    /**
     * Static, so it is shared by every instance in the process: only the first registration after
     * the process starts stores a new request code.
     */
    private static boolean firstRun = true;
    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient apiClient;
    /**
     * Used when requesting to add or remove geofences.
     */
    private ArrayList<Geofence> geofences = new ArrayList<>();
    Context context;
    SharedPreferences prefs;
    /**
     * Set from each entry's geo_action while the loop runs: 0 asks for enter transitions, 1 for
     * exit. An entry whose value fails to parse keeps the previous entry's value, starting from 0.
     */
    int geoAction = 0;
    private PendingIntent pendingIntent;
    /**
     * Preferences key holding the PendingIntent request code, so a later removal rebuilds an
     * intent matching the one used for the adds.
     */
    private String timeStampKey = "nv_mTimeStamp";
    SharedPreferences.Editor prefsEditor;
    private int requestCode;
    /**
     * Tells handleStatus whether a result belongs to a removal or an add; removeGeofences sets it
     * true and the first registration sets it false.
     */
    private boolean removing = false;

    /**
     * Returns null for a null list. Action 1 sets enter and exit as initial triggers; any other
     * value also adds dwell, so a geofence the device is already inside can trigger on
     * registration.
     */
    private GeofencingRequest buildGeofencingRequest(ArrayList<Geofence> mGeofenceList, int geoAction) {
        if (mGeofenceList == null)
            return null;
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        if (geoAction == 1)
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER
                    | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        else
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER
                    | GeofencingRequest.INITIAL_TRIGGER_EXIT | GeofencingRequest.INITIAL_TRIGGER_DWELL);

        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Cached so later calls reuse it. The first registration in a process drops it after
        // storing a new code, so its adds use that code.
        if (pendingIntent != null)
            return pendingIntent;
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // Falls back to 0 when no code has been stored yet.
        requestCode = prefs.getInt(timeStampKey, 0);
        // Location services fill in the transition, so on Android 12 and later it is marked mutable.
        pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        return pendingIntent;
    }

    public GeofenceRegistrar(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        Logger.log(Logger.LogLevel.VERBOSE, "NV-FGD", "!!!!!", 0);
        // Kick off the process of building a GoogleApiClient and requesting the LocationServices
        // API.
        if (apiClient == null) {
            // Callbacks come back to this object: onConnected starts registration, and a failed
            // connection is only logged.
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // connect() only starts the connection; the outcome arrives through onConnected or
        // onConnectionFailed.
        apiClient.connect();
        Logger.log(Logger.LogLevel.INFO, "NV-FGD", "GoogleApiClient connected..", 0);

    }

    private void removeGeofences() {
        Logger.log(Logger.LogLevel.INFO, "NV-FGD", "Removed previous Geofence(s)", 0);

        // Set before the call so the result delivered to onResult is logged as a removal.
        removing = true;
        try {
            // The cached or stored-code PendingIntent matches the one earlier adds used, which is
            // what lets their geofences be removed.
            LocationServices.GeofencingApi.removeGeofences(apiClient,
                    getGeofencePendingIntent()).setResultCallback(this);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error9 = " + e, 1);
        }
    }

    private void registerGeofences() {
        // Runs off the calling thread, so onConnected returns before any file is read or geofence
        // added.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils nvUtils = AppUtils.getInstance(context);
                    // With no stored bid the file read is nv_geofence_0.txt.
                    int bid = prefs.getInt("bid", 0);

                    // Its must for register new location, this will be removed all previously registered locations.
                    removeGeofences();

                    // Removal was already requested, so even when the file yields null the old
                    // geofences are cleared once that removal succeeds.
                    JSONArray notificationArray = nvUtils.readJsonArrayFile(context, "nv_geofence_" + bid + ".txt", 1);
                    if (notificationArray == null)
                        return;
                    for (int i = 0; i < notificationArray.length(); i++) {
                        String gnid = null;
                        double geo_lattitude = 0;
                        double geo_longitude = 0;
                        float geo_radius = 0;

                        try {
                            // A missing nid leaves gnid null, so the request ID becomes null-nv-
                            // followed by the index.
                            gnid = notificationArray.getJSONObject(i).getString("nid");
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error1 = " + e, 0);
                        }
                        try {
                            String temp = notificationArray.getJSONObject(i).getString("geo_lattitude");
                            // An empty value becomes 0; a missing or unparseable one also stays 0,
                            // which the check below treats as absent.
                            if (temp.equals(""))
                                temp = "0";
                            geo_lattitude = Double.parseDouble(temp);
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error2 = " + e, 0);
                        }
                        try {
                            String temp = notificationArray.getJSONObject(i).getString("geo_longitude");
                            if (temp.equals(""))
                                temp = "0";
                            geo_longitude = Double.parseDouble(temp);
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error3 = " + e, 0);
                        }
                        try {
                            String temp = notificationArray.getJSONObject(i).getString("geo_radius");
                            // An empty radius defaults to 200 metres; a missing or unparseable one
                            // stays 0.
                            if (temp.equals(""))
                                temp = "200";
                            geo_radius = Float.parseFloat(temp);
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error4 = " + e, 0);
                        }
                        try {
                            geoAction = Integer.parseInt(notificationArray.getJSONObject(i).getString("geo_action"));
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error5 = " + e, 0);
                        }
                        // A coordinate of exactly 0 drops the entry, since it cannot be told apart
                        // from a missing one.
                        if (geo_lattitude != 0 && geo_longitude != 0) {
                            // Build a geofence object.
                            gnid = gnid + "-nv-" + i;
                            Geofence.Builder geofenceBuilder = new Geofence.Builder()
                                    .setRequestId(gnid)
                                    .setCircularRegion(geo_lattitude, geo_longitude, geo_radius)
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE);
                            // Any other action leaves the transition types unset. If build throws,
                            // geofence stays null and the entry is skipped.
                            if (geoAction == 0)
                                geofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                            else if (geoAction == 1)
                                geofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);

                            Geofence geofence = null;
                            try {
                                geofence = geofenceBuilder.build();
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error6 = " + e, 0);
                            }
                            if (geofence == null)
                                continue;
                            try {
                                // A fresh list each time, so every addGeofences call carries
                                // exactly this one geofence.
                                geofences = new ArrayList<>();
                                geofences.add(geofence);
                                Logger.log(Logger.LogLevel.VERBOSE, "NV-FGD", "mGeofenceList!!! = " + geofences, 0);
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error8 = " + e, 0);
                            }

                        /* Registers handler to be notified of geofence transitions.
                         * The result of this pending intent is returned via a PendingResult, which
                         * is how we learn about whether the registration succeeded.
                         */
                            if (SessionUtils.PermissionChecker.checkFineLocationPermission(context) != PackageManager.PERMISSION_GRANTED)
                                return;
                            if (firstRun) {
                                firstRun = false;
                                removing = false;
                                // Millis cast to int wrap around and can be negative. The
                                // PendingIntent removeGeofences built from the previously stored
                                // code is dropped, so the adds use this new code, the one the
                                // next removal reads.
                                requestCode = (int) System.currentTimeMillis();
                                // apply() writes to disk asynchronously but updates the in-memory
                                // value at once, so getGeofencePendingIntent below reads the new
                                // code.
                                prefsEditor = prefs.edit();
                                prefsEditor.putInt(timeStampKey, requestCode);
                                prefsEditor.apply();
                                pendingIntent = null;
                            }
                            // Initial triggers come from this entry's geoAction, and every add
                            // shares the one PendingIntent, so all transitions reach the same
                            // service.
                            LocationServices.GeofencingApi.addGeofences(
                                    apiClient,
                                    buildGeofencingRequest(geofences, geoAction),
                                    getGeofencePendingIntent()
                            ).setResultCallback(GeofenceRegistrar.this); // Result processed in onResult().
                        }
                    }
                } catch (Exception e) {
                    // Any other failure, including one while reading the file, ends the remaining
                    // loop.
                    Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Error7 = " + e, 0);
                }
            }
        }).start();
    }

    /**
     * Called once the GoogleApiClient is connected; registers the geofences.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("ApiClient", " Connected");
        registerGeofences();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Other causes are ignored, and nothing here reconnects the client.
        if (cause == CAUSE_SERVICE_DISCONNECTED) {
            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "GPS Error: Disconnected\nPlease reconnect", 0);
        } else if (cause == CAUSE_NETWORK_LOST)
            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Network Error: Disconnected\nPlease reconnect", 0);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // No resolution is attempted; the failure is only logged, and onConnected never runs to
        // register geofences.
        if (!connectionResult.isSuccess())
            Logger.log(Logger.LogLevel.ERROR, "NV-FGD", "Connection Failed: No connections available.", 0);
    }

    /**
     * Removal and add results share this path, so the message depends on removing as it stands
     * when the result arrives; failures pass 0 as the last logging argument for removals and 1 for
     * adds.
     */
    public void handleStatus(@NonNull Status status) {
        if (status.getStatus().isSuccess()) {
            if (removing)
                Logger.log(Logger.LogLevel.INFO, "NV-FGD", "Status: Successfully Removed Geofence intents", 0);
            else
                Logger.log(Logger.LogLevel.INFO, "NV-FGD", "Status: Now monitoring Geofence(s).", 0);
        } else {
            if (removing)
                Logger.log(Logger.LogLevel.INFO, "NV-FGD", " Status = " + status, 0);
            else
                Logger.log(Logger.LogLevel.INFO, "NV-FGD", " Status = " + status, 1);

        }
    }

    @Override
    public void onResult(@NonNull Status status) {
        // Results of removeGeofences and of every addGeofences call arrive here.
        handleStatus(status);
    }
}
