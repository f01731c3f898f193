/*
 * Registers this device's Firebase instance-ID token with the push server. register checks the
 * stored sender ID and push flag, requests the token asynchronously, and in the callback picks a
 * token for the token field and starts a RegisterTask. That task reads account values from
 * preferences, sends a GET subscribe request and, when Authentication is "success", saves the
 * token under GCM_Registration_ID, the value the next callback compares against.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.welmetix.welmetix.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRegistrar {

    /**
     * Set by the Firebase callback and read by RegisterTask; null means there is nothing to send.
     */
    private String token = null;
    private SharedPreferences prefs;

    public TokenRegistrar(Context context, SharedPreferences prefs) {

        this.prefs = prefs;
    }

    public void register(Boolean tokenForUserID) {

        String senderID = prefs.getString("senderID", null);
        String pushActive = prefs.getString("nvPushActive", null);

        // Push counts as active when nvPushActive is set and not "0"; if either value is missing
        // Firebase is not asked and nothing is logged.
        if (senderID != null && pushActive != null && !pushActive.equals("0") ) {

            try
            {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Retrieving TOKEN Failed." + task.getException(), 1, new JSONObject());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        // An empty token, "BLACKLISTED" in any letter case, or the text "null" is
                        // only logged and nothing is sent.
                        if (token != null && !token.equals("") && !token.equalsIgnoreCase("BLACKLISTED") && !token.equals("null")) {
                            Logger.log(Logger.LogLevel.INFO, "NV-SRIA", "NV_FCM Token : " + token, 1);

                            String previousToken = prefs.getString("GCM_Registration_ID", "");
                            // Example: stored "A", new "B" sends "B"; stored "B", new "B" sends
                            // "B" only when tokenForUserID is true, otherwise the field is left as
                            // it was, so on a fresh instance the task finds it null and sends
                            // nothing.
                            if(!previousToken.equals(token)){
                                TokenRegistrar.this.token = token;
                            } else if(tokenForUserID) {
                                TokenRegistrar.this.token = previousToken;
                            }

                            // The task starts even when the field was not set; its own null check
                            // decides whether a request goes out.
                            RegisterTask registerTask = new RegisterTask();
                            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Logger.log(Logger.LogLevel.INFO, "NV-SRIA", "NV_FCM Token :: = " + token, 1);
                        }
                    }
                });
            }
            catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error1 = " + e, 1, new JSONObject());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class RegisterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try
            {
                int bid = prefs.getInt("bid", 0);
                String bidE = prefs.getString("bid_e", null);
                String userID = prefs.getString("userID", "");
                String clickID = prefs.getString("nv_anal_id", "");
                String mode = prefs.getString("mode", "");

                // Without bid, bid_e or a token the task only logs "incorrect parameter" and sends
                // nothing.
                if (bid != 0 && bidE != null && token != null) {

                    JSONObject jsonObject = null;

                    // device_id falls back to "" when ANDROID_ID has not been stored.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("push.welmetix.com")
                            .path("mobile/api/android_subscribe")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bidE)
                            .appendQueryParameter("device_id", prefs.getString("ANDROID_ID", ""))
                            .appendQueryParameter("userID", userID)
                            .appendQueryParameter("subscriptionId", token)
                            .appendQueryParameter("clickID", clickID + "")
                            .appendQueryParameter("mode", "" + mode);

                    Uri uri = builder.build();
                    URL url = new URL(uri.toString());

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* millis */);
                    conn.setConnectTimeout(15000 /* millis */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream stream = conn.getInputStream();

                    Reader reader = new InputStreamReader(stream, "UTF-8");
                    // SendToServer becomes true as soon as the server answers with a success
                    // status, before the body is read or its Authentication value is checked.
                    prefs.edit().putBoolean("SendToServer", true).apply();

                    StringBuilder responseStrBuilder = new StringBuilder();
                    char[] buff = new char[256];
                    int nRead;
                    while ((nRead = reader.read(buff)) != -1) {
                        responseStrBuilder.append(buff, 0, nRead);
                    }
                    jsonObject = new JSONObject(responseStrBuilder.toString());

                    String authentication = null;
                    try {
                        // A missing Authentication key makes getString throw, which is logged as
                        // Error2; only "success" stores the token, and nothing else is written on
                        // other values.
                        authentication = jsonObject.getString("Authentication");
                        if (authentication != null && authentication.equals("success")) {
                            prefs.edit().putString("GCM_Registration_ID", token).apply();
                        }
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error2 = " + e, 0);
                    }

                } else {
                    Log.i("SendRegIDAsync", "incorrect parameter");
                }
            } catch (IOException e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error3 = " + e, 0);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error4 = " + e, 0);
            }
            return null;
        }
    }
}
