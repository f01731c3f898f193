/*
 * Turns geofence enter and exit events into local notifications built from payloads stored in a
 * per-bid JSON file. onHandleIntent checks a time-based block in shared preferences, waits for the
 * payload file, maps each triggering geofence's request id to a nid, and skips nids recorded
 * within the last two hours before passing the matching payload to processPayload. processPayload
 * picks a standard, rich or carousel layout; the rich and carousel paths download an image on an
 * AsyncTask and then call buildAndShowNotification, which wires the tap and button intents and
 * posts the notification. Each processed nid is saved with its time as a JSON array under prefKey,
 * and a view is reported on a separate thread. The type, tag and crouselArray fields carry state
 * from processPayload and storeCarouselData into the later, asynchronous build step.
 */
package com.welmetix.welmetix.geofence;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.BitmapCodec;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.OpenUrlService;
import com.welmetix.welmetix.push.PushNotificationBuilder;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.utils.DateUtils;
import com.welmetix.welmetix.utils.ResourceHelper;

import push.registration.token.store.RegistrationTokenStore;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, onHandleIntent runs on a worker thread, one intent at a time; the image
 * tasks and the stats thread it starts keep running after it returns and read this instance's
 * fields.
 */
public class GeofenceTransitionsIntentService extends IntentService {
	/**
	 * Read from preferences under "bid" on each intent (0 when unset) and used only to name the
	 * payload file.
	 */
	int bid;
	String geoFileName;
	/**
	 * Set by processPayload and read again by buildAndShowNotification to detect a carousel ("3");
	 * since that read can happen later, when an AsyncTask finishes, the field must still hold the
	 * value of the payload that started the task.
	 */
	String type = null;
	/**
	 * Set from the payload's "tag" in processPayload and read by buildAndShowNotification and
	 * LargeIconTask, which post under this tag when it is non-empty.
	 */
	String tag;
	/**
	 * Payload array parsed from geoFileName; it stays null while the file is missing or cannot be
	 * parsed.
	 */
	JSONArray fileArray = null;
	/**
	 * Carousel items rebuilt by storeCarouselData; buildAndShowNotification takes a carousel's tap
	 * target and URL from item 0's "k" and "v".
	 */
	JSONArray crouselArray = new JSONArray();
	/**
	 * Request ids of the geofences that fired in the current event, in the order the event lists
	 * them.
	 */
	ArrayList<String> triggeredRequestIds;
	/**
	 * Set to this service at the start of each intent; checkNidRestricted logs through it.
	 */
	Context appContext;

	/**
	 * Working copy of the nid/time records that processPayload saves under prefKey.
	 */
	JSONArray storedNidsArray;
	/**
	 * Preference key for a JSON array of {"nv_nid", "nv_time"} objects, with nv_time in epoch
	 * milliseconds; processPayload appends to it and checkNidRestricted prunes and reads it.
	 */
	String prefKey = "nv_GeofenceNidAndTime";
	/**
	 * Shared by processPayload and checkNidRestricted, each of which reassigns prefs and editor
	 * before using them.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

    /**
     * Result of isPushAllowed for the current intent; when false, no payload file is read and
     * nothing is shown.
     */
    Boolean isAllowed;

	/**
	 * Every preference read and write in this service goes to this one private file; sendViewStats
	 * opens the same file directly by name.
	 */
	private SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
	}

	/**
	 * Extra fields attached to log calls; recreated per intent and filled with the nid and payload
	 * as they are processed, so in a multi-geofence event later entries overwrite earlier ones.
	 */
	JSONObject logExtras;

	/**
	 * The name passed to super names the IntentService's worker thread.
	 */
	public GeofenceTransitionsIntentService() {
		super("GeofenceTransitionsIntentService");
	}

	/**
	 * Only enter and exit transitions are acted on; a null event, an event with an error, a dwell
	 * transition or a false isPushAllowed ends the handler without showing anything.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		this.appContext = this;
		Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "InGeoService!!!!!",0);

		// This local prefs shadows the field of the same name; the file name is rebuilt on each
		// intent, e.g. bid 7 gives "nv_geofence_7.txt", and an unset bid gives
		// "nv_geofence_0.txt".
		SharedPreferences prefs = getPrefs(this);
		bid = prefs.getInt("bid", 0);
		geoFileName = "nv_geofence_" + bid + ".txt";
		logExtras = new JSONObject();

		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

		if (geofencingEvent != null) {

			if (geofencingEvent.hasError()) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "////---------Geofence Error--------////", 1, logExtras);
				return;
			}

			int geofenceTransition = geofencingEvent.getGeofenceTransition();

			// Test that the reported transition was of interest.
			if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
					geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

				// Checked once per event and before the file wait, so a running block window skips
				// the file read entirely.
				isAllowed = isPushAllowed();

				if (isAllowed){

					// Polls for the payload file up to 20 times, one second apart, so a missing or
					// unparsable file delays the handler by about 20 seconds before it gives up;
					// the sleep also runs after the last failed attempt, and an interrupt only
					// cuts one sleep short.
					for (int i = 0; i < 20; i++) {
						fileArray = readGeoFile(geoFileName);
						if (fileArray != null) {
							Logger.log(this, Logger.LogLevel.VERBOSE, "NV-GTIS", "Data fetched from file.", 0);
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error1 = " + e, 0);
						}
					}

					// Here the data fetched from file is stored in an array.
					if (fileArray != null) {

						// Every triggering geofence is handled, so one event can produce several
						// notifications, one per distinct nid.
						List<Geofence> tempList = geofencingEvent.getTriggeringGeofences();
						triggeredRequestIds = new ArrayList<>();
						for (Geofence geofence : tempList) {
							triggeredRequestIds.add(geofence.getRequestId());
						}

						for (int index = 0; index < triggeredRequestIds.size(); index++) {

							String nidFromIntent, requestId;

							requestId = triggeredRequestIds.get(index);
							// Request ids are expected in the form "<nid>-<rest>"; the nid is
							// everything before the first hyphen, e.g. "1024-store-7" gives
							// "1024".
							nidFromIntent = requestId.substring(0, requestId.indexOf("-"));
							try {
								logExtras.put("Geo-PUSH-NID", nidFromIntent);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// A nid recorded less than two hours ago is skipped;
							// checkNidRestricted also drops an expired record, so processPayload
							// can record the nid afresh.
							Boolean isNidRestricted = checkNidRestricted(nidFromIntent);
							Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "NidRestricted = " + isNidRestricted, 0);

							if (!isNidRestricted) {

								// If is a part of array then perform required operation for stored data in file.
								for (int i = 0; i < fileArray.length(); i++) {

									JSONObject tempJsonObject = null;

									String nidFromFile = "";
									int action = -1;

									try {
										tempJsonObject = fileArray.getJSONObject(i);
									} catch (JSONException e) {
										Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error2 = " + e, 0);
									}

									try {
										nidFromFile = tempJsonObject.getString("nid");
									} catch (JSONException e) {
										Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error3 = " + e, 0);
									}

									try {
										action = tempJsonObject.getInt("geo_action");
									} catch (JSONException e) {
										Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error4 = " + e, 0);
									}

									try {
										// The match is a string comparison, so "07" in the file
										// does not match "7" from a request id.
										if (nidFromFile.equals(nidFromIntent)) {
											processPayload(tempJsonObject);
											// The payload is added to logExtras only after
											// processPayload returns, so log calls made during
											// processing do not carry it.
											logExtras.put("Geo-Payload", tempJsonObject);
											break;
										}
									} catch (Exception e) {
										Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error5 = " + e, 0);
									}
								}

							}
						}
					}

				}

			}
		}

	}

	/**
	 * Reads nid, sid, bigUrl and actionParams plus the shared type and tag fields, dispatches on
	 * type, then records the nid with the current time under prefKey and reports a view. Missing
	 * keys are logged and left null. A rich payload without bigUrl and a payload without type fall
	 * back to the standard layout; any type other than "1", "2" or "3" shows nothing, yet its nid
	 * is still recorded and reported.
	 */
	private void processPayload(JSONObject payload) {

		// Get notification ID
		String nid = null, sid = null, bigURL = null, actionParamsArray = null;

		try {
			actionParamsArray = payload.getString("actionParams");
		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error8 = " + e, 0);
		}

		try {
			type = payload.getString("type");
		} catch (JSONException e) {
			type = null;
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error9 = " + e, 0);
		}

		try {
			nid = payload.getString("nid");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error10 = " + e, 0);
		}

		try {
			sid = payload.getString("sid");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error11 = " + e, 0);
		}

		try {
			bigURL = payload.getString("bigUrl");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error12 = " + e, 0);
		}

		try {
			tag = payload.getString("tag");
		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error13 = " + e, 0);
		}

                /*
                 * Type "1" = Standard
                 * Type "2" = Rich
                 * type "3" = Carousel
                 * */

		if (type != null) {

			// A String switch compares with equals and has no default case here.
			switch (type) {
				case "1":
					buildAndShowNotification(this, payload, null, nid, sid, actionParamsArray);
					break;
				case "2":
					if (bigURL == null || bigURL.isEmpty()) {
						Logger.log(Logger.LogLevel.INFO,"NV-GTIS", "\"bigurl\" is NULL/EMpty. So, push will be shown as Standard.",2, logExtras);
						buildAndShowNotification(this, payload, null, nid, sid, actionParamsArray);
					} else
						showRichNotification(this, payload, nid, sid, actionParamsArray);
					break;
				case "3":
					// The carousel notification appears later, after its picture download
					// finishes.
					storeCarouselData(this, payload);
					break;
			}

		}
		else{
			Logger.log(Logger.LogLevel.INFO,"NV-GTIS", "\"type\" is NULL. So, push will be shown as Standard.",2, logExtras);
			buildAndShowNotification(this, payload, null, nid, sid, actionParamsArray);
		}

		try{

			prefs = getPrefs(this);

			JSONObject tempObject = new JSONObject();
			String storedData = prefs.getString(prefKey,"");

			// An empty string, which is also the default when the key is absent, starts a new
			// array holding only this nid.
			if (storedData.equals("") || storedData == null || storedData.isEmpty()){
				storedNidsArray = new JSONArray();

				tempObject.put("nv_nid",nid);
				tempObject.put("nv_time",System.currentTimeMillis());

				storedNidsArray.put(tempObject);

				editor = prefs.edit();

				editor.putString(prefKey, storedNidsArray.toString());
				editor.apply();
			}
			else{
				boolean nidAlreadyPresent = false;
				String storedNid;
				storedNidsArray = new JSONArray(storedData);

				// An existing record keeps its original time, so processing the same nid again
				// does not extend its two-hour window.
				for (int i = 0; i < storedNidsArray.length(); i++){
					JSONObject storedObject = storedNidsArray.getJSONObject(i);
					storedNid = storedObject.getString("nv_nid");

					// If nid is already present -> do nothing.
					if (storedNid.equals(nid)){
						nidAlreadyPresent = true;
						break;
					}
				}

				// If nid is not present
				if (!nidAlreadyPresent){

					tempObject.put("nv_nid",nid);
					tempObject.put("nv_time",System.currentTimeMillis());

					storedNidsArray.put(tempObject);
				}

				// The array is written back even when it did not change.
				editor = prefs.edit();

				editor.putString(prefKey, storedNidsArray.toString());
				editor.apply();

			}
		}
		catch (Exception e){
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error14 = " + e, 0);
		}

		// The view report is sent even when no notification is built, for example for an unknown
		// type or a payload missing its title.
		sendViewStats(this, nid, sid);

	}

	/**
	 * Sends a GET to the stats endpoint on a new thread so the network call stays off the handler
	 * thread; nothing is sent unless "bid" is non-zero and "bid_e" is stored. Opening the input
	 * stream is what issues the request; the response body is ignored and failures are only
	 * logged, with no retry.
	 */
	private void sendViewStats(final Context context, final String nid, final String sid) {
		final SharedPreferences prefs = getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);

		new Thread() {
			public void run() {

				int bid = prefs.getInt("bid", 0);
                final String bid_e = prefs.getString("bid_e", null);
                String mode = prefs.getString("mode", "");
                String regId = RegistrationTokenStore.getRegistrationId(context);
                String userID = prefs.getString("userID", "");
                String path = "mobile/api/stats";

                if (bid != 0 && bid_e != null) {
                    HttpURLConnection conn = null;
                    try {
                        // Values are concatenated with "" so a null nid or registration id is sent
                        // as the text "null"; sid is appended only when it is present.
                        Uri.Builder builder = new Uri.Builder().scheme("https").authority("push.service.example").path(path)
                            .appendQueryParameter("bid", ("" + bid)).appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("device", "1").appendQueryParameter("type", "views")
                            .appendQueryParameter("notificationID", ("" + nid)).appendQueryParameter("subscriptionId", ("" + regId))
                            .appendQueryParameter("mode", ("" + mode)).appendQueryParameter("userID", userID);

                        if (sid != null) {
                            builder.appendQueryParameter("sid", ("" + sid));
                        }
                        URL url = new URL(builder.build().toString());
                        conn = (HttpURLConnection) url.openConnection();
                        // Connecting may wait 15 seconds and each read 10 seconds before an
                        // IOException ends the attempt.
                        conn.setReadTimeout(10000);
                        conn.setConnectTimeout(15000);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        conn.getInputStream();
                    } catch (IOException e) {
                        Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error23 = " + e, 0);
                    } catch (Exception e) {
                        Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error24 = " + e, 0);
                    }
                }
			}
		}.start();
	}

	/**
	 * Builds the big-picture style from title, summary and message, then hands off to
	 * RichPictureTask, which downloads bigUrl and calls buildAndShowNotification with or without
	 * the picture.
	 */
	private void showRichNotification(Context context, JSONObject payload, String nid, String sid, String actionParamsArray) {

		String title = null, bigUrl = null, summary = null, message = null;

		try {
			title = payload.getString("title");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error25 = " + e, 0);

		}

		try {
			bigUrl = payload.getString("bigUrl");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error26 = " + e, 0);

		}

		try {
			message = payload.getString("message");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error27 = " + e, 0);
		}

		try {
			summary = payload.getString("summary");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error28 = " + e, 0);

		}

		NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
		notiStyle.setBigContentTitle(title);

		// Above M (API 24 and later) message becomes the expanded summary; on M and earlier
		// summary is preferred and message is the fallback; empty values leave the summary text
		// unset.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			if (message != null && !message.isEmpty())
				notiStyle.setSummaryText(message + "");
		} else {
			if (summary != null && !summary.isEmpty())
				notiStyle.setSummaryText(summary + "");
			else if (message != null && !message.isEmpty())
				notiStyle.setSummaryText(message + "");
		}

		// execute runs the download on AsyncTask's background executor; the notification appears
		// only when onPostExecute runs.
		RichPictureTask richPictureTask = new RichPictureTask(notiStyle, context, payload, nid, sid, actionParamsArray);
		richPictureTask.execute(bigUrl);
		return;
	}

	/**
	 * Builds and posts one notification from a payload; a non-null notiStyle replaces the default
	 * big-text style. Every key is optional and logged when missing, but an empty message, title
	 * or target stops the service and posts nothing. The tap action and up to two buttons go
	 * either to TempActivity through a task stack (target "0") or to OpenUrlService as a service
	 * PendingIntent (targets "1" to "4"). The notification is posted under the payload nid parsed
	 * as an int, so the nid must be numeric.
	 */
	private void buildAndShowNotification(Context context, JSONObject payload, NotificationCompat.Style notiStyle, String nid, String sid, String actionParamsArray) {

		int notificationId;

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String message = null, summary = null, btnTargetOne = null, btnTargetTwo = null, actionExtra = null;

		try {
			message = payload.getString("message");
		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error30 = " + e, 0);
		}

		try {
			summary = payload.getString("summary");
		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error31 = " + e, 0);
		}

		try {
			btnTargetOne = payload.getString("btnTargetOne");
		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error32 = " + e, 0);
		}

		try {
			btnTargetTwo = payload.getString("btnTargetTwo");
		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error33 = " + e, 0);
		}

		try {
			actionExtra = payload.getString("actionExtra");
		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error34 = " + e, 0);
		}

		if (message == null)
			message = "";

		String title = null;
		try {
			title = payload.getString("title");
		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error35 = " + e, 0);
		}
		if (title == null)
			title = "";

		String largeIconUrl = null;

		try {
			largeIconUrl = payload.getString("icon");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error36 = " + e, 0);
		}

		String url = null;

		try {
			url = payload.getString("url");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error37 = " + e, 0);
		}
		if (url == null)
			url = "";

		String target = null;

		try {
			target = payload.getString("target");
		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error38 = " + e, 0);
		}
		if (target == null)
			target = "";

		if (message.equals("") || title.equals("") || target.equals(""))
			stopSelf();
		else {

			// Set notification ID
			notificationId = (int) System.currentTimeMillis();

			String btnTitleOne = null, btnUrlOne = null, btnTitleTwo = null, btnUrlTwo = null;

			try {
				btnTitleOne = payload.getString("btnTitleOne");
			} catch (JSONException e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error39 = " + e, 0);
			}

			try {
				btnUrlOne = payload.getString("btnUrlOne");
			} catch (JSONException e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error40 = " + e, 0);
			}

			try {
				btnTitleTwo = payload.getString("btnTitleTwo");
			} catch (JSONException e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error41 = " + e, 0);
			}

			try {
				btnUrlTwo = payload.getString("btnUrlTwo");
			} catch (JSONException e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error42 = " + e, 0);
			}

			// Vibration is opt-in: only setVib "1" enables it, and only while the ringer is in
			// vibrate mode; normal and silent modes add no vibration here.
			String nv_setVibration = "0";
			try {
				if (payload.has("setVib"))
					nv_setVibration = payload.getString("setVib");
			} catch (Exception e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error43 = " + e, 0);
			}

			// The style, icons and priority set below may be replaced later by notiStyle and the
			// SDK checks.
			NotificationCompat.Builder mBuilder = PushNotificationBuilder.getInstance().createNotificationBuilder("", context);

			// Create Notification
			mBuilder.setContentTitle(title).setContentText(message + "")
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(R.drawable.sm_push_logo)
					.setOnlyAlertOnce(true);

			if (summary != null && !summary.isEmpty())
				mBuilder.setSubText(summary + "");

			// Overrides the icon set above: devices before Lollipop get sm_push instead of
			// sm_push_logo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setSmallIcon(R.drawable.sm_push_logo);
			} else {
				mBuilder.setSmallIcon(R.drawable.sm_push);
			}

			if (Build.VERSION.SDK_INT >= 20) {
				mBuilder.setColor(getResources().getColor(R.color.push_small_icon_background));
			}

			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			switch (audio.getRingerMode()) {
				case AudioManager.RINGER_MODE_NORMAL:
					break;
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					if (nv_setVibration.equals("1")) {     //ENABLE VIBRATION IF THE VALUE OF SETVIB I.E. nv_setVibration = 1

						String nv_vibrationMode = "default";
						try {
							if (payload.has("vibMode")) {
								nv_vibrationMode = payload.getString("vibMode");

								if (nv_vibrationMode != null && !nv_vibrationMode.equals("null") && !nv_vibrationMode.equals("") && !nv_vibrationMode.isEmpty()) {
									// A vibMode such as "p(0,500,200,500)" is split on commas into
									// [0, 500, 200, 500], meaning wait 0 ms, vibrate 500, pause
									// 200, vibrate 500; values must be plain digits without
									// spaces, or parseLong throws and the catch below leaves the
									// notification with no vibration pattern.
									if (nv_vibrationMode.startsWith("p(")) {
										String patternValue = nv_vibrationMode.substring(nv_vibrationMode.indexOf("(") + 1, nv_vibrationMode.lastIndexOf(")"));
										String[] patternValue_list = patternValue.split(",");
										long[] values = new long[patternValue_list.length];

										for (int i = 0; i < patternValue_list.length; i++) {
											values[i] = Long.parseLong(patternValue_list[i]);
										}

										// Above M the device vibrates immediately through
										// Vibrator, once (repeat index -1), instead of attaching
										// the pattern to the notification; older versions get the
										// fixed five-step 1000 ms pattern.
										if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
											Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
											if (vibrator.hasVibrator()) {
												vibrator.vibrate(values, -1);
											}
										} else {
											long[] pattern = {1000, 1000, 1000, 1000, 1000};
											mBuilder.setVibrate(pattern);
										}
									} else {
										// A vibMode not starting with "p(", an empty or "null"
										// value, or no vibMode at all falls back to the same fixed
										// pattern.
										long[] pattern = {1000, 1000, 1000, 1000, 1000};
										mBuilder.setVibrate(pattern);
									}
								} else {
									long[] pattern = {1000, 1000, 1000, 1000, 1000};
									mBuilder.setVibrate(pattern);
								}
							} else {
								long[] pattern = {1000, 1000, 1000, 1000, 1000};
								mBuilder.setVibrate(pattern);
							}

						} catch (Exception e) {
							Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error44 = " + e, 0);
						}


					}
					break;
			}


			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// The default notification sound is set for every notification, whatever the ringer
			// mode.
			mBuilder.setSound(alarmSound);

			Intent nextIntent = null, prevIntent = null, resultIntent = null;

			try {
				// For a carousel, the next-page intent and the tap target come from carousel data
				// instead of the payload's own target and url; crouselArray must already hold the
				// items saved by storeCarouselData.
				if ("3".equals(type)) {
					nextIntent = new Intent(context, Class.forName("com.welmetix.welmetix.push.crousel.UpdateCrouselPN"));
					nextIntent.putExtra("nextId", 1);
					nextIntent.putExtra("notiID", notificationId);
					// UpdateCrouselPN redraws the page from these and posts it under the nid and tag.
					nextIntent.putExtra("type", type);
					nextIntent.putExtra("nid", nid);
					nextIntent.putExtra("tag", tag);
					nextIntent.putExtra("title", title);
					nextIntent.putExtra("message", message);

					target = crouselArray.getJSONObject(0).getString("k");
					url = crouselArray.getJSONObject(0).getString("v");
				}

				// Target "0" opens TempActivity with the URL as "NextActivity" and callToAction 0
				// for a tap on the body; the buttons below use 1 and 2.
				if (target.equals("0")) {

					try {
						resultIntent = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));

						resultIntent.putExtra("NextActivity", url);
						resultIntent.putExtra("actionParamsArray", actionParamsArray);
					} catch (Exception e) {
						Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error45 = " + e, 0);
					}

					try {
						resultIntent.putExtra("callToAction", 0);
					} catch (Exception e) {
						Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error46 = " + e, 0);
					}

					try {
						resultIntent.putExtra("nid", nid);
					} catch (Exception e) {
						Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error47 = " + e, 0);
					}

					try {
						resultIntent.putExtra("tag", tag);
					} catch (Exception e) {
						Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error48 = " + e, 0);
					}

					try {
						resultIntent.putExtra("actionExtra", actionExtra);
					} catch (Exception e) {
						Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error49 = " + e, 0);
					}

				}

				else if (target.equals("1") || target.equals("2") || target.equals("3") || target.equals("4")) {

					resultIntent = new Intent(context, OpenUrlService.class);
					resultIntent.putExtra("target", target);
					resultIntent.putExtra("url", url);

				}

				// nid, sid and tag are added after the branch so both target kinds carry them.
				if (nid != null)
					resultIntent.putExtra("nid", nid);
				if (sid != null)
					resultIntent.putExtra("sid", sid);

				try {
					resultIntent.putExtra("tag", tag);
				} catch (Exception e) {
					Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error50 = " + e, 0);
				}
			} catch (Exception e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error51 = " + e, 0);
			}


			// Separate TaskStackBuilders for the body and each button keep their intent stacks
			// apart.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			TaskStackBuilder buttonOne = TaskStackBuilder.create(context);
			TaskStackBuilder buttonTwo = TaskStackBuilder.create(context);

			PendingIntent resultPendingIntent;


			// Adds the intent that starts the specific activity to the top of the stack
			try {
				// Request codes come from the clock so notifications posted at different times get
				// distinct PendingIntents rather than reusing an earlier one's extras; activity
				// targets also pass FLAG_UPDATE_CURRENT.
				stackBuilder.addNextIntent(resultIntent);
				if (target.equals("0")) {
					resultPendingIntent = stackBuilder.getPendingIntent(
							(int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
				} else {
					resultPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), resultIntent, Constants.immutableFlag);
				}
				mBuilder.setContentIntent(resultPendingIntent);
			} catch (Exception e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error52 = " + e, 0);
			}

			// Carousel notifications always get two actions: the first ("previous" unless
			// btnTitleOne is set) has no intent, and the second ("next" unless btnTitleTwo is set)
			// starts UpdateCrouselPN as a service; the +1 keeps its request code apart from the
			// content intent created in the same millisecond.
			if ("3".equals(type)) {
				String titleOne = "previous", titleTwo = "next";

				if (btnTitleOne == null)
					titleOne = "previous";
				else
					titleOne = btnTitleOne;

				if (btnTitleTwo == null)
					titleTwo = "next";
				else
					titleTwo = btnTitleTwo;

				mBuilder.addAction(R.drawable.small, titleOne, null);
				PendingIntent pendIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, nextIntent, Constants.immutableFlag);
				mBuilder.addAction(R.drawable.small, titleTwo, pendIntent);
			} else {

				// A button is added only when its title and URL are both non-empty; a missing
				// btnTargetOne makes the equals call throw, and the catch below skips the button.
				if (btnTitleOne != null && btnUrlOne != null) {

					if (!btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()) {
						PendingIntent pendIntent = null;
						try {
							if (!btnTargetOne.equals("0")) {

								prevIntent = new Intent(context, OpenUrlService.class);

								prevIntent.putExtra("target", btnTargetOne);
								prevIntent.putExtra("url", btnUrlOne);

								if (nid != null)
									prevIntent.putExtra("nid", nid);

								if (sid != null)
									prevIntent.putExtra("sid", sid);

								if (tag != null)
									prevIntent.putExtra("tag", tag);

								pendIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), prevIntent, Constants.immutableFlag);
							} else {
								try {
									prevIntent = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));

									prevIntent.putExtra("NextActivity", btnUrlOne);
									prevIntent.putExtra("actionParamsArray", actionParamsArray);

									try {
										prevIntent.putExtra("callToAction", 1);
									} catch (Exception e) {
										Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error53 = " + e, 0);
									}

									try {
										prevIntent.putExtra("actionExtra", actionExtra);
									} catch (Exception e) {
										Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error54 = " + e, 0);
									}

									if (nid != null)
										prevIntent.putExtra("nid", nid);

									if (tag != null)
										prevIntent.putExtra("tag", tag);

									if (sid != null)
										prevIntent.putExtra("sid", sid);

									buttonOne.addNextIntent(prevIntent);
									pendIntent = buttonOne.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
								} catch (Exception e) {
									Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error55 = " + e, 0);
								}
							}

							mBuilder.addAction(0, btnTitleOne, pendIntent);
						} catch (Exception e) {
							Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error56 = " + e, 0);
						}
					}
				}

				// Same rules as the first button, with callToAction 2; nextIntent is reused as a
				// plain variable because no carousel intent exists on this path.
				if (btnTitleTwo != null && btnUrlTwo != null) {

					if (!btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()) {
						PendingIntent pendIntent = null;
						try {
							if (!btnTargetTwo.equals("0")) {
								nextIntent = new Intent(context, OpenUrlService.class);

								nextIntent.putExtra("target", btnTargetTwo);
								nextIntent.putExtra("url", btnUrlTwo);

								if (nid != null)
									nextIntent.putExtra("nid", nid);
								if (tag != null)
									nextIntent.putExtra("tag", tag);
								if (sid != null)
									nextIntent.putExtra("sid", sid);

								pendIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), nextIntent, Constants.immutableFlag);
							} else {
								try {
									nextIntent = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));

									nextIntent.putExtra("NextActivity", btnUrlTwo);
									nextIntent.putExtra("actionParamsArray", actionParamsArray);
								} catch (Exception e) {
									Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error57 = " + e, 0);
								}

								try {
									nextIntent.putExtra("callToAction", 2);
								} catch (Exception e) {
									Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error58 = " + e, 0);
								}

								try {
									nextIntent.putExtra("actionExtra", actionExtra);
								} catch (Exception e) {
									Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error59 = " + e, 0);
								}

								if (nid != null)
									nextIntent.putExtra("nid", nid);

								if (tag != null)
									nextIntent.putExtra("tag", tag);

								if (sid != null)
									nextIntent.putExtra("sid", sid);


								buttonTwo.addNextIntent(nextIntent);
								pendIntent = buttonTwo.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
							}

							mBuilder.addAction(0, btnTitleTwo, pendIntent);
						} catch (Exception e) {
							Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error60 = " + e, 0);
						}
					}
				}
			}

			// Applied after the big-text style, so a rich picture style wins.
			if (notiStyle != null)
				mBuilder.setStyle(notiStyle);

			// With no "icon" key the app icon is used and the notification is posted at once;
			// otherwise LargeIconTask downloads the icon and posts when it finishes.
			if (largeIconUrl == null) {
				ResourceHelper resourceHelper = ResourceHelper.getInstance(context);

				Bitmap imgBitmap = resourceHelper.getAppIcon(context.getPackageManager(), context.getPackageName());

				mBuilder.setLargeIcon(imgBitmap);

				// With a non-empty tag the pair (tag, nid) identifies the notification, so a later
				// payload with the same nid and tag replaces this one.
				if((tag == null || tag.equals("") || tag.isEmpty()) )
					mNotificationManager.notify(Integer.parseInt(nid), mBuilder.build());
				else
					mNotificationManager.notify(tag, Integer.parseInt(nid), mBuilder.build());

			} else {
				LargeIconTask largeIconTask = new LargeIconTask(mBuilder, mNotificationManager, Integer.parseInt(nid));
				largeIconTask.execute(largeIconUrl);
			}
		}
	}

	/**
	 * Replaces each carousel item in place with {k, v, d}, where d is encoded by BitmapCodec; the
	 * first item also carries the action params as "actnPrmsAry". The rebuilt array is written to
	 * its own file per nid, "crousel_file_custom_<nid>.txt", leaving geoFileName (the file
	 * onHandleIntent reads payloads from) untouched. The "next" intent built here carries the nid,
	 * so UpdateCrouselPN reads that file; these items have no "imageName", so its pages show none.
	 */
	public void storeCarouselData(Context context, JSONObject payload) {

		String k, v, d, title = null, message = null, url = null, nid = null, sid = null, actionParamsArray = null;
		JSONObject tempObj;

		try {
			// Overwrites the shared crouselArray, which buildAndShowNotification reads later for
			// item 0's tap target.
			crouselArray = new JSONArray(payload.getString("crousel"));
			try {
				// The picture URL is item 0's raw "d", read before the loop below replaces that
				// item with its encoded form.
				url = crouselArray.getJSONObject(0).getString("d");
			} catch (JSONException e) {

				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error15 = " + e, 0);
			}

			try {
				actionParamsArray = payload.getString("actionParams");
			} catch (Exception e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error16 = " + e, 0);
			}

			for (int i = 0; i < crouselArray.length(); i++) {
				try {
					tempObj = new JSONObject();

					// Only item 0 carries the action params.
					if (i == 0)
						tempObj.put("actnPrmsAry", actionParamsArray);

					k = crouselArray.getJSONObject(i).getString("k");
					v = crouselArray.getJSONObject(i).getString("v");
					d = BitmapCodec.encode(crouselArray.getJSONObject(i).getString("d"));

					tempObj.put("k", k);
					tempObj.put("v", v);
					tempObj.put("d", d);

					// An item missing "k", "v" or "d" throws before this put, so it stays in the
					// array in its original form.
					crouselArray.put(i, tempObj);
				} catch (Exception e) {
					Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error17 = " + e, 0);
				}
			}

			String fileData = crouselArray.toString();
			AppUtils util = AppUtils.getInstance(context);

			// optString gives "" when the payload has no nid, so the file would be
			// "crousel_file_custom_.txt".
			util.writeFile("crousel_file_custom_" + payload.optString("nid") + ".txt", fileData);

			try {
				title = payload.getString("title");
			} catch (Exception e) {

				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error18 = " + e, 0);
			}
			try {
				message = payload.getString("message");
			} catch (Exception e) {

				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error19 = " + e, 0);
			}
			try {
				nid = payload.getString("nid");
			} catch (Exception e) {

				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error20 = " + e, 0);
			}
			try {
				sid = payload.getString("sid");
			} catch (Exception e) {

				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error21 = " + e, 0);
			}

			NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
			notiStyle.setBigContentTitle(title);
			notiStyle.setSummaryText(message);

			// When the download finishes, buildAndShowNotification runs with type still "3", so
			// the carousel branch is used whether or not a picture was decoded.
			RichPictureTask richPictureTask = new RichPictureTask(notiStyle, context, payload, nid, sid, actionParamsArray);
			richPictureTask.execute(url);
		} catch (Exception e) {

			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error22 = " + e, 0);
		}
	}

	/**
	 * Downloads the picture off the main thread and always ends in buildAndShowNotification, with
	 * the big-picture style when a bitmap decodes and the standard style otherwise. It keeps the
	 * payload and ids it was created with, but buildAndShowNotification still reads the service's
	 * type, tag and crouselArray fields at that later time.
	 */
	@SuppressLint("StaticFieldLeak")
	public class RichPictureTask extends AsyncTask<String, Void, Bitmap> {

		NotificationCompat.BigPictureStyle style;
		Context context;
		JSONObject payload;
		String nid, sid, actionParams;

		public RichPictureTask(NotificationCompat.BigPictureStyle notiStyle, Context context, JSONObject payload, String nid, String sid, String actionParamsArray) {
			this.style = notiStyle;
			this.context = context;
			this.payload = payload;
			this.nid = nid;
			this.sid = sid;
			this.actionParams = actionParamsArray;
		}

		protected Bitmap doInBackground(String... urls) {
			InputStream in = null;
			Bitmap imgBitmap = null;

			// Only urls[0] is used; a malformed or unreachable URL is logged and the stream stays
			// null.
			try {
				in = new URL(urls[0]).openStream();
			} catch (IOException e) {
				Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error29 = " + e, 0,logExtras);
			}
			imgBitmap = BitmapFactory.decodeStream(in);
			return imgBitmap;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {
				style.bigPicture(result);
				buildAndShowNotification(context, payload, style, nid, sid, actionParams);
			}
			else {
				Logger.log(Logger.LogLevel.INFO,"NV-GTIS", "Downloaded Rich bitmap is NULL. So, push will be shown as Standard.",0, logExtras);
				buildAndShowNotification(context, payload, null, nid, sid, actionParams);
			}
		}
	}

	/**
	 * Downloads the large icon, then posts the already-built notification under notiId; tag is
	 * read from the service field when onPostExecute runs, not when the task was created. A failed
	 * download still posts the notification, with a null large icon.
	 */
	@SuppressLint("StaticFieldLeak")
    public class LargeIconTask extends AsyncTask<String, Void, Bitmap> {

		InputStream in = null;
		Bitmap imgBitmap = null;
		NotificationCompat.Builder builder;
		NotificationManager notificationManager;
		int notiId;

		public LargeIconTask(NotificationCompat.Builder mBuilder, NotificationManager notificationManager, int notiID) {
			this.builder = mBuilder;
			this.notificationManager = notificationManager;
			this.notiId = notiID;

		}

		protected Bitmap doInBackground(String... urls) {
			try {
				in = new URL(urls[0]).openStream();
				imgBitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error61 = " + e, 0,logExtras);
			}
			return imgBitmap;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			try {
				builder.setLargeIcon(result);
				if (tag != null && !tag.equals("") && !tag.isEmpty())
					notificationManager.notify(tag, notiId, builder.build());
				else
					notificationManager.notify(notiId, builder.build());
			} catch (Exception e) {
				Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error62 = " + e, 0);
			}
		}
	}

	/**
	 * Reads an app-private file and parses it as a single JSON array, joining its lines without
	 * separators; any failure, including a missing file or invalid JSON, is logged and returns
	 * null, which onHandleIntent treats as not ready yet and retries.
	 */
	public JSONArray readGeoFile(String filename) {
		JSONArray json = null;

		String ret = "";

		try {
			InputStream inputStream = openFileInput(filename);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();

				json = new JSONArray(ret);
			}
		} catch (FileNotFoundException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error63 = " + e, 0);

		} catch (IOException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error64 = " + e, 0);

		} catch (JSONException e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error65 = " + e, 0);

		} catch (Exception e) {
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error66 = " + e, 0);

		}
		catch (StackOverflowError e){
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error67 = " + e, 0);
		}
		catch (Throwable e){
			Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error68 = " + e, 0);
		}
		return json;
	}

	/**
	 * Returns false only during a block window: a stored event date exists,
	 * nv_blockGeofencePushForHours holds a positive value, and fewer minutes than that value have
	 * passed since the date. No stored date, a missing or non-positive block value, or an
	 * unparsable date all allow the push.
	 */
	@SuppressLint("SimpleDateFormat")
	public Boolean isPushAllowed(){

		String EventStoredLastDate;
		Long remainingTime;
		SharedPreferences prefs;

		prefs = getPrefs(this);

		EventStoredLastDate = prefs.getString("nv_GeoTransactionalEventStoredDate","");
		Logger.log(this, Logger.LogLevel.INFO,"NV-GTIS", "EventStoredLastDate = " + EventStoredLastDate,2);

		if (!(EventStoredLastDate != null && !EventStoredLastDate.isEmpty())) {
			return true;
		}

		else {
			if (prefs.contains("nv_blockGeofencePushForHours")) {
				long blockGeoPushForMin = prefs.getLong("nv_blockGeofencePushForHours", 0);

				Logger.log(this, Logger.LogLevel.INFO,"NV-GTIS", "Geo Push blocked for " + blockGeoPushForMin + " hrs.",0);
				if (blockGeoPushForMin > 0) {
					// The pattern is detected from the stored string, and the current time is
					// formatted and reparsed with the same pattern so both dates share its
					// precision; if the pattern holds only a date, both resolve to midnight and
					// the difference moves in steps of 1440 minutes.
					String datePattern = DateUtils.detectDateFormat(EventStoredLastDate);
					Logger.log(this, Logger.LogLevel.INFO,"NV-GTIS", "Geo-DateFormat-Style = " + datePattern,0);

					try {
						Calendar calendar = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat(datePattern);
						String CurrentDate = df.format(calendar.getTime());

						Date parsedStoredDate = df.parse(EventStoredLastDate);
						Date parsedCurrentDate = df.parse(CurrentDate);

						long difference = (parsedCurrentDate.getTime() - parsedStoredDate.getTime());
						long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
						Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "difference = " + difference +
								"     minDiff = " + minutes, 2);

						// The block value is compared with elapsed minutes: with 180 stored and an
						// event date 90 minutes old, 90 < 180, so push is blocked with 90 minutes
						// left.
						if (minutes >= blockGeoPushForMin)
							return true;
						else {
							remainingTime = blockGeoPushForMin - minutes; // In Minutes

							String timeUnit = " min(s)"; //Default time unit -> minutes

							// Remaining time above 60 minutes is logged in whole hours by integer
							// division, e.g. 90 becomes 1 hour(s); exactly 60 stays 60 min(s).
							if (remainingTime > 60) {
								timeUnit = " hour(s)"; //Time Unit -> hours
								remainingTime = remainingTime / 60L; //Converting remaining minutes to hrs
							}
							Logger.log(this, Logger.LogLevel.INFO,"NV-GTIS", "Geofence push has been stopped for "
											+ blockGeoPushForMin/60L + " hour(s). It will be resumed in " + remainingTime + timeUnit,1);
							return false;
						}
					}
					catch (ParseException e){
						Logger.log(this, Logger.LogLevel.ERROR,"NV-GTIS","Error69 = " + e,0);
						return true;  // in case of exception - PUSH ALLOWED
					}

				} else {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Returns true when the records under prefKey hold this nid with a time less than two hours
	 * (7,200,000 ms) old. It also rewrites the records: entries for other nids and an unexpired
	 * entry for this nid are kept, while expired entries for this nid are dropped. With no stored
	 * data it returns false and writes nothing.
	 */
	private Boolean checkNidRestricted(String nidFromIntent) {

		prefs = getPrefs(this);
		String storedData = prefs.getString(prefKey,"");
		Boolean isNidRestricted = false;
		JSONArray keptEntries = new JSONArray();

		if (!(storedData.isEmpty() || storedData.equals(""))) {
			String storedNid = "";
			int i;
			try {
				JSONArray tmpNidsArray = new JSONArray(storedData);
				JSONObject tmp;
				for (i = 0; i < tmpNidsArray.length(); i++) {
					tmp = tmpNidsArray.getJSONObject(i);
					// Entries are compared by nid string; if several match, the last one decides
					// the result.
					storedNid = tmp.getString("nv_nid");

					//if nid already exist
					if (storedNid.equals(nidFromIntent)) {
						long storedTime = tmp.getLong("nv_time");
						long tmpFor2hr;
						// Worked case: stored at T and checked at T+90 min, the window ends
						// 1,800,000 ms ahead, so the nid is restricted and the log shows 1,800,000
						// / 1000 / 60 = 30 minutes; at T+120 min or later the entry has expired
						// and is not kept.
						if ((storedTime + 7200000) <= System.currentTimeMillis()) {
							isNidRestricted = false;
						} else {
							isNidRestricted = true;
							keptEntries.put(tmp);
							try{
								tmpFor2hr = (storedTime + 7200000) - System.currentTimeMillis();
								tmpFor2hr = tmpFor2hr / 1000;
								tmpFor2hr = tmpFor2hr/60;
								Logger.log(appContext,Logger.LogLevel.INFO,"NV-GTIS", "Push will resume after " + tmpFor2hr + " minutes",1);
							}
							catch (Exception e){
								Logger.log(this,Logger.LogLevel.ERROR,"NV-GTIS","Error6 = " + e,0);
							}
							Logger.log(appContext, Logger.LogLevel.VERBOSE, "NV-GTIS", "Geofence ---> 2hr check activated.",0);
						}
					}
					else {
						keptEntries.put(tmp);
					}
				}
			} catch (JSONException e) {
				Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error7 = " + e, 0);
			}

			// The filtered array replaces the stored records even when nothing was removed,
			// clearing an expired entry before processPayload may add a fresh one.
			editor = prefs.edit();
			editor.putString(prefKey, keptEntries.toString());
			editor.apply();
		}
		return isNidRestricted;
	}
}
