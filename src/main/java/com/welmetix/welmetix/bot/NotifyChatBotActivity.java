/*
 * Shows a full-screen chatbot screen: a custom header with an icon, a title and a close button,
 * above a WebView that loads a chat template for the configured bot. onCreate builds the root
 * layout, copies the bot list from WelmeTixCore.chatBots and calls applyBotConfig. That method
 * picks the bot values, tints the status bar, then builds the header and the chat view in that
 * order, so the header sits above the chat. Each visual setting falls back from the bot's value to
 * an app resource looked up by name with getIdentifier, then to a fixed default. The chat URL is
 * built on a worker thread and handed back to the main thread to load.
 */
package com.welmetix.welmetix.bot;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.carousel.ImageDownloadTask;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.internal.BrandConfig;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.ResourceHelper;

import java.net.URL;
import java.util.ArrayList;

public class NotifyChatBotActivity extends AppCompatActivity {
    /**
     * Copy of the configured bots; only the last entry's values end up in the fields below.
     */
    private ArrayList<BotInfo> bots;
    /**
     * Chosen bot values; any left null or empty makes the builders use a resource or default
     * instead.
     */
    private String botName;
    private String iconUrl;
    private String headerColor;
    private String textColor;
    private String storyId;
    /**
     * Must be set before applyBotConfig runs, since the header builder sizes views through it.
     */
    ResourceHelper imageHelper;
    LinearLayout rootLayout;

    /**
     * Applies the chosen bot's settings and builds the whole screen; onCreate must set rootLayout,
     * imageHelper and bots first.
     */
    private void applyBotConfig() {
        // Each pass overwrites the fields, so with several bots the last one wins; with an empty
        // list every field stays null and all fallbacks apply.
        for (int i = 0; i < bots.size(); i++) {
            botName = bots.get(i).botName;
            iconUrl = bots.get(i).iconUrl;
            headerColor = bots.get(i).headerColor;
            textColor = bots.get(i).textColor;
            storyId = bots.get(i).storyId;
        }
        // A colour Color.parseColor cannot read is dropped, so it falls back as an unset one does.
        try {
            // parseColor throws on null as well as on bad text, so a missing colour is also reset
            // to null here.
            Color.parseColor(headerColor);
        } catch (Exception e) {
            headerColor = null;
        }
        try {
            Color.parseColor(textColor);
        } catch (Exception e) {
            textColor = null;
        }
        Log.e("NV-NCBA", "botName = " + botName + "\nicon = " + iconUrl);

        //Change Status Bar Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window.setStatusBarColor exists only from Lollipop, which is why the call is
            // guarded.
            applyStatusBarColor();
        }
        buildActionBar();
        buildChatView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void applyStatusBarColor() {
        Window window = this.getWindow();
        // getIdentifier returns 0 when the app defines no such colour, which selects the fixed
        // fallback below.
        int sbColorKey = this.getResources().getIdentifier("nvCBStatusBarColor", "color", this.getPackageName());
        //Status Bar Bg Color
        if (headerColor != null && !headerColor.isEmpty()) {
            // applyBotConfig has already dropped a value Color.parseColor cannot read.
            window.setStatusBarColor(Color.parseColor(headerColor));
        } else {
            if (sbColorKey != 0) {
                window.setStatusBarColor(this.getResources().getColor(sbColorKey));
            } else {
                window.setStatusBarColor(Color.parseColor("#303F9F"));
            }
        }
    }

    /**
     * Builds a 50dp horizontal header holding the icon, title and close button, and adds it to
     * rootLayout first so it sits on top.
     */
    private void buildActionBar() {
        //Create Action Bar Layout
        LinearLayout nv_actionBarLL = new LinearLayout(this);
        LinearLayout.LayoutParams nv_actionBarLL_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                imageHelper.dpToPx(50));
        nv_actionBarLL.setLayoutParams(nv_actionBarLL_params);
        nv_actionBarLL.setOrientation(LinearLayout.HORIZONTAL);
        nv_actionBarLL.setPadding(imageHelper.dpToPx(10), imageHelper.dpToPx(9), imageHelper.dpToPx(5), imageHelper.dpToPx(9));
        rootLayout.addView(nv_actionBarLL);
/*
            Create Action Bar Layout
            Features: Title + Icon + Close Button
        */
        //Background
        int nvAbBgKey = this.getResources().getIdentifier("nvCBHeaderBg", "color", this.getPackageName());
        // Same order of choice as the status bar: bot colour, then the app's nvCBHeaderBg colour,
        // then white.
        if (headerColor != null && !headerColor.isEmpty()) {
            nv_actionBarLL.setBackgroundColor(Color.parseColor(headerColor));
        } else {
            if (nvAbBgKey != 0) {
                int nvAbBgColor = this.getResources().getColor(nvAbBgKey);
                nv_actionBarLL.setBackgroundColor(nvAbBgColor);
            } else {
                nv_actionBarLL.setBackgroundColor(Color.WHITE);
            }
        }
        //Icon
        final ImageView nv_iconIV = new ImageView(this);
        LinearLayout.LayoutParams nv_iconIV_params = new LinearLayout.LayoutParams(imageHelper.dpToPx(45), ViewGroup.LayoutParams.MATCH_PARENT);
        nv_iconIV.setLayoutParams(nv_iconIV_params);
        nv_actionBarLL.addView(nv_iconIV);
        //Setting Icon
        if (iconUrl != null && !iconUrl.isEmpty()) {
            ImageDownloadTask notificationImageDownloadTask = new ImageDownloadTask(new BitmapAsyncResponse() {
                @Override
                public void onBitmapLoaded(Bitmap output) {
                    nv_iconIV.setImageBitmap(output);
                }
            });
            notificationImageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconUrl);
        } else {
            Bitmap bitmap = imageHelper.getAppIcon(getPackageManager(), getPackageName());
            if (bitmap != null) {
                nv_iconIV.setImageBitmap(bitmap);
            } else {
                nv_iconIV.setImageDrawable(getResources().getDrawable(R.drawable.nvdefaulticon));
            }
        }
        //Title
        TextView nv_abTitleTV = new TextView(this);
        // Zero width with weight 1 lets the title take all space left between the icon and the
        // close button.
        LinearLayout.LayoutParams nv_abTitleTV_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        nv_abTitleTV.setLayoutParams(nv_abTitleTV_params);
        nv_abTitleTV.setGravity(Gravity.CENTER);
        // The margins are set on the same params object the view already holds, so they still
        // apply at layout.
        nv_abTitleTV_params.setMargins(imageHelper.dpToPx(5), 0, imageHelper.dpToPx(5), 0); //Setting Margins
        nv_abTitleTV.setMaxLines(2);
        nv_actionBarLL.addView(nv_abTitleTV);
        //Setting Title
        if (botName != null && !botName.isEmpty()) {
            nv_abTitleTV.setText(botName);
        } else {
            nv_abTitleTV.setText(AppUtils.getInstance(this).getAppName());
        }
        int nvAbTextColorID = this.getResources().getIdentifier("nvCBHeaderDefTitleTextColor", "color", this.getPackageName());
        //Setting Text Color
        if (textColor != null && !textColor.isEmpty()) {
            nv_abTitleTV.setTextColor(Color.parseColor(textColor));
        } else {
            if (nvAbTextColorID != 0) {
                int nvTextColor = this.getResources().getColor(nvAbTextColorID);
                // A resource colour of 0, which is fully transparent, counts as unset and gives
                // black.
                if (nvTextColor != 0)
                    nv_abTitleTV.setTextColor(nvTextColor);
                else
                    nv_abTitleTV.setTextColor(Color.BLACK);
            } else {
                nv_abTitleTV.setTextColor(Color.BLACK);
            }
        }
        //Close Button
        int nv_abBtnSizeID = this.getResources().getIdentifier("nvCBHeaderCloseBtnSize", "integer", this.getPackageName());
        int nv_abBtnSize;
        //Close Button Size
        if (nv_abBtnSizeID != 0) {
            nv_abBtnSize = this.getResources().getInteger(nv_abBtnSizeID);
            if (nv_abBtnSize <= 0)
                nv_abBtnSize = 18;
        } else {
            nv_abBtnSize = 18;
        }
        Display display = getWindowManager().getDefaultDisplay();
        // The close button takes a tenth of the screen width, e.g. a 1080 px wide display gives
        // 108 px.
        int width = (display.getWidth() * 10) / 100;
        final int finalNv_abBtnSize = nv_abBtnSize;
        final ImageButton nv_abCloseIB = new ImageButton(this);
        LinearLayout.LayoutParams nv_abCloseIB_params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        nv_abCloseIB.setLayoutParams(nv_abCloseIB_params);
        nv_abCloseIB.setBackgroundColor(Color.TRANSPARENT);
        nv_actionBarLL.addView(nv_abCloseIB);
        int nv_abCloseBtnID = this.getResources().getIdentifier("nvCBHeaderCloseBtn", "string", this.getPackageName());
        // One-element array so the anonymous download callback can store into it.
        final Bitmap[] bMap = {null};
        if (nv_abCloseBtnID != 0) {
            String nv_abBtnImage = getString(nv_abCloseBtnID);
            // The string resource holds either an image URL or a drawable name; empty or the text
            // "null" means use the bundled cross image.
            if (!nv_abBtnImage.isEmpty() && !nv_abBtnImage.equals("null")) {
                int nv_imgDrawableID = this.getResources().getIdentifier(nv_abBtnImage,
                        "drawable", this.getPackageName());
                // Names ending in .png, .jpg or .jpeg are downloaded; if the download yields null,
                // the callback falls back to the bundled cross.
                if (nv_abBtnImage.endsWith(".png") || nv_abBtnImage.endsWith(".jpg") || nv_abBtnImage.endsWith(".jpeg")) {
                    ImageDownloadTask imageDownloadTask = new ImageDownloadTask(new BitmapAsyncResponse() {
                        @Override
                        public void onBitmapLoaded(Bitmap output) {
                            if (output != null) {
                                imageHelper.setScaledImage(nv_abCloseIB, output, finalNv_abBtnSize);
                            } else {
                                bMap[0] = BitmapFactory.decodeResource(getResources(), R.drawable.cross_nv_new);
                                imageHelper.setScaledImage(nv_abCloseIB, bMap[0], finalNv_abBtnSize);
                            }
                        }
                    });
                    imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nv_abBtnImage);
                } else {
                    // Any other name is looked up as a drawable, and an unknown name falls back to
                    // the bundled cross.
                    if (nv_imgDrawableID != 0) {
                        bMap[0] = BitmapFactory.decodeResource(this.getResources(), nv_imgDrawableID);
                    } else {
                        bMap[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
                    }
                }
            } else {
                bMap[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
            }
        } else {
            bMap[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
        }
        // On the download path bMap[0] is still null here, so the image is set later by the
        // callback instead.
        if (bMap[0] != null) {
            imageHelper.setScaledImage(nv_abCloseIB, bMap[0], nv_abBtnSize);
        }
        int nv_abCloseBtnColorFilterID = this.getResources().getIdentifier("nv_CBHeaderCloseBtnColor", "color", this.getPackageName());
        //Setting Close Button Image Filter
        if (nv_abCloseBtnColorFilterID != 0) {
            nv_abCloseIB.setColorFilter(this.getResources().getColor(nv_abCloseBtnColorFilterID));
        } else {
            // With no app colour defined, the close image is tinted white.
            nv_abCloseIB.setColorFilter(Color.parseColor("#ffffff"));
        }
        nv_abCloseIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only ends this activity.
                finish();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void buildChatView() {
        RelativeLayout nvChatRL = new RelativeLayout(this);
        RelativeLayout.LayoutParams nvChatRL_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        nvChatRL.setLayoutParams(nvChatRL_params);
        nvChatRL.setBackgroundColor(Color.RED);
        rootLayout.addView(nvChatRL);
        final WebView webView = new WebView(this);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nvChatRL.addView(webView);
        webView.setWebViewClient(new WebViewClient());
        // Brand id and URL are worked out on a separate thread; the result is posted to the main
        // looper because the WebView may only be touched there.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BrandConfig brandConfig = new BrandConfig(NotifyChatBotActivity.this);
                    int bid = brandConfig.getBrandId();
                    // A brand id of 0 or a missing story id gives no URL, and a short error toast
                    // is shown instead.
                    if (bid != 0 && storyId != null && !storyId.isEmpty()) {
                        Uri.Builder builder = new Uri.Builder();
                        // The query carries brandID and storyID, e.g. brand 42 and story "abc"
                        // give brandID=42&storyID=abc.
                        builder.scheme("https")
                                .authority("livechat.welmetix.com")
                                .path("api/chatbot/template")
                                .appendQueryParameter("brandID", bid+"")
                                .appendQueryParameter("storyID", storyId);
                        final URL url = new URL(builder.build().toString());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("NV-NCBA", "URL = " + url);
                                webView.loadUrl(String.valueOf(url));
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NotifyChatBotActivity.this, "Something Went Wrong..", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure while building the URL is only printed, leaving the WebView
                    // blank.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        // buildChatView runs inside onCreate on the main thread, so the posted load cannot run
        // before these settings are applied.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Remote WebView debugging is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // DOM storage and the database are enabled because the chat page runs as a JavaScript app.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Vertical root so the header and the chat view stack top to bottom.
        rootLayout = new LinearLayout(NotifyChatBotActivity.this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(rootLayout);
        try {
            // The platform action bar is hidden because the screen draws its own header.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NCBA", "Error: " + e, 0);
        }
        //init
        imageHelper = ResourceHelper.getInstance(NotifyChatBotActivity.this);
        //get bot info
        bots = new ArrayList<>(WelmeTixCore.chatBots);
        //applying config
        applyBotConfig();
    }
}
