/*
 * Renders server-defined in-app messages inside a host Activity, in one of four forms: banners
 * spliced into the current content view, centred popups over a dimmed backdrop, alert dialogs with
 * one or two buttons, or a separate full-screen activity. Each show method builds views from an
 * InAppMessage and reveals them through animateView, either after a delay or from a page-loaded
 * callback. It then marks the display as a unique or repeat view on the InAppNotificationManager
 * before calling syncNotification. Clicks flow into performAction or performSecondaryAction, which
 * pick an intent from the message's action type, and into recordCloseState, which remembers
 * dismissals in memory or in SharedPreferences according to the close condition. HTML content runs
 * with JavaScript enabled and reaches the same actions through the jsBridge object registered as
 * "NV", and the shared details and instance fields mean the bridge always acts on the message most
 * recently set up.
 */
package com.welmetix.welmetix.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.InAppRedirection;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.utils.DateUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppDisplayer {

    /**
     * Only https URLs on this host stay inside a popup's WebView, and it is the host of the survey
     * URL built for template "101"; any other link followed in popup HTML goes to an external
     * ACTION_VIEW intent.
     */
    private static final String SURVEY_HOST = "mobile.survey-host.example";

    /**
     * Read only by applyGradient: when true, dialog backgrounds are filled fully transparent; when
     * false, hex backgrounds are used as given and rgba backgrounds are drawn as opaque RGB.
     */
    public boolean transparent = false;
    /**
     * The context given to the constructor; the JavaScript bridge, saveParametersAndRedirect and
     * PopupPageHandler use it, while the show and build methods take instance.context instead.
     */
    Context context;
    /**
     * Message the JavaScript bridge acts on; each method that loads HTML overwrites it, so with
     * several live messages stopShowAgain records the close state of whichever was set up last.
     */
    InAppMessage details;
    String label;
    /**
     * Manager paired with details for the bridge; it is assigned at the same points as details and
     * always refers to the same display.
     */
    InAppNotificationManager instance;
    /**
     * Content mode stored by showFullScreenActivity, with the same meaning as the loadImage
     * parameters: 0 shows htmlContent in a WebView, and 1 treats htmlContent as an image URL
     * loaded into an ImageView.
     */
    int loadImage;

    public InAppDisplayer(Context context) {
        this.context = context;
    }

    Object jsBridge = new Object() {

        @JavascriptInterface
        public void openInApp(String destination) {
            // The string must be a fully qualified Activity class name visible to this app's class
            // loader; an unknown name throws ClassNotFoundException, which is only logged.
            try {
                Intent intent = new Intent(context, Class.forName(destination));
                context.startActivity(intent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error1 = " + ex, 0);
            }
        }

        @JavascriptInterface
        public void openWeb(String destination) {
            try {
                // Any URI string goes to system ACTION_VIEW resolution, so its scheme decides
                // whether a browser or another app opens it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(destination));
                context.startActivity(intent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error2 = " + ex, 0);
            }
        }

        @JavascriptInterface
        public void openThirdPartyApp(String destination) {

            Intent intent;

            try {
                // A null launch intent means the package is not installed or has no launcher
                // activity, so the store page for that package is opened instead.
                intent = context.getPackageManager().getLaunchIntentForPackage(destination);

                if (intent != null) {

                    // NEW_TASK starts the other app in its own task rather than stacking it onto
                    // this app's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    openPlayStore(intent, destination, context);
                }

            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error3 = " + ex, 0);
            }
        }

        @JavascriptInterface
        public void share(String destination) {
            try {
                // Plain-text share wrapped in a chooser, so the user always picks the target app
                // even when a default handler exists.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, destination);
                context.startActivity(Intent.createChooser(share, "Share via"));
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error4 = " + ex, 0);
            }
        }

        @JavascriptInterface
        public void call(String destination) {
            try {
                // ACTION_DIAL only fills the dialer with the number, and the user still places the
                // call; the page's string is appended to "tel:" unchanged.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + destination));
                context.startActivity(callIntent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error5 = " + ex, 0);
            }
        }

        @JavascriptInterface
        public void copyToClipboard(String
                                            destination) {
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", destination);
            clipboard.setPrimaryClip(clip);
            // The toast text comes from a "message_copied" string resource the host app may
            // define. getIdentifier returns 0 when the resource is absent, and both an absent and
            // an empty string fall back to the built-in English text.
            int identifier = context.getResources().getIdentifier("message_copied", "string", context.getPackageName());
            if (identifier != 0) {
                String text = context.getString(identifier);
                if (!text.isEmpty() && !text.equals(null)) {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void stopShowAgain(String destination) {
            // The string from the page is only logged; the close state comes from the shared
            // details and instance fields.
            Logger.log(Logger.LogLevel.INFO, "NV-PL", "Javascript Function Called from Backend.\n" + "URL = " + destination, 2);

            if (details != null) {
                Logger.log(Logger.LogLevel.INFO, "NV-PL", "Found ND(s) NOT NULL.", 2);
            } else {
                Logger.log(Logger.LogLevel.INFO, "NV-PL", "Found ND(s) NULL.", 2);
            }

            // Passes isCalledFromSurveyCTA as true, so unless actionCloseCondition is "501" the
            // message id also goes into WelmeTixCore.pendingCache, and later recordCloseState
            // calls for that id in this session record nothing.
            recordCloseState(details, instance, "actionBtn", true);
        }
    };


    /**
     * Pushes the screen's existing content down by stacking the banner above it in a vertical
     * LinearLayout. The no-argument Handler posts to the calling thread's Looper, so this must run
     * on the UI thread that owns the activity's views.
     */
    public void showInLinearLayout(final InAppMessage details, InAppNotificationManager instance, int loadImage) {
        // instance.context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        Context context = instance.context;
        final Activity activity = (Activity) context;
        //Get current screen view
        final View v = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final LinearLayout ll = new LinearLayout(context);

        RelativeLayout.LayoutParams linearLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        //Setting the orientation and layout params to the main Linear Layout
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(linearLayoutParam);

        //Setting the layout params to the landing page view
        v.setLayoutParams(linearLayoutParam);
        // A view can have only one parent, so the current content root is detached from the
        // content frame before ll adopts it; addView would otherwise throw IllegalStateException.
        if (v.getParent() != null)
            ((ViewGroup) v.getParent()).removeView(v);

        final View banner = buildBannerView(context, details, instance, loadImage);
        banner.setVisibility(View.GONE);
        // The banner is added before v, so it sits at the top of the vertical stack, and showing
        // it moves the original content down instead of covering it.
        ll.addView(banner);
        ll.addView(v);
        // ll now becomes the first child of android.R.id.content, so a later show call picks up
        // this wrapper as its current view and wraps it again.
        activity.setContentView(ll);

        //delay for animation
        Handler handler = new Handler();
        // The banner stays GONE and takes no space for 2000 ms, until animateView makes it
        // visible; an animationType outside "0" to "14" leaves it hidden for good.
        handler.postDelayed(new Runnable() {
            public void run() {
                animateView(details, activity, banner);
            }
        }, 2000);

        //Mark unique view
        if (instance.checkFirstView(details.notificationId, true)) {
            // checkFirstView alone decides whether this display counts as a unique view or a
            // repeat; the tag is set on the shared instance right before syncNotification is
            // called with the message.
            instance.tag = "uniqueView";
        } else {
            instance.tag = "view";
        }

        instance.syncNotification(details);
    }

    /**
     * Overlays the banner on the existing content, pinned to the bottom edge, instead of pushing
     * the content aside. The rest of the flow matches showInLinearLayout: detach the current
     * content root, wrap it, swap the content view, reveal the banner after two seconds and report
     * the view.
     */
    public void showInRelativeLayout(final InAppMessage details, InAppNotificationManager instance, int loadImage) {
        Context context = instance.context;
        final Activity activity = (Activity) context;
        //Get current screen view
        final View v = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final RelativeLayout rl = new RelativeLayout(context);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        //Setting the layout params to the main Relative Layout
        rl.setLayoutParams(relativeLayoutParams);
        //Setting the layout params to the landing page view
        v.setLayoutParams(relativeLayoutParams);
        if (v.getParent() != null)
            ((ViewGroup) v.getParent()).removeView(v);
        // The content is added first, so the banner added later draws above it in the
        // RelativeLayout's z-order.
        rl.addView(v);

        final View banner = buildBannerView(context, details, instance, loadImage);
        banner.setVisibility(View.GONE);
        // WRAP_CONTENT height with ALIGN_PARENT_BOTTOM keeps the banner only as tall as its
        // content and anchored at the bottom of the screen.
        RelativeLayout.LayoutParams rlV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlV.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        banner.setLayoutParams(rlV);
        rl.addView(banner);

        //Setting the content view to relative layout
        activity.setContentView(rl);

        //delay for animation
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                animateView(details, activity, banner);
            }
        }, 2000);

        if (instance.checkFirstView(details.notificationId, true)) {
            instance.tag = "uniqueView";
        } else {
            instance.tag = "view";
        }

        instance.syncNotification(details);
    }

    /**
     * Maps the string code in animationType to one reveal effect: "0" shows instantly, "1" bounce,
     * "2" shake, "3" to "6" slides, "7" zoom in, "8" roll in, "9" to "13" rotations and "14" zoom
     * with rotation. Any other value does nothing and leaves a GONE view hidden, and a null code
     * throws NullPointerException from the string switch.
     */
    public void animateView(InAppMessage details, Activity context, View v) {
        switch (details.animationType) {
            case "0":
                makeVisible(v, context);
                break;
            case "1":
                animateBounce(v, context);
                break;
            case "2":
                animateShake(v, context);
                break;
            case "3":
                animateBottomToTop(v, context);
                break;
            case "4":
                animateTopToBottom(v, context);
                break;
            case "5":
                animateRightToLeft(v, context);
                break;
            case "6":
                animateLeftToRight(v, context);
                break;
            case "7":
                animateZoomIn(v, context);
                break;
            case "8":
                animateRollIn(v, context);
                break;
            case "9":
                animateRotateIn(v, context);
                break;
            case "10":
                animateRotateInDownLeft(v, context);
                break;
            case "11":
                animateRotateInDownRight(v, context);
                break;
            case "12":
                animateRotateInUpLeft(v, context);
                break;
            case "13":
                animateRotateInUpRight(v, context);
                break;
            case "14":
                animateZoomRotate(v, context);
                break;
            default:
                break;
        }
    }

    /**
     * Only a GONE view is changed, so an INVISIBLE view stays invisible; the activity argument is
     * not used.
     */
    public void makeVisible(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every animate method has this shape: a GONE view is made visible first, since an animation
     * on a GONE view would not be seen, and then the named R.anim resource is loaded with the
     * activity as context and started.
     */
    public void animateBounce(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation bounce = AnimationUtils.loadAnimation(context, R.anim.bounce);
        v.startAnimation(bounce);
    }

    public void animateShake(View v, Activity context) {

        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        v.startAnimation(shake);
    }

    public void animateZoomIn(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation zoomIn = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        v.startAnimation(zoomIn);
    }

    public void animateRollIn(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation rollIn = AnimationUtils.loadAnimation(context, R.anim.rollin);
        v.startAnimation(rollIn);
    }

    public void animateRotateIn(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation rotateIn = AnimationUtils.loadAnimation(context, R.anim.rotate_in);
        v.startAnimation(rotateIn);
    }

    public void animateRotateInDownLeft(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation rotateInDownLeft = AnimationUtils.loadAnimation(context, R.anim.rotate_in_down_left);
        v.startAnimation(rotateInDownLeft);
    }

    public void animateRotateInDownRight(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation rotateInDownRight = AnimationUtils.loadAnimation(context, R.anim.rotate_in_down_right);
        v.startAnimation(rotateInDownRight);
    }

    public void animateRotateInUpLeft(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation rotateInUpLeft = AnimationUtils.loadAnimation(context, R.anim.rotate_in_up_left);
        v.startAnimation(rotateInUpLeft);
    }

    public void animateRotateInUpRight(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation rotateInUpRight = AnimationUtils.loadAnimation(context, R.anim.rotate_in_up_right);
        v.startAnimation(rotateInUpRight);
    }

    /**
     * The same resource is the enter transition for full-screen messages with animationType "3".
     */
    public void animateBottomToTop(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation bottomToTop = AnimationUtils.loadAnimation(context, R.anim.bottom_to_top);
        v.startAnimation(bottomToTop);
    }

    /**
     * Also the enter transition for full-screen messages with animationType "4".
     */
    public void animateTopToBottom(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation topToBottom = AnimationUtils.loadAnimation(context, R.anim.top_to_bottom);
        v.startAnimation(topToBottom);
    }

    /**
     * Loads right_to_left whatever the local is called; it is also the enter transition for
     * full-screen messages with animationType "5".
     */
    public void animateRightToLeft(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.right_to_left);
        v.startAnimation(shake);
    }

    /**
     * Also the enter transition for full-screen messages with animationType "6".
     */
    public void animateLeftToRight(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.left_to_right);
        v.startAnimation(shake);
    }

    public void animateZoomRotate(View v, Activity context) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
        Animation zoomRotate = AnimationUtils.loadAnimation(context, R.anim.zoom_rotate);
        v.startAnimation(zoomRotate);
    }

    //This generates the dynamic view for InApp Banners from HTML or image content.
    @SuppressLint({"ClickableViewAccessibility", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    public View buildBannerView(final Context context, final InAppMessage details, final InAppNotificationManager instance, int loadImage) {
        //Defining the main RelativeLayout and setting the layout params with bgcolor
        final RelativeLayout bannerRL = new RelativeLayout(context);
        // The banner is a full-width root coloured with backgroundColor. It holds a WebView for
        // HTML (loadImage 0) or an ImageView for an image URL (loadImage 1), plus a close button
        // that scheduleCloseButton attaches later. Any other loadImage value gives a banner with
        // only the empty click layer and the close button. The root is returned for the caller to
        // place and animate.
        RelativeLayout.LayoutParams rlBannerRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerRL.setLayoutParams(rlBannerRL);
        // applyColor already paints bannerRL for "#" and "rgba(" strings and returns the same
        // colour, which is set again here. For an empty backgroundColor it returns -1, which as an
        // ARGB int is opaque white.
        bannerRL.setBackgroundColor(applyColor(details.backgroundColor, bannerRL, false, false));

        // The root is appended to the shared WelmeTixCore.notificationViews list when that list
        // exists; nothing in this class removes it again.
        ArrayList mViews = WelmeTixCore.notificationViews;
        if (mViews != null) {
            mViews.add(bannerRL);
        }

        // clickRL is an empty full-width layer added after the content; for HTML banners its
        // height is later matched to the WebView's measured height.
        final RelativeLayout clickRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlClickRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        clickRL.setLayoutParams(rlClickRL);

        if (loadImage == 0) {
            final WebView wv = new WebView(context);
            // The banner's HTML comes straight from the htmlContent string rather than from a URL.
            wv.loadData(details.htmlContent, "text/html; charset=utf-8", null);
            wv.getSettings().setJavaScriptEnabled(true);
            // The shared fields are set before the bridge is attached, so that stopShowAgain,
            // called from this page, records the close state of this message.
            this.instance = instance;
            this.details = details;
            wv.addJavascriptInterface(jsBridge, "NV");
            // A transparent WebView background lets bannerRL's background colour show through the
            // page.
            wv.setBackgroundColor(Color.TRANSPARENT);
            // The listener returns true for every event, so the WebView's own touch handling never
            // runs: links in the page are not followed from taps, and any ACTION_DOWN on the
            // banner counts as a click.
            wv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Each ACTION_DOWN reports a click, with checkAndMarkClicked choosing
                            // unique or repeat, and runs performAction with bannerRL, so a dismiss
                            // option of "1" hides the whole banner.
                            if (instance.checkAndMarkClicked(details.notificationId)) {
                                instance.tag = "uniqueClick";
                            } else {
                                instance.tag = "click";
                            }
                            instance.syncNotification(details);
                            performAction(details, context, bannerRL);
                            break;
                    }
                    return true;
                }
            });
            bannerRL.addView(wv);

            ViewTreeObserver vto = wv.getViewTreeObserver();
            // Waits for the first pre-draw pass in which the WebView has a non-zero measured
            // height, copies that height to clickRL and then unregisters. Returning false cancels
            // each of those passes, so frames are skipped until the height is known.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = wv.getMeasuredHeight();
                    if (height != 0) {
                        clickRL.getLayoutParams().height = height;
                        clickRL.requestLayout();
                        wv.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        } else if (loadImage == 1) {
            // For images, htmlContent is the image URL and is fetched on a background thread. The
            // click listener is on bannerRL, so a tap anywhere on the banner outside the close
            // button triggers the action.
            ImageView wv = new ImageView(context);
            wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            loadImageAsync(wv, details.htmlContent, context, null, null, null);
            bannerRL.addView(wv);
            bannerRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (instance.checkAndMarkClicked(details.notificationId)) {
                        instance.tag = "uniqueClick";
                    } else {
                        instance.tag = "click";
                    }
                    instance.syncNotification(details);
                    performAction(details, context, bannerRL);
                }
            });
        }

        bannerRL.addView(clickRL);
        //Setting the layout params for dismiss button(X) which has to be at the right
        RelativeLayout rl = new RelativeLayout(context);
        // The close container is pinned right with small margins. For HTML banners it is also
        // centred vertically, while image banners keep it at the top right.
        RelativeLayout.LayoutParams rlRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlRL.setMargins(4, 2, 4, 2);
        rlRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (loadImage == 0) {
            rlRL.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        rl.setLayoutParams(rlRL);

        //Setting the padding for the dismiss button(X)
        rl.setPadding(14, 14, 14, 14);
        // The transparent background set on the next line replaces whatever applyColor paints on
        // rl, leaving only the X icon visible over the banner.
        applyColor(details.backgroundColor, rl, false, false);
        rl.setBackgroundColor(Color.TRANSPARENT);


        //Setting the image and its layout params for the dismiss button(X)
        ImageView iv = new ImageView(context);
        // LayoutParams sizes are in pixels, so the icon is 25 by 25 pixels whatever the screen
        // density.
        RelativeLayout.LayoutParams rlIV = new RelativeLayout.LayoutParams(25, 25);
        iv.setLayoutParams(rlIV);

        // The cross drawable is looked up by name in the host app's resources; if it is absent,
        // the ImageView stays empty and only the padded tappable area remains.
        int identifier = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());
        if (identifier != 0) {
            iv.setImageResource(identifier);
        }

        // With a null view, applyColor's own setter calls fail inside its try blocks and are
        // logged, so only the returned ARGB value is used here to tint the icon.
        int closeColor = applyColor(details.closeIconColor, null, false, false);
        iv.setColorFilter(closeColor);

        //Setting tags for dismiss button(X) so that we can pass the required data(template main layout) when the click occurs
        rl.setTag(bannerRL);

        // The root travels through the view tag, so the handler hides the banner it belongs to,
        // and GONE also collapses its space in the stacked layout. The close is recorded as
        // "crossBtn", which reads crossCloseCondition.
        rl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RelativeLayout mnRL = (RelativeLayout) v.getTag();
                mnRL.setVisibility(View.GONE);
                recordCloseState(details, instance, "crossBtn", false);
            }
        });

        // The close button is attached only after the delay; with closeButtonDelay "0" it never
        // appears.
        scheduleCloseButton(details, rl, iv, bannerRL);
        //Returns the main view
        return bannerRL;
    }


    /**
     * Starts a new plain Thread for each image, running an ImageLoadTask that carries this
     * displayer and the target views. Banners pass null for the listener and popup views, while
     * popups pass their PageLoadListener, backdrop and content layout.
     */
    public void loadImageAsync(ImageView imageView, String imageUrl, Context context, PageLoadListener pageLoadListener, View popupView, LinearLayout popupLayout) {
        new Thread(new ImageLoadTask(this, imageUrl, context, imageView, pageLoadListener, popupView, popupLayout)).start();
    }

    //Shows the popup view for popup types.
    public void showWebPopup(InAppMessage details, InAppNotificationManager instance, int loadImage) {

        // The view returned by buildPopupView is not used here. PopupPageHandler attaches it to
        // the activity when onPageLoaded fires, so the popup appears only after its content loads,
        // while the view is reported immediately.
        Context context = instance.context;
        Activity activity = (Activity) context;
        buildPopupView(activity, details, instance, loadImage, new PopupPageHandler(activity, details));

        if (instance.checkFirstView(details.notificationId, true)) {
            instance.tag = "uniqueView";
        } else {
            instance.tag = "view";
        }

        instance.syncNotification(details);
    }

    /**
     * Full-screen messages are drawn by a separate activity. This method stores the message,
     * manager and loadImage in fields and registers this displayer with ActivityHandlerRegistry
     * before starting that activity.
     */
    public void showFullScreenActivity(InAppMessage details, InAppNotificationManager instance, int loadImage) {
        this.details = details;
        this.instance = instance;
        this.loadImage = loadImage;

        Context context = instance.context;
        ActivityHandlerRegistry.getInstance().register(this);

        // A background whose rgba alpha truncates to 0 selects the translucent activity. Example:
        // "rgba(0,0,0,0.6)" gives getOpacity 0 and FullScreenPopupTranslucent, while "#000000" and
        // "rgba(0,0,0,1)" give 1 and FullScreenPopup.
        int opacity = getOpacity(details.backgroundColor);
        Intent intent;

        if (opacity == 0) {
            intent = new Intent(context, FullScreenPopupTranslucent.class);
        } else {
            intent = new Intent(context, FullScreenPopup.class);
        }

        final Activity activity = (Activity) context;

        // When the host activity is finishing, nothing is started and no view is reported; the
        // fields and the registration above remain set.
        if (activity.isFinishing()) {
            return;
        }

        context.startActivity(intent);

        // overridePendingTransition takes effect on the transition just requested by
        // startActivity. Only the slide codes "3" to "6" get a custom enter and exit pair; every
        // other code uses the system default.
        switch (details.animationType) {
            case "3":
                ((Activity) context).overridePendingTransition(R.anim.bottom_to_top, R.anim.slide_out_up);
                break;
            case "4":
                ((Activity) context).overridePendingTransition(R.anim.top_to_bottom, R.anim.slide_out_bottom);
                break;
            case "5":
                ((Activity) context).overridePendingTransition(R.anim.right_to_left, R.anim.slide_out_left);
                break;
            case "6":
                ((Activity) context).overridePendingTransition(R.anim.left_to_right, R.anim.slide_out_right);
                break;
        }

        if (instance.checkFirstView(details.notificationId, true)) {
            instance.tag = "uniqueView";
        } else {
            instance.tag = "view";
        }

        instance.syncNotification(details);
    }

    //Used to handle webContent if the noticiation type is of AlertDialog
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void showWebAlertDialog(final Context context, final InAppMessage details, final InAppNotificationManager instance) {

        // Shows HTML content in an AlertDialog with one positive button. The WebView gets the
        // shared bridge, and the dialog window gets a rounded background from backgroundColor. The
        // button is coloured after show(), once it exists.
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // The label stays "OK" when firstButtonText is null, empty or the literal text "null".
        String buttonText = "OK";

        final WebView web = new WebView(context);
        web.loadData(details.htmlContent, "text/html; charset=utf-8", null);
        this.instance = instance;
        this.details = details;
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(jsBridge, "NV");
        // applyColor paints the WebView's own background here; unlike banners and popups, this
        // WebView is not made transparent.
        applyColor(details.backgroundColor, web, false, false);

        layout.addView(web, relativeLayoutParams);
        String bText = details.firstButtonText;

        if (bText != null && !bText.equals("null") && !details.firstButtonText.isEmpty()) {
            buttonText = details.firstButtonText;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(layout).setPositiveButton(buttonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // performAction gets no message view because the dialog closes itself. The
                        // action runs only when firstButtonUrl is non-null, but the close state is
                        // recorded either way.
                        if (details.firstButtonUrl != null) {
                            performAction(details, context, null);
                        }

                        recordCloseState(details, instance, "actionBtn", false);

                        // Builder buttons close the dialog after this handler returns; a dismiss
                        // option of "1" dismisses now and also destroys the WebView. A null
                        // options object or a missing key throws, and the exception is logged.
                        try {
                            String dismiss = details.firstButtonOptions.getString("dismiss");
                            if (dismiss != null) {
                                if (dismiss.equals("1")) {
                                    dialog.dismiss();
                                    web.destroy();
                                }
                            }
                        } catch (Exception ex) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error11 = " + ex, 0);
                        }
                    }
                });
        //Applying color to the AlertDialog
        GradientDrawable gd = new GradientDrawable();
        // The fill comes from backgroundColor, following the transparent field's rules in
        // applyGradient, and the 5 pixel radius rounds the window's corners.
        applyGradient(details.backgroundColor, null, gd);
        gd.setCornerRadius(5);

        AlertDialog alertDialog = alertDialogBuilder.create();

        // The window background is replaced only on Lollipop and later; older versions keep the
        // default dialog frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog.getWindow().setBackgroundDrawable(gd);

        }

        final Activity activity = (Activity) context;

        // A finishing activity gets no dialog and no view report.
        if (activity.isFinishing()) {
            return;
        }

        // getButton returns the buttons only after show(), so their colours are set afterwards.
        // The button background reuses the message background, which blends it into the dialog.
        alertDialog.show();
        int buttonTextColor = applyColor(details.buttonTextColor, null, false, false);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonTextColor);
        int color = applyColor(details.backgroundColor, null, false, false);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(color);

        //Setting the unique view
        if (instance.checkFirstView(details.notificationId, true)) {
            instance.tag = "uniqueView";
        } else {
            instance.tag = "view";
        }

        instance.syncNotification(details);
    }

    //Used to handle webContent if the noticiation type is of AlertDialog with two buttons
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void showTwoButtonDialog(final InAppMessage details, final InAppNotificationManager instance) {
        // Two-button variant: the positive button runs the primary action and the negative button
        // the secondary one. Both count as clicks and both record an "actionBtn" close, so
        // actionCloseCondition governs either choice.
        final Context context = instance.context;

        String firstButtonText = details.firstButtonText;
        String secondButtonText = details.secondButtonText;

        // Blank labels, meaning null, empty or the literal "null", fall back to "Ok" for the first
        // button and "Ignore" for the second.
        if (firstButtonText == null || firstButtonText.equals("null") || firstButtonText.isEmpty()) {
            firstButtonText = "Ok";
        }

        if (secondButtonText == null || secondButtonText.equals("null") || secondButtonText.isEmpty()) {
            secondButtonText = "Ignore";
        }

        //Setting the webview layout params
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        //Loading webview with the htmlContent
        final WebView web = new WebView(context);
        web.loadData(details.htmlContent, "text/html; charset=utf-8", null);
        this.instance = instance;
        this.details = details;
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(jsBridge, "NV");
        layout.addView(web);

        applyColor(details.backgroundColor, web, false, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        //Adding both the buttons to the alertDialog with their text
        alertDialogBuilder.setView(layout).setPositiveButton(firstButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is dismissed before reporting and running the action; the later
                // dismiss for option "1" therefore matters only for destroying the WebView.
                dialog.dismiss();

                if (instance.checkAndMarkClicked(details.notificationId)) {
                    instance.tag = "uniqueClick";
                } else {
                    instance.tag = "click";
                }

                instance.syncNotification(details);
                // messageView is null here. If firstButtonOptions has dismiss "1", performAction's
                // hide step fails and is logged, and this handler's own dismissal closes the
                // dialog.
                performAction(details, context, null);
                recordCloseState(details, instance, "actionBtn", false);

                try {
                    String dismiss = details.firstButtonOptions.getString("dismiss");
                    if (dismiss != null) {
                        if (dismiss.equals("1")) {
                            dialog.dismiss();
                            web.destroy();
                        }
                    }
                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error12 = " + ex, 0);
                }

            }
        }).setNegativeButton(secondButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The negative handler records the close state before reporting the click, the
                // reverse of the positive handler, and for option "1" it dismisses without
                // destroying the WebView.
                dialog.dismiss();
                recordCloseState(details, instance, "actionBtn", false);

                if (instance.checkAndMarkClicked(details.notificationId)) {
                    instance.tag = "uniqueClick";
                } else {
                    instance.tag = "click";
                }

                instance.syncNotification(details);
                performSecondaryAction(details, context, null);

                try {
                    String dismiss = details.secondButtonOptions.getString("dismiss");
                    if (dismiss != null) {
                        if (dismiss.equals("1")) {
                            dialog.dismiss();
                        }
                    }
                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error13 = " + ex, 0);
                }
            }
        });

        //Setting the AlertDialog color
        GradientDrawable gd = new GradientDrawable();
        applyGradient(details.backgroundColor, null, gd);
        gd.setCornerRadius(5);
        AlertDialog alertDialog = alertDialogBuilder.create();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog.getWindow().setBackgroundDrawable(gd);
        }

        final Activity activity = (Activity) context;

        if (activity.isFinishing()) {
            return;
        }

        alertDialog.show();

        // Both buttons take buttonTextColor for their text and the message background for their
        // own background. These are set after show() so that getButton returns them.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(applyColor(details.buttonTextColor, null, false, false));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(applyColor(details.buttonTextColor, null, false, false));

        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(applyColor(details.backgroundColor, null, false, false));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(applyColor(details.backgroundColor, null, false, false));


        if (instance.checkFirstView(details.notificationId, true)) {
            instance.tag = "uniqueView";
        } else {
            instance.tag = "view";
        }

        instance.syncNotification(details);
    }

    //Method used to perform redirection of the activities
    public void performAction(final InAppMessage details, final Context context, View messageView) {
        // Runs the primary action chosen by firstActionType: "0" opens an in-app class named by
        // firstButtonUrl with typed extras, "1" views a URL, "2" launches an app by package name
        // or opens its store page, "3" shares the URL field as text and "4" opens the dialer. The
        // copy and dismiss options in firstButtonOptions are then applied whatever the action did.
        // Any other type goes straight to the options, and a null firstActionType throws
        // NullPointerException to the caller.
        if (details.firstActionType.equals("0")) {
            final String mActionUrl = details.firstButtonUrl;
            Intent actionIntent = null;
            try {
                // A class name that cannot be found ends in the ClassNotFoundException branch
                // below, which launches nothing; the copy and dismiss steps still run.
                actionIntent = new Intent(context, Class.forName(mActionUrl));

                // Each element of firstButtonParams is an object with "k" (extra key), "d" (type
                // code) and "v" (value as text). A missing field is logged and its default kept:
                // an empty key, or an empty type that matches no case, so that element adds no
                // extra.
                for (int i = 0; i < details.firstButtonParams.length(); i++) {

                    String wKey = "";
                    String wDataType = "";
                    try {
                        wKey = details.firstButtonParams.getJSONObject(i).getString("k");
                    } catch (JSONException ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error14 = " + ex, 0);
                    }

                    try {
                        wDataType = details.firstButtonParams.getJSONObject(i).getString("d");
                    } catch (JSONException ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error15 = " + ex, 0);
                    }

                    switch (wDataType) {
                        case "1":
                            // Type "1" puts an int extra: "12" becomes 12, while "abc" fails
                            // parsing, is logged and is put as 0.
                            int wINTValue = 0;
                            try {
                                wINTValue = Integer.valueOf(details.firstButtonParams.getJSONObject(i).getString("v"));
                            } catch (JSONException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error16 = " + ex, 0);
                            } catch (NumberFormatException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error17 = " + ex, 0);
                            }
                            actionIntent.putExtra(wKey, wINTValue);
                            break;
                        // Types "2" and "4" both put a String extra; when "v" is missing, "2" puts
                        // null and "4" puts an empty string.
                        case "2":
                            String wValue = null;
                            try {
                                wValue = details.firstButtonParams.getJSONObject(i).getString("v");
                            } catch (JSONException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error18 = " + ex, 0);
                            }
                            actionIntent.putExtra(wKey, wValue);
                            break;
                        case "3":
                            // Boolean.valueOf is true only for "true" in any letter case, so "1"
                            // or "yes" are put as false.
                            boolean wBoolValue = false;
                            try {
                                wBoolValue = Boolean.valueOf(details.firstButtonParams.getJSONObject(i).getString("v"));
                            } catch (JSONException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error19 = " + ex, 0);
                            }
                            actionIntent.putExtra(wKey, wBoolValue);
                            break;
                        case "4":
                            String wStringValue = "";
                            try {
                                wStringValue = details.firstButtonParams.getJSONObject(i).getString("v");
                            } catch (JSONException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error20 = " + ex, 0);
                            }
                            actionIntent.putExtra(wKey, wStringValue);
                            break;
                        default:
                            break;
                    }
                }

                //Uses the parameters of this message
                try {
                    // saveParametersAndRedirect stores the parameters as strings and starts
                    // InAppRedirection. Its errors are swallowed, and it runs before and
                    // regardless of the Fragment attempt below.
                    saveParametersAndRedirect(details.firstButtonParams, details.firstButtonUrl, "1");
                } catch (Exception ignored) {
                }

                // The class is first tried as a support Fragment. If instantiate and onAttach
                // succeed, no activity is started from here. If they throw, for example because
                // the class is an Activity, the typed intent built above is started instead.
                try {
                    //URL for Fragment
                    Fragment fragmentObject = Fragment.instantiate(context, details.firstButtonUrl);
                    fragmentObject.onAttach(context);
                    fragmentObject.getChildFragmentManager();
                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error21 = " + ex, 0);
                    context.startActivity(actionIntent);
                }
            } catch (ClassNotFoundException ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error22 = " + ex, 0);
            } catch (NumberFormatException ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error23 = " + ex, 0);
                context.startActivity(actionIntent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error24 = " + ex, 0);
            }
        } else if (details.firstActionType.equals("1")) {
            // Type "1": the URL string goes to ACTION_VIEW, and a URL no app can open is only
            // logged.
            String url = details.firstButtonUrl;
            Intent intent;

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error25 = " + ex, 0);
            }
        } else if (details.firstActionType.equals("2")) {
            // Type "2" uses the same launch-or-store logic as the bridge's openThirdPartyApp, with
            // NEW_TASK on the launch intent.
            String appPackageName = details.firstButtonUrl;
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);

            if (intent != null) {

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                openPlayStore(intent, appPackageName, context);
            }
        } else if (details.firstActionType.equals("3")) {
            // Type "3" shares firstButtonUrl as plain text through a chooser.
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, details.firstButtonUrl);

            context.startActivity(Intent.createChooser(share, "Share via"));
        } else if (details.firstActionType.equals("4")) {
            try {
                // Type "4" opens the dialer with "tel:" plus firstButtonUrl, without placing the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + details.firstButtonUrl));
                context.startActivity(intent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error26 = " + ex, 0);
            }
        }

        // The copy option holds text to place on the clipboard, followed by the same toast as the
        // bridge's copyToClipboard. getString throws when the key or the options object is absent;
        // that is logged and copying is skipped.
        String copy = null;

        try {
            copy = details.firstButtonOptions.getString("copy");

            if (copy != null) {
                ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", copy);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }

                int identifier = context.getResources().getIdentifier("message_copied", "string", context.getPackageName());

                if (identifier != 0) {
                    String mText = context.getString(identifier);

                    if (!mText.isEmpty() && !mText.equals(null)) {
                        Toast.makeText(context, mText, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error27 = " + ex, 0);
        }

        String dismiss = null;

        try {
            // A dismiss option of "1" hides the view passed in: bannerRL for banners and mainRL
            // for popups. Dialog callers pass null and close the dialog themselves.
            dismiss = details.firstButtonOptions.getString("dismiss");

            if (dismiss != null) {
                if (dismiss.equals("1")) {
                    messageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error28 = " + ex, 0);
        }
    }

    //Method used to perform secondary actions for two button templates
    public void performSecondaryAction(final InAppMessage details, final Context context, View messageView) {

        // Mirror of performAction for the second button, reading secondActionType,
        // secondButtonUrl, secondButtonParams and secondButtonOptions. The type codes and extra
        // handling are identical, so the worked cases in performAction apply here.
        if (details.secondActionType.equals("0")) {
            final String mActionUrl = details.secondButtonUrl;
            Intent actionIntent = null;
            try {
                actionIntent = new Intent(context, Class.forName(mActionUrl));

                for (int i = 0; i < details.secondButtonParams.length(); i++) {

                    String wKey = "";
                    String wDataType = "";
                    try {
                        wKey = details.secondButtonParams.getJSONObject(i).getString("k");
                    } catch (JSONException ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error29 = " + ex, 0);
                    }
                    try {
                        wDataType = details.secondButtonParams.getJSONObject(i).getString("d");
                    } catch (JSONException ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error30 = " + ex, 0);
                    }

                    switch (wDataType) {
                        case "1":
                            int wINTValue = 0;
                            try {
                                wINTValue = Integer.valueOf(details.secondButtonParams.getJSONObject(i).getString("v"));
                            } catch (JSONException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error31 = " + ex, 0);
                            } catch (NumberFormatException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error32 = " + ex, 0);
                            }
                            actionIntent.putExtra(wKey, wINTValue);
                            break;
                        case "2":
                            String wValue = null;
                            try {
                                wValue = details.secondButtonParams.getJSONObject(i).getString("v");
                            } catch (JSONException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error33 = " + ex, 0);
                            }
                            actionIntent.putExtra(wKey, wValue);
                            break;
                        case "3":
                            boolean wBoolValue = false;
                            try {
                                wBoolValue = Boolean.valueOf(details.secondButtonParams.getJSONObject(i).getString("v"));
                            } catch (JSONException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error34 = " + ex, 0);
                            }
                            actionIntent.putExtra(wKey, wBoolValue);
                            break;
                        case "4":
                            String wStringValue = "";
                            try {
                                wStringValue = details.secondButtonParams.getJSONObject(i).getString("v");
                            } catch (JSONException ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error35 = " + ex, 0);
                            }
                            actionIntent.putExtra(wKey, wStringValue);
                            break;
                        default:
                            break;
                    }
                }

                //Uses the parameters of this message
                try {
                    // btnType "2" marks the saved click data as coming from the second button.
                    saveParametersAndRedirect(details.secondButtonParams, details.secondButtonUrl, "2");
                } catch (Exception ignored) {
                }

                try {
                    //URL for Fragment
                    Fragment fragmentObject = Fragment.instantiate(context, details.secondButtonUrl);
                    fragmentObject.onAttach(context);
                    fragmentObject.getChildFragmentManager();
                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error36 = " + ex, 0);
                    context.startActivity(actionIntent);
                }
            } catch (ClassNotFoundException ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error37 = " + ex, 0);
            } catch (NumberFormatException ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error38 = " + ex, 0);
                context.startActivity(actionIntent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error39 = " + ex, 0);
            }
        } else if (details.secondActionType.equals("1")) {
            String url = details.secondButtonUrl;
            Intent intent;

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error40 = " + ex, 0);
            }
        } else if (details.secondActionType.equals("2")) {
            String appPackageName = details.secondButtonUrl;
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);

            if (intent != null) {

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                openPlayStore(intent, appPackageName, context);
            }
        } else if (details.secondActionType.equals("3")) {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, details.secondButtonUrl);

            context.startActivity(Intent.createChooser(share, "Share via"));
        } else if (details.secondActionType.equals("4")) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + details.secondButtonUrl));
                context.startActivity(intent);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error41 = " + ex, 0);
            }
        }

        // Unlike the primary path, a null secondButtonOptions or a missing "copy" key gives null
        // through optString without throwing, so copying is simply skipped.
        String copy = details.secondButtonOptions == null ? null : details.secondButtonOptions.optString("copy", null);

        if (copy != null) {
            try {
                ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", copy);
                clipboard.setPrimaryClip(clip);

                int identifier = context.getResources().getIdentifier("message_copied", "string", context.getPackageName());

                if (identifier != 0) {
                    String mText = context.getResources().getString(identifier);

                    if (!mText.isEmpty() && !mText.equals(null)) {
                        Toast.makeText(context, mText, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error42 = " + ex, 0);
            }
        }

        String dismiss = null;

        try {
            // A null secondButtonOptions, a missing "dismiss" key or a null messageView throws
            // here and is logged.
            dismiss = details.secondButtonOptions.getString("dismiss");

            if (dismiss != null) {
                if (dismiss.equals("1")) {
                    messageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error43 = " + ex, 0);
        }
    }

    //Used for redirecting to PlayStore
    public void openPlayStore(Intent intent, String appPackageName, Context context) {
        // The incoming intent is ignored and a fresh one is built. It first tries the market
        // scheme handled by a store app; if no activity resolves it, ActivityNotFoundException
        // leads to the store's web page in a browser. NEW_TASK is set on both, and a failure of
        // the fallback start is not caught here.
        try {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));

            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));

            context.startActivity(intent);
        }
    }

    /**
     * The popup is a tree of views. mainRL is a full-screen dimmed backdrop that closes on tap,
     * and popupLL is the centred box. contentLL holds the WebView or ImageView and the delayed
     * close button, and btnLL holds up to two buttons for template "3". mainRL starts hidden and
     * becomes visible once content is ready, when the PageLoadListener is called. The activity
     * parameter is unused; sizes come from instance.context.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View buildPopupView(Activity activity, final InAppMessage details, final InAppNotificationManager instance, int loadImage, final PageLoadListener pageLoadListener) {
        final Context context = instance.context;
        final RelativeLayout contentLL;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        final WebView wv = new WebView(context);
        final RelativeLayout mainRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlMainRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainRL.setLayoutParams(rlMainRL);
        // "#CC000000" is black at alpha 0xCC, roughly 80 percent opaque, which dims the screen
        // behind the popup.
        mainRL.setBackgroundColor(Color.parseColor("#CC000000"));
        mainRL.setVisibility(View.GONE);

        ArrayList mViews = WelmeTixCore.notificationViews;
        if (mViews != null) {
            mViews.add(mainRL);
        }

        // Tapping the dim area outside the box hides the popup and destroys the WebView, even for
        // image popups where it was never attached, and records no close state.
        mainRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                wv.destroy();
            }
        });

        final LinearLayout popupLL;
        String colors = details.backgroundColor;
        popupLL = new LinearLayout(context);
        RelativeLayout.LayoutParams rlPopupLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlPopupLL.addRule(RelativeLayout.CENTER_IN_PARENT);
        popupLL.setOrientation(LinearLayout.VERTICAL);

        int w, h;

        // Margins are 10 percent of the screen, with the shorter side deciding the horizontal
        // margin in both orientations. Example: portrait 1080 by 1920 gives w = 108 and h = 192;
        // landscape 1920 by 1080 gives w = 1080 * 10 / 100 = 108 and h = 192 as well.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            w = width * 10 / 100;
            h = height * 10 / 100;
        } else {
            w = height * 10 / 100;
            h = width * 10 / 100;
        }

        rlPopupLL.setMargins(w, h, w, h);
        popupLL.setLayoutParams(rlPopupLL);
        popupLL.setVisibility(View.GONE);

        applyColor(details.backgroundColor, popupLL, false, false);

        // An empty click listener makes popupLL consume taps, so taps inside the box never reach
        // mainRL's listener, which would close the popup.
        popupLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //This is to prevent click event popups to perform action
            }
        });

        // This top-aligned RelativeLayout becomes contentLL. It is resized later for image popups
        // and gets the message background only for HTML.
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlRL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.setLayoutParams(rlRL);

        //Setting the bgcolor for the content inside popup
        contentLL = rl;
        colors = details.backgroundColor;
        if (loadImage == 0) {
            applyColor(colors, contentLL, false, false);
        }

        //Setting the content layout params
        final ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams llIMV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(llIMV);

        //Setting the layout params for dismiss button(X) for popups
        RelativeLayout rlv = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlIV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlIV.setMargins(3, 3, 3, 3);
        rlIV.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlIV.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlv.setLayoutParams(rlIV);

        rlv.setPadding(7, 7, 7, 7);
        rlv.setBackgroundColor(Color.TRANSPARENT);

        //Applying image on the dismiss button(X)
        final ImageView iv = new ImageView(context);
        RelativeLayout.LayoutParams rlCloseIwv = new RelativeLayout.LayoutParams(25, 25);
        iv.setLayoutParams(rlCloseIwv);

        // closeIconColor both tints the X and decides whether the button exists: an rgba alpha
        // that truncates to 0, such as "rgba(0,0,0,0.5)", hides the close container entirely.
        colors = details.closeIconColor;

        int color = applyColor(colors, null, false, false);
        iv.setColorFilter(color);

        int opacity = getOpacity(colors);

        //Applying tags for dismiss button(X)
        rlv.setTag(mainRL);
        // The tag carries mainRL, so the handler hides the whole popup, destroys the WebView and
        // records a "crossBtn" close.
        rlv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RelativeLayout mnRL = (RelativeLayout) v.getTag();
                mnRL.setVisibility(View.GONE);
                wv.destroy();
                recordCloseState(details, instance, "crossBtn", false);
            }
        });

        if (opacity == 0) {
            rlv.setVisibility(View.GONE);
        }


        // The button row, spacer and two text buttons are created for every popup but added only
        // for template "3" HTML. InAppButtonStyler.layoutButtons receives them together with the
        // WebView's measured width.
        final LinearLayout btnLL = new LinearLayout(context);
        final LinearLayout spaceView = new LinearLayout(context);
        final TextView showBtn = new TextView(context);
        showBtn.setPadding(25, 18, 25, 18);
        // Single-argument setTextSize uses scaled pixels, while the padding values are raw pixels.
        showBtn.setTextSize(17);

        final TextView showBtnTwo = new TextView(context);
        showBtnTwo.setPadding(25, 18, 25, 18);
        showBtnTwo.setTextSize(17);

        if (loadImage == 0) {
            wv.setBackgroundColor(Color.TRANSPARENT);
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            wv.getSettings().setJavaScriptEnabled(true);
            // DOM storage is enabled for popup WebViews only; banner and dialog WebViews do not
            // set it.
            wv.getSettings().setDomStorageEnabled(true);
            this.instance = instance;
            this.details = details;
            // The shared fields are set before the bridge is attached, so stopShowAgain from this
            // page acts on this message.
            wv.addJavascriptInterface(jsBridge, "NV");

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation is intercepted. https pages on SURVEY_HOST load inside the
                    // popup, and anything else is opened by an external app while the popup stays
                    // on its current page. Returning true tells the WebView the load was handled
                    // here in both cases.
                    Uri uri = Uri.parse(url);
                    if ("https".equalsIgnoreCase(uri.getScheme()) && SURVEY_HOST.equalsIgnoreCase(uri.getHost())) {
                        view.loadUrl(url);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error47 = " + ex, 0);
                        }
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Page completion drives the display: the close icon image is set, the
                    // backdrop becomes visible and the listener attaches the popup to the
                    // activity.
                    int identifier = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());
                    if (identifier != 0) {
                        iv.setImageResource(identifier);
                    }

                    mainRL.setVisibility(View.VISIBLE);
                    pageLoadListener.onPageLoaded(mainRL, popupLL);
                }
            });

            if (details.templateType.equals("101")) {
                // Template "101" loads a survey page whose query carries the stored "bid"
                // preference (0 when absent) and the notification id, encoded by Uri.Builder. A
                // result that java.net.URL rejects is logged and leaves the WebView unloaded.
                int bid = instance.prefs.getInt("bid", 0);
                try {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https")
                            .authority(SURVEY_HOST)
                            .path("user/survey/modal")
                            .appendQueryParameter("brandid", bid + "")
                            .appendQueryParameter("notificationid", details.notificationId);

                    URL url = new URL(builder.build().toString());
                    wv.loadUrl(url.toString());
                    this.details = details;
                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error44 = " + ex, 0);
                }
            } else {
                // Template "3" loads htmlContent directly; other template types load nothing in
                // this branch.
                if (details.templateType.equals("3")) {
                    wv.loadData(details.htmlContent, "text/html; charset=utf-8", null);
                }
            }

            ViewTreeObserver vto = wv.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Button layout needs the WebView's real width. The listener waits for the
                    // first pre-draw pass with a non-zero measured width, runs once and
                    // unregisters, and until then returning false cancels those passes.
                    int width = wv.getMeasuredWidth();
                    if (width != 0) {

                        InAppButtonStyler styler = new InAppButtonStyler();
                        styler.layoutButtons(details, btnLL, spaceView, showBtn, showBtnTwo, width);

                        wv.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        } else if (loadImage == 1) {
            // Image popups hand their listener, backdrop and content layout to ImageLoadTask,
            // because no page-finished callback exists for an ImageView.
            loadImageAsync(imageView, details.htmlContent, context, pageLoadListener, mainRL, popupLL);
            // Tapping the image counts as a click, runs the primary action with mainRL and records
            // an "actionBtn" close.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (instance.checkAndMarkClicked(details.notificationId)) {
                        instance.tag = "uniqueClick";
                    } else {
                        instance.tag = "click";
                    }

                    instance.syncNotification(details);
                    performAction(details, context, mainRL);
                    recordCloseState(details, instance, "actionBtn", false);
                }
            });

            // INVISIBLE, unlike GONE, still takes part in layout, so the ImageView can be measured
            // and the pre-draw listener below can fire while nothing is shown yet.
            mainRL.setVisibility(View.INVISIBLE);
            ViewTreeObserver vto = imageView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width = imageView.getMeasuredWidth();
                    int height = imageView.getMeasuredHeight();
                    if (width != 0) {

                        // When the message gives image dimensions, the content box keeps their
                        // aspect ratio with integer division. In portrait, a measured width of 800
                        // with a 600 by 400 image gives height 800 * 400 / 600 = 533. In
                        // landscape, a measured height of 500 gives width 500 * 600 / 400 = 750.
                        if (details.imageWidth != 0 && details.imageHeight != 0) {
                            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                contentLL.getLayoutParams().width = width;
                                contentLL.getLayoutParams().height = width * details.imageHeight / details.imageWidth;
                            } else {
                                contentLL.getLayoutParams().height = height;
                                contentLL.getLayoutParams().width = height * details.imageWidth / details.imageHeight;
                            }
                        }

                        contentLL.invalidate();

                        mainRL.setVisibility(View.VISIBLE);
                        int identifier = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());

                        if (identifier != 0) {
                            iv.setImageResource(identifier);
                        }

                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }

        if (loadImage == 0) {
            contentLL.addView(wv);
        } else {
            contentLL.addView(imageView);
        }

        // The close container is added to contentLL after the delay, and since it comes after the
        // content, it draws on top of it.
        scheduleCloseButton(details, rlv, iv, contentLL);

        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instance.checkAndMarkClicked(details.notificationId)) {
                    instance.tag = "uniqueClick";
                } else {
                    instance.tag = "click";
                }

                instance.syncNotification(details);
                performAction(details, context, mainRL);
                recordCloseState(details, instance, "actionBtn", false);
            }
        });

        showBtnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instance.checkAndMarkClicked(details.notificationId)) {
                    instance.tag = "uniqueClick";
                } else {
                    instance.tag = "click";
                }
                instance.syncNotification(details);
                performSecondaryAction(details, context, mainRL);
                recordCloseState(details, instance, "actionBtn", false);
            }
        });

        popupLL.addView(contentLL);

        // The button row is added only to template "3" HTML popups with at least one non-empty
        // label; image popups never show it.
        if (details.firstButtonText != null || details.secondButtonText != null) {
            if (!details.firstButtonText.isEmpty() || !details.secondButtonText.isEmpty()) {
                if (details.templateType.equals("3") && loadImage == 0) {
                    popupLL.addView(btnLL);
                }
            }
        }

        // mainRL is returned with popupLL still GONE; animateView, run by PopupPageHandler, is
        // what reveals the box.
        mainRL.addView(popupLL);
        return mainRL;
    }

    /**
     * Returns 1 for an empty or "#" colour and for any other first character. For rgba strings it
     * returns the alpha component truncated to an int, cutting between the fifth character and the
     * last, which assumes the exact form "rgba(r,g,b,a)". Example: "rgba(10,20,30,0.9)" gives
     * "10,20,30,0.9", alpha 0.9 and result 0; only an alpha of 1 or more gives 1. s must be
     * non-null.
     */
    public int getOpacity(String s) {
        int opacity = 1;
        String alpha;
        if (s.length() != 0) {
            String firstCharacter = s.substring(0, 1);
            if (firstCharacter.equals("r")) {
                alpha = s.substring(5, s.length() - 1);

                List<String> alphaRGBAList = Arrays.asList(alpha.split(","));
                float realAlpha = Float.parseFloat(alphaRGBAList.get(3));
                opacity = (int) realAlpha;
            }
        }
        return opacity;
    }

    /**
     * Parses a colour string and paints it onto view, as the background or as the text colour when
     * text is true, then returns it as an ARGB int. Only "#" hex and "rgba(r,g,b,a)" with a
     * between 0 and 1 are recognised. Any other string, including the empty one, returns -1
     * (opaque white) and leaves the view untouched. Paint failures, including a null view, are
     * logged, but a hex string Color.parseColor rejects still throws from the return line.
     */
    public int applyColor(String s, View view, boolean text, boolean isButton) {
        int colorToBeReturned = -1;
        String alphaRed;
        String alphaGreen;
        String alphaBlue;
        String rgba;
        if (s.length() != 0) {
            String firstCharacter = s.substring(0, 1);

            switch (firstCharacter) {
                case "#":
                    if (!text) {
                        try {
                            view.setBackgroundColor(Color.parseColor(s));
                        } catch (Exception ex) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error45 = " + ex, 0);
                        }
                    } else {
                        try {
                            TextView tv = (TextView) view;
                            tv.setTextColor(Color.parseColor(s));
                        } catch (Exception ex) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error45 = " + ex, 0);
                        }
                    }
                    colorToBeReturned = Color.parseColor(s);
                    break;
                case "r":
                    rgba = s.substring(5, s.length() - 1);

                    List<String> alphaRGBAList = Arrays.asList(rgba.split(","));
                    alphaRed = alphaRGBAList.get(0);
                    alphaGreen = alphaRGBAList.get(1);
                    alphaBlue = alphaRGBAList.get(2);
                    float realAlpha = Float.parseFloat(alphaRGBAList.get(3));

                    // Alpha between 0 and 1 is scaled to 0 to 255 and truncated: 0.5 gives 127 and
                    // 1 gives 255. With isButton set, a fully transparent colour is forced to
                    // opaque.
                    int alpha = (int) (realAlpha * 255.0f);
                    if (isButton && alpha == 0) {
                        alpha = 255;
                    }

                    // The components must contain no spaces: Integer.parseInt rejects " 0", so
                    // "rgba(0, 0, 0, 1)" throws NumberFormatException out of this method.
                    int red = Integer.parseInt(alphaRed);
                    int green = Integer.parseInt(alphaGreen);
                    int blue = Integer.parseInt(alphaBlue);
                    if (!text) {
                        try {
                            view.setBackgroundColor(Color.argb(alpha, red, green, blue));
                        } catch (Exception ex) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error46 = " + ex, 0);
                        }
                    } else {
                        try {
                            TextView tv = (TextView) view;
                            tv.setTextColor(Color.argb(alpha, red, green, blue));
                        } catch (Exception ex) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error46 = " + ex, 0);
                        }
                    }
                    colorToBeReturned = Color.argb(alpha, red, green, blue);
                    break;
            }
        }
        return colorToBeReturned;
    }

    /**
     * Fills gd from bg and gives it a 3 pixel stroke from st, skipping either one when it is null
     * or empty. The transparent field decides the fill. When it is set, both hex and rgba fills
     * are fully clear. Otherwise hex is parsed as given and rgba is drawn opaque.
     */
    public void applyGradient(String bg, String st, GradientDrawable gd) {
        String alphaRed;
        String alphaGreen;
        String alphaBlue;
        String rgba;
        int alpha;
        String firstCharacter;
        if (bg != null) {
            if (bg.length() != 0) {
                firstCharacter = bg.substring(0, 1);
                if (firstCharacter.equals("#")) {
                    if (transparent) {
                        gd.setColor(Color.TRANSPARENT);
                    } else {
                        gd.setColor(Color.parseColor(bg));
                    }
                } else if (firstCharacter.equals("r")) {
                    rgba = bg.substring(5, bg.length() - 1);

                    List<String> alphaRGBAList = Arrays.asList(rgba.split(","));
                    alphaRed = alphaRGBAList.get(0);
                    alphaGreen = alphaRGBAList.get(1);
                    alphaBlue = alphaRGBAList.get(2);
                    float realAlpha = Float.parseFloat(alphaRGBAList.get(3));
                    alpha = (int) realAlpha;
                    int red = Integer.parseInt(alphaRed);
                    int green = Integer.parseInt(alphaGreen);
                    int blue = Integer.parseInt(alphaBlue);
                    alpha = (int) (alpha * 255.0f);
                    // With transparent off, masking with 16777215 (0xFFFFFF) keeps only the RGB
                    // bits, and "#%06x" turns them into a six-digit hex that parses as fully
                    // opaque. Example: "rgba(255,0,0,0.3)" becomes "#ff0000", solid red.
                    if (!transparent) {
                        alpha = 1;
                        int colorToBeAppliedIfNotTransparent = Color.argb(alpha, red, green, blue) & 16777215;
                        String colorToBeAppliedInString = String.format("#%06x", colorToBeAppliedIfNotTransparent);
                        gd.setColor(Color.parseColor(colorToBeAppliedInString));
                    } else {
                        if (transparent) {
                            alpha = 0;
                            gd.setColor(Color.argb(alpha, red, green, blue));
                        }
                    }
                }
            }
        }

        if (st != null) {
            if (st.length() != 0) {
                firstCharacter = st.substring(0, 1);
                if (firstCharacter.equals("#")) {
                    gd.setStroke(3, Color.parseColor(st));
                } else if (firstCharacter.equals("r")) {
                    rgba = st.substring(5, st.length() - 1);

                    List<String> alphaRGBAList = Arrays.asList(rgba.split(","));
                    alphaRed = alphaRGBAList.get(0);
                    alphaGreen = alphaRGBAList.get(1);
                    alphaBlue = alphaRGBAList.get(2);
                    float realAlpha = Float.parseFloat(alphaRGBAList.get(3));
                    alpha = (int) realAlpha;
                    int red = Integer.parseInt(alphaRed);
                    int green = Integer.parseInt(alphaGreen);
                    int blue = Integer.parseInt(alphaBlue);
                    alpha = (int) (alpha * 255.0f);
                    // As with the fill, the masked six-digit hex makes the stroke fully opaque
                    // whatever alpha was given, so "rgba(0,128,0,0)" strokes solid "#008000".
                    if (alpha == 0) {
                        alpha = 1;
                    }
                    int colorToBeAppliedIfNotTransparent = Color.argb(alpha, red, green, blue) & 16777215;
                    String colorToBeAppliedInString = String.format("#%06x", colorToBeAppliedIfNotTransparent);
                    gd.setStroke(3, Color.parseColor(colorToBeAppliedInString));
                }
            }
        }
    }

    /**
     * After closeButtonDelay seconds, adds the close icon into its container and the container
     * into the content layout, posting on the calling thread's Looper. "0" means no close button
     * at all. "3" waits 3000 ms, and 5000 or more is treated as 0, so the button is added on the
     * next loop pass. A non-numeric or null delay throws inside the try and is logged, and no
     * button is added.
     */
    public void scheduleCloseButton(final InAppMessage details, final RelativeLayout rl, final ImageView iv, final RelativeLayout contentLL) {
        try {
            if (details.closeButtonDelay.equals("0")) {
                Logger.log(Logger.LogLevel.INFO, "NV-PL", "InApp's close button is off from Acme panel for NID: " + details.notificationId + ".", 0);
            } else {
                int delaySeconds = Integer.parseInt(details.closeButtonDelay);
                if (delaySeconds >= 5000) {
                    delaySeconds = 0;
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        //Setting the dismiss button image along with layout parm to the main RelativeLayout
                        rl.addView(iv);
                        // The container is added last, so in a RelativeLayout it draws above the
                        // content.
                        contentLL.addView(rl);
                    }
                }, delaySeconds * 1000);
            }
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error56 = " + ex, 0);
        }
    }

    /**
     * Records that a message was closed, reading crossCloseCondition for "crossBtn" and
     * actionCloseCondition otherwise. "501" saves nothing. "0" lasts for the session in
     * WelmeTixCore.offlineNotifications. Any other value is a number of days, stored with a resume
     * date in the "NV_ClosedNotificationList" preference. If the id is already in
     * WelmeTixCore.pendingCache, nothing is recorded.
     */
    public void recordCloseState(InAppMessage details, InAppNotificationManager instance, String clickType, boolean isCalledFromSurveyCTA) {
        String currentId = details.notificationId;
        String closeConditionVal = "0";

        boolean isRestrictForSurvey = false;
        if (clickType.equals("crossBtn")) {
            closeConditionVal = details.crossCloseCondition;
        } else {
            closeConditionVal = details.actionCloseCondition;
        }

        // pendingCache holds ids marked by survey calls this session, and a match stops every
        // later close record for that id. Entries that fail to parse are logged and skipped.
        if (WelmeTixCore.pendingCache.length() > 0) {
            for (int i = 0; i < WelmeTixCore.pendingCache.length(); i++) {
                String notificationId = "";
                try {
                    JSONObject item = WelmeTixCore.pendingCache.getJSONObject(i);
                    notificationId = item.getString("nid");
                    if (notificationId.equals(currentId)) {
                        isRestrictForSurvey = true;
                        break;
                    }
                } catch (JSONException ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error52 = " + ex, 0);
                    continue;
                }
            }
        }

        if (isRestrictForSurvey == false) {

            // Only a survey call whose condition is not "501" adds the id to pendingCache. This
            // happens before the condition is stored below, so that first call still records its
            // close state.
            if (isCalledFromSurveyCTA && !closeConditionVal.equals("501")) {
                JSONObject entry = new JSONObject();
                try {
                    entry.put("nid", currentId);
                    WelmeTixCore.pendingCache.put(entry);
                } catch (JSONException ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error54 = " + ex, 0);
                }
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "----------Data stored in SurveyList---------", 2);
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "" + WelmeTixCore.pendingCache, 2);
            }

            try {
                //loads always
                if (closeConditionVal.equals("501")) {
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "Banner with NID = " + currentId + " loads every time.", 0);
                }
                //saves close state only till app session.
                else if (closeConditionVal.equals("0")) {
                    // Session closes are de-duplicated: the id is appended to offlineNotifications
                    // only when no entry with the same nid is already there.
                    boolean shouldOpen = true;
                    if (WelmeTixCore.offlineNotifications.length() > 0) {
                        for (int i = 0; i < WelmeTixCore.offlineNotifications.length(); i++) {
                            JSONObject item = WelmeTixCore.offlineNotifications.getJSONObject(i);
                            String notificationId = item.getString("nid");
                            if (notificationId.equals(currentId)) {
                                shouldOpen = false;
                                break;
                            }
                        }
                    }

                    if (shouldOpen) {
                        JSONObject entry = new JSONObject();
                        entry.put("nid", currentId);
                        WelmeTixCore.offlineNotifications.put(entry);
                    }
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "--------Per Session Data Saved---------", 2);
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "" + WelmeTixCore.offlineNotifications, 2);
                }
                //saves close state till particular time period.
                else {
                    JSONArray mainJsonArray;

                    // Loads the stored list, or starts an empty one when the preference is absent,
                    // null or an empty array. A stored string that is not valid JSON throws and is
                    // caught below, so nothing is saved.
                    if (instance.prefs.contains("NV_ClosedNotificationList")) {
                        String getClosedNotificationList = instance.prefs.getString("NV_ClosedNotificationList", null);

                        if (getClosedNotificationList != null) {

                            mainJsonArray = new JSONArray(getClosedNotificationList);

                            if (mainJsonArray.length() > 0) {
                                for (int j = 0; j < mainJsonArray.length(); j++) {
                                    JSONObject item = mainJsonArray.getJSONObject(j);
                                    String notificationId = item.getString("nid");
                                    if (notificationId.equals(currentId)) {
                                        // An existing entry for the id is removed before the new
                                        // one is appended, keeping one entry per id.
                                        // JSONArray.remove needs KitKat; below it the old entry
                                        // stays and a second one is appended.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            mainJsonArray.remove(j);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                mainJsonArray = new JSONArray();
                            }
                        } else {
                            mainJsonArray = new JSONArray();
                        }
                    } else {
                        mainJsonArray = new JSONArray();
                    }

                    // The condition counts days: "7" gives 168 hours, which DateUtils turns into
                    // the formatted resume time. A non-numeric condition throws here and nothing
                    // is saved.
                    long hour = Integer.parseInt(closeConditionVal) * 24;
                    String notificationResumeDate = DateUtils.getFormattedTimeAfterHours(String.valueOf(hour));
                    JSONObject mJson = new JSONObject();

                    mJson.put("nid", currentId);
                    mJson.put("conditionVal", closeConditionVal);
                    mJson.put("resumeDate", notificationResumeDate);
                    mainJsonArray.put(mJson);

                    // apply() writes the preference file asynchronously, while readers of the same
                    // SharedPreferences see the new list at once.
                    SharedPreferences.Editor editor = instance.prefs.edit();
                    editor.putString("NV_ClosedNotificationList", mainJsonArray.toString());

                    editor.apply();
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "--------Updated Data Saved---------", 2);
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "" + mainJsonArray, 2);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Logger.log(Logger.LogLevel.INFO, "NV-PL", "For Current Session SURVEY_CTA is clicked for NID = " + currentId + ", so don't proceed further", 2);
        }
    }

    /**
     * Saves the clicked button's parameters, then starts InAppRedirection with the target class
     * name as "mUrl", using the constructor context. The stored JSON holds "Parameters" (key to
     * string value, later duplicate keys overwriting earlier ones), "ViewControllerToLoad", and
     * "parameterIndex": "button_1" for btnType "1", "button_2" otherwise. The click signal is set
     * to true with it. Any element missing "k" or "v" silently aborts the call before anything is
     * saved or started.
     */
    public void saveParametersAndRedirect(JSONArray parameterArray, String mActionUrl, String btnType) {
        String parameterKey;
        String parameterValue;

        try {
            JSONObject parameters = new JSONObject();
            for (int i = 0; i < parameterArray.length(); i++) {
                JSONObject parameterObject = parameterArray.getJSONObject(i);
                parameterKey = parameterObject.getString("k");
                parameterValue = parameterObject.getString("v");

                parameters.put(parameterKey, parameterValue);
            }

            JSONObject mFinalData = new JSONObject();
            mFinalData.put("Parameters", parameters);
            mFinalData.put("ViewControllerToLoad", mActionUrl);

            if (btnType.equals("1")) {
                mFinalData.put("parameterIndex", "button_1");
            } else {
                mFinalData.put("parameterIndex", "button_2");
            }

            //Keep the parameter for future use
            PrefsHelper prefs = new PrefsHelper(this.context);
            prefs.put(Constants.clickData, mFinalData.toString());
            prefs.put(Constants.clickSignal, true);

            //Creating a redirection activity
            Intent intent = new Intent(context, InAppRedirection.class);
            intent.putExtra("mUrl", mActionUrl);
            context.startActivity(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * Called when popup content is ready: popupView is the full-screen backdrop to attach and
     * popupLayout is the box to animate.
     */
    interface PageLoadListener {
        void onPageLoaded(View popupView, LinearLayout popupLayout);
    }

    /**
     * Attaches a loaded popup by wrapping the activity's current content root and the popup in a
     * new RelativeLayout, then reveals the box with the message's animation.
     */
    class PopupPageHandler implements PageLoadListener {
        View screenView;
        RelativeLayout rl;
        Activity activity;
        InAppMessage details;

        PopupPageHandler(Activity activity, InAppMessage details) {
            this.activity = activity;
            this.details = details;
        }


        @Override
        public void onPageLoaded(View popupView, LinearLayout popupLayout) {
            // The content root is read when the page loads, not when the popup was built, so the
            // wrapper wraps whatever the activity shows at that moment.
            screenView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            rl = new RelativeLayout(context);
            RelativeLayout.LayoutParams rlLLMain = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl.setLayoutParams(rlLLMain);

            //Setting the layout params to the previous screen view
            FrameLayout.LayoutParams flP = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            screenView.setLayoutParams(flP);
            // The screen view is detached from its current parent first, since a view can belong
            // to only one parent.
            if (screenView.getParent() != null)
                ((ViewGroup) screenView.getParent()).removeView(screenView);
            rl.addView(screenView);
            // The popup is added after the screen view so it draws over it; a null popupView
            // leaves only the wrapped screen.
            if (popupView != null) {
                if (popupView.getParent() != null)
                    ((ViewGroup) popupView.getParent()).removeView(popupView);
                rl.addView(popupView);
            }

            // popupLayout is still GONE at this point, so animateView is what makes the box
            // visible; with an unknown animationType the dim backdrop shows without the box.
            activity.setContentView(rl);
            animateView(details, activity, popupLayout);
        }
    }
}
