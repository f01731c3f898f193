/*
 * Converts a JSON array of notification objects into NotificationsListDetails entries, appends
 * them to a caller-supplied list and returns that same list. Each known key is copied only when
 * present, and display flags are derived from the copied values for the big image, summary, coupon
 * copy text and the two buttons. For types 5, 3 and 6 the "crousel" array is unpacked into the
 * GIF, picture-slider or carousel lists. Errors are caught at several nested levels, so a bad
 * element is logged and its entry is still appended in whatever state it reached. A null context
 * skips parsing entirely.
 */
package com.welmetix.welmetix.center;

import android.content.Context;
import android.view.View;

import com.welmetix.welmetix.internal.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationDetailsParser {
    /**
     * Used only as a null check before parsing and in the outermost error log.
     */
    private Context context;

    public NotificationDetailsParser(Context context){
        this.context = context;
    }

    /**
     * Appends to the list it is given and returns it. A null jsonArray or a null list throws
     * inside the outer try and is logged as Error9; the loop stops, and the list comes back with
     * whatever was added before.
     */
    public ArrayList<NotificationsListDetails> parseNotifications(JSONArray jsonArray, ArrayList<NotificationsListDetails> notificationsDetailsArray) {
        if(context != null){
            try {
                for (int n = 0; n < jsonArray.length(); n++) {
                    // A fresh object for each element, holding the field defaults until keys are
                    // copied; it is appended below even if filling it failed.
                    NotificationsListDetails notificationsDetailsObj = new NotificationsListDetails();

                    try {
                        // An element that is not a JSON object throws here, is caught as Error8,
                        // and an entry holding only defaults is still added.
                        JSONObject jsonObject = jsonArray.getJSONObject(n);
                        if (jsonObject.has("nid")) {
                            notificationsDetailsObj.notificationId = jsonObject
                                    .getString("nid");
                        }
                        if (jsonObject.has("title")) {
                            notificationsDetailsObj.title = jsonObject.getString("title");
                        }
                        if (jsonObject.has("message")) {
                            notificationsDetailsObj.message = jsonObject
                                    .getString("message");
                        }
                        if (jsonObject.has("icon")) {
                            notificationsDetailsObj.icon = jsonObject.getString("icon");
                        }
                        if (jsonObject.has("target")) {
                            notificationsDetailsObj.target = jsonObject.getString("target");
                        }
                        if (jsonObject.has("time")) {
                            notificationsDetailsObj.time = jsonObject.getString("time");
                        }
                        if (jsonObject.has("url")) {
                            notificationsDetailsObj.url = jsonObject.getString("url");
                        }
                        if (jsonObject.has("bigUrl")) {
                            notificationsDetailsObj.bigUrl = jsonObject.getString("bigUrl");
                        }
                        // Visibility depends on the value, not just the key, so a present but
                        // empty bigUrl leaves the image hidden.
                        if (notificationsDetailsObj.bigUrl != null && !notificationsDetailsObj.bigUrl.isEmpty()) {
                            notificationsDetailsObj.bigImageVisibility = View.VISIBLE;
                        }
                        if (jsonObject.has("btnTitleOne")) {
                            notificationsDetailsObj.btnTitleOne = jsonObject
                                    .getString("btnTitleOne");
                        }
                        if (jsonObject.has("btnUrlOne")) {
                            notificationsDetailsObj.btnUrlOne = jsonObject
                                    .getString("btnUrlOne");
                        }
                        if (jsonObject.has("btnTitleTwo")) {
                            notificationsDetailsObj.btnTitleTwo = jsonObject
                                    .getString("btnTitleTwo");
                        }
                        if (jsonObject.has("btnUrlTwo")) {
                            notificationsDetailsObj.btnUrlTwo = jsonObject
                                    .getString("btnUrlTwo");
                        }
                        if (jsonObject.has("btnTargetOne")) {
                            notificationsDetailsObj.btnTargetOne = jsonObject
                                    .getString("btnTargetOne");
                        }
                        if (jsonObject.has("btnTargetTwo")) {
                            notificationsDetailsObj.btnTargetTwo = jsonObject
                                    .getString("btnTargetTwo");
                        }
                        if (jsonObject.has("btnResourceOne")) {
                            notificationsDetailsObj.btnResourceOne = jsonObject
                                    .getString("btnResourceOne");
                        }
                        if (jsonObject.has("btnResourceTwo")) {
                            notificationsDetailsObj.btnResourceTwo = jsonObject
                                    .getString("btnResourceTwo");
                        }
                        if (jsonObject.has("actionParams")) {
                            notificationsDetailsObj.actionParams = jsonObject.getJSONArray("actionParams");
                        }
                        if(jsonObject.has("send_time")){
                            notificationsDetailsObj.sendTime = jsonObject.getString("send_time");
                        }

                        // parse summary text data.
                        if(jsonObject.has("summary")){
                            notificationsDetailsObj.summary = jsonObject.getString("summary");
                            // With Android's org.json, getString on a JSON null returns the text
                            // "null", so that text counts like an empty summary and keeps it
                            // hidden.
                            if(notificationsDetailsObj.summary!=null && !notificationsDetailsObj.summary.isEmpty()
                                    && !notificationsDetailsObj.summary.equals("null")){
                                notificationsDetailsObj.summaryVisibility = View.VISIBLE;
                            }
                        }

                        try {
                            // parse coupon code data.
                            if(jsonObject.has("actionExtra")){
                                // If actionExtra is not an object, getJSONObject throws, the catch
                                // logs Error1, and parsing of the rest of the entry goes on.
                                JSONObject couponObject = jsonObject.getJSONObject("actionExtra");

                                if(couponObject!=null){
                                    if(couponObject.has("copy")){
                                        notificationsDetailsObj.copyText = couponObject.getString("copy");
                                        // Uses the same rule as the summary: empty text or the
                                        // text "null" keeps the copy action hidden, though
                                        // copyText still holds that value.
                                        if(notificationsDetailsObj.copyText!=null
                                                && !notificationsDetailsObj.copyText.isEmpty() && !notificationsDetailsObj.copyText.equals("null")){
                                            notificationsDetailsObj.copyVisibility = View.VISIBLE;
                                        }
                                    }
                                }
                            }
                        }catch (Exception e){
                            Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Error1 = " + e,0);
                        }

                        // If type is absent it stays null, the equals call below throws into the
                        // Error8 catch, and the entry is appended without button flags or gallery
                        // lists.
                        if (jsonObject.has("type")) {
                            notificationsDetailsObj.type = jsonObject.getString("type");
                        }

                        // set button visibility.
                        if (notificationsDetailsObj.type.equals("3")) {
                            notificationsDetailsObj.buttonOneVisibility = View.VISIBLE;
                            notificationsDetailsObj.buttonsVisibility = View.VISIBLE;
                        } else if (notificationsDetailsObj.btnTitleOne != null && !notificationsDetailsObj.btnTitleOne.isEmpty() &&
                                notificationsDetailsObj.btnUrlOne != null && !notificationsDetailsObj.btnUrlOne.isEmpty()) {
                            notificationsDetailsObj.buttonOneVisibility = View.VISIBLE;
                            notificationsDetailsObj.buttonsVisibility = View.VISIBLE;
                        }
                        if (notificationsDetailsObj.type.equals("3")) {
                            notificationsDetailsObj.buttonTwoVisibility = View.VISIBLE;
                            notificationsDetailsObj.buttonsVisibility = View.VISIBLE;
                        } else if (notificationsDetailsObj.btnTitleTwo != null && !notificationsDetailsObj.btnTitleTwo.isEmpty() &&
                                notificationsDetailsObj.btnUrlTwo != null && !notificationsDetailsObj.btnUrlTwo.isEmpty()) {
                            notificationsDetailsObj.buttonTwoVisibility = View.VISIBLE;
                            notificationsDetailsObj.buttonsVisibility = View.VISIBLE;
                        }

                        try {
                            // parse for - gif cards.
                            if (notificationsDetailsObj.type.equals("5")) {
                                try {
                                    if (jsonObject.has("crousel")) {
                                        JSONArray crousalArray = jsonObject.getJSONArray("crousel");
                                        notificationsDetailsObj.gifUrls = new ArrayList<>();

                                        for (int i = 0; i < crousalArray.length(); i++) {
                                            JSONObject crousalObj = crousalArray.getJSONObject(i);
                                            String imgUrl = crousalObj.getString("d");
                                            notificationsDetailsObj.gifUrls.add(imgUrl);
                                        }
                                    } else {
                                        Logger.log(Logger.LogLevel.ERROR,"NV-PCD", "GIf Crousal not found.",0);
                                    }
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Error2 = " + e,0);
                                }
                            }
                        } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Error3 = " + e,0); }

                        try {
                            // parse for - picture slider
                            if (notificationsDetailsObj.type.equals("3")) {
                                try {
                                    if (jsonObject.has("crousel")) {
                                        JSONArray crousalArray = jsonObject.getJSONArray("crousel");
                                        notificationsDetailsObj.sliderImageUrls = new ArrayList<>();
                                        notificationsDetailsObj.sliderTargets = new ArrayList<>();
                                        notificationsDetailsObj.sliderTargetValues = new ArrayList<>();

                                        // All three values are read before any of them is added,
                                        // so an item missing "d", "k" or "v" stops the loop with
                                        // the three lists still equal in length and aligned by
                                        // index.
                                        for (int i = 0; i < crousalArray.length(); i++) {
                                            JSONObject crousalObj = crousalArray.getJSONObject(i); // [d,k,v]
                                            String imgUrl = crousalObj.getString("d");
                                            String sliderTarget = crousalObj.getString("k");
                                            String sliderTargetVal = crousalObj.getString("v");

                                            notificationsDetailsObj.sliderImageUrls.add(imgUrl);
                                            notificationsDetailsObj.sliderTargets.add(sliderTarget);
                                            notificationsDetailsObj.sliderTargetValues.add(sliderTargetVal);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Error4 = " + e,0);
                                }
                            }
                        } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Error5 = " + e,0); }

                        try {
                            // parse for - carousel
                            if (notificationsDetailsObj.type.equals("6")) {
                                try {
                                    if (jsonObject.has("crousel")) {
                                        JSONArray crousalArray = jsonObject.getJSONArray("crousel");
                                        notificationsDetailsObj.carouselImageUrls = new ArrayList<>();
                                        notificationsDetailsObj.carouselTargets = new ArrayList<>();
                                        notificationsDetailsObj.carouselTargetValues = new ArrayList<>();

                                        // Follows the same aligned-list rule as the slider; only
                                        // this item-level catch logs with level 1, where the
                                        // others here pass 0.
                                        for (int i = 0; i < crousalArray.length(); i++) {
                                            JSONObject crousalObj = crousalArray.getJSONObject(i); // [d,k,v]
                                            String imgUrl = crousalObj.getString("d");
                                            String crouselTarget = crousalObj.getString("k");
                                            String crouselTargetUrl = crousalObj.getString("v");

                                            notificationsDetailsObj.carouselImageUrls.add(imgUrl);
                                            notificationsDetailsObj.carouselTargets.add(crouselTarget);
                                            notificationsDetailsObj.carouselTargetValues.add(crouselTargetUrl);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Error6 = " + e,1);
                                }
                            }
                        } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Error7 = " + e,0); }

                    } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Error8 = " + e,0); }

                    // Reached even when the inner try failed, so an entry holding only its
                    // defaults can be added.
                    notificationsDetailsArray.add(notificationsDetailsObj);

                }
            } catch (Exception e) { Logger.log(context,Logger.LogLevel.ERROR,"NV-PCD","Error9 = " + e,0); }
        } else {
            // With no context nothing is parsed, and the list is returned exactly as it was given.
            Logger.log(Logger.LogLevel.ERROR,"NV-PCD","Found Context NULL.",0);
        }

        return notificationsDetailsArray;
    }
}
