/*
 * Groups helpers the library uses for private file storage, saving and loading carousel images,
 * app and device details, and intent parsing. A singleton holds a static context, and getInstance
 * overwrites it on each call. Instance methods such as writeFile, deleteFile, saveCarouselImages,
 * loadImage and the package queries read that context, so getInstance must run first.
 * saveCarouselImages writes PNGs into a private directory and records their names as JSON through
 * writeFile. loadImage and readJsonArrayFile read those outputs back. Most failures are logged and
 * turned into false or null rather than thrown.
 */
package com.welmetix.welmetix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.welmetix.welmetix.internal.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    @SuppressLint("StaticFieldLeak")
    private static AppUtils instance = null;
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * The field starts true and is only updated on non-debuggable builds. On a debuggable build,
     * every call on the same instance therefore returns true.
     */
    private boolean intervalElapsed = true;
    /**
     * Holds the last simple class name recorded by updateActivityName, and stays empty until a
     * lookup succeeds.
     */
    public static String activityName = Constants.emptyString;
    
    /**
     * A single instance is kept, but the static context is replaced on every call, so later file
     * and package calls use the latest context passed here.
     */
    public static AppUtils getInstance(Context ctx) {
        if (instance == null)
             instance = new AppUtils();
         context = ctx;
        return instance;
    }


    /**
     * This method is static and independent of the singleton; it broadcasts with the context
     * passed in.
     */
    public static void closeSystemDialogs(Context context) {

            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public static void updateActivityName(Activity activity) {

        try {
            PackageManager packageManager = activity.getPackageManager();
            ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(), 0);
            Logger.log(Logger.LogLevel.INFO, "NV-U", "Activity name:" + info.name, 2);
            // Only the segment after the last dot of the manifest class name is stored.
            activityName = getSimpleClassName(info.name);
        } catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error16 = " + e1,0);
        }
    }

    /**
     * Splits on literal dots and keeps the last segment, so "com.example.MainActivity" gives
     * "MainActivity". A name without dots is returned whole. A null name is logged and yields the
     * empty string.
     */
    private static String getSimpleClassName(String className){
            String name = Constants.emptyString;
        try {
            String[] parts = className.split("\\.");
            for (String part : parts) {
                     name = part;
            }
        }catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error17 = " + e1,0);
        }
        return  name;
    }

    // Debuggable builds keep the previous result
    public boolean isIntervalElapsed(Context context, Long currentTime, Long storedTime, Long timeInterval) {
        boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if(!isDebuggable) {

            // The check is inclusive. With current 5000, stored 2000 and interval 3000, the
            // difference 3000 >= 3000 gives true.
            if ((currentTime - storedTime) >= timeInterval) {
                intervalElapsed = true;
            } else {
                intervalElapsed = false;
            }
        }
        return intervalElapsed;
    }

    /**
     * Overwrites the named file in app-private storage. It returns false when no context has been
     * set or when the write throws.
     */
    public Boolean writeFile(String fileName, String fileData) {

        try {
            if (context != null) {
                OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
                out.write(fileData);
                out.close();
                Logger.log(Logger.LogLevel.INFO, "NV-U", "File Written!!!!!!!!!!!!!", 0);
                return true;
            }
        } catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error1 = " + e1,0);
        }
        return false;
    }
    public JSONArray readJsonArrayFile(Context context, String fileName, int retryCount) {
        InputStream inputStream = null;
        JSONArray tmpJsonArray = null;
        // A retry count of zero or less still makes one attempt. Each failed open is followed by a
        // one-second sleep, so a missing file blocks the calling thread for about retry seconds
        // before null is returned.
        int retry = retryCount > 0 ? retryCount : 1;
        for (int i = 0; i < retry; i++) {
                if (context != null) {
                    try {
                        inputStream = context.openFileInput(fileName);
                    } catch (Exception e1) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error2 = " + e1,0);
                    }
                }
            try {
                if (inputStream == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error3 = " + e,0);
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error4 = " + e,0);
                break;
            }
        }
        if (inputStream == null) {
            return tmpJsonArray;
        }
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                // Lines are joined without separators, which is harmless for JSON because newlines
                // are only whitespace there. A read or parse failure is logged and null is
                // returned.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                tmpJsonArray =  new JSONArray(stringBuilder.toString());
            } catch (Exception e1) {
                Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error4 = " + e1,0);
                return tmpJsonArray;
            }
        return tmpJsonArray;
    }

    /**
     * Uses the shared context; if none has been set, the resulting exception is logged instead of
     * thrown.
     */
    public void deleteFile(String fileName) {
        try {
            context.deleteFile(fileName);
            Logger.log(Logger.LogLevel.INFO, "NV-U", fileName + "_file deleted successfully!!!!!!!!!!!!!", 2);
        } catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error5 = " + e1,0);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public Boolean saveCarouselImages(Bitmap[] bitmapImage, String nid, JSONArray crouselArray, String fileName, Bitmap[] nv_crouselIconBitmap, String nv_crouselIconFileName, String imagesFolderName, String type) {
        FileOutputStream fos = null;
        int count = 0;
        JSONArray nv_crouselArray = new JSONArray();
        String key = null;
        String value = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(imagesFolderName, Context.MODE_PRIVATE);
        int i = 0;
        for ( i = 0; i < bitmapImage.length; i++) {
            if (bitmapImage[i] != null) {
                String imageName = "image_" + nid + "_" + count + ".png";

                File mypath = new File(directory, imageName);
                try {
                    key = crouselArray.getJSONObject(i).getString("k");
                    value = crouselArray.getJSONObject(i).getString("v");
                } catch (JSONException e1) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error6 = " + e1,0);
                }
                try {
                    fos = new FileOutputStream(mypath);
                    try {
                        bitmapImage[i].compress(Bitmap.CompressFormat.PNG, 100, fos);
                        try {
                            JSONObject object = new JSONObject();
                            object.put("k", key);
                            object.put("v", value);
                            object.put("imageName", imageName);
                            // The object is placed at count rather than i, so the written array
                            // has no null gaps for skipped bitmaps.
                            nv_crouselArray.put(count, object);
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error7 = " + e,0);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error8 = " + e,0);
                    }
                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error8 = " + ex,0);
                }
                count++;

            }
        }
        writeFile(fileName, nv_crouselArray.toString());
        // Only the first bitmap of the icon array is saved, into a fixed folder, and its name is
        // written as [{"icon": name}] to nv_crouselIconFileName.
        if (nv_crouselIconBitmap != null) {
            File file = null;
            file = cw.getDir("CrouselIconFolder", Context.MODE_PRIVATE);

            String iconName = "";
            iconName = "crousel_" + nid + "_icon" + ".png";
            File mypath = new File(file, iconName);
            try {
                fos = new FileOutputStream(mypath);
                try {
                    nv_crouselIconBitmap[0].compress(Bitmap.CompressFormat.PNG, 100, fos);
                    JSONArray iconArray = new JSONArray();
                    try {
                        JSONObject object = new JSONObject();
                        object.put("icon", iconName);
                        iconArray.put(object);
                        writeFile(nv_crouselIconFileName, iconArray.toString());

                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error9 = " + e,0);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error`0 = " + e,0);
                }
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error`0 = " + ex,0);
            }

        }

        boolean allProcessed = false;

        if (i == bitmapImage.length) {
            allProcessed = true;
        }

        return allProcessed;
    }


    /**
     * The folder name must match the one used when saving. BitmapFactory.decodeFile returns null
     * when the file is missing or cannot be decoded.
     */
    public Bitmap loadImage(String imageName, String folderName) {

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(folderName, Context.MODE_PRIVATE);
        File mypath = new File(directory, imageName);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(mypath.getAbsolutePath(), bmOptions);
    }

    /**
     * Returns null instead of throwing when the string is not a valid URL.
     */
    public URL parseUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error11 = " + e,0);
        }
        return null;
    }
    /**
     * With logging on, the extras are logged one per line and null is returned. Otherwise a single
     * line such as "a: 1, b: 2, " is returned, trailing separator included.
     */
    public String dumpExtras(Bundle extras, boolean isPrintLogs) {
        StringBuilder extrasString;
        if (isPrintLogs) {
            extrasString = new StringBuilder("\n");
        } else {
            extrasString = new StringBuilder();
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            extrasString.append(key).append(": ").append(value);
            if(isPrintLogs) {
                extrasString.append("\n");
            }else {
                extrasString.append(", ");
            }
        }
        if(isPrintLogs) {
            Logger.log(Logger.LogLevel.INFO, "NV-U", "Extras --> " + extrasString.toString(),2);
            return null;
        }else {
            return extrasString.toString();
        }
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the manifest label is a literal string rather than a resource, and in
        // that case an empty name is returned.
        return stringId == 0 ? "" : context.getString(stringId);
    }

    public Boolean isPackageInstalled(String targetPackage){
        PackageManager pm=context.getPackageManager();
        // Scans installed applications one by one. On recent Android releases the list only holds
        // packages visible to this app, so a package that is installed but not visible reports
        // false.
        @SuppressLint("QueryPermissionsNeeded") List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    public int getVersionCode(){
        // Stays 1 if the package lookup fails.
        int verCode =1 ;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
             verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-U","Error12 = " + e, 1);
        }

        return verCode;
    }

    public double getAndroidVersion() {
        double verCode = 1;
        try {
            String versCode = Build.VERSION.RELEASE;
            // At most three characters are kept before parsing. "8.1.0" becomes 8.1, "12.1"
            // becomes "12." which parses as 12.0, and "14" is parsed whole. Unparsable text leaves
            // the default of 1.
            if (versCode.length() >= 4) {
                versCode = versCode.substring(0, 3);
            }
             verCode = Double.parseDouble(versCode);
        } catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-U","Error13 = " + e1, 1);
        }
        return verCode;
    }
    /**
     * Returns null when the parameter is absent or parsing throws.
     */
    public String getQueryParameter(String url,String param) {
        String value  = null;
        try {
            Uri uri = Uri.parse(url);
            value = uri.getQueryParameter(param);
        } catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error14 = " + e1,0);
        }
        return value;
    }

    /**
     * A null intent or an intent without extras yields null.
     */
    public Bundle getIntentExtras(Intent intent) {
        Bundle extras = null;
        if (intent != null) {
            try {
                if (intent.getExtras() != null) {
                    extras = intent.getExtras();
                }
            } catch (Exception e1) {
                Logger.log(Logger.LogLevel.ERROR, "NV-U", "Error15 = " + e1,0);
            }
        }
        return extras;
    }

}
