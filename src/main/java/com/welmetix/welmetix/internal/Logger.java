/*
 * All overloads fill in null for the missing context or payload and end in the six-argument log.
 * That method resolves an application context, drops verbose messages for non-debuggable apps and
 * writes to the Android log. For qualifying errors it also builds a JSON record and starts a
 * LogUploader.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.network.LogUploader;

import org.json.JSONObject;

/**
 * The library's log. Every call writes to the Android log; the int says how far it goes:
 * 0 = the Android log only, 1 = also sent to the back end (LogUploader) when the level is ERROR
 * and the settings' logs switch (pref IsStopServerLogs) is "0", 2 = verbose, written only when
 * the host app is debuggable. The JSONObject, where given, rides along with an upload. Never
 * throws.
 */
public class Logger {
    public enum LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

    /**
     * Values for the last int argument of log.
     */
    public static final int LOCAL = 0, SERVER = 1, VERBOSE = 2;

    public static void log(LogLevel level, String tag, String msg, int type) {
        log(null, level, tag, msg, type, null);
    }

    public static void log(Context context, LogLevel level, String tag, String msg, int type) {
        log(context, level, tag, msg, type, null);
    }

    public static void log(LogLevel level, String tag, String msg, int type, JSONObject payload) {
        log(null, level, tag, msg, type, payload);
    }

    public static void log(Context context, LogLevel level, String tag, String msg, int type, JSONObject payload) {
        try {
            // Falls back to the library's stored context. app may still be null, which only stops
            // verbose logging and uploads.
            Context app = context != null ? context.getApplicationContext() : WelmeTixCore.getAppContext();
            // With no context, a verbose message cannot check the debuggable flag and is dropped.
            if (type == VERBOSE && (app == null
                    || (app.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0)) {
                return;
            }
            String text = msg == null ? "null" : msg;
            switch (level) {
                case VERBOSE: Log.v(tag, text); break;
                case DEBUG: Log.d(tag, text); break;
                case INFO: Log.i(tag, text); break;
                case WARN: Log.w(tag, text); break;
                // ERROR and any other level go to Log.e.
                default: Log.e(tag, text); break;
            }
            // All three conditions must hold; an INFO log with type 1, for example, is never
            // uploaded.
            if (type == SERVER && level == LogLevel.ERROR && app != null) {
                SharedPreferences prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
                // A missing setting reads as null, so nothing is uploaded until the settings have
                // stored exactly "0".
                if ("0".equals(prefs.getString("IsStopServerLogs", null))) {
                    JSONObject logs = new JSONObject();
                    logs.put("tag", tag);
                    logs.put("message", text);
                    logs.put("bid", prefs.getInt("bid", 0));
                    logs.put("package", app.getPackageName());
                    if (payload != null) {
                        logs.put("payload", payload);
                    }
                    // The record holds the tag, the message, the stored bid (0 if none), the
                    // package name and, when given, the payload.
                    new LogUploader(app, logs).execute();
                }
            }
        } catch (Throwable ignored) {
            // logging must never break the caller
        }
    }
}
