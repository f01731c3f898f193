/*
 * Shows a notification center screen built entirely in code: a configurable top bar with a close
 * button, an optional header banner, and either a swipe-to-delete list of notifications or an
 * empty-state message. Styling comes from resources looked up by name at runtime, each with a
 * built-in fallback. On creation the activity copies the core's notification list, then
 * setupContent either starts a fetch through NotificationCenter or reuses the static list,
 * depending on a preference flag. Before the list is shown, items are filtered against removal
 * records stored as JSON in the shared "WelmeTix" preferences. The list, adapter, recycler view
 * and empty-view callback are static, so they are shared across instances of the screen.
 */
package com.welmetix.welmetix.center;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.carousel.ImageDownloadTask;
import com.welmetix.welmetix.inapp.PopupConfig;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.interfaces.NotificationCenterInterface;
import com.welmetix.welmetix.internal.DetailsSerializer;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.Logger.LogLevel;
import com.welmetix.welmetix.internal.SwipeUnderlayHelper;
import com.welmetix.welmetix.network.NotificationCenter;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.DateUtils;
import com.welmetix.welmetix.utils.ResourceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationsListActivity extends Activity {
    /**
     * Set by requestNotifications to the listener that receives fetched notification lists.
     * Because it is static, only one listener is held at a time and each new request replaces the
     * previous one.
     */
    public static NotificationCenterInterface centerInterface;
    /**
     * Read from the "dismiss" intent extra in onCreate; stays 0 when the extra is absent or
     * reading it throws.
     */
    public int dismissType = 0;
    @SuppressLint("StaticFieldLeak")
    private static RecyclerView notificationsRecyclerView;
    /**
     * Created in buildNotificationsView over the current notificationsList; the removal filtering
     * and fetchNotifications call notifyDataSetChanged on it only when it is non-null.
     */
    private static RecyclerView.Adapter adapter;
    /**
     * Created by showProgressDialog and dismissed by whichever of buildNotificationsView,
     * buildEmptyView or onDestroy first finds it showing.
     */
    AlertDialog progressDialog = null;
    /**
     * Handed to saveNotificationList in onCreate, which replaces its parameter with a new empty
     * list before serializing.
     */
    ArrayList<PopupConfig> detailsList = new ArrayList<>();
    WelmeTixCore welmeTixManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * bid through userId are loaded from preferences in setupContent and passed unchanged to the
     * NotificationCenter constructor in requestNotifications, so setupContent must load them
     * before any fetch starts.
     */
    int bid;
    String bidE;
    String gcmRegistrationId;
    String androidId;
    String userId;
    /**
     * Static list the screen displays. onCreate replaces it with a copy of
     * WelmeTixCore.notificationLists when that is non-null, and a fetch result replaces it again;
     * a fetch that returns null leaves it null, which setupContent's reuse branch treats as empty.
     */
    private static ArrayList<NotificationsListDetails> notificationsList;
    /**
     * Resolves named resources into colors, sizes, strings and text styles with fallbacks;
     * obtained in onCreate before any view is built.
     */
    private ResourceHelper styleResolver;
    /**
     * Chosen in onCreate before the action bar and header are built, both of which apply it; falls
     * back to the default typeface on any lookup or loading failure.
     */
    Typeface typeface;
    AlertDialog.Builder dialogBuilder;
    LinearLayout rootLayout;

    /**
     * Shows a non-cancelable dialog with a large indeterminate spinner, so the user cannot close
     * it while content loads. Each call builds a new dialog and overwrites progressDialog, so only
     * the most recent one can be dismissed through the field.
     */
    private void showProgressDialog() {
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Please Wait......").setView(progressBar).setCancelable(false);
        progressDialog = dialogBuilder.create();
        progressDialog.show();
    }

    /**
     * Chooses between a network fetch and the in-memory list. The hitNotificationsApi flag
     * defaults to true, so the first visit fetches; the flag is then written as false, so later
     * visits reuse the static notificationsList unless other code sets it back.
     */
    private void setupContent() {

        // The same "WelmeTix" preferences file is read by getPreferences and written by
        // saveNotificationList.
        prefs = this.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        bid = prefs.getInt("bid", 0);
        bidE = prefs.getString("bid_e", null);
        gcmRegistrationId = prefs.getString("GCM_Registration_ID", "");
        androidId = prefs.getString("ANDROID_ID", "");
        userId = prefs.getString("userID", "");
        boolean hitNotificationsApi = prefs.getBoolean("hitNotificationsApi", true);
        if (hitNotificationsApi) {
            fetchNotifications();
            // The flag is cleared right after the fetch is started, not when it finishes, so later
            // visits take the reuse branch whatever the fetch returns.
            prefsEditor.putBoolean("hitNotificationsApi", false);
            prefsEditor.apply();
        } else {
            // notificationsList is null here when no core list existed at creation and no fetch
            // has filled it; that case falls to the empty view.
            if (notificationsList != null && !notificationsList.isEmpty()) {
                rootLayout.addView(buildNotificationsView());
            } else {
                rootLayout.addView(buildEmptyView());
            }
        }
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window.setStatusBarColor exists only from API 21, hence the version check; the color
            // comes from nv_statusBarColor with a fixed fallback.
            window.setStatusBarColor(styleResolver.getColorOrDefault("nv_statusBarColor", "#303F9F"));
        }
    }

    /**
     * Filters notificationsList against stored removal records, then returns either the empty view
     * or a container holding the RecyclerView with swipe-to-delete. The records are a JSON array
     * in the "nv_removed_notifications" preference, each object carrying nv_stored_nid and
     * nv_stored_time. When the list survives filtering, it also registers the empty-view callback
     * and dismisses the progress dialog.
     */
    @SuppressLint("SimpleDateFormat")
    private View buildNotificationsView() {
        SharedPreferences prefs = getPreferences(this);
        String removeNotifyJson = prefs.getString("nv_removed_notifications", null);
        if (removeNotifyJson != null && !removeNotifyJson.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(removeNotifyJson);
                if (jsonArray.length() == 0) {
                    Logger.log(LogLevel.VERBOSE, "NV-NLA", "No removed_notification list found.", 0);
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        for (int j = 0; j < notificationsList.size(); j++) {
                            // Matching uses equals between the stored JSON value and the item's
                            // notificationId, so both must have the same type as well as the same
                            // value.
                            if (jsonArray.getJSONObject(i).get("nv_stored_nid").equals(notificationsList.get(j).notificationId)) {
                                Logger.log(LogLevel.INFO, "NV-NLA", "list_nid = " + notificationsList.get(j).notificationId + " = nv_stored_nid = " + jsonArray.getJSONObject(i).get("nv_stored_nid"), 0);
                                Logger.log(LogLevel.INFO, "NV-NLA", "list_send_time = " + notificationsList.get(j).sendTime + " nv_stored_time = " + jsonArray.getJSONObject(i).get("nv_stored_time"), 0);
                                // Both timestamps must follow the yyyy-MM-dd HH:mm:ss pattern; a
                                // parse failure is logged and leaves the corresponding Date null
                                // going into the comparison below.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date removeNotifyTime = null;
                                Date listNotifyTime = null;
                                try {
                                    removeNotifyTime = format.parse(jsonArray.getJSONObject(i).get("nv_stored_time").toString());
                                    listNotifyTime = format.parse(notificationsList.get(j).sendTime);
                                } catch (ParseException e) {
                                    Logger.log(LogLevel.ERROR, "NV-NLA", "Error5 = " + e, 1);
                                }

                                // For a matched record, a positive getDifferenceMillis result for
                                // the stored time and the item's send time drops the item from the
                                // list; zero or less discards the stored record instead and keeps
                                // the item. Both conditions test the same value, so at most one
                                // branch acts on a match.
                                if (DateUtils.getDifferenceMillis(removeNotifyTime, listNotifyTime) > 0) {
                                    notificationsList.remove(j);
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                if (DateUtils.getDifferenceMillis(removeNotifyTime, listNotifyTime) <= 0) {
                                    // JSONArray.remove is available only from API 19, so on older
                                    // devices the record is neither removed nor rewritten.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        jsonArray.remove(i);
                                        // The pruned array is written back at once so the same
                                        // record is not matched again on a later visit.
                                        SharedPreferences.Editor editor = getPreferences(this).edit();
                                        editor.putString("nv_removed_notifications", jsonArray.toString());
                                        editor.apply();
                                        // The next entry has moved into index i; check it next.
                                        i--;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.log(LogLevel.ERROR, "NV-NLA", "Error6 = " + e, 1);
            }
        }

        // Filtering can empty the list, in which case the empty view is returned and no
        // RecyclerView or empty-view callback is set up.
        if (notificationsList.size() == 0) {
            return buildEmptyView();
        }

        LinearLayout listLL = new LinearLayout(this);
        LinearLayout.LayoutParams listLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listLL.setLayoutParams(listLL_params);
        listLL.setOrientation(LinearLayout.VERTICAL);

        // A new RecyclerView is built on every call and replaces the static reference; the fixed
        // id R.id.nv_recycler_view identifies it in the hierarchy.
        notificationsRecyclerView = new RecyclerView(this);
        RecyclerView.LayoutParams notificationRV_params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        notificationsRecyclerView.setLayoutParams(notificationRV_params);
        notificationsRecyclerView.setId(R.id.nv_recycler_view);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, and
        // up to 20 off-screen item views are kept in the view cache rather than rebound.
        notificationsRecyclerView.setHasFixedSize(true);
        notificationsRecyclerView.setItemViewCacheSize(20);
        notificationsRecyclerView.setDrawingCacheEnabled(true);
        notificationsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        listLL.addView(notificationsRecyclerView);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        notificationsRecyclerView.setLayoutManager(mLayoutManager);
        notificationsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is given the static list and the RecyclerView; the notifyDataSetChanged call
        // right after makes it bind the current contents.
        adapter = new NotificationListAdapter(this, notificationsList, notificationsRecyclerView);
        notificationsRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // =====================Remove Swipe===========================
        int nv_removeIconID;
        // The delete icon is chosen by name: the string resource nv_center_removeIconName names a
        // drawable, and a missing string, an empty name or an unknown drawable each fall back to
        // R.drawable.nv_delbtn. Every branch assigns nv_removeIconID exactly once, which keeps it
        // effectively final so the anonymous helper below can capture it.
        int nv_removeIconRV = getResources().getIdentifier("nv_center_removeIconName", "string", this.getPackageName());
        if (nv_removeIconRV != 0) {
            String nv_icon_name = getResources().getString(nv_removeIconRV);
            if (nv_icon_name != null && !nv_icon_name.isEmpty()) {
                int imageID = getResources().getIdentifier(nv_icon_name, "drawable", this.getPackageName());
                if (imageID != 0)
                    nv_removeIconID = imageID;
                else
                    nv_removeIconID = R.drawable.nv_delbtn;
            } else {
                nv_removeIconID = R.drawable.nv_delbtn;
            }
        } else {
            nv_removeIconID = R.drawable.nv_delbtn;
        }

        // The button background comes from the color resource nv_center_removeIconBg; without that
        // resource the color int is 0, which is fully transparent black.
        int nv_removeIconRV_bg = getResources().getIdentifier("nv_center_removeIconBg", "color", this.getPackageName());
        int nv_removeIcon_bgColor;
        if (nv_removeIconRV_bg != 0) {
            nv_removeIcon_bgColor = getResources().getColor(nv_removeIconRV_bg);
        } else {
            nv_removeIcon_bgColor = 0;
        }
        // Each swiped row gets one underlay button labelled "Delete" that uses the icon and color
        // resolved above; tapping it passes the row position to
        // NotificationListAdapter.dispatchRemoval.
        new SwipeUnderlayHelper(this, notificationsRecyclerView) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new UnderlayButton(
                        "Delete",
                        nv_removeIconID,
                        nv_removeIcon_bgColor,
                        new SwipeUnderlayHelper.UnderlayClickListener() {
                            @Override
                            public void onClick(int pos) {
                                NotificationListAdapter.dispatchRemoval(pos);
                            }
                        },
                        NotificationsListActivity.this.getResources()
                ));
            }
        };
        // =====================End==========================================

        setShowEmptyNCInterface(new ShowEmptyNCInterface() {
            @Override
            public void show() {
                // When invoked through invokeEmptyNCInterface, replaces the content of the
                // container returned by this call with a fresh empty view; because the static
                // callback is overwritten on each build, only the most recently built list is
                // swapped.
                listLL.removeAllViews();
                listLL.addView(buildEmptyView());
            }
        });
        // Scrolls to the first item; a new empty RecyclerView.State is passed because the layout
        // manager's method requires one.
        notificationsRecyclerView.getLayoutManager().smoothScrollToPosition(notificationsRecyclerView, new RecyclerView.State(), 0);
        // Building the list ends the loading phase, so a still-showing progress dialog is closed
        // here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        return listLL;
    }

    /**
     * Builds the whole screen in code. The copied list, styleResolver and typeface must be set
     * before the action bar, header and content are built, and showProgressDialog runs before
     * setupContent so that the views built there can dismiss the dialog.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The root vertical layout is created and set as the content view first, so every later
        // step adds its children to it.
        rootLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(rootLayout);
        welmeTixManager = WelmeTixCore.getInstance(this);
        // Called only for its effect; the returned instance is not kept.
        AppUtils.getInstance(this);
        styleResolver = ResourceHelper.getInstance(this);

        // The list is copied, so removals made in this screen do not change
        // WelmeTixCore.notificationLists. The items themselves are the same objects.
        if (WelmeTixCore.notificationLists != null) {
            notificationsList = new ArrayList<>(WelmeTixCore.notificationLists);
        }

        // The typeface name comes from the string resource nv_fontAsset and is loaded from the
        // app's assets; a missing resource, the literal text "null", an empty string or a load
        // exception all give Typeface.DEFAULT.
        int fontTypefaceID = getResources().getIdentifier("nv_fontAsset", "string", this.getPackageName());
        if (fontTypefaceID != 0) {
            String fontTypefaceName = this.getString(fontTypefaceID);
            if (!fontTypefaceName.equals("null") && !fontTypefaceName.isEmpty() && !fontTypefaceName.equals(null)) {
                try {
                    typeface = Typeface.createFromAsset(this.getAssets(), fontTypefaceName);
                } catch (Exception e) {
                    typeface = Typeface.DEFAULT;
                    Logger.log(LogLevel.ERROR, "NV-NLA", "Error1 = " + e, 1);
                }
            } else {
                typeface = Typeface.DEFAULT;
            }
        } else {
            typeface = Typeface.DEFAULT;
        }

        super.onCreate(savedInstanceState);

        try {
            // Any failure while hiding the platform action bar is only logged; the screen draws
            // its own bar through buildActionBar.
            if (this.getActionBar() != null)
                this.getActionBar().hide();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-NLA", "Error2 = " + e, 0);
        }

        try {
            dismissType = this.getIntent().getIntExtra("dismiss", 0);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-NLA", "Error3 = " + e, 0);
        }

        applyBackground(rootLayout);
        rootLayout.addView(buildActionBar());
        // Header visibility comes from the integer resource nv_show_NC_header: absent gives 1
        // (shown), 0 hides it, and any other value is normalized to 1.
        int showHeader = 1;
        int showHeaderKey = this.getResources().getIdentifier("nv_show_NC_header", "integer", this.getPackageName());
        if (showHeaderKey != 0) {
            showHeader = this.getResources().getInteger(showHeaderKey);
            if (showHeader != 0) {
                showHeader = 1;
            }
        }
        if (showHeader == 1) {
            rootLayout.addView(buildHeaderView());
        }
        // The dialog is shown before setupContent, which may build the final view immediately or
        // only once the fetch callback posts to the main thread.
        showProgressDialog();
        setupContent();
        // Runs on every creation, resetting the stored push list and the read-reset time whatever
        // the screen ends up showing.
        saveNotificationList(detailsList);
    }

    /**
     * Writes an empty serialized list under "PushNotificationLists" and the current local time,
     * formatted yyyy-MM-dd HH:mm:ss, under "nv_ReadPushResetTime" in the "WelmeTix" preferences.
     * The parameter is reassigned to a new empty list on entry, so the caller's list never reaches
     * the serializer. If serialization throws, neither key has been put, so apply commits nothing
     * new.
     */
    @SuppressLint({"SimpleDateFormat"})
    public void saveNotificationList(ArrayList<PopupConfig> detailsArrayList) {
        detailsArrayList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = dateFormat.format(calendar.getTime());
        SharedPreferences.Editor editor = this.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE).edit();
        try {
            editor.putString("PushNotificationLists", DetailsSerializer.serialize(detailsArrayList));
            editor.putString("nv_ReadPushResetTime", formattedDate);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-NLA", "Error4 = " + e, 1);
        }
        editor.apply();
    }



    /**
     * Builds the rounded banner under the action bar: a horizontal container with 26, 24, 24 and
     * 15 dp margins around a centered TextView. Fill, border width and color, corner radius, text
     * color, size, string and style are each read from named resources with the defaults shown.
     */
    @SuppressLint("SetTextI18n")
    private View buildHeaderView() {

        LinearLayout headerLL = new LinearLayout(this);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = styleResolver.dpToPx(26);
        headerParams.leftMargin = styleResolver.dpToPx(24);
        headerParams.rightMargin = styleResolver.dpToPx(24);
        headerParams.bottomMargin = styleResolver.dpToPx(15);
        headerLL.setLayoutParams(headerParams);
        headerLL.setGravity(Gravity.CENTER);
        headerLL.setOrientation(LinearLayout.HORIZONTAL);

        // ====================Background drawable====================
        GradientDrawable border = new GradientDrawable();
        border.setColor(styleResolver.getColorOrDefault("nv_headerBgColor", "#0389c8"));
        // The stroke width from nv_headerBorderHeight is passed as the raw resource value, while
        // the corner radius is passed through dpToPx.
        border.setStroke(styleResolver.getNonNegativeIntegerOrDefault("nv_headerBorderHeight", 1), styleResolver.getColorOrDefault("nv_headerBorderColor", "#0389c8"));
        border.setCornerRadius(styleResolver.dpToPx(styleResolver.getNonNegativeIntegerOrDefault("nv_headerBorderRadius", 13)));
        headerLL.setBackground(border);

        TextView offerTV = new TextView(this);
        LinearLayout.LayoutParams offerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        offerTV.setLayoutParams(offerParams);
        headerLL.addView(offerTV);

        offerTV.setTextColor(styleResolver.getColorOrDefault("nv_headerTextColor", "#ffffff"));
        // setTextSize with a plain number is in scaled pixels, so the default 20 follows the
        // user's font scale.
        offerTV.setTextSize(styleResolver.getPositiveIntegerOrDefault("nv_headerTextFontSize", 20));

        int padding1 = styleResolver.dpToPx(8);
        int padding2 = styleResolver.dpToPx(12);
        offerTV.setPadding(padding1, padding2, padding1, padding2);
        offerTV.setText(styleResolver.getStringOrDefault("notifications_offers", "Your latest updates and offers"));
        offerTV.setGravity(Gravity.CENTER);
        offerTV.setTypeface(typeface, styleResolver.getTextStyle("nv_headerTextStyle", Typeface.NORMAL));
        return headerLL;
    }

    /**
     * Callback that swaps the list area for the empty view; the one registered instance is held in
     * the static showEmptyNCInterface.
     */
    public interface ShowEmptyNCInterface {
        void show();
    }

    /**
     * Static and overwritten by each buildNotificationsView call that reaches the list-building
     * stage; stays null if only empty views have been built.
     */
    static ShowEmptyNCInterface showEmptyNCInterface;

    /**
     * Takes a Context rather than a mode, so it is an overload separate from
     * Activity.getPreferences(int); it returns the same "WelmeTix" file used elsewhere in this
     * class.
     */
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }

    /**
     * Public static entry point for showing the empty state; does nothing while no callback is
     * registered.
     */
    public static void invokeEmptyNCInterface() {
        if (showEmptyNCInterface != null) {
            showEmptyNCInterface.show();
        }
    }

    /**
     * Starts a fetch and installs a callback that rebuilds the content area from the result. The
     * callback may arrive on any thread, so both outcomes post their view changes to the main
     * looper: a non-empty list gets the list view, while null or empty gets the empty view, with
     * notificationsList set to the result either way.
     */
    public void fetchNotifications() {
        this.requestNotifications(new NotificationCenterInterface() {
            @Override
            public void showNotifications(ArrayList<NotificationsListDetails> detailsArrayList) {
                if (detailsArrayList != null && !detailsArrayList.isEmpty()) {
                    Handler mainHandler = new Handler(getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            notificationsList = detailsArrayList;
                            rootLayout.addView(buildNotificationsView());
                        }
                    };
                    mainHandler.post(myRunnable);
                } else {
                    Handler mainHandler = new Handler(getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            notificationsList = detailsArrayList;
                            rootLayout.addView(buildEmptyView());
                        }
                    };
                    mainHandler.post(myRunnable);
                }
                // This notify runs directly in the callback, before either posted runnable, and so
                // reaches only an adapter left from an earlier build.
                if (notificationsRecyclerView != null && adapter != null) {
                    adapter.notifyDataSetChanged();
                    notificationsRecyclerView.invalidate();
                }
            }
        });
    }

    /**
     * Stores the listener in the static centerInterface before activate is called, so it is in
     * place when the fetch begins. Uses the application context from WelmeTixCore and the
     * identifiers loaded in setupContent.
     */
    public void requestNotifications(NotificationCenterInterface listener) {
        centerInterface = listener;
        new NotificationCenter(WelmeTixCore.getAppContext(), bid, bidE, gcmRegistrationId, androidId, userId).activate();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the reference to the core singleton when the screen stops; only onCreate assigns
        // it, so after a stop and restart it stays null.
        welmeTixManager = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the 50 dp top bar: a background, a centered title that takes the remaining width, and
     * a close button that finishes the activity. The nv_actionbarBackground value is tried in
     * order as a .jpg, .jpeg or .png name loaded asynchronously, a drawable name, an rgba(...)
     * string, then a #RRGGBB hex; anything else, an absent resource, empty text or "null" gives
     * white.
     */
    @SuppressLint("SetTextI18n")
    public View buildActionBar() {

        // ===================ActionBar LinearLayout===============
        final LinearLayout nv_actionBarLL = new LinearLayout(this);
        LinearLayout.LayoutParams nv_actionBarLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, styleResolver.dpToPx(50));
        nv_actionBarLL.setLayoutParams(nv_actionBarLL_params);
        nv_actionBarLL.setOrientation(LinearLayout.HORIZONTAL);
        nv_actionBarLL.setPadding(styleResolver.dpToPx(10), styleResolver.dpToPx(12), styleResolver.dpToPx(5), styleResolver.dpToPx(9));
        nv_actionBarLL.setGravity(Gravity.CENTER);
        //=====================ActionBar Background========================================
        Integer nv_actionbarBgKey = this.getResources().getIdentifier("nv_actionbarBackground", "string", this.getPackageName());
        if (nv_actionbarBgKey != 0) {
            String nv_actionbarBg = this.getResources().getString(nv_actionbarBgKey);
            if (nv_actionbarBg != null && !nv_actionbarBg.isEmpty() && !nv_actionbarBg.equals("") && !nv_actionbarBg.equals("null")) {
                // The drawable id is looked up before the extension check but is used only when
                // the value is not an image file name.
                int nv_abBg_drawableID = this.getResources().getIdentifier(nv_actionbarBg, "drawable", this.getPackageName());
                if (nv_actionbarBg.endsWith(".jpg") || nv_actionbarBg.endsWith(".jpeg") || nv_actionbarBg.endsWith(".png")) {
                    // ImageDownloadTask runs as an AsyncTask and calls back with the bitmap; a
                    // null result falls back to white.
                    AsyncTask task = new ImageDownloadTask(new BitmapAsyncResponse() {
                        @Override
                        public void onBitmapLoaded(Bitmap output) {
                            if (output != null) {
                                nv_actionBarLL.setBackgroundDrawable(new BitmapDrawable(output));
                            } else {
                                nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    });
                    task.execute(new String[]{nv_actionbarBg});
                } else {
                    if (nv_abBg_drawableID != 0) {
                        Drawable drawable_Img = this.getResources().getDrawable(nv_abBg_drawableID);
                        nv_actionBarLL.setBackgroundDrawable(drawable_Img);
                    } else {
                        if (nv_actionbarBg.startsWith("rgba(")) {
                            // parseRgbaColor's four values are passed to Color.argb in array
                            // order, so index 0 is used as alpha, then red, green and blue.
                            // View.setBackground exists only from API 16, so below that an rgba
                            // value sets no background.
                            int[] color_bg_argb = styleResolver.parseRgbaColor(nv_actionbarBg);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                nv_actionBarLL.setBackground(new ColorDrawable(Color.argb(color_bg_argb[0], color_bg_argb[1], color_bg_argb[2], color_bg_argb[3])));
                            }
                        } else {
                            if (nv_actionbarBg.startsWith("#")) {
                                // Only the seven-character form such as #1A2B3C is accepted here;
                                // a value like #FFF or #80FFFFFF logs a warning and falls back to
                                // white.
                                if (nv_actionbarBg.length() == 7) {
                                    nv_actionBarLL.setBackgroundDrawable(new ColorDrawable(Color.parseColor(nv_actionbarBg)));
                                } else {
                                    Logger.log(LogLevel.WARN, "NV-NLA", "Color Code Warning : Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                                    nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }
                            } else {
                                nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }
                }
            } else {
                nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        } else {
            nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        //=====================Actionbar Title===============
        final TextView nv_abTitleTV = new TextView(this);
        // Width 0 with weight 1 lets the title take all the width the close button does not use;
        // the left margin is set on the same params object before the view is attached.
        LinearLayout.LayoutParams nv_abTitleTV_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        nv_abTitleTV.setLayoutParams(nv_abTitleTV_params);
        nv_abTitleTV.setGravity(Gravity.CENTER);
        nv_abTitleTV_params.setMargins(styleResolver.dpToPx(22), 0, 0, 0);
        nv_abTitleTV.setMaxLines(2);
        nv_actionBarLL.addView(nv_abTitleTV);
        nv_abTitleTV.setText(styleResolver.getStringOrDefault("nv_actionbarTitle", "Notifications"));
        nv_abTitleTV.setTextColor(styleResolver.getColorOrDefault("nv_actionbarTitleTextColor", "#ffffff"));
        nv_abTitleTV.setTextSize(styleResolver.getPositiveIntegerOrDefault("nv_actionbarTitleFontSize", 22));
        nv_abTitleTV.setTypeface(typeface, styleResolver.getTextStyle("nv_actionbarTitleStyle", Typeface.BOLD));

        //=====================ActionBar CloseButton===============
        Display display = this.getWindowManager().getDefaultDisplay();
        // The close button is 10% of the display width in pixels, with integer division
        // truncating: a 1080 px display gives 108 px and a 1079 px display gives 107.
        int width = display.getWidth();
        int percent = 10;
        width = (width * percent) / 100;
        final ImageButton nv_abCloseIB = new ImageButton(this);
        LinearLayout.LayoutParams nv_abCloseIB_params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        nv_abCloseIB.setLayoutParams(nv_abCloseIB_params);
        nv_abCloseIB.setBackgroundColor(Color.TRANSPARENT);
        nv_actionBarLL.addView(nv_abCloseIB);
        nv_abCloseIB.setClickable(true);
        nv_abCloseIB.setColorFilter(styleResolver.getColorOrDefault("nv_actionbarButtonColor", "#ffffff"));
        nv_abCloseIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Bitmap bMap, bMapScaled;
        // The close icon name comes from nv_actionbarCloseBtnImage; a missing resource, an empty
        // name, "null" or an unknown drawable uses R.drawable.cross_nv_new.
        int nv_abBtnImageID = this.getResources().getIdentifier("nv_actionbarCloseBtnImage", "string", this.getPackageName());
        if (nv_abBtnImageID != 0) {
            String nv_abBtnImage = this.getString(nv_abBtnImageID);
            if (!nv_abBtnImage.isEmpty() && !nv_abBtnImage.equals("null")) {
                int nv_imgDrawbleID = this.getResources().getIdentifier(nv_abBtnImage, "drawable", this.getPackageName());
                if (nv_imgDrawbleID != 0) {
                    bMap = BitmapFactory.decodeResource(this.getResources(), nv_imgDrawbleID);
                } else {
                    bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
                }
            } else {
                bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
            }
        } else {
            bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
        }
        int nv_actionbarButtonSize = styleResolver.getPositiveIntegerOrDefault("nv_actionbarButtonSize", 18);
        // The bitmap is scaled to a square whose side is nv_actionbarButtonSize (default 18)
        // passed through dpToPx, with filtering enabled.
        bMapScaled = Bitmap.createScaledBitmap(bMap, styleResolver.dpToPx(nv_actionbarButtonSize), styleResolver.dpToPx(nv_actionbarButtonSize), true);
        nv_abCloseIB.setImageBitmap(bMapScaled);
        return nv_actionBarLL;
    }

    /**
     * Sets the root background from the string resource nv_NC_ActivityBg, using the same
     * precedence as the action bar: an image file name loaded asynchronously, then a drawable by
     * name, then rgba(...), then #RRGGBB, with white for anything else, an absent resource, empty
     * text or "null".
     */
    private void applyBackground(final LinearLayout layout) {
        int nv_backgroundID = this.getResources().getIdentifier("nv_NC_ActivityBg", "string", this.getPackageName());
        if (nv_backgroundID != 0) {
            String nv_bg = this.getResources().getString(nv_backgroundID);
            int nv_bg_drawableID = this.getResources().getIdentifier(nv_bg, "drawable", this.getPackageName());
            if (nv_bg.equals(null) || nv_bg.equals("null") || nv_bg.isEmpty()) {
                layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else if (nv_bg.endsWith(".jpg") || nv_bg.endsWith(".jpeg") || nv_bg.endsWith(".png")) {
                AsyncTask task = new ImageDownloadTask(new BitmapAsyncResponse() {
                    @Override
                    public void onBitmapLoaded(Bitmap output) {
                        if (output != null) {
                            layout.setBackgroundDrawable(new BitmapDrawable(output));
                        } else {
                            layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }
                    }
                });
                task.execute(new String[]{nv_bg});

            } else {
                if (nv_bg_drawableID != 0) {
                    Drawable drawable_Img = this.getResources().getDrawable(nv_bg_drawableID);
                    layout.setBackgroundDrawable(drawable_Img);
                } else {
                    if (nv_bg.startsWith("rgba(")) {
                        int[] color_bg_argb = styleResolver.parseRgbaColor(nv_bg);
                        // As in the action bar, below API 16 an rgba value leaves the background
                        // unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            layout.setBackground(new ColorDrawable(Color.argb(color_bg_argb[0], color_bg_argb[1], color_bg_argb[2], color_bg_argb[3])));
                        }
                    } else {
                        if (nv_bg.startsWith("#")) {
                            if (nv_bg.length() == 7) {
                                layout.setBackgroundDrawable(new ColorDrawable(Color.parseColor(nv_bg)));
                            } else {
                                Logger.log(LogLevel.WARN, "NV-NLA", "Color Code Warning : Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                                layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        } else {
                            layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }
                    }
                }
            }
        } else {
            layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Builds the empty-state view: an optional tinted image and a message, centered between two
     * weighted spacers. Because showing it ends loading, it also dismisses the progress dialog.
     */
    public View buildEmptyView() {
        LinearLayout mainRL = new LinearLayout(this);
        mainRL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainRL.setLayoutParams(mainLL_params);

        LinearLayout contentLL = new LinearLayout(this);
        contentLL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLL.setGravity(Gravity.CENTER);
        contentLL.setLayoutParams(contentParams);
        // The two spacers each take weight 0.5 of this weight sum of 1.
        contentLL.setWeightSum(1);

        View spaceOneView = new View(this);
        LinearLayout.LayoutParams spaceOneViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        spaceOneView.setLayoutParams(spaceOneViewParams);
        contentLL.addView(spaceOneView);

        // Same rule as the header flag: an absent or nonzero nv_show_NC_emptyImage shows the
        // image, and 0 hides it.
        Integer showEmptyImage = 1;
        Integer showEmptyImageKey = this.getResources().getIdentifier("nv_show_NC_emptyImage", "integer", this.getPackageName());
        if (showEmptyImageKey != 0) {
            showEmptyImage = this.getResources().getInteger(showEmptyImageKey);
            if (showEmptyImage != 0) {
                //true
                showEmptyImage = 1;
            }
        }
        if (showEmptyImage == 1) {
            ImageView emptyIV = new ImageView(this);
            // Width and height are used as raw pixel values from the resources, defaulting to 200
            // by 300.
            int imageHeight = styleResolver.getPositiveIntegerOrDefault("nv_emptyImageHeight", 300);
            int imageWidth = styleResolver.getPositiveIntegerOrDefault("nv_emptyImageWidth", 200);
            LinearLayout.LayoutParams emptyIVParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            emptyIVParams.gravity = Gravity.CENTER;
            emptyIV.setLayoutParams(emptyIVParams);

            // With nv_emptyImage present, the named drawable is used, or R.drawable.empty if that
            // name is unknown; without it no image resource is set.
            int emptyImageKey = this.getResources().getIdentifier("nv_emptyImage", "string", this.getPackageName());
            if (emptyImageKey != 0) {
                String emptyImage = this.getString(emptyImageKey);
                int EmptyImageID = this.getResources().getIdentifier(emptyImage, "drawable", this.getPackageName());
                if (EmptyImageID == 0) {
                    emptyIV.setImageResource(R.drawable.empty);
                } else {
                    emptyIV.setImageResource(EmptyImageID);
                }
            } else {
                emptyIV.setColorFilter(Color.parseColor("#9C9C9C"));
            }
            // This tint is applied on every path and replaces any filter set in the branch above.
            emptyIV.setColorFilter(styleResolver.getColorOrDefault("nv_emptyImageTintColor", "#9C9C9C"));
            contentLL.addView(emptyIV);
        }

        TextView emptyTV = new TextView(this);
        LinearLayout.LayoutParams emptyTVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emptyTVParams.gravity = Gravity.CENTER;
        emptyTV.setLayoutParams(emptyTVParams);

        emptyTV.setText(styleResolver.getStringOrDefault("no_notifications", "No New Notifications!"));
        emptyTV.setTextSize(styleResolver.getPositiveIntegerOrDefault("nv_noNotificationMsgFontSize", 20));
        emptyTV.setTextColor(styleResolver.getColorOrDefault("nv_noNotificatioMsgColor", "#9C9C9C"));
        emptyTV.setPadding(10, 10, 10, 10);
        // A null typeface gives the default family in the requested style, so the custom font from
        // nv_fontAsset is not applied to this message.
        emptyTV.setTypeface(null, styleResolver.getTextStyle("nv_noNotificationTextStyle", Typeface.NORMAL));
        contentLL.addView(emptyTV);
        View spaceTwoView = new View(this);
        LinearLayout.LayoutParams spaceTwoViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        spaceTwoView.setLayoutParams(spaceTwoViewParams);
        contentLL.addView(spaceTwoView);
        mainRL.addView(contentLL);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        return mainRL;
    }

    /**
     * Overwrites the single static callback, so the last screen to register is the one
     * invokeEmptyNCInterface reaches.
     */
    public void setShowEmptyNCInterface(ShowEmptyNCInterface listener) {
        showEmptyNCInterface = listener;
    }


}
