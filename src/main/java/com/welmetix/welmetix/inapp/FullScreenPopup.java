/*
 * Shows a stored in-app message as a full-screen activity over a dimmed backdrop. onCreate copies
 * the message, its display type and the notification manager from the shared registry displayer,
 * then buildView assembles the layout. Type 0 loads either a remote survey page with a JavaScript
 * bridge or inline HTML, while type 1 shows an image that acts as the action button. Both types
 * get a close control and possibly a button bar. Clicks tag the manager as a unique or repeat
 * click, sync the notification, hand the action to the displayer and record how the popup closed.
 */
package com.welmetix.welmetix.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.Logger;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Shows one in-app message full screen. Its data is read from ActivityHandlerRegistry's
 * displayer at creation. Type 0 shows a WebView and type 1 shows an image.
 */
public class FullScreenPopup extends Activity {

    /**
     * Copied from the registry displayer in onCreate and read by every click handler.
     */
    InAppMessage popupData;
    /**
     * Taken from the displayer's loadImage field, where 0 selects the WebView path and 1 the image
     * path; any other value leaves the content area empty.
     */
    int type;
    ActivityHandlerRegistry registry;
    /**
     * Notification manager that supplies the context, preferences, click tracking and sync calls.
     */
    InAppNotificationManager state;

    @Nullable
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hiding the action bar is best effort: without one, getActionBar returns null, and the
        // failure is only logged.
        try {
            getActionBar().hide();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-FSP","Error1 = "+e, 0);
        }
        registry = ActivityHandlerRegistry.getInstance();
        // Reading the displayer and building the view share one try, so a missing displayer or any
        // exception in buildView finishes the activity rather than showing a partial popup.
        try {
            state = registry.displayer.instance;
            popupData = registry.displayer.details;
            type=registry.displayer.loadImage;

            View view = buildView();
            setContentView(view);
        } catch (Exception e) {
            finish();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View buildView() {
        final Context context = state.context;

        final RelativeLayout mainRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams mainRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainRL.setLayoutParams(mainRLParams);
        // CC000000 is black at about 80% opacity, dimming whatever lies behind the popup.
        mainRL.setBackgroundColor(Color.parseColor("#CC000000"));
        String colors = popupData.backgroundColor;

        // Create PopUp Layout
        final RelativeLayout popupLL = new RelativeLayout(context);
        RelativeLayout.LayoutParams popupLLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The width sizes the button row and the height sizes the content area.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        popupLL.setLayoutParams(popupLLParams);
        popupLL.setPadding(1, 1, 1, 1);

        colors = popupData.backgroundColor;

        // Only type 0 gets the message background, so an image popup leaves the frame with no
        // background of its own.
        if (type==0) {
            resolveColor(colors, popupLL, false, false);

        }

        // Content layout i.e. wv/imageView
        final RelativeLayout contentLL = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentLLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        contentLLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The content area is six times the screen height, and the button bar, added later and
        // aligned to the bottom, is drawn over it.
        contentLLParams.height=height*6;
        contentLL.setLayoutParams(contentLLParams);

        final RelativeLayout btmBtnRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams btmBtnRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btmBtnRLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        btmBtnRL.setLayoutParams(btmBtnRLParams);

        final LinearLayout btnLL = new LinearLayout(context);
        LinearLayout spaceView = new LinearLayout(context);
        final TextView showBtn = new TextView(context);
        showBtn.setPadding(25, 18, 25, 18);
        showBtn.setTextSize(17);

        final TextView showBtnTwo = new TextView(context);
        showBtnTwo.setPadding(25, 18, 25, 18);
        showBtnTwo.setTextSize(17);

        WebView wv = new WebView(this);
        // Transparent so that the frame's background colour shows through the page.
        wv.setBackgroundColor(Color.TRANSPARENT);
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lparams);

        // The else below pairs with the template check, not with this if, and the button styling
        // up to the brace before "else if" also belongs to type 0 only.
        if (type==0) {
            // Template "102" loads a remote survey page with a JS bridge; "4" renders inline HTML
            if (popupData.templateType.equals("102")) {
            wv.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Uri uri = Uri.parse(url);
                    // Both scheme and host must match, ignoring case, so an http link to the same
                    // host is sent outside like any other link.
                    if ("https".equalsIgnoreCase(uri.getScheme())
                            && "mobile.welmetix.com".equalsIgnoreCase(uri.getHost())) {
                        view.loadUrl(url);
                        return true;
                    }

                    // Pages outside the survey host open in an external app, away from the NV bridge
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        FullScreenPopup.this.startActivity(intent);
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-FSP","Error7 = "+e, 0);
                    }

                    // Returns true even when no app could open the link, so the WebView itself
                    // never leaves the survey host.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, final String url) {

                }

            });
            // Brand id from the manager's preferences; if it was never stored it defaults to 0 and
            // is still sent as brandid=0.
            int bid = state.prefs.getInt("bid", 0);

            wv.getSettings().setJavaScriptEnabled(true);
            // The displayer's label and instance are set just before the bridge object is exposed
            // to the page under the name NV.
            registry.displayer.label = popupData.notificationId;

            registry.displayer.instance = state;
            wv.addJavascriptInterface(registry.displayer.jsBridge, "NV");

            try {
                // The survey address uses the same scheme and host that shouldOverrideUrlLoading
                // keeps in-app, so the page and its in-host links load here, and Uri.Builder
                // percent-encodes the query values.
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https")
                        .authority("mobile.welmetix.com")
                        .path("user/survey/modal")
                        .appendQueryParameter("brandid", bid + "")
                        .appendQueryParameter("notificationid", popupData.notificationId);

                // Building a URL makes a malformed address throw; the error is logged and the
                // WebView stays blank.
                URL targetUrl = new URL(builder.build().toString());

                wv.loadUrl(targetUrl.toString());
                registry.displayer.details = popupData;
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-FSP","Error2 = "+e, 0);
            }
        } else {
            // A type-0 message whose template is neither 102 nor 4 leaves the WebView empty.
            if(popupData.templateType.equals("4")) {
                wv.loadData(popupData.htmlContent,"text/html; charset=utf-8",null);
            }
        }

        // Width minus 2 accounts for the one-pixel padding on each side of the popup frame.
        InAppButtonStyler buttonStyler = new InAppButtonStyler();
            buttonStyler.layoutButtons(popupData, btnLL, spaceView, showBtn, showBtnTwo,width-2);

            colors = popupData.backgroundColor;

        // The button bar takes the same background colour as the frame.
        resolveColor(colors, btmBtnRL, false, false);
        }
        else if(type==1)
        {
            // For type 1, htmlContent is passed as the image source, and the whole image acts as the
            // action button.
            registry.displayer.loadImageAsync(imageView, popupData.htmlContent, this, null, null, null);
            // A tap on the image runs the same steps as the first button and also finishes the
            // activity when firstButtonOptions holds dismiss set to "1"; any failure reading it is
            // logged and the popup stays open.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A true result from checkAndMarkClicked gives the tag uniqueClick, otherwise
                    // click, and the tag is set before syncNotification is called.
                    if (state.checkAndMarkClicked(popupData.notificationId))
                        state.tag = "uniqueClick";
                    else
                        state.tag = "click";

                    state.syncNotification(popupData);
                    registry.displayer.performAction(popupData, context, mainRL);
                    try {
                        String dismiss = popupData.firstButtonOptions.getString("dismiss");
                        if ((dismiss != null) && dismiss.equals("1"))
                            finish();
                    }
                    catch (Exception e){
                        Logger.log(Logger.LogLevel.ERROR, "NV-FSP","Error3 = "+e, 0);
                    }

                    // This still runs after finish, because finish only schedules the activity's
                    // teardown.
                    registry.displayer.recordCloseState(popupData, state, "actionBtn", false);
                }

            });
        }

        // Allow popup to be closed on click
        final RelativeLayout closeRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams closeRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the top-right corner; closeRL is not added to the tree here but passed to
        // scheduleCloseButton below.
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeRLParams.setMargins(5, 5, 5, 5);
        closeRL.setLayoutParams(closeRLParams);
        closeRL.setPadding(11, 11, 11, 11);
        closeRL.setBackgroundColor(Color.TRANSPARENT);

        ImageView closeIV = new ImageView(context);
        // Sized in raw pixels, with no density scaling.
        RelativeLayout.LayoutParams closeIVParams = new RelativeLayout.LayoutParams(30, 30);
        closeIV.setLayoutParams(closeIVParams);
        closeIV.setImageResource(R.drawable.cross_nv_new);
        colors = popupData.closeIconColor;
        // With a null view, the apply step inside resolveColor fails within its try and is logged,
        // so this call only parses and returns the close-icon colour.
        int color=resolveColor(colors,null,false,false);
        closeIV.setColorFilter(color);

        closeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A failure recording the close is logged, and finish still runs.
                    registry.displayer.recordCloseState(popupData, state, "crossBtn", false);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSP","Error4 = "+e, 0);
                }
                finish();
            }
        });

        if (type==0) {
            contentLL.addView(wv);
        }
        else if(type==1){
            contentLL.addView(imageView);

        }

        // Run the button's action when clicked
        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state.checkAndMarkClicked(popupData.notificationId))
                    state.tag = "uniqueClick";
                else
                    state.tag = "click";
                state.syncNotification(popupData);

                registry.displayer.performAction(popupData, context, mainRL);
                registry.displayer.recordCloseState(popupData, state, "actionBtn", false);
            }
        });

        // Same steps as the first button, but runs the secondary action.
        showBtnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state.checkAndMarkClicked(popupData.notificationId))
                    state.tag = "uniqueClick";
                else
                    state.tag = "click";

                state.syncNotification(popupData);
                registry.displayer.performSecondaryAction(popupData, context, mainRL);
                registry.displayer.recordCloseState(popupData, state, "actionBtn", false);
            }
        });

        popupLL.addView(contentLL);
        // The bar is attached only for a type-0, template 4 popup with some button text, so survey
        // pages get no bar even though their buttons were styled.
        if ((popupData.firstButtonText != null || popupData.secondButtonText != null)
                && (!popupData.firstButtonText.isEmpty() || !popupData.secondButtonText.isEmpty())
                && popupData.templateType.equals("4") && type==0) {
            btmBtnRL.addView(btnLL);

            popupLL.addView(btmBtnRL);
        }
        mainRL.addView(popupLL);
        // Called after the tree is complete, passing the close container, its icon and the content
        // layout.
        registry.displayer.scheduleCloseButton(popupData, closeRL, closeIV, contentLL);
        return mainRL;
    }

    // Parses "#..." or "rgba(r,g,b,a)", applies it as background or text colour and returns it; -1 otherwise
    public int resolveColor(String color, View view, boolean text,boolean isButton) {
        // Empty input returns white without touching the view.
        if (color.isEmpty())
            return Color.WHITE;

        if ((color.substring(0, 1).equals("#"))) {
            try {
                if (!text)
                    view.setBackgroundColor(Color.parseColor(color));
                else ((TextView) view).setTextColor(Color.parseColor(color));
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-FSP","Error5 = "+e, 0);
            }
            // Parsed again outside the try, so an unparsable hex value propagates to the caller;
            // during onCreate that finishes the activity.
            return Color.parseColor(color);

        } else if (color.substring(0, 1).equals("r")) {
            // Strips the leading "rgba(" and the trailing ")", so rgba(255,0,0,0.5) becomes
            // 255,0,0,0.5.
            color = color.substring(5, color.length() - 1);
            List<String> colorList = Arrays.asList(color.split(","));
            // The alpha is a fraction scaled to 0-255: 0.5 becomes 127 and 1 becomes 255.
            int alpha = (int) (Float.parseFloat(colorList.get(3)) * 255f);

            // For buttons, an alpha of 0 is raised to fully opaque.
            if (isButton && alpha==0)
                alpha=255;
            // Integer.parseInt rejects spaces, so rgba(10,20,30,1) parses but rgba(10, 20, 30, 1)
            // throws; fewer than four parts already fail at get(3), and neither failure is caught
            // here.
            int red = Integer.parseInt(colorList.get(0));
            int green = Integer.parseInt(colorList.get(1));
            int blue = Integer.parseInt(colorList.get(2));

            // In text mode the view is cast to TextView; a cast or null-view failure is logged and
            // the colour is still returned.
            try {
                if (!text)
                    view.setBackgroundColor(Color.argb(alpha, red, green, blue));

                else ((TextView) view).setTextColor(Color.argb(alpha, red, green, blue));
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-FSP","Error6 = "+e, 0);
            }

            return Color.argb(alpha, red, green, blue);
        }

        // Any other leading character, such as a bare colour name, yields white without changing
        // the view.
        return Color.WHITE;
    }
}
