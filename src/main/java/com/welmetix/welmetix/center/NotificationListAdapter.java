/*
 * Builds and fills the rows of a notification list shown in a RecyclerView inside
 * NotificationsListActivity. onCreateViewHolder assembles each row's view tree in code and styles
 * it from optional app resources looked up by name, falling back to built-in defaults;
 * NotificationViewHolder then finds the pieces by the ids given to them. onBindViewHolder copies
 * one NotificationsListDetails into a holder, wires the clicks for the row, coupon, two action
 * buttons and image pagers, and starts background tasks for images not yet cached on the details
 * object. Downloaded bitmaps are stored back on the details so later binds reuse them. Removal
 * goes through a static listener that records the removed id in shared preferences before dropping
 * the item from the shared list.
 */
package com.welmetix.welmetix.center;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.carousel.CarouselSliderTask;
import com.welmetix.welmetix.carousel.RichImageTask;
import com.welmetix.welmetix.carousel.SliderImageTask;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.interfaces.RemoveNotificationOnClickInterface;
import com.welmetix.welmetix.internal.CallToActionLauncher;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.internal.RoundedImageProcessor;
import com.welmetix.welmetix.internal.UrlFetcher;
import com.welmetix.welmetix.network.StatsSender;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.ResourceHelper;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is itself the click listener for whole rows: onBindViewHolder stores each holder as
 * its main layout's tag, and onClick reads it back to learn which notification was tapped.
 */
public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> implements View.OnClickListener {

    /**
     * The constructor also casts this context to NotificationsListActivity, so the adapter works
     * only when created with that activity; any other Context fails with ClassCastException.
     */
    private Context context;
    /**
     * Static, so it is shared by every adapter instance. Each call to onBindViewHolder replaces
     * it, and dispatchRemoval reaches whichever listener was installed last.
     */
    private static RemoveNotificationOnClickInterface removeListener;
    /**
     * The caller's own list, held by reference; removals change it in place, so the activity sees
     * the shorter list too.
     */
    private ArrayList<NotificationsListDetails> notifications;
    /**
     * Resolved again on every onCreateViewHolder call and applied to the title, message, summary,
     * button and time texts of the row being built.
     */
    private Typeface typeface;
    /**
     * Source of dp-to-pixel conversion, text styles, named colors, drawable ids and the app icon
     * used as a fallback.
     */
    private ResourceHelper displayHelper;
    /**
     * Carries out the non-activity targets of rows, buttons and slider images: opening a URL,
     * launching an app, dialing and sharing text.
     */
    private CallToActionLauncher actionHandler;
    /**
     * Same object as the context; its dismissType is read after a click action to decide whether
     * the list closes.
     */
    private NotificationsListActivity activity;
    /**
     * Used only by the removal listener, which notifies this view's adapter after the list
     * shrinks.
     */
    private RecyclerView recyclerView;
    /**
     * Holds the app icon most recently fetched as a fallback; each fallback path overwrites it
     * before using it.
     */
    Bitmap placeholderBitmap;
    /**
     * Pixel size of the circular notification icon, shared by the icon view's layout params and
     * every call to createCircleBitmap.
     */
    private int iconWidth, iconHeight;

    NotificationListAdapter(Context context, ArrayList<NotificationsListDetails> notificationList, RecyclerView recyclerview) {
        notifications = notificationList;
        this.context = context;
        AppUtils.getInstance(context);
        this.recyclerView = recyclerview;
        // This cast is what ties the adapter to NotificationsListActivity; it throws at
        // construction if the context is any other type.
        activity = ((NotificationsListActivity) context);
        displayHelper = ResourceHelper.getInstance(context);
        //Size of the circular notification icon
        iconWidth = displayHelper.dpToPx(46);
        // Width and height are equal, so the circle drawn by createCircleBitmap fills the whole
        // square icon view.
        iconHeight = displayHelper.dpToPx(46);
        // One launcher serves every row and button in this adapter.
        actionHandler = new CallToActionLauncher(this.context);
    }

    //Draws the given bitmap clipped to a circle of the given size
    private Bitmap createCircleBitmap(Bitmap sourceBitmap, int targetWidth, int targetHeight) {
        // ARGB_8888 keeps an alpha channel, so everything outside the clipped circle stays
        // transparent.
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        // Center sits at (size - 1) / 2 and the radius is half the smaller side. For a 46dp icon
        // at density 2 the target is 92x92 px, giving a center of 45.5 and a radius of 46.
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);
        // The clip must be set before drawing; pixels of the source that fall outside the circle
        // are then dropped.
        canvas.clipPath(path);
        paint.setAntiAlias(true);
        // With a null source, the result is a fully transparent bitmap of the target size.
        if (sourceBitmap != null)
            canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), paint);
        return targetBitmap;
    }


    /**
     * Lets code outside the adapter remove a row by position without holding the adapter. If no
     * bind has run yet, the listener is null and the call does nothing.
     */
    public static void dispatchRemoval(int position) {
        // The static field is read once into a local, so the null check and the call use the same
        // listener.
        RemoveNotificationOnClickInterface listener = removeListener;
        if (listener != null) {
            listener.removeNotification(position);
        }
    }

    /**
     * Creates a full row for one view type. Because getItemViewType returns the position, this
     * runs once for each distinct position the list shows; viewType itself does not change what is
     * built.
     */
    @NonNull

    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_row_layout, parent, false);
        // Display density, used further down to size the pager buttons. For example, 40dp at
        // density 2.625 gives 40 * 2.625 + 0.5 = 105.5, truncated to 105 px.
        final float scale = context.getResources().getDisplayMetrics().density;

        // getIdentifier returns 0 when the app defines no such resource, which selects the default
        // typeface.
        int fontTypefaceID = context.getResources().getIdentifier("nv_fontAsset", "string", context.getPackageName());
        if (fontTypefaceID != 0) {
            String fontTypefaceName = context.getString(fontTypefaceID);
            // An empty value, or the literal text "null", also falls back to the default typeface.
            if (!fontTypefaceName.equals("null") && !fontTypefaceName.isEmpty() && !fontTypefaceName.equals(null))
                try {
                    // createFromAsset throws when the asset is missing or unreadable; the catch
                    // logs it and uses the default typeface.
                    typeface = Typeface.createFromAsset(context.getAssets(), fontTypefaceName);
                } catch (Exception e) {
                    typeface = Typeface.DEFAULT;
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error2 = " + e, 0);
                }
            else
                typeface = Typeface.DEFAULT;
        } else {
            typeface = Typeface.DEFAULT;
        }

        // This layout is the only part that comes from XML. Every other view below is created in
        // code and added under it, with ids that NotificationViewHolder relies on.
        LinearLayout nv_row_ml = itemView.findViewById(R.id.row_mainLayout);
        nv_row_ml.setOrientation(LinearLayout.HORIZONTAL);
        nv_row_ml.setBackgroundColor(Color.TRANSPARENT);
        int padding = displayHelper.dpToPx(10);
        // Padding is 10dp on both sides and 1dp on top, with none at the bottom.
        nv_row_ml.setPadding(padding, displayHelper.dpToPx(1), padding, 0);

        // Stacks the icon image and its loading spinner in one cell, with the spinner centered
        // over the image.
        RelativeLayout nv_iconRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams nv_iconRL_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nv_iconRL.setLayoutParams(nv_iconRL_params);
        nv_iconRL.setId(R.id.nv_row_iconRL);
        nv_row_ml.addView(nv_iconRL);

        ProgressBar nv_iconPB = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams nv_iconPB_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nv_iconPB_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        nv_iconPB.setIndeterminate(true);
        nv_iconPB.setLayoutParams(nv_iconPB_params);
        nv_iconPB.setId(R.id.nv_progressBar);
        // The spinner stays invisible until an icon load task shows it in onPreExecute.
        nv_iconPB.setVisibility(View.INVISIBLE);
        nv_iconPB.setMax(100);

        ImageView nv_iconIV = new ImageView(context);

        LinearLayout.LayoutParams nv_iconIV_params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        nv_iconIV.setLayoutParams(nv_iconIV_params);
        // FIT_XY stretches the icon to the full 46dp square; createCircleBitmap has already
        // produced a bitmap of exactly that size.
        nv_iconIV.setScaleType(ImageView.ScaleType.FIT_XY);
        nv_iconIV.setId(R.id.nv_row_iconIV);

        // Rounded backdrop behind the icon. A 25dp corner radius on a 46dp view rounds it to
        // almost a circle, so the backdrop shows while the icon loads.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(displayHelper.dpToPx(25));
        gd.setStroke(displayHelper.dpToPx(1), Color.TRANSPARENT);
        int nv_iconGradientColorID = context.getResources().getIdentifier("nv_center_iconBgColor", "color", context.getPackageName());
        if (nv_iconGradientColorID != 0) {
            // A color value of 0 (fully transparent) counts as not set, the same as a missing
            // resource, and gives #EBEBEB.
            int nv_gradientColor = context.getResources().getColor(context.getResources().getIdentifier("nv_center_iconBgColor", "color", context.getPackageName()));
            if (nv_gradientColor != 0)
                gd.setColor(nv_gradientColor);
            else
                gd.setColor(Color.parseColor("#EBEBEB"));
        } else
            gd.setColor(Color.parseColor("#EBEBEB"));


        // View.setBackground exists only from API 16, so older devices show the icon with no
        // backdrop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nv_iconIV.setBackground(gd);
        }

        nv_iconRL.addView(nv_iconIV);
        nv_iconRL.addView(nv_iconPB);

        // Vertical column to the right of the icon. It holds the bordered content card first and
        // the time row below it.
        LinearLayout nv_row_subMainLL = new LinearLayout(context);
        LinearLayout.LayoutParams nv_row_subMainLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_row_subMainLL_params.leftMargin = displayHelper.dpToPx(10);
        nv_row_subMainLL.setLayoutParams(nv_row_subMainLL_params);
        nv_row_subMainLL.setOrientation(LinearLayout.VERTICAL);
        nv_row_subMainLL.setId(R.id.nv_row_subMainLL);
        nv_row_ml.addView(nv_row_subMainLL);

        LinearLayout nv_descriptionLL = new LinearLayout(context);
        LinearLayout.LayoutParams nv_descriptionLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_descriptionLL.setLayoutParams(nv_descriptionLL_params);
        nv_descriptionLL.setId(R.id.nv_row_descriptionLL);

        int nv_cardview_borderStroke;
        // Border width in dp, defaulting to 3. A negative resource value resets it to 3, while 0
        // is accepted and removes both the border and its padding.
        int border_stroke = 3;
        nv_cardview_borderStroke = context.getResources().getIdentifier("nv_center_cardview_borderWidth", "integer", context.getPackageName());
        if (nv_cardview_borderStroke != 0) {
            border_stroke = context.getResources().getInteger(nv_cardview_borderStroke);
            if (border_stroke < 0)
                border_stroke = 3;
        }

        // The padding equals the stroke width, so the inner card sits just inside the drawn
        // border. For example, 3dp at density 2 gives 6 px on every side.
        int holder_padding = displayHelper.dpToPx(border_stroke);
        nv_descriptionLL.setPadding(holder_padding, holder_padding, holder_padding, holder_padding);
        nv_descriptionLL.setOrientation(LinearLayout.VERTICAL);
        final GradientDrawable cardviewBorder = new GradientDrawable();
        cardviewBorder.setColor(Color.TRANSPARENT);

        int nv_cardview_borderID;
        int borderColor;
        nv_cardview_borderID = context.getResources().getIdentifier("nv_center_cardview_borderColor", "color", context.getPackageName());
        if (nv_cardview_borderID != 0)
            borderColor = context.getResources().getColor(nv_cardview_borderID);
        else
            borderColor = Color.parseColor("#94989F");

        // Stroke width and padding share the same dp value, so border and inset always match.
        cardviewBorder.setStroke(displayHelper.dpToPx(border_stroke), borderColor);

        int radius;
        // Corner radius in dp, default 10; a negative value also falls back to 10. The same radius
        // is used for the border and for the content background further down.
        int nv_cardview_BR_ID = context.getResources().getIdentifier("nv_center_cardview_borderRadius", "integer", context.getPackageName());
        if (nv_cardview_BR_ID != 0) {
            radius = context.getResources().getInteger(nv_cardview_BR_ID);
            if (radius >= 0)
                radius = displayHelper.dpToPx(radius);
            else
                radius = displayHelper.dpToPx(10);
        } else
            radius = displayHelper.dpToPx(10);
        // GradientDrawable takes an x and a y radius for each of the four corners, so eight equal
        // values round all corners evenly.
        float[] corner_radius = {radius, radius, radius, radius, radius, radius, radius, radius};
        cardviewBorder.setCornerRadii(corner_radius);
        // The border is applied with setBackgroundDrawable, which has no API-level check.
        nv_descriptionLL.setBackgroundDrawable(cardviewBorder);

        nv_row_subMainLL.addView(nv_descriptionLL);

        // The CardView sits inside the bordered layout. Its padding is 25dp, and its background is
        // made transparent so the border drawable shows through.
        CardView cardView = new CardView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(layoutParams);
        padding = displayHelper.dpToPx(25);
        cardView.setPadding(padding, padding, padding, padding);
        cardView.setId(R.id.nv_row_cardView);
        cardView.setBackgroundColor(Color.TRANSPARENT);

        int nv_cardview_radiusID;
        // The card radius defaults to 9dp, and a negative value falls back to 9. The same value
        // also rounds the bottom corners of the action buttons below.
        int nv_cardview_radius = 9;
        nv_cardview_radiusID = context.getResources().getIdentifier("nv_center_cardview_radius", "integer", context.getPackageName());
        if (nv_cardview_radiusID != 0) {
            nv_cardview_radius = context.getResources().getInteger(nv_cardview_radiusID);
            if (nv_cardview_radius < 0)
                nv_cardview_radius = 9;
        }
        cardView.setRadius(displayHelper.dpToPx(nv_cardview_radius));

        nv_descriptionLL.addView(cardView);

        // Holds, in this order: the rich media area, title, message, summary, coupon, divider line
        // and action buttons.
        LinearLayout subCardviewLL = new LinearLayout(context);
        LinearLayout.LayoutParams subCardviewLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subCardviewLL.setOrientation(LinearLayout.VERTICAL);
        subCardviewLL.setId(R.id.nv_row_cardViewLL);
        subCardviewLL.setLayoutParams(subCardviewLL_params);
        cardView.addView(subCardviewLL);

        // Uses the border's radius, so the filled content background follows the border's rounded
        // corners.
        final GradientDrawable nvCardviewLayoutBg = new GradientDrawable();
        float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
        nvCardviewLayoutBg.setCornerRadii(radii);
        int nvCardviewBgColorID = context.getResources().getIdentifier("nv_center_contentBgColor", "color", context.getPackageName());
        if (nvCardviewBgColorID != 0)
            nvCardviewLayoutBg.setColor(context.getResources().getColor(nvCardviewBgColorID));
        else
            nvCardviewLayoutBg.setColor(Color.WHITE);

        subCardviewLL.setBackgroundDrawable(nvCardviewLayoutBg);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Rich images are half the screen width tall. For example, a 1080 px wide screen gives a
        // 540 px image area.
        int height = width / 2;

        LinearLayout richLL = new LinearLayout(context);
        richLL.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        richLL.setBackgroundColor(Color.WHITE);

        // Overlay container for the rich image, its spinner, the previous and next buttons, and
        // the gif frame. All of them are positioned within this one RelativeLayout.
        RelativeLayout nv_richRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams nv_richRL_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nv_richRL.setLayoutParams(nv_richRL_params);
        nv_richRL.setId(R.id.nv_row_richRL);
        subCardviewLL.addView(nv_richRL);

        ProgressBar nv_richPB = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams nv_richPB_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nv_richPB_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        nv_richPB.setLayoutParams(nv_richPB_params);
        nv_richPB.setId(R.id.nv_richImagePB);
        nv_richPB.setVisibility(View.INVISIBLE);
        // Shown by the rich image, gif, slider and carousel tasks while they load; it starts
        // invisible.
        nv_richPB.setMax(100);

        ImageView nv_richIV = new ImageView(context);
        // Uses the half-width height computed above, and FIT_XY below stretches each rich bitmap
        // to fill it.
        LinearLayout.LayoutParams nv_richIV_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        nv_richIV.setLayoutParams(nv_richIV_params);
        nv_richIV.setScaleType(ImageView.ScaleType.FIT_XY);

        nv_richIV.setId(R.id.nv_row_richIV);
        nv_richRL.addView(nv_richIV);
        nv_richRL.addView(nv_richPB);

        // Square pager buttons, 40dp converted with the density rounding shown above.
        final int dpToPixel_Btn = (int) (40 * scale + 0.5f);
        Button previousBtn = new Button(context);
        previousBtn.setId(R.id.nv_prevBtn);
        RelativeLayout.LayoutParams previousBtnParams = new RelativeLayout.LayoutParams(dpToPixel_Btn, dpToPixel_Btn);
        previousBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        previousBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        previousBtn.setLayoutParams(previousBtnParams);
        previousBtn.setBackgroundResource(R.drawable.nv_previous_btn);
        // Both pager buttons start hidden. Only type "6" rows make them visible during binding.
        previousBtn.setVisibility(View.GONE);

        Button nextBtn = new Button(context);
        nextBtn.setId(R.id.nv_nextBtn);
        RelativeLayout.LayoutParams nextBtnParams = new RelativeLayout.LayoutParams(dpToPixel_Btn, dpToPixel_Btn);
        nextBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nextBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextBtn.setLayoutParams(nextBtnParams);
        nextBtn.setBackgroundResource(R.drawable.nv_next_btn);
        nextBtn.setVisibility(View.GONE);
        nv_richRL.addView(previousBtn);
        nv_richRL.addView(nextBtn);

        // Gif frame: the animation view underneath, with a play-icon thumbnail centered over it.
        // The thumbnail is a fixed 150 px (not dp), and the gif tap handler toggles it.
        ImageView gifIV = new ImageView(context);
        gifIV.setId(R.id.nv_gifIv);
        gifIV.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        gifIV.setVisibility(View.GONE);
        FrameLayout gifLL = new FrameLayout(context);
        gifLL.setId(R.id.nv_gifLL);
        FrameLayout.LayoutParams gifLL_params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        gifLL_params.gravity = Gravity.CENTER;
        gifLL.setLayoutParams(gifLL_params);
        gifLL.setVisibility(View.GONE);

        ImageView thumbnail = new ImageView(context);
        thumbnail.setId(R.id.nv_thumbnail);
        FrameLayout.LayoutParams thumbnail_params = new FrameLayout.LayoutParams(
                150,
                150);
        thumbnail_params.gravity = Gravity.CENTER;
        thumbnail.setLayoutParams(thumbnail_params);
        thumbnail.setBackgroundResource(R.drawable.playgificon);
        // Kept invisible while the animation plays, so the thumbnail appears only when playback is
        // paused.
        thumbnail.setVisibility(View.INVISIBLE);

        gifLL.addView(gifIV);
        gifLL.addView(thumbnail);
        nv_richRL.addView(gifLL);

        TextView nv_titleTV = new TextView(context);
        LinearLayout.LayoutParams nv_titleTV_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_titleTV_params.topMargin = displayHelper.dpToPx(5);
        nv_titleTV.setLayoutParams(nv_titleTV_params);
        nv_titleTV.setId(R.id.nv_row_titleTV);
        nv_titleTV.setPadding(displayHelper.dpToPx(15), 0, displayHelper.dpToPx(15), displayHelper.dpToPx(5));
        Integer nvPushTitleColorID = context.getResources().getIdentifier("nv_center_push_titleColor", "color", context.getPackageName());
        if (nvPushTitleColorID != 0)
            nv_titleTV.setTextColor(context.getResources().getColor(nvPushTitleColorID));
        else
            nv_titleTV.setTextColor(Color.parseColor("#696E79"));

        // Title text defaults to bold unless the named style resource says otherwise. The size
        // below is in sp, the unit that TextView.setTextSize(float) uses.
        nv_titleTV.setTypeface(typeface, displayHelper.getTextStyle("nv_center_TitleTextStyle", Typeface.BOLD));
        Integer nvTitleFontSizeID = context.getResources().getIdentifier("nvCenterTitleFontSize", "integer", context.getPackageName());
        if (nvTitleFontSizeID != 0) {
            // The resource integer is used as it is, with no range check; 18sp applies only when
            // the resource is missing.
            nv_titleTV.setTextSize(context.getResources().getInteger(nvTitleFontSizeID));
        } else {
            nv_titleTV.setTextSize(18);
        }
        subCardviewLL.addView(nv_titleTV);

        TextView nv_msgTV = new TextView(context);
        LinearLayout.LayoutParams nv_msgTV_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_msgTV.setLayoutParams(nv_msgTV_params);
        nv_msgTV.setId(R.id.nv_row_msgTV);
        // Text starts empty; onBindViewHolder fills it, and hides the view when the message is
        // empty.
        nv_msgTV.setText("");

        nv_msgTV.setPadding(displayHelper.dpToPx(15), 0, displayHelper.dpToPx(15), displayHelper.dpToPx(5));
        Integer nv_push_msgColorID = context.getResources().getIdentifier("nv_center_push_messageColor", "color", context.getPackageName());
        if (nv_push_msgColorID != 0)
            nv_msgTV.setTextColor(context.getResources().getColor(nv_push_msgColorID));
        else
            nv_msgTV.setTextColor(Color.parseColor("#B4B4B4"));


        Integer push_Msg_fontSizeID = context.getResources().getIdentifier("nvCenter_push_Message_fontSize", "integer", context.getPackageName());
        if (push_Msg_fontSizeID != 0) {
            nv_msgTV.setTextSize(context.getResources().getInteger(push_Msg_fontSizeID));
        } else {
            nv_msgTV.setTextSize(18);
        }

        // Message text uses the same typeface as the title, but its style defaults to normal.
        nv_msgTV.setTypeface(typeface, displayHelper.getTextStyle("nv_center_push_MsgStyle", Typeface.NORMAL));
        subCardviewLL.addView(nv_msgTV);

        TextView nv_summaryTV = new TextView(context);
        LinearLayout.LayoutParams nv_summaryTV_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_summaryTV.setLayoutParams(nv_summaryTV_params);
        nv_summaryTV.setId(R.id.nv_row_summaryTV);
        nv_summaryTV.setText("");
        nv_summaryTV.setPadding(displayHelper.dpToPx(15), 0, displayHelper.dpToPx(15), displayHelper.dpToPx(5));
        // Summary visibility comes from the details object at bind time; the default size here is
        // 14sp.
        nv_summaryTV.setTypeface(typeface, displayHelper.getTextStyle("nv_center_push_SummaryStyle", Typeface.NORMAL));
        Integer nvSummaryColorID = context.getResources().getIdentifier("nv_center_pushSummaryColor", "color", context.getPackageName());
        if (nvSummaryColorID != 0)
            nv_summaryTV.setTextColor(context.getResources().getColor(nvSummaryColorID));
        else
            nv_summaryTV.setTextColor(Color.parseColor("#B4B4B4"));

        Integer nvSummaryFontSizeID = context.getResources().getIdentifier("nvCenterSummaryFontSize", "integer", context.getPackageName());
        if (nvSummaryFontSizeID != 0) {
            nv_summaryTV.setTextSize(context.getResources().getInteger(nvSummaryFontSizeID));
        } else {
            nv_summaryTV.setTextSize(14);
        }

        subCardviewLL.addView(nv_summaryTV);

        TextView nv_couponTV = new TextView(context);
        LinearLayout.LayoutParams nv_couponTV_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_couponTV.setLayoutParams(nv_couponTV_params);
        nv_couponTV.setId(R.id.nv_row_couponTV);
        nv_couponTV.setText("");
        nv_couponTV.setPadding(displayHelper.dpToPx(15), 0, displayHelper.dpToPx(15), displayHelper.dpToPx(5));
        int nv_couponCodeTV_ID = context.getResources().getIdentifier("nv_center_coupon_codeColor", "color", context.getPackageName());
        if (nv_couponCodeTV_ID != 0)
            nv_couponTV.setTextColor(context.getResources().getColor(nv_couponCodeTV_ID));
        else
            nv_couponTV.setTextColor(Color.parseColor("#000000"));
        // A null typeface with BOLD selects the system default bold face, so the coupon line
        // ignores the custom font asset.
        nv_couponTV.setTypeface(null, Typeface.BOLD);
        subCardviewLL.addView(nv_couponTV);

        // 1dp line above the call-to-action row; it follows the buttons' visibility during
        // binding.
        View v = new View(context);
        LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, displayHelper.dpToPx(1));
        v.setLayoutParams(line_params);
        v.setId(R.id.nv_row_line);
        int nv_lineColorID = context.getResources().getIdentifier("nv_center_lineAboveCTAColor", "color", context.getPackageName());
        if (nv_lineColorID != 0)
            v.setBackgroundColor(context.getResources().getColor(nv_lineColorID));
        else
            v.setBackgroundColor(Color.GRAY);
        subCardviewLL.addView(v);

        // The weights add up to the weightSum of 2: two buttons at 0.9975 each plus a 0.005
        // divider.
        LinearLayout nv_ActionLL = new LinearLayout(context);
        LinearLayout.LayoutParams nv_ActionLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_ActionLL.setLayoutParams(nv_ActionLL_params);
        nv_ActionLL.setId(R.id.nv_row_actionBtnMainLL);
        nv_ActionLL.setGravity(Gravity.CENTER);
        nv_ActionLL.setWeightSum(2f);
        subCardviewLL.addView(nv_ActionLL);

        LinearLayout nv_actionBtnLL_1 = new LinearLayout(context);
        // Zero width with a weight means the button's share of the row comes from the weight
        // alone.
        LinearLayout.LayoutParams nv_actionBtn1_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9975f);
        nv_actionBtnLL_1.setLayoutParams(nv_actionBtn1_params);
        nv_actionBtnLL_1.setId(R.id.nv_row_btnLL1);
        nv_actionBtnLL_1.setOrientation(LinearLayout.HORIZONTAL);
        nv_actionBtnLL_1.setGravity(Gravity.CENTER);
        padding = displayHelper.dpToPx(8);
        nv_actionBtnLL_1.setPadding(padding, padding, padding, padding);

        GradientDrawable nv_gd_cta_1 = new GradientDrawable();
        // The corners are listed top-left, top-right, bottom-right, bottom-left. Only the bottom
        // corners are rounded, using the card radius, so the buttons follow the card's lower edge.
        float[] corner_radius_cta = {
                0, 0,
                0, 0,
                displayHelper.dpToPx(nv_cardview_radius), displayHelper.dpToPx(nv_cardview_radius),
                displayHelper.dpToPx(nv_cardview_radius), displayHelper.dpToPx(nv_cardview_radius)
        };
        nv_gd_cta_1.setCornerRadii(corner_radius_cta);
        int nvFirstBtnBgColorID = context.getResources().getIdentifier("nv_center_cta_firstBgColor", "color", context.getPackageName());
        if (nvFirstBtnBgColorID != 0)
            nv_gd_cta_1.setColor(context.getResources().getColor(nvFirstBtnBgColorID));
        else
            nv_gd_cta_1.setColor(Color.parseColor("#ffffff"));

        // Like the icon backdrop, the button background is applied only on API 16 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nv_actionBtnLL_1.setBackground(nv_gd_cta_1);
        }

        nv_ActionLL.addView(nv_actionBtnLL_1);

        // The button icon size is in raw pixels, not dp. Any resource value below 45, including 0,
        // resets it to 50.
        int nv_center_cta_BtnIconSize = 50;
        final int nv_center_cta_BtnIconSizeKey = context.getResources().getIdentifier("nv_center_cta_BtnIconSize",
                "integer", context.getPackageName());
        if (nv_center_cta_BtnIconSizeKey != 0) {
            nv_center_cta_BtnIconSize = context.getResources().getInteger(nv_center_cta_BtnIconSizeKey);
            if (nv_center_cta_BtnIconSize == 0 || nv_center_cta_BtnIconSize < 45) {
                nv_center_cta_BtnIconSize = 50;
            }
        }
        ImageView nv_actionBtnIV_1 = new ImageView(context);
        LinearLayout.LayoutParams nv_actionBtnIV_1_params = new LinearLayout.LayoutParams(nv_center_cta_BtnIconSize,
                nv_center_cta_BtnIconSize);

        nv_actionBtnIV_1.setLayoutParams(nv_actionBtnIV_1_params);

        nv_actionBtnIV_1.setId(R.id.nv_row_btnIV1);
        nv_actionBtnIV_1.setPadding(10, 2, 10, 5);
        // Hidden until binding finds a drawable resource whose name matches the button's resource
        // field.
        nv_actionBtnIV_1.setVisibility(View.GONE);

        final int nv_cta_firstTintColorID = context.getResources().getIdentifier(
                "nv_center_cta_first_IconTintColor",
                "color", context.getPackageName());
        // A tint is applied only when the app defines the color; otherwise the drawable keeps its
        // own colors.
        if (nv_cta_firstTintColorID != 0) {
            nv_actionBtnIV_1.setColorFilter(context.getResources().getColor(nv_cta_firstTintColorID));
        }

        nv_actionBtnLL_1.addView(nv_actionBtnIV_1);

        TextView nv_actionBtnTV_1 = new TextView(context);
        LinearLayout.LayoutParams nv_actionBtnTV_1_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_actionBtnTV_1.setLayoutParams(nv_actionBtnTV_1_params);
        nv_actionBtnTV_1.setText("");
        nv_actionBtnTV_1.setId(R.id.nv_row_abTV1);
        nv_actionBtnTV_1.setTypeface(typeface, displayHelper.getTextStyle("nv_center_push_ctaStyle", Typeface.NORMAL));

        Integer nvBtnTextFontSizeID = context.getResources().getIdentifier("nv_center_cta_TextFontSize", "integer", context.getPackageName());
        // The button text size defaults to 12sp, and a resource value of 0 also gives 12. The same
        // size is not applied to the second button's text.
        Integer nvBtnTextFontSize = 12;
        if (nvBtnTextFontSizeID != 0) {
            nvBtnTextFontSize = context.getResources().getInteger(nvBtnTextFontSizeID);
            if (nvBtnTextFontSize == 0) {
                nvBtnTextFontSize = 12;
            }
        }
        nv_actionBtnTV_1.setTextSize(nvBtnTextFontSize);

        Integer firstBtnTVColorID = context.getResources().getIdentifier("nv_center_cta_first", "color", context.getPackageName());
        if (firstBtnTVColorID != 0)
            nv_actionBtnTV_1.setTextColor(context.getResources().getColor(firstBtnTVColorID));
        else
            nv_actionBtnTV_1.setTextColor(Color.parseColor("#696E79"));

        nv_actionBtnTV_1.setPadding(0, 2, 10, 5);
        nv_actionBtnLL_1.addView(nv_actionBtnTV_1);

        LinearLayout midView = new LinearLayout(context);
        // A thin strip between the two buttons, drawn in the divider color; binding hides it when
        // only the second button shows.
        LinearLayout.LayoutParams midView_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.005f);
        midView.setLayoutParams(midView_params);
        midView.setId(R.id.nv_row_actionBtnDivider);
        final int nv_ctaBtnDividerColorKey = context.getResources().getIdentifier("nv_center_cta_BtnDividerColor",
                "color", context.getPackageName());
        if (nv_ctaBtnDividerColorKey != 0) {
            midView.setBackgroundColor(context.getResources().getColor(nv_ctaBtnDividerColorKey));
        } else {
            midView.setBackgroundColor(Color.parseColor("#696E79"));
        }
        nv_ActionLL.addView(midView);

        LinearLayout nv_actionBtnLL_2 = new LinearLayout(context);
        LinearLayout.LayoutParams nv_actionBtn2_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9975f);
        nv_actionBtnLL_2.setLayoutParams(nv_actionBtn2_params);
        nv_actionBtnLL_2.setId(R.id.nv_row_btnLL2);
        nv_actionBtnLL_2.setOrientation(LinearLayout.HORIZONTAL);
        nv_actionBtnLL_2.setGravity(Gravity.CENTER);
        int px8 = displayHelper.dpToPx(8);
        nv_actionBtnLL_2.setPadding(px8, px8, px8, px8);
        nv_ActionLL.addView(nv_actionBtnLL_2);

        GradientDrawable nv_gd_cta_2 = new GradientDrawable();
        // Same bottom-only rounding as the first button, so either button can be the visible one.
        float[] corner_radius_cta_2 = {
                0, 0,
                0, 0,
                displayHelper.dpToPx(nv_cardview_radius), displayHelper.dpToPx(nv_cardview_radius),
                displayHelper.dpToPx(nv_cardview_radius), displayHelper.dpToPx(nv_cardview_radius)
        };
        nv_gd_cta_2.setCornerRadii(corner_radius_cta_2);
        int nvSecBtnBgColorID = context.getResources().getIdentifier("nv_center_cta_secondBgColor", "color", context.getPackageName());
        if (nvSecBtnBgColorID != 0)
            nv_gd_cta_2.setColor(context.getResources().getColor(nvSecBtnBgColorID));
        else
            nv_gd_cta_2.setColor(Color.parseColor("#ffffff"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nv_actionBtnLL_2.setBackground(nv_gd_cta_2);
        }

        ImageView nv_actionBtnIV_2 = new ImageView(context);

        LinearLayout.LayoutParams nv_actionBtnIV_2_params = new LinearLayout.LayoutParams(nv_center_cta_BtnIconSize,
                nv_center_cta_BtnIconSize);

        nv_actionBtnIV_2.setLayoutParams(nv_actionBtnIV_2_params);
        nv_actionBtnIV_2.setId(R.id.nv_row_btnIV2);
        nv_actionBtnIV_2.setPadding(10, 2, 10, 5);
        nv_actionBtnIV_2.setVisibility(View.GONE);

        int nv_cta_secondTintColorID = context.getResources().getIdentifier("nv_center_cta_second_IconTintColor", "color", context.getPackageName());
        if (nv_cta_secondTintColorID != 0) {
            nv_actionBtnIV_2.setColorFilter(context.getResources().getColor(nv_cta_secondTintColorID));
        }
        nv_actionBtnLL_2.addView(nv_actionBtnIV_2);

        TextView nv_actionBtnTV_2 = new TextView(context);
        LinearLayout.LayoutParams nv_actionBtnTV_2_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_actionBtnTV_2.setLayoutParams(nv_actionBtnTV_2_params);
        nv_actionBtnTV_2.setText("");
        nv_actionBtnTV_2.setTypeface(typeface, displayHelper.getTextStyle("nv_center_push_ctaStyle", Typeface.NORMAL));

        Integer nvSecBtnTextColorID = context.getResources().getIdentifier("nv_center_cta_second", "color", context.getPackageName());
        if (nvSecBtnTextColorID != 0)
            nv_actionBtnTV_2.setTextColor(context.getResources().getColor(nvSecBtnTextColorID));
        else
            nv_actionBtnTV_2.setTextColor(Color.parseColor("#696E79"));

        nv_actionBtnTV_2.setId(R.id.nv_row_abTV2);
        // Carries the multi-line input flag as its input type, unlike the first button's text.
        nv_actionBtnTV_2.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        nv_actionBtnTV_2.setPadding(0, 2, 10, 5);
        nv_actionBtnLL_2.addView(nv_actionBtnTV_2);


        // Right-aligned row under the card that holds only the time text.
        RelativeLayout nv_timeRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams nv_timeRL_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nv_timeRL_params.topMargin = displayHelper.dpToPx(5);
        nv_timeRL.setLayoutParams(nv_timeRL_params);

        nv_timeRL.setGravity(Gravity.RIGHT);
        nv_timeRL.setId(R.id.nv_row_timeRL);
        nv_row_subMainLL.addView(nv_timeRL);

        TextView nv_timeTV = new TextView(context);
        RelativeLayout.LayoutParams nv_timeTV_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nv_timeTV.setLayoutParams(nv_timeTV_params);
        nv_timeTV.setText("");
        // Color comes from the named resource when present, otherwise from the fallback hex value.
        nv_timeTV.setTextColor(displayHelper.getColorOrDefault("nvCenterTimeColor", "#94989F"));
        Integer nvTimeFontSizeID = context.getResources().getIdentifier("nvCenterTimeFontSize", "integer", context.getPackageName());
        if (nvTimeFontSizeID != 0) {
            nv_timeTV.setTextSize(context.getResources().getInteger(nvTimeFontSizeID));
        } else {
            nv_timeTV.setTextSize(14);
        }
        nv_timeTV.setTypeface(typeface, displayHelper.getTextStyle("nv_center_push_DateStyle", Typeface.NORMAL));
        nv_timeTV.setId(R.id.nv_row_timeTV);
        padding = displayHelper.dpToPx(15);
        nv_timeTV.setPadding(padding, 0, padding, displayHelper.dpToPx(9));
        nv_timeRL.addView(nv_timeTV);

        // The holder finds every piece by the ids set above, so renaming or dropping one of those
        // ids breaks the lookups in NotificationViewHolder.
        return new NotificationViewHolder(itemView);
    }

    /**
     * Runs on every bind. It resets texts, visibility, listeners and image sources for one
     * position. Several visibility fields are written back onto the details object, so their
     * effects carry over to later binds of the same notification.
     */
    @Override
    public void onBindViewHolder(@NonNull final NotificationViewHolder holder, final int position) {

        // Each row pages on its own; a row that now shows another notification, as after a
        // removal, starts again at that notification's first image.
        if (holder.notification != notifications.get(position)) {
            holder.sliderIndex = holder.carouselIndex = 0;
        }
        holder.notification = notifications.get(position);
        // The details object keeps references to this holder's gif and thumbnail views, so the gif
        // task and the tap handler below toggle the views currently on screen.
        holder.notification.thumbnailView = holder.thumbnailView;
        holder.notification.gifView = holder.gifView;

        // Each bind installs a fresh removal listener in the static field. The listener's body
        // uses only adapter fields and its own position argument, so it behaves the same whichever
        // row installed it.
        setRemoveListener(new RemoveNotificationOnClickInterface() {
            @Override
            public void removeNotification(int position) {

                //Saves the removed notification ids to local storage
                final JSONArray nv_removeListArray = new JSONArray();
                final JSONObject nv_removeItemObject = new JSONObject();

                Calendar c = Calendar.getInstance();
                // The timestamp is the device's local time, formatted as year-month-day
                // hour:minute:second.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(c.getTime());
                // The id is read before the list is changed. A position outside the list throws
                // IndexOutOfBoundsException here, and nothing is saved or removed.
                final String nid = notifications.get(position).notificationId;

                try {
                    nv_removeItemObject.put("nv_stored_nid", nid);
                    nv_removeItemObject.put("nv_stored_time", formattedDate);
                    nv_removeListArray.put(nv_removeItemObject);
                } catch (JSONException exc) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error3 = " + exc, 0);
                }

                // If the stored text fails to parse, the catch keeps only what was already added:
                // the new entry, plus any stored entries appended before the failing one. That
                // array then overwrites the stored value.
                final String storedData = getPreferences(context).getString("nv_removed_notifications", null);
                if (storedData != null && !storedData.isEmpty()) {
                    try {
                        final JSONArray storedArray = new JSONArray(storedData);
                        for (int i = 0; i < storedArray.length(); i++) {
                            nv_removeListArray.put(storedArray.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error4 = " + e, 0);
                    }
                }

                SharedPreferences.Editor editor = getPreferences(context).edit();
                editor.putString("nv_removed_notifications", nv_removeListArray.toString());
                // apply() writes asynchronously; the in-memory preferences already hold the new
                // value when the list is updated below.
                editor.apply();

                // Removing from the shared list and then calling notifyDataSetChanged rebinds all
                // rows. That replaces listeners that captured their old positions as final values.
                notifications.remove(position);
                recyclerView.getAdapter().notifyItemRemoved(position);
                recyclerView.getAdapter().notifyItemChanged(position);
                recyclerView.getAdapter().notifyDataSetChanged();

                Logger.log(Logger.LogLevel.INFO, "NV-NRCA", "NC-Adapter List Size = " + notifications.size(), 2);

                // When the last row is removed, the activity is told through its static callback.
                if (notifications.size() == 0) {
                    NotificationsListActivity.invokeEmptyNCInterface();
                }
            }
        });

        // onClick reads this tag to get the holder, and through it the current notification.
        holder.mainLayout.setTag(holder);
        holder.mainLayout.setOnClickListener(this);

        int couponLabelID = context.getResources().getIdentifier("coupon_code", "string", context.getPackageName());
        //Label shown before the coupon code
        String couponLabel;
        // A missing or empty coupon_code string gives the built-in label, which ends in trailing
        // spaces to separate it from the code.
        if (couponLabelID != 0) {
            couponLabel = context.getResources().getString(couponLabelID);
            if (couponLabel.isEmpty() || couponLabel.equals(null)) {
                couponLabel = "Coupon Code :     ";
            }
        } else {
            couponLabel = "Coupon Code :     ";
        }
        // The code is wrapped in an orange font tag and rendered with Html.fromHtml after the
        // label.
        String couponCode = "<font color='#FFA500'>" + "  " + holder.notification.copyText + "</font>";
        holder.couponView.setText(Html.fromHtml(couponLabel + couponCode));
        holder.couponView.setVisibility(holder.notification.copyVisibility);

        // Copies only while the coupon line is visible, so a hidden line that still receives a
        // click does nothing.
        holder.couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gets a handle to the clipboard service.
                if (holder.couponView.getVisibility() == View.VISIBLE) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("label", holder.notification.copyText);
                    // Sets the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                    // Confirms the copy with a long toast that uses a string resource.
                    Toast.makeText(context, R.string.coupon_code_copied, Toast.LENGTH_LONG).show();
                }
            }
        });
        holder.messageView.setText(holder.notification.message);
        holder.titleView.setText(holder.notification.title);
        holder.timeView.setText(holder.notification.time);
        holder.summaryView.setText(holder.notification.summary);
        holder.summaryView.setVisibility(holder.notification.summaryVisibility);
        holder.richImageView.setVisibility(holder.notification.bigImageVisibility);
        holder.richLayout.setVisibility(holder.notification.bigImageVisibility);
        // An empty message, or the literal "null", hides the message view and gives it zero-size
        // params so it takes no space. A null message would throw here, because equals is called
        // on it.
        if (holder.notification.message.equals(null) || holder.notification.message.equals("null") || holder.notification.message.isEmpty()) {
            holder.messageView.setVisibility(View.GONE);
            holder.messageView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        try {
            // The drawable id is looked up by the name in the details. An id of 0 leaves the icon
            // in its current state, which is GONE from creation; any exception is logged, and the
            // rest of the bind continues.
            int actionResourceOne = displayHelper.getDrawableResourceId(notifications.get(position).btnResourceOne);
            if (actionResourceOne != 0) {
                holder.btnIconView1.setImageResource(actionResourceOne);
                holder.btnIconView1.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error5 = " + e, 0);
        }

        try {
            int actionResourceTwo = displayHelper.getDrawableResourceId(notifications.get(position).btnResourceTwo);
            if (actionResourceTwo != 0) {
                holder.btnIconView2.setImageResource(actionResourceTwo);
                holder.btnIconView2.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error6 = " + e, 0);
        }

        // Target code "5" hides a button. The change is stored on the details, so it stays in
        // effect for later binds.
        if ("5".equals(holder.notification.btnTargetOne))
            holder.notification.buttonOneVisibility = View.GONE;

        if ("5".equals(holder.notification.btnTargetTwo))
            holder.notification.buttonTwoVisibility = View.GONE;

        // The whole button row and its divider line follow the notification's overall buttons
        // visibility before the single-button cases below adjust them.
        holder.actionMainLayout.setVisibility(holder.notification.buttonsVisibility);
        holder.rowLine.setVisibility(holder.notification.buttonsVisibility);

        // When the second target is "5" and the first button is already hidden, the whole action
        // area is hidden and collapsed to zero size.
        if ("5".equals(holder.notification.btnTargetTwo) && holder.notification.buttonOneVisibility == View.GONE) {
            holder.notification.buttonTwoVisibility = View.GONE;
            holder.rowLine.setVisibility(View.GONE);
            holder.actionMainLayout.setVisibility(View.GONE);
            holder.actionMainLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        // The mirror case: first target "5" with the second button hidden also collapses the
        // action area.
        if ("5".equals(holder.notification.btnTargetOne) && holder.notification.buttonTwoVisibility == View.GONE) {
            holder.notification.buttonOneVisibility = View.GONE;
            holder.rowLine.setVisibility(View.GONE);
            holder.actionMainLayout.setVisibility(View.GONE);
            holder.actionMainLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        // A weight of 2 equals the row's weightSum, so a lone visible button stretches across the
        // full width.
        LinearLayout.LayoutParams firstBtnParams = new LinearLayout.LayoutParams
                (0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);

        int nv_btn_radiusID;
        int nv_btn_radius;
        // Reads the same radius resource and fallback of 9 as the card, so a lone button's corners
        // match the card it sits under.
        nv_btn_radiusID = context.getResources().getIdentifier("nv_center_cardview_radius", "integer", context.getPackageName());
        if (nv_btn_radiusID != 0) {
            int r = context.getResources().getInteger(nv_btn_radiusID);
            if (r >= 0)
                nv_btn_radius = r;
            else
                nv_btn_radius = 9;
        } else
            nv_btn_radius = 9;

        // Only the first button shows: it takes the full width, the second is collapsed to 0x0,
        // and the first gets a fresh bottom-rounded background.
        if (holder.notification.buttonOneVisibility == View.VISIBLE && holder.notification.buttonTwoVisibility == View.GONE) {
            holder.actionLayout1.setLayoutParams(firstBtnParams);
            holder.actionLayout1.setVisibility(View.VISIBLE);
            holder.actionLayout2.setVisibility(View.GONE);
            holder.actionLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

            GradientDrawable nv_gd_cta_1 = new GradientDrawable();
            float[] corner_radius_cta = {
                    0, 0,
                    0, 0,
                    displayHelper.dpToPx(nv_btn_radius), displayHelper.dpToPx(nv_btn_radius),
                    displayHelper.dpToPx(nv_btn_radius), displayHelper.dpToPx(nv_btn_radius)
            };
            nv_gd_cta_1.setCornerRadii(corner_radius_cta);
            int nvFirstBtnBgColorID = context.getResources().getIdentifier("nv_center_cta_firstBgColor", "color", context.getPackageName());
            if (nvFirstBtnBgColorID != 0)
                nv_gd_cta_1.setColor(context.getResources().getColor(nvFirstBtnBgColorID));
            else
                nv_gd_cta_1.setColor(Color.parseColor("#ffffff"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.actionLayout1.setBackground(nv_gd_cta_1);
        }

        // Only the second button shows: the divider is hidden and the second button takes the full
        // width, with its own rounded background.
        if (holder.notification.buttonTwoVisibility == View.VISIBLE && holder.notification.buttonOneVisibility == View.GONE) {
            holder.actionDivider.setVisibility(View.GONE);
            holder.actionLayout2.setLayoutParams(firstBtnParams);
            holder.actionLayout2.setVisibility(View.VISIBLE);
            holder.actionLayout1.setVisibility(View.GONE);
            holder.actionLayout1.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

            GradientDrawable nv_gd_cta_2 = new GradientDrawable();
            float[] corner_radius_cta = {
                    0, 0,
                    0, 0,
                    displayHelper.dpToPx(nv_btn_radius), displayHelper.dpToPx(nv_btn_radius),
                    displayHelper.dpToPx(nv_btn_radius), displayHelper.dpToPx(nv_btn_radius)
            };
            nv_gd_cta_2.setCornerRadii(corner_radius_cta);
            int nvSecBtnBgColorID = context.getResources().getIdentifier("nv_center_cta_secondBgColor", "color", context.getPackageName());
            if (nvSecBtnBgColorID != 0)
                nv_gd_cta_2.setColor(context.getResources().getColor(nvSecBtnBgColorID));
            else
                nv_gd_cta_2.setColor(Color.parseColor("#ffffff"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.actionLayout2.setBackground(nv_gd_cta_2);
            }
        }

        // Both buttons visible: the divider is shown between them and the weights from creation
        // apply.
        if (holder.notification.buttonTwoVisibility == View.VISIBLE && holder.notification.buttonOneVisibility == View.VISIBLE) {
            holder.actionDivider.setVisibility(View.VISIBLE);
            holder.actionLayout2.setVisibility(View.VISIBLE);
            holder.actionLayout1.setVisibility(View.VISIBLE);

        }

        // Type "3" rows use the buttons to page slider images, so they get "Previous" and "Next"
        // when no title is given. Other types keep the text they had when no title is set.
        if (holder.notification.type.equals("3")) {
            if (holder.notification.btnTitleOne != null && !holder.notification.btnTitleOne.isEmpty()) {
                holder.actionText1.setText(holder.notification.btnTitleOne);
            } else {
                holder.actionText1.setText("Previous");
            }
        } else if (holder.notification.btnTitleOne != null && !holder.notification.btnTitleOne.isEmpty()) {
            holder.actionText1.setText(holder.notification.btnTitleOne);
        }

        // The first button reports clickType "1" and then acts on btnTargetOne. For type "3" rows
        // whose slider bitmaps are already loaded, this listener is replaced further down by the
        // previous-image handler.
        holder.actionLayout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    sendInboxClickEvent("clickType", "1", holder.notification.notificationId);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error23 = " + e, 0);
                }
                try {
                    // Target "0" opens an activity through TempActivity. Codes "1" to "4" go to
                    // the launcher, and any other code only reports the click. A null target
                    // throws inside this try and is logged by the outer catch.
                    if (!holder.notification.btnTargetOne.equals("0")) {
                        if (holder.notification.btnTargetOne.equals("1")) {
                            actionHandler.openUrl(holder.notification.btnUrlOne);
                        } else if (holder.notification.btnTargetOne.equals("2")) {
                            actionHandler.launchApp(holder.notification.btnUrlOne, false);
                        } else if (holder.notification.btnTargetOne.equals("4")) {
                            actionHandler.dialNumber(holder.notification.btnUrlOne, false);
                        } else if (holder.notification.btnTargetOne.equals("3")) {
                            actionHandler.shareText(holder.notification.btnUrlOne, false);
                        }
                    } else {
                        try {
                            // TempActivity is looked up by class name at runtime. Any failure to
                            // find or start it is caught here, and nothing is logged.
                            Intent intent_temp = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                            intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent_temp.putExtra("NextActivity", holder.notification.btnUrlOne);
                            intent_temp.putExtra("actionParamsArray", holder.notification.actionParams.toString());
                            intent_temp.putExtra("type", holder.notification.type);
                            intent_temp.putExtra("actionExtra", holder.notification.copyText);
                            intent_temp.putExtra("nid", holder.notification.notificationId);
                            // Both the nid and the sid extras carry the notification id.
                            intent_temp.putExtra("sid", holder.notification.notificationId);
                            intent_temp.putExtra("isFromNC", true);
                            intent_temp.putExtra("clickType", "1");
                            intent_temp.putExtra("callToAction", 1);
                            context.startActivity(intent_temp);
                        } catch (Exception exception) {

                        }
                    }
                    // dismissType 1 closes the list after the action has started. This also runs
                    // for targets that matched no branch.
                    if (activity.dismissType == 1) {
                        activity.finish();
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error7 = " + e, 0);
                }
            }
        });

        if (holder.notification.type.equals("3")) {
            if (holder.notification.btnTitleTwo != null && !holder.notification.btnTitleTwo.isEmpty()) {
                holder.actionText2.setText(holder.notification.btnTitleTwo);
            } else {
                holder.actionText2.setText("Next");
            }
        } else if (holder.notification.btnTitleTwo != null && !holder.notification.btnTitleTwo.isEmpty())
            holder.actionText2.setText(holder.notification.btnTitleTwo);


        // The second button works the same way with clickType "2" and btnTargetTwo. Type "3" rows
        // with loaded slider bitmaps replace it with the next-image handler.
        holder.actionLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    sendInboxClickEvent("clickType", "2", holder.notification.notificationId);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error22 = " + e, 0);
                }
                try {
                    if (!holder.notification.btnTargetTwo.equals("0")) {
                        if (holder.notification.btnTargetTwo.equals("1")) {
                            actionHandler.openUrl(holder.notification.btnUrlTwo);
                        } else if (holder.notification.btnTargetTwo.equals("2")) {
                            actionHandler.launchApp(holder.notification.btnUrlTwo, false);
                        } else if (holder.notification.btnTargetTwo.equals("4")) {
                            actionHandler.dialNumber(holder.notification.btnUrlTwo, false);
                        } else if (holder.notification.btnTargetTwo.equals("3")) {
                            actionHandler.shareText(holder.notification.btnUrlTwo, false);
                        }
                    } else {
                        try {
                            Intent intent_temp = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                            intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent_temp.putExtra("NextActivity", holder.notification.btnUrlTwo);
                            intent_temp.putExtra("actionParamsArray", holder.notification.actionParams.toString());
                            intent_temp.putExtra("type", holder.notification.type);
                            intent_temp.putExtra("actionExtra", holder.notification.copyText);
                            intent_temp.putExtra("nid", holder.notification.notificationId);
                            intent_temp.putExtra("sid", holder.notification.notificationId);
                            intent_temp.putExtra("isFromNC", true);
                            intent_temp.putExtra("clickType", "2");
                            intent_temp.putExtra("callToAction", 2);
                            context.startActivity(intent_temp);
                        } catch (Exception exception) {

                        }
                    }
                    if (activity.dismissType == 1) {
                        activity.finish();
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error8 = " + e, 0);
                }
            }
        });

        // A cached icon bitmap is reused. Otherwise an icon URL ending in .jpg, .jpeg or .png is
        // downloaded. Any other non-empty value, or no icon at all, falls back to the app icon,
        // which is then cached on the details.
        if (holder.notification.iconBitmap == null) {
            if (holder.notification.icon != null && !holder.notification.icon.equals("null") && !holder.notification.icon.isEmpty()) {
                if (holder.notification.icon.endsWith(".jpg") || holder.notification.icon.endsWith(".jpeg") || holder.notification.icon.endsWith(".png")) {
                    // The task shows the icon spinner, downloads on the thread pool, and writes
                    // the circled result into this holder's icon view and the details.
                    ImageUrlLoadTask imgLoadTask = new ImageUrlLoadTask(holder.iconView, position, holder.notification.icon, holder.notification, holder.progressBar);
                    imgLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.notification.icon);
                } else {
                    placeholderBitmap = displayHelper.getAppIcon(context.getPackageManager(), context.getPackageName());
                    holder.iconView.setImageBitmap(createCircleBitmap(placeholderBitmap, iconWidth, iconHeight));
                    holder.notification.iconBitmap = placeholderBitmap;
                }
            } else {
                // With no usable icon value, the spinner is hidden and collapsed so it takes no
                // space.
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.progressBar.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                placeholderBitmap = displayHelper.getAppIcon(context.getPackageManager(), context.getPackageName());
                holder.iconView.setImageBitmap(createCircleBitmap(placeholderBitmap, iconWidth, iconHeight));
                holder.notification.iconBitmap = placeholderBitmap;
            }
            if (holder.notification.icon != null && (holder.notification.icon.endsWith(".jpg") || holder.notification.icon.endsWith(".jpeg") || holder.notification.icon.endsWith(".png"))) {
                ImageUrlLoadTask imgLoadTask = new ImageUrlLoadTask(holder.iconView, position, holder.notification.icon, holder.notification, holder.progressBar);
                imgLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.notification.icon);
            } else {
                placeholderBitmap = displayHelper.getAppIcon(context.getPackageManager(), context.getPackageName());
                holder.iconView.setImageBitmap(createCircleBitmap(placeholderBitmap, iconWidth, iconHeight));
                holder.notification.iconBitmap = placeholderBitmap;
            }
        } else {
            // The cached bitmap is stored unclipped and circled again on each bind.
            holder.iconView.setImageBitmap(createCircleBitmap(holder.notification.iconBitmap, iconWidth, iconHeight));
        }

        // Type "2" shows one large image from bigUrl and turns off the pagers and the gif frame.
        if (holder.notification != null && !holder.notification.type.isEmpty() && holder.notification.type.equals("2")) {
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
            holder.gifView.setVisibility(View.GONE);
            holder.gifLayout.setVisibility(View.GONE);
            holder.thumbnailView.setVisibility(View.GONE);
            if (holder.notification.bigImage == null) {
                BitmapLoadTask loadTask = new BitmapLoadTask(new BitmapAsyncResponse() {
                    @Override
                    public void onBitmapLoaded(Bitmap result) {
                        if (result != null) {
                            // Rounded corners are applied for display, while the unrounded bitmap
                            // is cached so later binds can round it again.
                            holder.richImageView.setImageBitmap(RoundedImageProcessor.getInstance(context).roundCorners(result));
                            holder.notification.bigImage = result;
                        } else {
                            // A failed download hides the whole rich area, so the row shows text
                            // only.
                            holder.richImageView.setVisibility(View.GONE);
                            holder.richLayout.setVisibility(View.GONE);
                        }

                    }
                }, holder.richProgressBar);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.notification.bigUrl);

            } else {
                holder.richImageView.setImageBitmap(RoundedImageProcessor.getInstance(context).roundCorners(holder.notification.bigImage));
            }

        } else if (holder.notification != null && !holder.notification.type.isEmpty() && holder.notification.type.equals("5")) {
            //This is used for handling gif.
            holder.richImageView.setVisibility(View.GONE);
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
            holder.richLayout.setVisibility(View.VISIBLE);
            holder.gifLayout.setVisibility(View.VISIBLE);
            holder.gifView.setVisibility(View.VISIBLE);
            // Until gifAnimation is set, RichImageTask loads it into this holder's gif view, using
            // the rich spinner.
            if (holder.notification.gifAnimation == null) {
                //gif loading code
                RichImageTask loadRichTask = new RichImageTask(holder.gifView, position, holder.richProgressBar, holder.notification);
                loadRichTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                // A cached animation becomes the gif view's background and starts playing, with
                // the play thumbnail hidden.
                holder.gifView.setBackgroundDrawable(notifications.get(position).gifAnimation);
                notifications.get(position).gifAnimation.start();
                notifications.get(position).thumbnailView.setVisibility(View.INVISIBLE);

                // Tapping toggles playback. The thumbnail shows while the animation is stopped and
                // hides while it runs.
                holder.gifView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notifications.get(position).gifAnimation.isRunning()) {
                            notifications.get(position).gifAnimation.stop();
                            notifications.get(position).thumbnailView.setVisibility(View.VISIBLE);
                        } else {
                            notifications.get(position).gifAnimation.start();
                            notifications.get(position).thumbnailView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

        } else if (holder.notification != null && !holder.notification.type.isEmpty() && holder.notification.type.equals("3")) {
            //Image slider paged by the two action buttons
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
            holder.gifLayout.setVisibility(View.GONE);
            holder.gifView.setVisibility(View.GONE);
            holder.thumbnailView.setVisibility(View.GONE);
            // Both buttons are shown whatever the earlier visibility rules decided, because on
            // type "3" rows they page the images.
            holder.actionLayout1.setVisibility(View.VISIBLE);
            holder.actionLayout2.setVisibility(View.VISIBLE);
            holder.richImageView.setVisibility(View.VISIBLE);
            holder.richLayout.setVisibility(View.VISIBLE);

            // With no slider bitmaps yet, SliderImageTask receives the image view, both buttons,
            // the spinner, the layout and the whole list.
            if (holder.notification.sliderBitmaps == null) {
                SliderImageTask sliderImageTask = new SliderImageTask(holder.richImageView, position, holder.actionLayout1, holder.actionLayout2,
                        holder.richProgressBar, holder.richLayout, notifications);
                sliderImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                try {
                    holder.sliderCount = notifications.get(position).sliderBitmaps.size();
                    // An index one past the end is pulled back to the last image. For example,
                    // index 3 with a count of 3 becomes 2.
                    if (holder.sliderIndex == holder.sliderCount) {
                        holder.sliderIndex--;
                    }
                    final Bitmap bitmap = notifications.get(position).sliderBitmaps.get(holder.sliderIndex);
                    holder.richImageView.setImageBitmap(bitmap);

                    View.OnClickListener nextImageListener;
                    nextImageListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Next moves forward and clamps at the last image. With a count of 3,
                            // index 1 becomes 2, and a further press computes 3 and is clamped
                            // back to 2.
                            if (holder.sliderIndex < holder.sliderCount) {
                                holder.sliderIndex += 1;
                                if (holder.sliderIndex >= (holder.sliderCount - 1)) {
                                    holder.sliderIndex = holder.sliderCount - 1;
                                }
                                final Bitmap bitmap = notifications.get(position).sliderBitmaps.get(holder.sliderIndex);
                                holder.richImageView.setImageBitmap(bitmap);
                            }
                        }
                    };
                    holder.actionLayout2.setOnClickListener(nextImageListener);

                    View.OnClickListener prevImageListener;
                    prevImageListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Previous moves back and clamps at the first image. Index 1 becomes
                            // 0, and a further press computes -1 and is reset to 0.
                            if (holder.sliderIndex >= 0 && holder.sliderIndex < holder.sliderCount) {
                                holder.sliderIndex -= 1;
                                if (holder.sliderIndex == -1) {
                                    holder.sliderIndex = 0;
                                }
                                final Bitmap bitmap = notifications.get(position).sliderBitmaps.get(holder.sliderIndex);
                                holder.richImageView.setImageBitmap(bitmap);
                            }
                        }
                    };
                    holder.actionLayout1.setOnClickListener(prevImageListener);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error13 = " + e, 0);
                    return;
                }

                try {
                    // A value of 0 lets taps on slider images act on their targets; any other
                    // value leaves the image without a tap handler.
                    Integer stopSliderClick = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);
                    if (stopSliderClick == 0) {
                        View.OnClickListener imageClickListener;
                        imageClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Maps the image on screen back to its slot, 0 to 2, in the target
                                // lists, so the target that opens belongs to that image. Target
                                // "0" starts the named activity with the notification's action
                                // params, "1" opens a URL and "2" launches an app.
                                int index = notifications.get(position).sliderBitmapUrlIndexes.get(holder.sliderIndex);

                                if (index == 0) {
                                    String imageTarget = notifications.get(position).sliderTargets.get(0);
                                    String imageTargetUrl = notifications.get(position).sliderTargetValues.get(0);
                                    if (imageTarget.equals("0")) {
                                        try {
                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionHandler.startActivityWithParams(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error9 = " + e, 0);
                                        }
                                    } else if (imageTarget.equals("1")) {
                                        actionHandler.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionHandler.launchApp(imageTargetUrl, false);
                                    }
                                } else if (index == 1) {
                                    String imageTarget = notifications.get(position).sliderTargets.get(1);
                                    String imageTargetUrl = notifications.get(position).sliderTargetValues.get(1);
                                    if (imageTarget.equals("0")) {
                                        try {
                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionHandler.startActivityWithParams(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error10 = " + e, 0);
                                        }
                                    } else if (imageTarget.equals("1")) {
                                        actionHandler.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionHandler.launchApp(imageTargetUrl, false);
                                    }
                                } else if (index == 2) {
                                    String imageTarget = notifications.get(position).sliderTargets.get(2);
                                    String imageTargetUrl = notifications.get(position).sliderTargetValues.get(2);
                                    if (imageTarget.equals("0")) {
                                        try {
                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionHandler.startActivityWithParams(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error11 = " + e, 0);
                                        }
                                    } else if (imageTarget.equals("1")) {
                                        actionHandler.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionHandler.launchApp(imageTargetUrl, false);
                                    }
                                } else {
                                    // A slot other than 0, 1 or 2 opens nothing and is logged.
                                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Found Wrong Index", 2);
                                }
                            }
                        };
                        holder.richImageView.setOnClickListener(imageClickListener);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error12 = " + e, 0);
                }
            }
        } else if (holder.notification != null && !holder.notification.type.isEmpty() && holder.notification.type.equals("6")) {
            //Carousel Slider
            holder.richImageView.setVisibility(View.VISIBLE);
            holder.richLayout.setVisibility(View.VISIBLE);
            holder.prevButton.setVisibility(View.VISIBLE);
            holder.nextButton.setVisibility(View.VISIBLE);
            holder.gifView.setVisibility(View.GONE);
            holder.gifLayout.setVisibility(View.GONE);
            holder.thumbnailView.setVisibility(View.GONE);

            // With no carousel bitmaps yet, CarouselSliderTask receives the image view, both pager
            // buttons, the spinner, the layout and the whole list.
            if (holder.notification.carouselBitmaps == null) {
                //NC carousel Slider Image Task
                CarouselSliderTask carouselTask = new CarouselSliderTask(holder.richImageView, position, holder.nextButton, holder.prevButton,
                        holder.richProgressBar, holder.richLayout, notifications);
                carouselTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {

                try {
                    // Previous starts hidden, and the checks below adjust both buttons for the
                    // current index.
                    holder.prevButton.setVisibility(View.INVISIBLE);
                    holder.carouselCount = notifications.get(position).carouselBitmaps.size();
                    // An index one past the end is pulled back to the last image, as in the slider
                    // branch.
                    if (holder.carouselIndex == holder.carouselCount) {
                        holder.carouselIndex--;
                    }

                    // With two images, index 1 shows only previous, and index 0 shows only next.
                    if (holder.carouselCount == 2) {
                        if (holder.carouselIndex == 1) {
                            holder.prevButton.setVisibility(View.VISIBLE);
                            holder.nextButton.setVisibility(View.INVISIBLE);
                        } else {
                            holder.prevButton.setVisibility(View.INVISIBLE);
                            holder.nextButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // With three images, index 1 shows both buttons, and index 2 shows previous
                    // and hides next. For any other count, previous stays hidden and next keeps
                    // the visibility set above.
                    if (holder.carouselCount == 3) {


                        if (holder.carouselIndex == 1) {
                            holder.prevButton.setVisibility(View.VISIBLE);
                        }

                        if (holder.carouselIndex == 2) {
                            holder.prevButton.setVisibility(View.VISIBLE);
                            holder.nextButton.setVisibility(View.INVISIBLE);
                        }

                    }


                    final Bitmap bitmap = notifications.get(position).carouselBitmaps.get(holder.carouselIndex);
                    holder.richImageView.setImageBitmap(bitmap);


                    View.OnClickListener carouselNextListener;
                    carouselNextListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Next advances and clamps at the last image, hides itself once the
                            // last image shows, and reveals previous. With a count of 3, index 1
                            // becomes 2, which hides next.
                            if (holder.carouselIndex < holder.carouselCount) {
                                holder.carouselIndex += 1;
                                if (holder.carouselIndex >= (holder.carouselCount - 1)) {
                                    holder.carouselIndex = holder.carouselCount - 1;
                                }

                                if (holder.carouselIndex == (holder.carouselCount - 1)) {
                                    holder.nextButton.setVisibility(View.INVISIBLE);
                                }
                                holder.prevButton.setVisibility(View.VISIBLE);
                                final Bitmap bitmap = notifications.get(position).carouselBitmaps.get(holder.carouselIndex);
                                holder.richImageView.setImageBitmap(bitmap);
                            }
                        }
                    };
                    holder.nextButton.setOnClickListener(carouselNextListener);

                    View.OnClickListener carouselPrevListener;
                    carouselPrevListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Previous reveals next, steps back clamped at 0, and hides itself on
                            // the first image.
                            if (holder.carouselIndex >= 0 && holder.carouselIndex < holder.carouselCount) {
                                holder.nextButton.setVisibility(View.VISIBLE);
                                holder.carouselIndex -= 1;
                                if (holder.carouselIndex == -1) {
                                    holder.carouselIndex = 0;
                                }
                                if (holder.carouselIndex == 0) {
                                    holder.prevButton.setVisibility(View.INVISIBLE);
                                }
                                final Bitmap bitmap = notifications.get(position).carouselBitmaps.get(holder.carouselIndex);
                                holder.richImageView.setImageBitmap(bitmap);
                            }
                        }
                    };
                    holder.prevButton.setOnClickListener(carouselPrevListener);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error18 = " + e, 0);
                    return;
                }

                try {
                    Integer stopSliderClick = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);
                    if (stopSliderClick == 0) {
                        View.OnClickListener carouselClickListener;
                        carouselClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Uses the same image-to-slot mapping as the slider, with the
                                // carousel target lists. A slot outside 0 to 2 does nothing and is
                                // not logged.
                                int index = notifications.get(position).carouselBitmapUrlIndexes.get(holder.carouselIndex);
                                if (index == 0) {
                                    String imageTarget = notifications.get(position).carouselTargets.get(0);
                                    String imageTargetUrl = notifications.get(position).carouselTargetValues.get(0);
                                    if (imageTarget.equals("0")) {
                                        try {
                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionHandler.startActivityWithParams(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error14 = " + e, 0);
                                        }
                                    } else if (imageTarget.equals("1")) {
                                        actionHandler.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionHandler.launchApp(imageTargetUrl, false);
                                    }
                                } else if (index == 1) {
                                    String imageTarget = notifications.get(position).carouselTargets.get(1);
                                    String imageTargetUrl = notifications.get(position).carouselTargetValues.get(1);
                                    if (imageTarget.equals("0")) {
                                        try {
                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionHandler.startActivityWithParams(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error15 = " + e, 0);
                                        }
                                    } else if (imageTarget.equals("1")) {
                                        actionHandler.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionHandler.launchApp(imageTargetUrl, false);
                                    }
                                } else if (index == 2) {
                                    String imageTarget = notifications.get(position).carouselTargets.get(2);
                                    String imageTargetUrl = notifications.get(position).carouselTargetValues.get(2);
                                    if (imageTarget.equals("0")) {
                                        try {
                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionHandler.startActivityWithParams(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error16 = " + e, 0);
                                        }
                                    } else if (imageTarget.equals("1")) {
                                        actionHandler.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionHandler.launchApp(imageTargetUrl, false);
                                    }
                                }
                            }
                        };
                        holder.richImageView.setOnClickListener(carouselClickListener);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error17 = " + e, 0);
                }
            }

        } else {
            // Types other than "2", "3", "5" and "6" hide the whole rich media area, leaving a
            // text-only row.
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
            holder.richImageView.setVisibility(View.GONE);
            holder.gifView.setVisibility(View.GONE);
            holder.gifLayout.setVisibility(View.GONE);
            holder.thumbnailView.setVisibility(View.GONE);
            holder.richLayout.setVisibility(View.GONE);
        }

    }

    /**
     * An instance method that writes the static field, so the value it sets is shared by every
     * adapter.
     */
    public void setRemoveListener(RemoveNotificationOnClickInterface removeNotificationInterface) {
        removeListener = removeNotificationInterface;
    }

    @Override
    public int getItemCount() {
        // Reads the shared list directly, so removals made by the listener are reflected right
        // away.
        return notifications.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position, and onCreateViewHolder builds a new row for each new position.
        return position;
    }

    @Override
    public void onClick(View view) {
        // The holder comes from the tag set during binding.
        final NotificationViewHolder holder = (NotificationViewHolder) view.getTag();

        try {
            // The tap is reported with clickType "0" first; a failure there is logged, and the tap
            // is still handled.
            sendInboxClickEvent("clickType", "0", holder.notification.notificationId);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error21 = " + e, 0);
        }
        // The row acts on the notification's main target and url. An unknown code only reports the
        // click, and a null target throws NullPointerException from the switch.
        switch (holder.notification.target) {
            case "0":
                try {
                    Intent intent_temp = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                    intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_temp.putExtra("NextActivity", holder.notification.url);
                    intent_temp.putExtra("actionParamsArray", holder.notification.actionParams.toString());
                    intent_temp.putExtra("type", holder.notification.type);
                    intent_temp.putExtra("actionExtra", holder.notification.copyText);
                    intent_temp.putExtra("nid", holder.notification.notificationId);
                    intent_temp.putExtra("sid", holder.notification.notificationId);
                    intent_temp.putExtra("isFromNC", true);
                    intent_temp.putExtra("clickType", "0");
                    intent_temp.putExtra("callToAction", 0);
                    context.startActivity(intent_temp);
                    // Only the activity target "0" checks dismissType and closes the list; the
                    // other targets leave it open.
                    if (activity.dismissType == 1) {
                        activity.finish();
                    }
                } catch (ClassNotFoundException e) {
                    // Only a missing TempActivity class is caught here; other exceptions from
                    // starting the activity propagate.
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error1 = " + e, 1);
                }

                break;
            case "1":
                actionHandler.openUrl(holder.notification.url);
                break;
            case "2":
                actionHandler.launchApp(holder.notification.url, false);
                break;
            case "4":
                actionHandler.dialNumber(holder.notification.url, false);
                break;
            case "3":
                actionHandler.shareText(holder.notification.url, false);
                break;
        }
    }


    /*
     * Downloads the rich push image.
     * */
    @SuppressLint("StaticFieldLeak")
    public class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {
        /**
         * Receives the downloaded bitmap, or null, on the main thread after the spinner is hidden.
         */
        public BitmapAsyncResponse callback;
        ProgressBar progressBar;
        /**
         * Stays null when the fetch fails, so a failed download yields null.
         */
        Bitmap bitmap;

        public BitmapLoadTask(BitmapAsyncResponse callback, ProgressBar progressBar) {
            this.callback = callback;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A null spinner is skipped here, but showResult below uses it without that check.
            if (this.progressBar != null)
                this.progressBar.setVisibility(View.VISIBLE);

        }

        /**
         * Runs on a background thread through doInBackground and fetches only the first URL given.
         * Any exception, including a malformed URL, is logged and gives a null result.
         */
        protected Bitmap loadBitmap(String... urls) {

            try {
                URL url = new URL(urls[0]);
                UrlFetcher fetchImage = new UrlFetcher(context, url);
                bitmap = fetchImage.fetchBitmap();
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error19 = " + e, 1);
            }
            return bitmap;
        }

        protected void showResult(Bitmap result) {
            this.progressBar.setVisibility(View.INVISIBLE);
            this.callback.onBitmapLoaded(result);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, so the callback can update views directly.
            showResult(result);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            return loadBitmap(urls);
        }
    }


    private SharedPreferences getPreferences(Context context) {
        // Private shared preferences file that holds the removed-notification list written by the
        // removal listener.
        return context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }

    /**
     * Reports an "inbox_click" event for the notification id, with the extra key and value. Rows
     * send clickType "0", and the buttons send "1" or "2". Any exception is logged, so the click
     * action that follows still runs.
     */
    private void sendInboxClickEvent(String extraKey, String extraValue, String nid) {
        try {
            StatsSender statsSender;
            PrefsHelper prefs = new PrefsHelper(context);
            statsSender = new StatsSender(context, prefs.getPreferences(), nid, null, "inbox_click", extraKey, extraValue);
            statsSender.sendStats();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error20 = " + e, 0);
        }
    }

    /**
     * Downloads a notification icon, circles it into the given view and caches the unclipped
     * bitmap on the details. A failure puts the app icon in place instead.
     */
    public class ImageUrlLoadTask extends AsyncTask<String, Integer, Bitmap> {
        Bitmap bitmap = null;
        ImageView imageView;
        NotificationsListDetails details;
        ProgressBar progressBar;

        /**
         * Only the image view, details and spinner are kept; the URL to fetch comes from execute's
         * arguments.
         */
        public ImageUrlLoadTask(ImageView imageView, int position, String url, NotificationsListDetails detail, ProgressBar progressBar) {
            this.imageView = imageView;
            this.details = detail;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.progressBar != null)
                this.progressBar.setVisibility(View.VISIBLE);
        }

        protected Bitmap loadBitmap(String... urls) {

            try {
                // A malformed URL or a failed fetch is caught, and the result is left null.
                URL url = new URL(urls[0]);

                UrlFetcher fetchImage = new UrlFetcher(context, url);
                bitmap = fetchImage.fetchBitmap();

            } catch (Exception e) {
                bitmap = null;
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap result) {
            super.onPostExecute(result);
            this.progressBar.setVisibility(View.INVISIBLE);
            if (this.progressBar.getVisibility() == View.INVISIBLE) {
                // A downloaded bitmap is circled for display and cached on the details.
                if (result != null) {
                    this.imageView.setImageBitmap(createCircleBitmap(result, iconWidth, iconHeight));
                    details.iconBitmap = result;
                }
                // With no bitmap, the app icon is shown and cached instead, so later binds use it
                // without downloading again.
                if (result == null) {
                    result = displayHelper.getAppIcon(context.getPackageManager(), context.getPackageName());
                    this.imageView.setImageBitmap(createCircleBitmap(result, iconWidth, iconHeight));
                    details.iconBitmap = result;
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return loadBitmap(urls);
        }
    }

    /**
     * Holds the views of one row, found by the ids given in onCreateViewHolder, along with the
     * bound notification and per-row paging state.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        TextView titleView, timeView;
        TextView summaryView, couponView;
        TextView actionText1, actionText2;
        LinearLayout mainLayout;
        LinearLayout actionLayout1, actionLayout2;
        LinearLayout actionMainLayout;
        ImageView gifView, thumbnailView;
        FrameLayout gifLayout;
        ImageView iconView, btnIconView1, btnIconView2, richImageView;
        RelativeLayout richLayout;
        View actionDivider, rowLine;
        /**
         * The details object last bound to this row; onBindViewHolder compares it to decide
         * whether to reset the paging indexes.
         */
        NotificationsListDetails notification;
        ProgressBar progressBar, richProgressBar;
        Button prevButton, nextButton;
        /**
         * Current image index for carousel and slider rows. It starts at 0 and stays within 0 to
         * count - 1 through the pager handlers.
         */
        int carouselIndex = 0;
        int sliderIndex = 0;
        /**
         * Set from the cached bitmap lists during binding; the pager click handlers read them to
         * clamp the indexes.
         */
        int sliderCount, carouselCount;

        public NotificationViewHolder(View view) {
            super(view);
            this.mainLayout = view.findViewById(R.id.row_mainLayout);
            LinearLayout subMainLayout = view.findViewById(R.id.nv_row_subMainLL);
            LinearLayout descriptionLayout = view.findViewById(R.id.nv_row_descriptionLL);
            LinearLayout contentLayout = view.findViewById(R.id.nv_row_cardViewLL);
            this.actionMainLayout = view.findViewById(R.id.nv_row_actionBtnMainLL);
            this.actionLayout1 = view.findViewById(R.id.nv_row_btnLL1);
            this.actionLayout2 = view.findViewById(R.id.nv_row_btnLL2);
            RelativeLayout timeLayout = view.findViewById(R.id.nv_row_timeRL);
            this.richLayout = view.findViewById(R.id.nv_row_richRL);
            this.iconView = view.findViewById(R.id.nv_row_iconIV);
            this.richImageView = view.findViewById(R.id.nv_row_richIV);
            this.btnIconView1 = view.findViewById(R.id.nv_row_btnIV1);
            this.btnIconView2 = view.findViewById(R.id.nv_row_btnIV2);
            this.actionDivider = view.findViewById(R.id.nv_row_actionBtnDivider);
            this.rowLine = view.findViewById(R.id.nv_row_line);
            timeView = view.findViewById(R.id.nv_row_timeTV);
            this.titleView = view.findViewById(R.id.nv_row_titleTV);
            this.messageView = view.findViewById(R.id.nv_row_msgTV);
            this.summaryView = view.findViewById(R.id.nv_row_summaryTV);
            this.couponView = view.findViewById(R.id.nv_row_couponTV);
            this.actionText1 = view.findViewById(R.id.nv_row_abTV1);
            this.actionText2 = view.findViewById(R.id.nv_row_abTV2);
            this.progressBar = view.findViewById(R.id.nv_progressBar);
            this.richProgressBar = view.findViewById(R.id.nv_richImagePB);
            this.gifView = view.findViewById(R.id.nv_gifIv);
            this.thumbnailView = view.findViewById(R.id.nv_thumbnail);
            this.gifLayout = view.findViewById(R.id.nv_gifLL);
            this.nextButton = view.findViewById(R.id.nv_nextBtn);
            this.prevButton = view.findViewById(R.id.nv_prevBtn);
        }
    }

}
