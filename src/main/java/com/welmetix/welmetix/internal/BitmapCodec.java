/*
 * Converts images between Bitmap, Base64 PNG text and PNG files in the app's files dir. The
 * URL-taking methods share one private download helper. encode(String) downloads and then encodes;
 * downloadImage downloads and then writes a file named after the URL; decode and decodeBitmap go
 * the other way. Every failure path logs and returns null, and the payload given to downloadImage
 * is attached to its error logs.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welmetix.welmetix.WelmeTixCore;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images as text (Base64 of a PNG, for JSON files and preferences) and as files in the app's
 * files dir. Downloads block, so callers run them off the main thread. Failures are logged and
 * give null.
 */
public class BitmapCodec {

    /**
     * A null bitmap gives null, so a failed download passes straight through encode(String).
     */
    public static String encode(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the text on one line, with no line breaks inside JSON strings or
        // preference values.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap decode(String text) {
        try {
            // DEFAULT decoding also accepts text with line breaks. Malformed Base64 throws and
            // ends in the catch, while bytes that are not an image give null without an exception.
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-BC", "Error1 = " + e, 0);
            return null;
        }
    }

    /**
     * Downloads the image at url and returns it encoded, or null when it cannot be had.
     */
    public static String encode(String url) {
        return encode(download(url, null));
    }

    /**
     * Downloads the image at url and saves it as a PNG in the app's files dir. Returns the file's
     * path, or null when the download, decoding or saving fails. payload rides along with the
     * error log.
     */
    public static String downloadImage(String url, JSONObject payload) {
        Bitmap bitmap = download(url, payload);
        Context context = WelmeTixCore.getAppContext();
        if (bitmap == null || context == null)
            return null;
        // The name comes from the URL's hashCode in hex, so downloading the same URL again
        // overwrites the same file.
        File file = new File(context.getFilesDir(), "nv_img_" + Integer.toHexString(url.hashCode()) + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // The stream is closed even when compress throws.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-BC", "Error2 = " + e, 0, payload);
            return null;
        }
    }

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    private static Bitmap download(String url, JSONObject payload) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Read timeout 10 s and connect timeout 15 s; a timeout throws and yields null.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for content that is not an image, so null covers both
                // failed and unreadable downloads.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-BC", "Error3 = " + e, 0, payload);
            return null;
        } finally {
            // Disconnects on every path, after a return as well as after an error.
            if (conn != null)
                conn.disconnect();
        }
    }
}
