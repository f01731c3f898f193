/*
 * Shows an in-app message as a full-screen activity over a dark translucent backdrop. onCreate
 * takes the session, message and content type that the registry's displayer already holds, and
 * buildLayout turns them into a view tree. Content type 0 is a WebView, which loads the survey
 * page for template "102" or inline HTML for template "4" and may add a bottom button bar. Content
 * type 1 is a tappable image. Taps record a click with the session, run the displayer's action and
 * close record, and finish when the button options say dismiss "1". applyColor and applyGradient
 * parse "#..." and "rgba(...)" colour strings.
 */
package com.welmetix.welmetix.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

public class FullScreenPopupTranslucent extends Activity {
    /**
     * The survey WebView keeps a link inside itself only when both the scheme and the host match
     * these two constants, and the survey URL is built from them.
     */
    private static final String SURVEY_SCHEME = "https";
    private static final String SURVEY_HOST = "app.example";
    ActivityHandlerRegistry registry;
    InAppMessage message;
    InAppNotificationManager session;
    /**
     * Set to 0 for web content or 1 for an image; any other value adds neither view to the layout.
     */
    int contentType;

    @Override
    @Nullable
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Hides the status bar so the popup covers the whole screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            // getActionBar returns null when the theme has no action bar; the resulting exception
            // is only logged and creation goes on.
            this.getActionBar().hide();
        }   catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error1 = " + e1, 0);
        }
        registry   = ActivityHandlerRegistry.getInstance();
        try {
            // The displayer must already hold the session, message and content type. Any exception
            // from here or from buildLayout finishes the activity without showing anything.
            session       = registry.displayer.instance;
            message       = registry.displayer.details;
            contentType   = registry.displayer.loadImage;
            View v = buildLayout();

            this.setContentView(v);
        }   catch(Exception e) {
            this.finish();
        }
    }
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View buildLayout(){

        // Layouts are built with the session's context, while the WebView and the ImageView below
        // are built with the activity itself.
        final Context context = session.context;
        final RelativeLayout mainRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams mainRLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainRL.setLayoutParams(mainRLParams);
        // ARGB hex where alpha 0xCC is 204 of 255, so the backdrop is black at about 80% opacity.
        mainRL.setBackgroundColor(Color.parseColor("#CC000000"));

        GradientDrawable backgroundDrawable = new GradientDrawable();
        String colorString = message.backgroundColor;
        applyGradient(colorString,backgroundDrawable);
        backgroundDrawable.setCornerRadius(5);

        // The close control's background uses the same colour as the popup but with a smaller
        // corner radius.
        final GradientDrawable closeBackground = new GradientDrawable();
        colorString = message.backgroundColor;
        applyGradient(colorString,closeBackground);
        closeBackground.setCornerRadius(2);

        RelativeLayout popupLL = new RelativeLayout(context);
        RelativeLayout.LayoutParams popupLLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;


        popupLL.setLayoutParams(popupLLParams);
        popupLL.setPadding(1, 1, 1, 1);
        colorString = message.backgroundColor;

        // Only web content gets the message's background colour on the popup; an image fills the
        // area itself.
        if(contentType==0){

            applyColor(colorString, popupLL, false, false);
        }

        RelativeLayout contentLL = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentLLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6*height);
        contentLLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        contentLL.setLayoutParams(contentLLParams);

        RelativeLayout btmBtnRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams btmBtnRLparams= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btmBtnRLparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btmBtnRL.setLayoutParams(btmBtnRLparams);

        LinearLayout btnLL = new LinearLayout(context);
        LinearLayout spaceView = new LinearLayout(context);
        TextView showBtn = new TextView(context);
        showBtn.setPadding(25, 18, 25, 18);
        showBtn.setTextSize(17);
        TextView showBtnTwo = new TextView(context);
        showBtnTwo.setPadding(25, 18, 25, 18);
        showBtnTwo.setTextSize(17);

        final WebView wv             = new WebView(this);
        wv.setBackgroundColor(Color.TRANSPARENT);

        final ImageView imageView    = new ImageView(this);
        LinearLayout.LayoutParams imageViewParams   = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageViewParams);

        if (contentType == 0) {
            // Template "102" loads the remote survey page; template "4" renders the message's own
            // HTML.
            if(message.templateType.equals("102")){


                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {


                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Uri target = Uri.parse(url);
                        if (SURVEY_SCHEME.equalsIgnoreCase(target.getScheme()) && SURVEY_HOST.equalsIgnoreCase(target.getHost())) {
                            view.loadUrl(url);
                        } else {
                            try {
                                FullScreenPopupTranslucent.this.startActivity(new Intent(Intent.ACTION_VIEW, target));
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error9 = " + e, 0);
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        return ;
                    }

                });
                // The brand id falls back to 0 when the preference is missing.
                int bid = this.session.prefs.getInt("bid", 0);
                wv.getSettings().setJavaScriptEnabled(true);
                // The displayer's label and instance are set to this message's id and session
                // before its jsBridge is exposed to page scripts under the name "NV".
                this.registry.displayer.label = this.message.notificationId;
                this.registry.displayer.instance = this.session;
                wv.addJavascriptInterface( this.registry.displayer.jsBridge , "NV");
                try {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme(SURVEY_SCHEME)
                            .authority(SURVEY_HOST)
                            .path("user/survey/modal")
                            .appendQueryParameter("brandid", bid+"")
                            .appendQueryParameter("notificationid", FullScreenPopupTranslucent.this.message.notificationId);

                    URL inAppRequest = new URL(builder.build().toString());
                    wv.loadUrl(inAppRequest.toString());
                }   catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error2 = " + e, 0);

                }

            }else if(message.templateType.equals("4")){

                // The encoding argument is null because the charset is given in the MIME type.
                // Templates other than "102" and "4" leave the WebView empty.
                wv.loadData(message.htmlContent, "text/html; charset=utf-8", null);
            }

            InAppButtonStyler buttonStyler = new InAppButtonStyler();
            // The width passed is the screen width less 2, matching the 1-pixel padding on each
            // side of the popup. A 1080-pixel screen gives 1078.
            buttonStyler.layoutButtons(this.message,btnLL,spaceView,showBtn,showBtnTwo,width-2);
            colorString = message.backgroundColor;
            applyColor(colorString, btmBtnRL, false, false);
        }   else if (contentType == 1) {
            // For image content, htmlContent holds the image address. The remaining three null
            // arguments mean no page-load listener and no popup view or layout.
            this.registry.displayer.loadImageAsync(imageView,message.htmlContent,FullScreenPopupTranslucent.this,null,null,null);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click tag depends on checkAndMarkClicked's result and has to be set
                    // before syncNotification is called with the message. An image tap follows the
                    // same path as the first button and reads that button's options.
                    if (FullScreenPopupTranslucent.this.session.checkAndMarkClicked(FullScreenPopupTranslucent.this.message.notificationId)) {
                        FullScreenPopupTranslucent.this.session.tag = "uniqueClick";
                    } else {
                        FullScreenPopupTranslucent.this.session.tag = "click";
                    }
                    FullScreenPopupTranslucent.this.session.syncNotification(FullScreenPopupTranslucent.this.message);
                    FullScreenPopupTranslucent.this.registry.displayer.performAction(FullScreenPopupTranslucent.this.message, context, mainRL);
                    FullScreenPopupTranslucent.this.registry.displayer.recordCloseState(FullScreenPopupTranslucent.this.message, FullScreenPopupTranslucent.this.session, "actionBtn", false);

                    try {
                        // Only the value "1" closes the activity. Any exception while reading the
                        // option is logged and the popup stays open.
                        String dismiss =  FullScreenPopupTranslucent.this.message.firstButtonOptions.getString("dismiss");
                        if(dismiss != null){
                            if(dismiss.equals("1")){
                                FullScreenPopupTranslucent.this.finish();
                            }

                        }
                    }   catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error3 = " + e, 0);
                    }

                }
            });
        }

        // Close control pinned to the top-right corner with a 5-pixel margin.
        RelativeLayout closeRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams closeRLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeRLParams.setMargins(5,5,5,5);
        closeRL.setLayoutParams(closeRLParams);
        closeRL.setPadding(11,11,11,11);
        closeRL.setBackgroundDrawable(closeBackground);
        ImageView closeIV = new ImageView(context);


        RelativeLayout.LayoutParams closeIVparams = new RelativeLayout.LayoutParams(30, 30);
        closeIV.setLayoutParams(closeIVparams);

        // colorString still holds the message's background colour at this point. An opacity of 0
        // hides the close control further down.
        int opacity = this.registry.displayer.getOpacity(colorString);
        closeIV.setImageResource(R.drawable.cross_nv_new);
        colorString = message.closeIconColor;
        // Only the returned colour is used here. Because the view is null, applying it throws
        // inside applyColor and is logged, but the parsed colour is still returned. A string that
        // starts with neither "#" nor "r" gives -1, which as a colour int is 0xFFFFFFFF, opaque
        // white.
        int closeColor = applyColor(colorString,null,false,false);
        closeIV.setColorFilter(closeColor);

        closeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenPopupTranslucent.this.registry.displayer.recordCloseState(FullScreenPopupTranslucent.this.message,FullScreenPopupTranslucent.this.session,"crossBtn",false);
                FullScreenPopupTranslucent.this.finish();

            }
        });

        if(opacity==0) {

            closeRL.setVisibility(View.GONE);
        }
        // Content is added to the container before scheduleCloseButton receives it along with the
        // close control and its icon.
        if (contentType == 0) {
            contentLL.addView(wv);
        } else if (contentType == 1) {

            contentLL.addView(imageView);
        }
        this.registry.displayer.scheduleCloseButton(this.message,closeRL,closeIV,contentLL);

        // The first button follows the same sequence as the image tap: tag, sync, primary action,
        // close record, then an optional finish.
        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (FullScreenPopupTranslucent.this.session.checkAndMarkClicked(FullScreenPopupTranslucent.this.message.notificationId)) {
                    FullScreenPopupTranslucent.this.session.tag = "uniqueClick";
                } else {
                    FullScreenPopupTranslucent.this.session.tag = "click";
                }
                FullScreenPopupTranslucent.this.session.syncNotification(FullScreenPopupTranslucent.this.message);
                FullScreenPopupTranslucent.this.registry.displayer.performAction(FullScreenPopupTranslucent.this.message, context, mainRL);
                FullScreenPopupTranslucent.this.registry.displayer.recordCloseState(FullScreenPopupTranslucent.this.message, FullScreenPopupTranslucent.this.session, "actionBtn", false);
                try {
                    String dismiss =  FullScreenPopupTranslucent.this.message.firstButtonOptions.getString("dismiss");
                    if(dismiss != null){
                        if(dismiss.equals("1")){
                            FullScreenPopupTranslucent.this.finish();
                        }

                    }
                }   catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error4 = " + e, 0);
                }

            }
        });

        // Unlike the first button, the second runs performSecondaryAction and reads its dismiss
        // flag from secondButtonOptions.
        showBtnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (FullScreenPopupTranslucent.this.session.checkAndMarkClicked(FullScreenPopupTranslucent.this.message.notificationId)) {
                    FullScreenPopupTranslucent.this.session.tag = "uniqueClick";
                } else {
                    FullScreenPopupTranslucent.this.session.tag = "click";
                }
                FullScreenPopupTranslucent.this.session.syncNotification(FullScreenPopupTranslucent.this.message);
                FullScreenPopupTranslucent.this.registry.displayer.performSecondaryAction(FullScreenPopupTranslucent.this.message, context, mainRL);
                FullScreenPopupTranslucent.this.registry.displayer.recordCloseState(FullScreenPopupTranslucent.this.message, FullScreenPopupTranslucent.this.session, "actionBtn", false);
                try {
                    String dismiss =  FullScreenPopupTranslucent.this.message.secondButtonOptions.getString("dismiss");

                    if(dismiss != null){
                        if(dismiss.equals("1")){
                            FullScreenPopupTranslucent.this.finish();
                        }

                    }
                }   catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error5 = " + e, 0);
                }

            }
        });
        popupLL.addView(contentLL);

        // The bottom button bar is attached only for web content with template "4" when at least
        // one button text is present.
        if(((message.firstButtonText != null) || (message.secondButtonText != null)) && ((!message.firstButtonText.isEmpty()) || (!message.secondButtonText.isEmpty())) && (message.templateType.equals("4")) && ( contentType==0 )){
            btmBtnRL.addView(btnLL);
            popupLL.addView(btmBtnRL);
        }

        mainRL.addView(popupLL);

        return mainRL;
    }

    /**
     * Returns the parsed colour as an int and also applies it to the view, as the background, or
     * as the text colour when isText is set (the view must then be a TextView). Both an empty
     * string and an unknown prefix return -1 without touching the view.
     */
    public int applyColor(String colorString,View view,boolean isText,boolean isButton) {

        if(colorString.length()!=0) {


            if ((colorString.substring(0, 1).equals("#"))) {

                try {
                    if (!isText) {
                        view.setBackgroundColor(Color.parseColor(colorString));
                    } else {
                        ((TextView) view).setTextColor(Color.parseColor(colorString));
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error6 = " + e, 0);
                }
                // The colour is parsed a second time outside the try, so an invalid hex string
                // throws out of this method even though the first failure was only logged.
                return Color.parseColor(colorString);
            } else if ((colorString.substring(0, 1).equals("r"))) {
                // strips "rgba(" and ")" and reads the comma separated components
                colorString = colorString.substring(5, colorString.length() - 1);
                // At least four comma-separated parts are needed; fewer make items.get(3) throw.
                List<String> items = Arrays.asList(colorString.split(","));
                // The alpha is a fraction scaled to 0-255. "rgba(255,0,0,1)" gives
                // Color.argb(255, 255, 0, 0) and "rgba(255,0,0,0.5)" Color.argb(127, 255, 0, 0).
                // When isButton is true, an alpha of 0 is raised to 255 so the colour stays opaque.
                int alpha = (int) (Float.parseFloat(items.get(3)) * 255.0f);
                if(isButton){
                    if(alpha==0)
                    {
                        alpha = 255;
                    }
                }
                int red = Integer.parseInt(items.get(0));
                int green = Integer.parseInt(items.get(1));
                int blue = Integer.parseInt(items.get(2));
                try {
                    if (!isText) {
                        view.setBackgroundColor(Color.argb(alpha, red, green, blue));
                    } else {
                        ((TextView) view).setTextColor(Color.argb(alpha, red, green, blue));
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error7 = " + e, 0);

                }
                return Color.argb(alpha, red, green, blue);
            }
        }
        return -1;
    }

    /**
     * Parses the same two formats as applyGradient's sibling applyColor, but every parse error is
     * caught and logged and leaves the drawable's colour unchanged. An alpha of 0 is not raised
     * here, and an empty or unknown string also leaves the drawable as it was.
     */
    public void applyGradient(String colorString,GradientDrawable drawable) {

        if(colorString.length()!=0) {
            try {
                if ((colorString.substring(0, 1).equals("#"))) {

                    drawable.setColor(Color.parseColor(colorString));

                } else if ((colorString.substring(0, 1).equals("r"))) {

                    colorString = colorString.substring(5, colorString.length() - 1);
                    List<String> items = Arrays.asList(colorString.split(","));


                    // "rgba(0,0,0,0.5)" gives alpha 127, since the float product is truncated
                    // toward zero.
                    int alpha = (int) (Float.parseFloat(items.get(3)) * 255.0f);
                    int red = Integer.parseInt(items.get(0));
                    int green = Integer.parseInt(items.get(1));
                    int blue = Integer.parseInt(items.get(2));

                    drawable.setColor(Color.argb(alpha, red, green, blue));
                }

            }catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error8 = " + e, 0);
            }
        }
    }
}
