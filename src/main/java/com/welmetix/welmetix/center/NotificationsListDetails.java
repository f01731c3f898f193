package com.welmetix.welmetix.center;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One notification-center entry as filled in by NotificationDetailsParser. Visibility fields hold
 * View constants and start as GONE until parsing finds content for them.
 */
public class NotificationsListDetails {
    public String tag;
    public String title;
    public String message;

    // summary data
    public String summary = "";
    /**
     * Set to VISIBLE only when summary is non-empty and is not the literal text "null".
     */
    public int summaryVisibility = View.GONE;

    // copy coupon data
    public String copyText = "";
    public int copyVisibility = View.GONE;

    public String icon = "";
    public Bitmap iconBitmap;

    public String target;
    public String url;
    public String type = null;
    public String sendTime;
    public String notificationId;
    public String time;

    // Carousel images.
    public ArrayList<String> carouselImageUrls;
    /**
     * For type "6", carouselTargets and carouselTargetValues are filled at the same index as
     * carouselImageUrls.
     */
    public ArrayList<String> carouselTargets;
    public ArrayList<String> carouselTargetValues;
    public ArrayList<Bitmap> carouselBitmaps;
    /**
     * The carouselImageUrls index of each bitmap in carouselBitmaps, which leaves out images that
     * failed to load.
     */
    public ArrayList<Integer> carouselBitmapUrlIndexes;

    // GIF Data & URL(s)
    public AnimationDrawable gifAnimation;
    public ImageView thumbnailView;
    /**
     * Filled for type "5" from the "d" field of each "crousel" entry. This list has no targets.
     */
    public ArrayList<String> gifUrls;
    public ImageView gifView;

    public String bigUrl;
    public Bitmap bigImage;
    public int bigImageVisibility = View.GONE;

    public int buttonsVisibility = View.GONE;

    public int buttonOneVisibility = View.GONE;
    public String btnUrlOne;
    public String btnTitleOne;
    public String btnTargetOne;
    public String btnResourceOne;

    public int buttonTwoVisibility = View.GONE;
    public String btnUrlTwo;
    public String btnTitleTwo;
    public String btnTargetTwo;
    public String btnResourceTwo;

    /**
     * Objects with optional "ap", "k" and "v" keys. NotificationCenterTask groups them by "ap".
     */
    public JSONArray actionParams;

    // picture slider.
    public ArrayList<String> sliderImageUrls;
    /**
     * For type "3", sliderTargets and sliderTargetValues are filled at the same index as
     * sliderImageUrls.
     */
    public ArrayList<String> sliderTargets;
    public ArrayList<String> sliderTargetValues;
    public ArrayList<Bitmap> sliderBitmaps;
    /**
     * The sliderImageUrls index of each bitmap in sliderBitmaps, which leaves out images that
     * failed to load.
     */
    public ArrayList<Integer> sliderBitmapUrlIndexes;

}
