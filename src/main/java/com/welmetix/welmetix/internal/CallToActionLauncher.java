package com.welmetix.welmetix.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welmetix.welmetix.WelmeTixCore;

import org.json.JSONArray;

/**
 * Starts share, dial, app, store and URL intents from the held context. Most starters log and
 * swallow their own exceptions, but launchApp has no catch, so an exception from its startActivity
 * reaches the caller.
 */
public class CallToActionLauncher
{

    private Context context;


    public CallToActionLauncher(Context context)
    {
        this.context = context;
    }

    /**
     * Shares the text through a chooser.
     *
     * @param data
     * text to share
     * @param appBackground
     * true to start the chooser with FLAG_ACTIVITY_NEW_TASK
     */
    public void shareText(String data, boolean appBackground)
    {
        try
        {
            Intent sharingIntent;
            sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, data);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, and appBackground is what selects that flag.
            if(appBackground)
                context.startActivity(Intent.createChooser(sharingIntent, "Share via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
        } catch ( Exception e )
        {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-CTA", "Error1 = "+e, 0);
        }
    }
    /**
     * Opens the dialer with the given number.
     *
     * @param data
     * phone number to dial
     * @param appBackground
     * true to start the dialer with FLAG_ACTIVITY_NEW_TASK
     */
    public void dialNumber(String data, boolean appBackground)
    {
        try
        {
            // The number is appended unencoded, so "12345" becomes tel:12345. ACTION_DIAL only
            // fills in the dialer and needs no call permission.
            Intent intent = new Intent(Intent.ACTION_DIAL,
                                       Uri.parse("tel:" + data));
            if(appBackground)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch ( Exception e )
        {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-CTA", "Error2 = "+e, 0);

        }
    }
    /**
     * Launches the installed app, or opens its store page when it cannot be launched.
     *
     * @param appLink
     * package name of the app
     * @param appBackground
     * true to stop OpenUrlService afterwards
     */
    public void launchApp(String appLink, boolean appBackground)
    {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and that case falls through to the store page.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appLink);
        if(launchIntent != null)
        {
            // This flag is added whatever appBackground is.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            // OpenUrlService is stopped here only after a launch. On the null branch,
            // openPlayStore stops it instead.
            if(appBackground)
                context.stopService(new Intent(context, OpenUrlService.class));
        }
        else
            openPlayStore(appLink, appBackground);
    }
    /**
     * Opens the store page of the package, falling back to the web page when no store app is found.
     *
     * @param packageName
     * package name of the app
     * @param appBackground
     * true to stop OpenUrlService afterwards
     */
    private void openPlayStore(String packageName, boolean appBackground)
    {
        try
        {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.setData(Uri.parse("market://details?id="+packageName));
            context.startActivity(appIntent);
        }catch ( ActivityNotFoundException anfe )
        {

            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
            context.startActivity(webIntent);
        }
        // Reached once either the store start or the web start returns normally.
        if(appBackground)
            context.stopService(new Intent(context, OpenUrlService.class));
    }
    /**
     * Opens the URL and finishes the current activity when a dismiss was requested.
     *
     * @param url
     * address to open
     */
    public void openUrl(String url)
    {
        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            // setFlags replaces any flags already on the intent rather than adding to them.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
            if(WelmeTixCore.dismissRequested)
            {
                // The cast only succeeds when the context is an Activity. Otherwise the exception
                // is printed and the opened URL stays open.
                try
                {
                    ((Activity)context).finish();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e)
        {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-CTA", "Error3 = "+e, 0);
        }
    }
    /**
     * Adds the typed extras ("1" int, "2" string, "3" boolean) to the intent and starts it.
     *
     * @param intent
     * intent to start
     * @param actionParamsArray
     * extras with key "k", type "d" and value "v"
     * @param dest
     * value stored as the "callToAction" extra
     */
    public void startActivityWithParams(Intent intent, JSONArray actionParamsArray, int dest)
    {
        try
        {
            // A null array adds no extras, and the intent is still started.
            if(actionParamsArray != null)
            {
                for (int i = 0; i < actionParamsArray.length(); i++)
                {
                    // Each entry has its own try, so a bad entry is logged and skipped while the
                    // rest still apply. A bad entry is one with a missing "k", or a non-numeric
                    // "v" under type "1". For example, {"k":"count","d":"1","v":"5"} adds the int
                    // extra count=5.
                    try
                    {
                        String key = actionParamsArray.getJSONObject(i).getString("k");
                        // An unknown "d" adds no extra for that entry, but callToAction is still
                        // set below.
                        switch (actionParamsArray.getJSONObject(i).getString("d")) {
                            case "1": {
                                int value = Integer.valueOf(actionParamsArray.getJSONObject(i).getString("v"));
                                intent.putExtra(key, value);
                                break;
                            }
                            case "2": {
                                String value = actionParamsArray.getJSONObject(i).getString("v");
                                intent.putExtra(key, value);
                                break;
                            }
                            case "3": {
                                // Boolean.valueOf gives true only for "true" in any letter case.
                                // Any other text gives false.
                                boolean value = Boolean.valueOf(actionParamsArray.getJSONObject(i).getString("v"));
                                intent.putExtra(key, value);
                                break;
                            }
                        }

                        // This is put once per entry that gets this far, so it is absent when the
                        // array is null, empty, or every entry fails.
                        intent.putExtra("callToAction", dest);
                    }catch (Exception e)
                    {
                        Logger.log( Logger.LogLevel.ERROR, "NV-CTA", "Error4 = " + e, 0);
                    }
                }
            }
            context.startActivity(intent);
        }catch (Exception e)
        {
            Logger.log( Logger.LogLevel.ERROR, "NV-CTA", "Error5 = " + e, 0);
        }
    }
}
