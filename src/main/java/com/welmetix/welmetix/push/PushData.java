/*
 * Reads a push payload Bundle into string fields and turns the tap targets it names into
 * PendingIntents. A constructor stores the Bundle, taken as is or pulled from an Intent through
 * AppUtils, and parse() must then run before any getter or createPendingIntent, because until then
 * every field is null. parse() copies each known key, putting Constants.emptyString in place of an
 * absent or null value, adds rating fields only for type "8", and loads the app icon as bigBitmap.
 * createPendingIntent() then picks the main or a button target and wraps the parsed ids in an
 * Intent for TempActivity or OpenUrlService.
 */
package com.welmetix.welmetix.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.OpenUrlService;
import com.welmetix.welmetix.internal.TempActivity;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.utils.ResourceHelper;

public class PushData
{
    /**
     * Set by parse(); after parse() returns true none of these is null, so callers can test them
     * with isEmpty().
     */
    private String title, message, summary, type, icon, bigUrl, target, url, nid, sid, tag, sound, actionParams, actionExtra, btnTitleOne, btnTargetOne, btnUrlOne, btnTitleTwo, btnTargetTwo, btnUrlTwo, crousel, journeyInfo;
    /**
     * Set only when the payload type is "8"; for any other type they stay null even after a
     * successful parse().
     */
    private String askReview, ratingApi, crouselValue;
    /**
     * Filled from the app's own icon through ResourceHelper, not from bigUrl; stays null if that
     * lookup throws.
     */
    private Bitmap bigBitmap;

    private Context context;
    private Bundle data;
    private String TAG = "NV-PPD";
    /**
     * Used here only to pull the extras out of an incoming Intent; parse() fetches AppUtils again
     * on its own.
     */
    private AppUtils config;

    /**
     * If AppUtils yields no extras, data is null and parse() logs an error and returns false.
     */
    public PushData(Context context, Intent message)
    {
        this.context = context;
        config = AppUtils.getInstance(context);
        data = config.getIntentExtras(message);
    }

    /**
     * A null bundle is accepted here and only rejected when parse() runs.
     */
    public PushData(Context context, Bundle bundle)
    {
        this.context = context;
        data = bundle;
        config = AppUtils.getInstance(context);
    }

    /**
     * Returns true only when the whole read finishes without an exception; a failure midway is
     * logged, gives false and leaves the later fields null. A failing icon lookup is caught on its
     * own and does not make the result false.
     */
    public boolean parse()
    {
        boolean isParsed = false;
        try
        {
            if (data == null)
            {
                Logger.log(Logger.LogLevel.ERROR, TAG, "No data found in Push Intent!!", 0);
                return isParsed;
            }
            //NV App Basic PayLoad
            type = data.containsKey("type") && data.getString("type") != null ? data.getString("type") : Constants.emptyString;
            nid = data.containsKey("nid") && data.getString("nid") != null ? data.getString("nid") : Constants.emptyString;
            tag = data.containsKey("tag") && data.getString("tag") != null ? data.getString("tag") : Constants.emptyString;
            sid = data.containsKey("sid") && data.getString("sid") != null ? data.getString("sid") : Constants.emptyString;
            String nv_source = data.containsKey("nv_source") && data.getString("nv_source") != null ? data.getString("nv_source") : Constants.emptyString;

            //NV App Common Payload
            title = data.containsKey("title") && data.getString("title") != null ? data.getString("title") : Constants.emptyString;
            message = data.containsKey("message") && data.getString("message") != null ? data.getString("message") : Constants.emptyString;
            summary = data.containsKey("summary") && data.getString("summary") != null ? data.getString("summary") : Constants.emptyString;
            icon = data.containsKey("icon") && data.getString("icon") != null ? data.getString("icon") : Constants.emptyString;
            bigUrl = data.containsKey("bigUrl") && data.getString("bigUrl") != null ? data.getString("bigUrl") : Constants.emptyString;
            crousel = data.containsKey("crousel") && data.getString("crousel") != null ? data.getString("crousel") : Constants.emptyString;

            target = data.containsKey("target") && data.getString("target") != null ? data.getString("target") : Constants.emptyString;
            url = data.containsKey("url") && data.getString("url") != null ? data.getString("url") : Constants.emptyString;

            btnTitleOne = data.containsKey("btnTitleOne") && data.getString("btnTitleOne") != null ? data.getString("btnTitleOne") : Constants.emptyString;
            btnTargetOne = data.containsKey("btnTargetOne") && data.getString("btnTargetOne") != null ? data.getString("btnTargetOne") : Constants.emptyString;
            btnUrlOne = data.containsKey("btnUrlOne") && data.getString("btnUrlOne") != null ? data.getString("btnUrlOne") : Constants.emptyString;
            btnTitleTwo = data.containsKey("btnTitleTwo") && data.getString("btnTitleTwo") != null ? data.getString("btnTitleTwo") : Constants.emptyString;
            btnTargetTwo = data.containsKey("btnTargetTwo") && data.getString("btnTargetTwo") != null ? data.getString("btnTargetTwo") : Constants.emptyString;
            btnUrlTwo = data.containsKey("btnUrlTwo") && data.getString("btnUrlTwo") != null ? data.getString("btnUrlTwo") : Constants.emptyString;

            journeyInfo = data.containsKey("journeyInfo") && data.getString("journeyInfo") != null ? data.getString("journeyInfo") : Constants.emptyString;

            sound = data.containsKey("sound") && data.getString("sound") != null ? data.getString("sound") : Constants.emptyString;

            // Rating payloads: a ratingApi whose askReview parameter reads "0" is replaced by
            // npsRatingApi, while any other askReview value, or none, keeps ratingApi;
            // crouselValue is a plain copy of crousel.
            if (getType() != null && getType().equals("8"))
            {
                crouselValue = getCrousel();
                ratingApi = data.containsKey("ratingApi") && data.getString("ratingApi") != null ? data.getString("ratingApi") : Constants.emptyString;
                if(getRatingApi()!=null && !getRatingApi().isEmpty()) {
                    askReview = AppUtils.getInstance(context).getQueryParameter(getRatingApi(), "askReview");
                    // Falls back to empty, not to the first ratingApi, when npsRatingApi is
                    // absent.
                    if (askReview != null && askReview.equals("0"))
                        ratingApi = data.containsKey("npsRatingApi") && data.getString("npsRatingApi") != null ? data.getString("npsRatingApi") : Constants.emptyString;
                }
            }

            actionParams = data.containsKey("actionParams") && data.getString("actionParams") != null ? data.getString("actionParams") : Constants.emptyString;
            actionExtra = data.containsKey("actionExtra") && data.getString("actionExtra") != null ? data.getString("actionExtra") : Constants.emptyString;

            try
            {
                // Nested try, so an icon failure is logged through the context-aware Logger
                // overload while parse() still reports success.
                bigBitmap = ResourceHelper.getInstance(context).getAppIcon(context.getPackageManager(), context.getPackageName());
            }catch (Exception e)
            {
                Logger.log(context,Logger.LogLevel.ERROR, TAG, "Error = " + e, 0);
            }

            isParsed = true;
        } catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error = " + e, 0);
        }
        return isParsed;

    }

    /**
     * Constants.defaultType reads target and url with clickType "0", and firstButton and
     * secondButton read their button fields with "1" and "2". Any other typeValue leaves type
     * empty, no case matches and null is returned. A null typeValue, or a call before parse()
     * (null target), throws inside the try, is logged and also returns null.
     */
    public PendingIntent createPendingIntent(String typeValue)
    {
        PendingIntent pushActionPI = null;
        Intent pushActionI;
        String type = Constants.emptyString;
        String url = Constants.emptyString;
        String clickType = Constants.emptyString;
        try
        {
            if (typeValue.equals(Constants.defaultType))
            {
                type = getTarget();
                url = getUrl();
                clickType = "0";
            } else if (typeValue.equals(Constants.firstButton))
            {
                type = getBtnTargetOne();
                url = getBtnUrlOne();
                clickType = "1";
            } else if (typeValue.equals(Constants.secondButton))
            {
                type = getBtnTargetTwo();
                url = getBtnUrlTwo();
                clickType = "2";
            }

            // "0" opens TempActivity with the url passed as NextActivity, "1" to "4" go to
            // OpenUrlService with the target passed on, and any other value, empty included,
            // returns null.
            switch (type)
            {
                case "0":
                    pushActionI = new Intent(context, TempActivity.class);
                    pushActionI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushActionI.putExtra("NextActivity", url);
                    pushActionI.putExtra("actionParamsArray", getActionParams());
                    pushActionI.putExtra("clickType", clickType);
                    pushActionI.putExtra("type", getType());
                    // Put as an int, unlike the string extras around it, so the receiver must read
                    // it with getIntExtra.
                    pushActionI.putExtra("callToAction", 1);
                    pushActionI.putExtra("actionExtra",getActionExtra());
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("sid", getSid());
                    pushActionI.putExtra("tag", getTag());
                    pushActionI.putExtra("journeyInfo",getJourneyInfo());

                    // A time-based request code keeps each PendingIntent distinct, so a new
                    // notification does not share an earlier one's extras. The cast truncates the
                    // milliseconds; the click type is added so that the main click and the two
                    // buttons, built in the same millisecond, still get codes of their own.
                    pushActionPI = PendingIntent.getActivity(context,
                            (int) System.currentTimeMillis() + Integer.parseInt(clickType), pushActionI, Constants.immutableFlag);

                    break;

                case "1":
                case "2":
                case "3":
                case "4":

                    pushActionI = new Intent(context, OpenUrlService.class);
                    pushActionI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushActionI.putExtra("target", type);
                    pushActionI.putExtra("url", url);
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("clickType", clickType);
                    pushActionI.putExtra("type", getType());
                    pushActionI.putExtra("tag", getTag());
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("sid", getSid());
                    pushActionI.putExtra("journeyInfo",getJourneyInfo());

                    // Unlike the activity branch, FLAG_UPDATE_CURRENT is combined in, so if a
                    // request code repeats, the existing PendingIntent takes these extras instead
                    // of keeping the old ones.
                    pushActionPI = PendingIntent.getService(context,
                            (int) System.currentTimeMillis() + Integer.parseInt(clickType), pushActionI,
                            PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);


                    break;

            }
        } catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error = " + e, 0);
        }
        return pushActionPI;
    }



    //Getter Method

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getType()
    {
        return type;
    }

    public String getIcon()
    {
        return icon;
    }

    public String getBigUrl()
    {
        return bigUrl;
    }

    public String getTarget()
    {
        return target;
    }

    public String getUrl()
    {
        return url;
    }

    public String getNid()
    {
        return nid;
    }

    public String getSid() {
        return sid;
    }

    public String getTag() {
        return tag;
    }

    public String getSound(){
        return sound;
    }

    public String getActionParams() {
        return actionParams;
    }
 public String getActionExtra() {
        return actionExtra;
    }
    public String getBtnTitleOne() {
        return btnTitleOne;
    }

    public String getBtnTargetOne() {
        return btnTargetOne;
    }

    public String getBtnUrlOne() {
        return btnUrlOne;
    }

    public String getBtnTitleTwo() {
        return btnTitleTwo;
    }

    public String getBtnTargetTwo() {
        return btnTargetTwo;
    }

    public String getBtnUrlTwo() {
        return btnUrlTwo;
    }

    public String getCrousel() {
        return crousel;
    }

    public String getJourneyInfo() {
        return journeyInfo;
    }

    /**
     * After parse() for type "8" this may already hold the npsRatingApi value rather than the
     * payload's ratingApi.
     */
    public String getRatingApi() {
        return ratingApi;
    }
    public String getCrouselValue() {
        return crouselValue;
    }
    /**
     * Raw askReview value taken from ratingApi; null unless the type is "8" and ratingApi was
     * non-empty.
     */
    public String getAskReview() {
        return askReview;
    }
   public Bitmap getBigBitmap() {
        return bigBitmap;
    }
}
