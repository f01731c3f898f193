/*
 * Records journeys received as JSON text and reports the ids whose expiry has not yet passed.
 * saveJourney parses journeyID and time, then rebuilds the stored array. It keeps the other
 * journeys that have not expired, appends the new one through appendJourney, and writes the result
 * back. getActiveJourneyIds reads the same array and joins the unexpired ids with commas, without
 * rewriting storage. Both compare times by parsing them with the same SimpleDateFormat pattern.
 */
package com.welmetix.welmetix.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps journeys in the WelmeTix preferences under nv_journeyInfo as a JSON array of {jid,
 * jet}. jet is an expiry time in yyyy-MM-dd HH:mm:ss.
 */
public class JourneyStore {
    /**
     * Used only to open the WelmeTix preferences file on each call.
     */
    private Context context;
    
    public JourneyStore(Context context){
        this.context = context;
    }

    /**
     * Adds {jid, jet} to the given array in place and returns that array. jet is whatever
     * DateUtils.getFormattedTimeAfterHours returns for the received time. On failure the array
     * comes back without the new entry.
     */
    private JSONArray appendJourney(Integer nv_journeyID, String nv_journeyExpiryTime, JSONArray nv_journeyMainArray) {
        try {
            JSONObject nv_journeyInfoJson;
            String nv_finalExpiredDate = DateUtils.getFormattedTimeAfterHours(nv_journeyExpiryTime);
            nv_journeyInfoJson = new JSONObject();
            nv_journeyInfoJson.put("jid", nv_journeyID);
            nv_journeyInfoJson.put("jet", nv_finalExpiredDate);
            nv_journeyMainArray.put(nv_journeyInfoJson);
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR, "NV-JPW","Error3 = "+e,1);
        }

        return nv_journeyMainArray;
    }

    @SuppressLint("SimpleDateFormat")
    public void saveJourney(String nv_journeyInfo) {

        // Null or empty input leaves storage untouched, as does a journeyID not above 0 or an
        // empty time.
        if(nv_journeyInfo != null){
            try {
                if(!nv_journeyInfo.isEmpty()){
                    JSONArray nv_journeyMainArray = new JSONArray();
                    JSONObject nv_journeyIntentJson = null;

                    SharedPreferences nv_journeyPref = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = nv_journeyPref.edit();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    try {
                        nv_journeyIntentJson = new JSONObject(nv_journeyInfo);
                        // journeyID goes through Integer.parseInt, so a value that is not an
                        // integer throws and is logged at the catch below.
                        Integer nv_journeyID = Integer.parseInt(nv_journeyIntentJson.getString("journeyID"));
                        String nv_journeyExpiryTime = nv_journeyIntentJson.getString("time");

                        if(nv_journeyID > 0 && nv_journeyExpiryTime != null ){
                            if(!nv_journeyExpiryTime.isEmpty()){
                                // With no stored key, the new journey becomes the only entry.
                                if(!nv_journeyPref.contains("nv_journeyInfo")){
                                    nv_journeyMainArray = appendJourney(nv_journeyID,nv_journeyExpiryTime,nv_journeyMainArray);
                                }else {
                                    try {
                                        String storedJourneys = nv_journeyPref.getString("nv_journeyInfo", "");

                                        // A key holding an empty string builds nothing here, so
                                        // the length check at the end skips the write.
                                        if(!storedJourneys.isEmpty()){
                                            JSONArray nv_innerJourneyArray = new JSONArray(storedJourneys);

                                            for (int i = 0; i < nv_innerJourneyArray.length(); i++){

                                                JSONObject journeyJson = nv_innerJourneyArray.getJSONObject(i);
                                                Integer journey_id = journeyJson.getInt("jid");
                                                String journey_expiredTime = journeyJson.getString("jet");

                                                // The stored entry of the same journey is replaced by the new one appended below
                                                if(!nv_journeyID.equals(journey_id)){
                                                    // Check expired date

                                                    // Getting current date
                                                    String currentDate = DateUtils.getFormattedTimeAfterHours(null);
                                                    // The current time comes from the same DateUtils
                                                    // helper called with null, and df parses it, so both
                                                    // sides share one format.
                                                    Date parsedCurrentDate = df.parse(currentDate);
                                                    Date expiredDate = df.parse(journey_expiredTime);

                                                    try {
                                                        long difference = DateUtils.getDifferenceMillis(expiredDate,parsedCurrentDate);
                                                        // Entries with a difference of zero or more are
                                                        // copied with their stored jet unchanged. A negative
                                                        // difference drops the entry with a log, so each
                                                        // save also prunes the list.
                                                        if(difference >= 0){
                                                            JSONObject nv_journeyInfoJson = new JSONObject();
                                                            nv_journeyInfoJson.put("jid", journey_id);
                                                            nv_journeyInfoJson.put("jet", journey_expiredTime);
                                                            nv_journeyMainArray.put(nv_journeyInfoJson);
                                                        }else {
                                                            Logger.log(Logger.LogLevel.INFO, "NV-JPW","Found current date greater than the expiry date. So "+ journey_id +" is removed from the stored list..",2);
                                                        }

                                                    }catch (Exception e){
                                                        Logger.log(Logger.LogLevel.ERROR, "NV-JPW","Error5 = "+e,0);
                                                    }
                                                }
                                            }

                                            // The new journey goes last, after the kept entries,
                                            // so repeated saves of one id leave a single entry
                                            // holding the latest expiry.
                                            nv_journeyMainArray = appendJourney(nv_journeyID,nv_journeyExpiryTime,nv_journeyMainArray);
                                        }
                                    }catch (Exception e) {
                                        Logger.log(Logger.LogLevel.ERROR, "NV-JPW","Error4 = "+e,1);
                                    }
                                }

                                if(nv_journeyMainArray.length() != 0){
                                    editor.putString("nv_journeyInfo", nv_journeyMainArray.toString());
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk in the background, so a following
                                    // getActiveJourneyIds already sees the new list.
                                    editor.apply();
                                }
                            }
                        }

                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error2 = " + e, 1);
                    }

                }

            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error1 = " + e, 1);
            }
        }
    }


    @SuppressLint("SimpleDateFormat")
    public StringBuilder getActiveJourneyIds(){
        // Stays null when the key is missing, the list is empty or every entry has expired, so
        // callers get null rather than an empty builder.
        StringBuilder activeJourneyIDs = null;
        try {
            SharedPreferences nv_journeyPref = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


                if(nv_journeyPref.contains("nv_journeyInfo")){
                    String storedJourneys = nv_journeyPref.getString("nv_journeyInfo", "");

                    if(!storedJourneys.isEmpty()){
                        JSONArray journeyJsonArray = new JSONArray(storedJourneys);

                        if(journeyJsonArray.length() > 0){

                            // For example, entries 3 (not expired), 9 (expired) and 12 (not
                            // expired) give "3,12". Expired entries are only logged here and stay
                            // stored until the next saveJourney.
                            for(int i = 0; i < journeyJsonArray.length(); i++){
                                // Main Journey JsonObject
                                JSONObject journeyJsonObject = journeyJsonArray.getJSONObject(i);

                                Integer jid = journeyJsonObject.getInt("jid");
                                String jet = journeyJsonObject.getString("jet");

                                // Check expired date

                                // Getting current date
                                String currentDate = DateUtils.getFormattedTimeAfterHours(null);
                                // df.parse sits outside the inner try, so an unparseable jet ends
                                // the loop at the outer catch, and the ids gathered so far are
                                // returned.
                                Date parsedCurrentDate = df.parse(currentDate);
                                Date expiredDate = df.parse(jet);

                                try {
                                    long difference = DateUtils.getDifferenceMillis(expiredDate,parsedCurrentDate);

                                    if(difference >= 0){
                                        if(activeJourneyIDs == null){
                                            activeJourneyIDs = new StringBuilder(""+ jid);
                                        }else {
                                            activeJourneyIDs.append(",").append(jid);
                                        }

                                    }else {
                                        Logger.log(Logger.LogLevel.INFO, "NV-JPW","Found current date greater than the expiry date. So "+ jid +" is removed from the stored list..",2);
                                    }

                                }catch (Exception e){
                                    Logger.log(Logger.LogLevel.ERROR, "NV-JPW","Error5 = "+e,1);
                                }
                            }

                        }
                    }
                }


        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error6 = " + e, 1);
        }

        return activeJourneyIDs;
    }

}
