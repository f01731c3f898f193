/*
 * Tests the in-app message feature of WelmeTixApi under Robolectric. Each test writes campaign
 * JSON into the file the settings fetch fills, calls show on a scrolling host screen, then checks
 * the dialogs, banners, popups and started activities that result, along with the stats
 * StubBackend records and the state kept in the WelmeTix shared preferences. A shadow WebView
 * finishes every page load on the next main-loop turn, so the message code's onPageFinished path
 * runs. The @Before step waits for registration's own settings fetch to write its file before any
 * test overwrites it. Tests that show twice list the control campaign last, so its dialog marks
 * the end of a pass.
 */
package com.welmetix.welmetix.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welmetix.stub.StubBackend;
import com.welmetix.welmetix.HostApp;
import com.welmetix.welmetix.Wait;
import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.internal.InAppRedirection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * HostApp is the application under test, and every WebView created in these tests is given the
 * LoadingWebView shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = InAppTest.LoadingWebView.class)
public class InAppTest {

    /** The web engine Robolectric lacks: each load finishes on the next main-loop turn, as a page does. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The real WebView behind this shadow; it is passed to onPageFinished and measured in
         * onMeasure.
         */
        @RealObject
        WebView web;

        @Implementation
        protected void loadUrl(String url) {
            // Recording the URL first keeps getLastLoadedUrl working for the survey checks.
            super.loadUrl(url);
            // The finish is posted rather than called, so it arrives only when a test idles the
            // main looper, never inside loadUrl itself.
            finished(url);
        }

        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            // The superclass keeps the HTML in getLastLoadData, which webWith and count search;
            // this load reports about:blank as its finished URL.
            super.loadData(data, mimeType, encoding);
            finished("about:blank");
        }

        /** A loaded page is as wide as the room offered and 100 px tall. */
        @Implementation
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // setMeasuredDimension is protected and final on View, so reflection calls it. The
            // width is the spec's size whatever its mode, so an AT_MOST 320 spec and an EXACTLY
            // 320 spec both give 320.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(widthMeasureSpec)),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 100));
        }

        private void finished(final String url) {
            // A fresh Handler on the main looper is made for each load; two loads in a row post
            // two separate callbacks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // The client is read when the post runs, not at load time, so a client set
                    // after loadUrl still gets the callback; a view with no client skips it.
                    WebViewClient client = getWebViewClient();
                    if (client != null) {
                        client.onPageFinished(web, url);
                    }
                }
            });
        }
    }

    /** A host screen: one tall scrolling child, as most app screens have. */
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ScrollView scroll = new ScrollView(this);
            LinearLayout page = new LinearLayout(this);
            // A 100 by 4000 pixel child makes the page much taller than the screen, so
            // scrollThreshold has room to scroll to 3000.
            page.addView(new View(this), new LinearLayout.LayoutParams(100, 4000));
            scroll.addView(page);
            // scrollThreshold takes content's child 0 as this ScrollView when no banner has been
            // added.
            setContentView(scroll);
        }
    }

    /** The target of "open an activity" actions. */
    public static class OfferActivity extends Activity {
    }

    /**
     * Both fields are set in registered before each test. prefs is the WelmeTix file in which the
     * library keeps ViewedIds and NV_ClosedNotificationList.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void registered() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        // This is the same file name that campaigns writes. It shares 101 with the brandID that
        // campaign puts in every campaign.
        final File file = new File(app.getFilesDir(), "nv_notifications_101.txt");
        // The settings fetch applies all its sections in one main-thread step, the campaigns
        // first. Tests that store their own campaigns only need it out of the way, so this waits
        // for it without failing.
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for at most 5 s, running the main looper on each pass so the fetch's
        // main-thread step can land. If the file never appears the loop simply ends;
        // fetchedCampaignsShowOnTheirScreen is the test that asserts the file exists.
        while (!file.exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, so the wait cannot be
                // cut short without notice.
                throw new AssertionError(e);
            }
        }
    }

    // ---- helpers ----

    static JSONObject campaign(String nid, String template, Object... keysAndValues) throws JSONException {
        // Builds one campaign with defaults: no delay, caps of 10 per user and per launch, one app
        // launch, no page or custom rules, an open-URL action whose extra dismisses, and repeat
        // values of "501" for both click and close. Pairs after template override or add keys in
        // order. For example, campaign("ctl", "1", "noOfTimesPerUser", 1000) replaces the cap of
        // 10 with 1000.
        JSONObject c = new JSONObject()
                .put("brandID", "101").put("notificationID", nid).put("template", template)
                .put("description", "<p>Hello</p>").put("timeDelayPage", 0)
                .put("noOfTimesPerUser", 10).put("noOfTimesPerAL", 10).put("appLaunches", 1)
                .put("actionTarget", "1").put("actionText", "Go").put("actionUrl", "https://app.example/go")
                .put("actionParams", new JSONArray()).put("actionExtra", new JSONObject().put("dismiss", "1"))
                .put("pageUrlCond", "0").put("pageUrls", new JSONArray())
                .put("bgColor", "#FFFFFF").put("ctaBgColor", "#000000").put("ctaColor", "#FFFFFF").put("fontColor", "#000000")
                .put("scroll", 0).put("pos", 0).put("customRuleGC", 0).put("customRule", new JSONArray())
                .put("dynamicTokens", new JSONObject()).put("hideTokens", 0).put("animation", "0")
                .put("ctaTemplate", 2).put("close_btn", "1").put("repeat_click", "501").put("repeat_close", "501");
        // Even indexes are keys and odd indexes are values. An odd-length list throws
        // ArrayIndexOutOfBoundsException at its last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            c.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return c;
    }

    /** Stores campaigns as the settings fetch does. */
    private void campaigns(JSONObject... list) {
        // Writing replaces the whole file, so campaigns from registration's fetch or from an
        // earlier call in the same test are gone. The order of the list is the order in the file,
        // which showAndSettle relies on when the control goes last.
        JSONArray array = new JSONArray();
        for (JSONObject c : list) {
            array.put(c);
        }
        // The boolean from writeFile is asserted, so a failed write stops the test instead of
        // letting it show older campaigns.
        assertTrue(com.welmetix.welmetix.utils.AppUtils.getInstance(app).writeFile("nv_notifications_101.txt", array.toString()));
    }

    private Activity screen() {
        // setup runs create, start, postCreate, resume and visible, so the ScrollView is attached
        // to a window before show is called.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void show(Activity activity, JSONObject values, JSONObject custom, String screen) {
        // Values, custom data and screen name are passed through unchanged; tests pass a
        // JSONObject only where a rule reads it.
        WelmeTixApi.getInstance(activity).show(values, custom, screen);
    }

    /** Shows, then waits until the always-shown control campaign "ctl" (a dialog, listed last) has appeared. */
    private void showAndSettle(Activity activity, JSONObject values, JSONObject custom, String screen) {
        // The dialog count is taken before show, so dialogs left from an earlier pass cannot
        // satisfy the wait. Wait.until then polls until at least one more dialog has been shown.
        final int before = ShadowDialog.getShownDialogs().size();
        show(activity, values, custom, screen);
        Wait.until("control shown", () -> ShadowDialog.getShownDialogs().size() > before);
    }

    private JSONObject control() throws JSONException {
        // Caps of 1000 per user and per launch lift the helper's default of 10, so repeated passes
        // in one test never stop the control from showing.
        return campaign("ctl", "1", "noOfTimesPerUser", 1000, "noOfTimesPerAL", 1000);
    }

    private boolean viewed(String nid) {
        // The library adds each shown campaign's id to the ViewedIds string set. A missing set
        // means nothing has been shown, and it reads as false.
        Set<String> ids = prefs.getStringSet("ViewedIds", null);
        return ids != null && ids.contains(nid);
    }

    private static void idle(long seconds) {
        // idleFor moves the looper clock forward by the given seconds and runs tasks that fall
        // due, such as animation or timeDelayPage delays. The second idle runs whatever those
        // tasks posted for now, so idle(0) only flushes pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the stand-in has recorded this in-app stat. */
    private static void stat(final String nid, final String action) {
        // Polls StubBackend's recorded stats until one entry matches both the notificationID and
        // the action, for example p3 with uniqueClick. An entry that matches only one of the two
        // never passes.
        Wait.until(action + " stat of " + nid, () -> {
            JSONArray stats = StubBackend.records("stats");
            for (int i = 0; i < stats.length(); i++) {
                JSONObject s = stats.getJSONObject(i);
                if (nid.equals(s.optString("notificationID")) && action.equals(s.optString("action"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Walks depth-first, the root before its children, in child-index order, and the root itself
     * counts if it matches. The first element is therefore the outermost, earliest match, which is
     * the one button, closeButton and closeOf return.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static TextView button(View root, String text) {
        // The text must match exactly, so "Go" never matches "Go now". Button extends TextView, so
        // dialog and popup buttons are found as well.
        for (TextView t : all(root, TextView.class)) {
            if (text.equals(t.getText().toString())) {
                return t;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The close (X): the clickable frame that carries the message's root view as its tag. */
    static View closeButton(View root) {
        // Any view that has another View as its tag and a click listener counts, and the first in
        // pre-order wins. Callers therefore pass a subtree holding a single message when several
        // are on screen.
        for (View v : all(root, View.class)) {
            if (v.getTag() instanceof View && v.hasOnClickListeners()) {
                return v;
            }
        }
        throw new AssertionError("no close button");
    }

    private Intent nextStarted() {
        // Removes and returns the oldest recorded start, or null once none is left; that null ends
        // the drain loops in the full-screen and bridge tests.
        return shadowOf(app).getNextStartedActivity();
    }

    private static View content(Activity activity) {
        // The frame that holds setContentView's views; inline banners and popups are searched for
        // under it.
        return activity.findViewById(android.R.id.content);
    }

    // ---- jobs ----

    @Test
    public void fetchedCampaignsShowOnTheirScreen() throws Exception {
        // Unlike the other tests, this one keeps the campaigns from registration's fetch, so 9001,
        // 9002 and 9003 come from StubBackend's settings.
        assertTrue("registration's settings fetch stored the campaigns", new File(app.getFilesDir(), "nv_notifications_101.txt").exists());
        Activity activity = screen();
        show(activity, null, null, null);
        // The dialog is created by posted work, so the test waits for it instead of reading it
        // right after show.
        Wait.until("dialog shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        stat("9001", "uniqueView");
        // 9002 is the image banner listed for MainActivity, at the top, shown after its animation delay
        idle(3);
        stat("9002", "uniqueView");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the work the click posted before the started intent is read.
        idle(0);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/shop", browser.getDataString());
        // 9003 is part of the fetch too, but it must not have been shown on this screen.
        assertFalse(viewed("9003"));
    }

    @Test
    public void twoButtonDialogRunsTheSecondAction() throws Exception {
        // The second action has its own target, text, URL and extra. The test expects the second
        // target to dial the URL as a tel: number and the copy extra to reach the clipboard.
        campaigns(campaign("d2", "2", "actionTargetTwo", "4", "actionTextTwo", "Call us", "actionUrlTwo", "5551234",
                "actionExtraTwo", new JSONObject().put("copy", "SAVE10").put("dismiss", "1")));
        show(screen(), null, null, null);
        Wait.until("dialog shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        stat("d2", "uniqueView");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first action keeps the helper's actionText "Go" on the positive button, so the
        // negative button carries the second action.
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clip.getPrimaryClip().getItemAt(0).getText().toString());
        stat("d2", "uniqueClick");
        // dismiss "1" in the second extra closes the dialog once the click has run.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popupsShowOverTheActivity() throws Exception {
        // Three messages appear over one activity: an HTML popup with a share action, an image
        // popup given width and height, and a survey page whose repeat_click is "0".
        campaigns(campaign("p3", "3", "description", "<p>p3</p>", "actionTarget", "3", "actionUrl", "https://app.example/share"),
                campaign("p7", "7", "description", "https://push.welmetix.com/images/p7.png", "width", 160, "height", 90),
                campaign("p101", "101", "repeat_click", "0"));
        Activity activity = screen();
        show(activity, null, null, null);
        stat("p3", "uniqueView");
        stat("p7", "uniqueView");
        stat("p101", "uniqueView");
        // Lets any timed entrance run before the views are searched.
        idle(2);
        View root = content(activity);
        // the HTML popup with its button
        button(root, "Go").performClick();
        // The share action wraps its intent in a chooser, and the shared text is the actionUrl.
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://app.example/share", sent.getStringExtra(Intent.EXTRA_TEXT));
        stat("p3", "uniqueClick");
        // the image popup: the image is the button
        Wait.until("image loaded", () -> {
            // The image arrives later, so each poll idles first. The image counts as loaded once
            // an ImageView has both a background and a click listener.
            idle(0);
            for (android.widget.ImageView image : all(content(activity), android.widget.ImageView.class)) {
                if (image.getBackground() != null && image.hasOnClickListeners()) {
                    return true;
                }
            }
            return false;
        });
        // p7 is the only image message here, so exactly one click is expected, and its default
        // action opens actionUrl.
        for (android.widget.ImageView image : all(content(activity), android.widget.ImageView.class)) {
            if (image.getBackground() != null && image.hasOnClickListeners()) {
                image.performClick();
            }
        }
        assertEquals("https://app.example/go", nextStarted().getDataString());
        stat("p7", "uniqueClick");
        // the survey page and its NV bridge
        WebView survey = null;
        // The last match wins; only p101 loads a URL containing user/survey/modal.
        for (WebView web : all(content(activity), WebView.class)) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && url.contains("user/survey/modal")) {
                survey = web;
            }
        }
        assertNotNull(survey);
        assertTrue(shadowOf(survey).getLastLoadedUrl().contains("brandid=101&notificationid=p101"));
        // The class of the NV object cannot be named here, so its methods are found by name, and
        // setAccessible lets reflection call them even if that class is not public.
        Object nv = shadowOf(survey).getJavascriptInterface("NV");
        java.lang.reflect.Method stop = nv.getClass().getMethod("stopShowAgain", String.class);
        stop.setAccessible(true);
        // The page first asks not to be shown again and then opens a link; openWeb's URL is
        // expected as the data of the next started activity.
        stop.invoke(nv, "rated-5");
        java.lang.reflect.Method web = nv.getClass().getMethod("openWeb", String.class);
        web.setAccessible(true);
        web.invoke(nv, "https://app.example/thanks");
        assertEquals("https://app.example/thanks", nextStarted().getDataString());
        // repeat_click "0": held back for the rest of the session
        campaigns(campaign("p101", "101", "repeat_click", "0"), control());
        showAndSettle(activity, null, null, null);
        idle(1);
        // Counts web views whose URL names p101. The first survey is still in the tree, so exactly
        // one means no second copy was added.
        int surveys = 0;
        for (WebView w : all(content(activity), WebView.class)) {
            String url = shadowOf(w).getLastLoadedUrl();
            surveys += url != null && url.contains("notificationid=p101") ? 1 : 0;
        }
        assertEquals(1, surveys);
    }

    @Test
    public void fullScreenTemplatesStartTheirActivity() throws Exception {
        Activity activity = screen();
        // Each parameter has a key k, a type code d and a value v. The test expects d "2" to
        // arrive as a String extra and d "1" as an int, so qty's "2" becomes 2.
        JSONArray params = new JSONArray()
                .put(new JSONObject().put("k", "offer").put("d", "2").put("v", "SAVE10"))
                .put(new JSONObject().put("k", "qty").put("d", "1").put("v", "2"));
        // With actionTarget "0", the class name in actionUrl is expected to be started as an
        // activity with these parameters.
        campaigns(campaign("f4", "4", "actionTarget", "0", "actionUrl", OfferActivity.class.getName(), "actionParams", params));
        show(activity, null, null, null);
        // peek leaves the intent queued, so nextStarted can take it on the next line.
        Wait.until("f4 started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent start = nextStarted();
        assertEquals(FullScreenPopup.class.getName(), start.getComponent().getClassName());
        stat("f4", "uniqueView");
        // Robolectric does not run started activities, so the popup is built by hand from the
        // started intent.
        FullScreenPopup popup = Robolectric.buildActivity(FullScreenPopup.class, start).setup().get();
        button(popup.getWindow().getDecorView(), "Go").performClick();
        stat("f4", "uniqueClick");
        // both starts happen: InAppRedirection (named class, no extras) and the class with its typed extras
        Intent redirect = null;
        Intent offer = null;
        // Drains every queued start; their order does not matter because each is identified by its
        // component class.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            if (started.getComponent().getClassName().equals(InAppRedirection.class.getName())) {
                redirect = started;
            } else {
                offer = started;
            }
        }
        assertEquals(OfferActivity.class.getName(), redirect.getStringExtra("mUrl"));
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("SAVE10", offer.getStringExtra("offer"));
        assertEquals(2, offer.getIntExtra("qty", 0));
        // getClickInfoCP keeps the clicked message's parameters and target class for the host app
        // to read.
        JSONObject click = WelmeTixApi.getInstance(activity).getClickInfoCP();
        assertEquals("SAVE10", click.getJSONObject("Parameters").getString("offer"));
        assertEquals(OfferActivity.class.getName(), click.getString("ViewControllerToLoad"));
        // Building InAppRedirection from its intent shows that it starts the class named in mUrl.
        Robolectric.buildActivity(InAppRedirection.class, redirect).setup();
        assertEquals(OfferActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a fully transparent background takes the translucent activity; its X closes it
        campaigns(campaign("f8", "8", "description", "https://push.welmetix.com/images/f8.png", "bgColor", "rgba(0,0,0,0)", "repeat_close", "0"));
        show(activity, null, null, null);
        Wait.until("f8 started", () -> shadowOf(app).peekNextStartedActivity() != null);
        start = nextStarted();
        // A bgColor with zero alpha is expected to select FullScreenPopupTranslucent instead of
        // FullScreenPopup.
        assertEquals(FullScreenPopupTranslucent.class.getName(), start.getComponent().getClassName());
        FullScreenPopupTranslucent translucent = Robolectric.buildActivity(FullScreenPopupTranslucent.class, start).setup().get();
        stat("f8", "uniqueView");
        // Lets the popup's delayed work run so that the close frame exists before closeOf searches
        // for it.
        idle(2);
        closeOf(translucent.getWindow().getDecorView()).performClick();
        assertTrue(translucent.isFinishing());

        // the survey page in the full-screen popup
        campaigns(campaign("f102", "102"));
        // Only f102 is stored now, so the next start is its popup.
        show(activity, null, null, null);
        Wait.until("f102 started", () -> shadowOf(app).peekNextStartedActivity() != null);
        FullScreenPopup survey = Robolectric.buildActivity(FullScreenPopup.class, nextStarted()).setup().get();
        // The survey is the only web view in that popup, hence index 0.
        WebView page = all(survey.getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("user/survey/modal?brandid=101&notificationid=f102"));
        assertNotNull(shadowOf(page).getJavascriptInterface("NV"));
    }

    /** The close frame of a full-screen popup: a clickable RelativeLayout holding only the X image. */
    static View closeOf(View root) {
        // Matches a RelativeLayout that has a click listener and exactly one child, which must be
        // an ImageView; the first such layout in pre-order is returned.
        for (android.widget.RelativeLayout r : all(root, android.widget.RelativeLayout.class)) {
            if (r.hasOnClickListeners() && r.getChildCount() == 1 && r.getChildAt(0) instanceof android.widget.ImageView) {
                return r;
            }
        }
        throw new AssertionError("no close button");
    }

    @Test
    public void bannersShowAtTopAndBottom() throws Exception {
        // b5 is an HTML banner with pos 1 and b6 an image banner with pos 0. The test expects pos
        // 1 at the bottom and pos 0 as the top row.
        campaigns(campaign("b5", "5", "description", "<p>b5</p>", "pos", 1, "animation", "1"),
                campaign("b6", "6", "description", "https://push.welmetix.com/images/b6.png", "pos", 0, "animation", "4"));
        Activity activity = screen();
        show(activity, null, null, null);
        stat("b5", "uniqueView");
        stat("b6", "uniqueView");
        WebView html = webWith(content(activity), "b5");
        // The banner frame is the web view's direct parent.
        View bottom = (View) html.getParent();
        // b5 starts hidden and is shown after its animation delay, which idle(3) covers.
        assertEquals(View.GONE, bottom.getVisibility());
        idle(3);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(android.widget.RelativeLayout.TRUE,
                ((android.widget.RelativeLayout.LayoutParams) bottom.getLayoutParams()).getRules()[android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // the top banner is the first row of the screen
        LinearLayout column = (LinearLayout) ((ViewGroup) content(activity)).getChildAt(0);
        // Once the top banner is added, content's first child is a LinearLayout column whose row 0
        // is that banner.
        View top = column.getChildAt(0);
        assertEquals(View.VISIBLE, top.getVisibility());
        // a touch on the HTML banner runs its action
        html.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // ACTION_DOWN alone is enough; no ACTION_UP is sent. The helper's default dismiss "1" then
        // hides the bottom banner.
        assertEquals("https://app.example/go", nextStarted().getDataString());
        stat("b5", "uniqueClick");
        assertEquals(View.GONE, bottom.getVisibility());
        // the X hides the image banner
        closeButton(top).performClick();
        assertEquals(View.GONE, top.getVisibility());
    }

    /**
     * Searches by the HTML given to loadData, so views loaded by URL are skipped. The first view
     * containing the text wins, so a text that also appears in another message's HTML matches
     * whichever comes first.
     */
    static WebView webWith(View root, String text) {
        for (WebView web : all(root, WebView.class)) {
            ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
            if (data != null && data.data.contains(text)) {
                return web;
            }
        }
        throw new AssertionError("no web view with " + text);
    }

    @Test
    public void bannerBridgeAndActivityActionUseTheirOwnMessage() throws Exception {
        JSONArray params = new JSONArray().put(new JSONObject().put("k", "offer").put("d", "2").put("v", "SAVE10"));
        // sb has repeat_click "2". The test expects stopShowAgain from sb's own page to put sb
        // first in NV_ClosedNotificationList.
        campaigns(campaign("sb", "5", "description", "<p>sb</p>", "pos", 1, "repeat_click", "2"),
                campaign("ib", "6", "description", "https://push.welmetix.com/images/b6.png", "pos", 0,
                        "actionTarget", "0", "actionUrl", OfferActivity.class.getName(), "actionParams", params));
        Activity activity = screen();
        show(activity, null, null, null);
        stat("sb", "uniqueView");
        stat("ib", "uniqueView");
        // the HTML banner's page asks not to be shown again
        Object nv = shadowOf(webWith(content(activity), "sb")).getJavascriptInterface("NV");
        java.lang.reflect.Method stop = nv.getClass().getMethod("stopShowAgain", String.class);
        stop.setAccessible(true);
        stop.invoke(nv, "done");
        // A missing list reads as an empty array.
        JSONArray closed = new JSONArray(prefs.getString("NV_ClosedNotificationList", "[]"));
        assertEquals("sb", closed.getJSONObject(0).getString("nid"));
        // a tap on the image banner opens the named activity and keeps its parameters for the app
        LinearLayout column = (LinearLayout) ((ViewGroup) content(activity)).getChildAt(0);
        // Row 0 of the column is the top image banner, ib; its click must run ib's own activity
        // action, not sb's.
        column.getChildAt(0).performClick();
        Intent redirect = null;
        // Keeps only the InAppRedirection start; the other start, for the named class itself, is
        // drained and ignored.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            if (started.getComponent().getClassName().equals(InAppRedirection.class.getName())) {
                redirect = started;
            }
        }
        assertEquals(OfferActivity.class.getName(), redirect.getStringExtra("mUrl"));
        assertEquals("SAVE10", WelmeTixApi.getInstance(activity).getClickInfoCP().getJSONObject("Parameters").getString("offer"));
    }

    @Test
    public void rgbaColoursKeepTheirAlpha() throws Exception {
        // An rgba alpha of 0.5 times 255 is 127.5, and the test expects 127, so the conversion
        // truncates; red stays 255.
        int half = android.graphics.Color.argb(127, 255, 0, 0);
        // the banner's background
        campaigns(campaign("hb", "5", "description", "<p>hb</p>", "pos", 1, "bgColor", "rgba(255,0,0,0.5)"));
        Activity activity = screen();
        show(activity, null, null, null);
        stat("hb", "uniqueView");
        // The banner's background colour is set on the web view's parent frame.
        View banner = (View) webWith(content(activity), "hb").getParent();
        assertEquals(half, ((android.graphics.drawable.ColorDrawable) banner.getBackground()).getColor());

        // the full-screen popup's close icon
        campaigns(campaign("hx", "4", "fontColor", "rgba(255,0,0,0.5)"));
        show(activity, null, null, null);
        Wait.until("hx started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent start = nextStarted();
        assertEquals(FullScreenPopup.class.getName(), start.getComponent().getClassName());
        FullScreenPopup popup = Robolectric.buildActivity(FullScreenPopup.class, start).setup().get();
        idle(2);
        // The X image is the close frame's only child; its tint is the fontColor applied with
        // SRC_ATOP.
        android.widget.ImageView x = (android.widget.ImageView) ((ViewGroup) closeOf(popup.getWindow().getDecorView())).getChildAt(0);
        assertEquals(new android.graphics.PorterDuffColorFilter(half, android.graphics.PorterDuff.Mode.SRC_ATOP), x.getColorFilter());

        // a half-transparent background takes the translucent popup: its area and its close button
        campaigns(campaign("ht", "4", "bgColor", "rgba(255,0,0,0.5)"));
        show(activity, null, null, null);
        Wait.until("ht started", () -> shadowOf(app).peekNextStartedActivity() != null);
        start = nextStarted();
        assertEquals(FullScreenPopupTranslucent.class.getName(), start.getComponent().getClassName());
        FullScreenPopupTranslucent translucent = Robolectric.buildActivity(FullScreenPopupTranslucent.class, start).setup().get();
        idle(2);
        // Content's first child is the backdrop group, and its first child carries the
        // half-transparent bgColor.
        ViewGroup backdrop = (ViewGroup) ((ViewGroup) translucent.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(half, ((android.graphics.drawable.ColorDrawable) backdrop.getChildAt(0).getBackground()).getColor());
        View close = closeOf(translucent.getWindow().getDecorView());
        // The close frame's GradientDrawable background takes the same half-transparent bgColor.
        assertEquals(half, ((android.graphics.drawable.GradientDrawable) close.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void buttonsTakeAnyRgbaColour() throws Exception {
        // blue has a red part below 16; "Fill" is a filled button, "Line" an outline
        campaigns(campaign("bf", "3", "actionText", "Fill", "ctaTemplate", 2, "ctaBgColor", "rgba(0,0,255,1)", "ctaColor", "rgba(255,255,255,0.5)"),
                campaign("bl", "3", "actionText", "Line", "ctaTemplate", 3, "ctaBgColor", "rgba(0,128,0,1)"));
        Activity activity = screen();
        show(activity, null, null, null);
        stat("bf", "uniqueView");
        stat("bl", "uniqueView");
        // The buttons get their backgrounds later, so each poll idles a second until both Fill and
        // Line have one.
        Wait.until("buttons drawn", () -> {
            idle(1);
            int drawn = 0;
            for (TextView t : all(content(activity), TextView.class)) {
                String text = t.getText().toString();
                drawn += t.getBackground() != null && (text.equals("Fill") || text.equals("Line")) ? 1 : 0;
            }
            return drawn == 2;
        });
        TextView fill = button(content(activity), "Fill");
        // rgba(0,0,255,1) is opaque blue and must equal Color.BLUE. A text alpha of 0.5 gives 127,
        // as in rgbaColoursKeepTheirAlpha.
        assertEquals(android.graphics.Color.BLUE, ((android.graphics.drawable.GradientDrawable) fill.getBackground()).getColor().getDefaultColor());
        assertEquals(android.graphics.Color.argb(127, 255, 255, 255), fill.getCurrentTextColor());
        TextView line = button(content(activity), "Line");
        // ctaTemplate 3 is expected to keep the green hue but with alpha 0 as its fill.
        assertEquals(android.graphics.Color.argb(0, 0, 128, 0), ((android.graphics.drawable.GradientDrawable) line.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void stopNotificationHidesWhatIsShowing() throws Exception {
        // later has a timeDelayPage of 5, so it is still waiting when stopNotification runs.
        campaigns(campaign("s5", "5", "description", "<p>s5</p>"), campaign("s3", "3", "description", "<p>s3</p>"),
                campaign("later", "1", "timeDelayPage", 5));
        Activity activity = screen();
        show(activity, null, null, null);
        stat("s5", "uniqueView");
        stat("s3", "uniqueView");
        idle(3);
        View banner = (View) webWith(content(activity), "s5").getParent();
        // The popup frame sits three levels above its web view.
        View popup = (View) webWith(content(activity), "s3").getParent().getParent().getParent();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, popup.getVisibility());
        // stopNotification hides both inline messages at once, with no idling needed.
        WelmeTixApi.getInstance(activity).stopNotification();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, popup.getVisibility());
        // idle(6) runs past later's 5-second delay; later must stay unviewed, so its delayed show
        // was cancelled as well.
        idle(6);
        assertFalse(viewed("later"));
    }

    @Test
    public void offlineShowDoesNothing() throws Exception {
        campaigns(campaign("off", "1"));
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, show is expected to display nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        show(screen(), null, null, null);
        // A real sleep gives any background thread time to post to the main looper before it is
        // idled.
        Thread.sleep(300);
        idle(1);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(viewed("off"));
        // A connected Wi-Fi network is set again so the test ends online.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    // ---- rules ----

    @Test
    public void capsAndLaunchInterval() throws Exception {
        // perUser and perLaunch allow one showing each, and everySecondLaunch has appLaunches 2;
        // all three are still expected to show on the first pass.
        campaigns(campaign("perUser", "1", "noOfTimesPerUser", 1),
                campaign("perLaunch", "1", "noOfTimesPerAL", 1),
                campaign("everySecondLaunch", "1", "appLaunches", 2),
                control());
        Activity activity = screen();
        showAndSettle(activity, null, null, null);
        assertTrue(viewed("perUser") && viewed("perLaunch") && viewed("everySecondLaunch"));
        // The three capped campaigns plus the control make 4 dialogs.
        assertEquals(4, ShadowDialog.getShownDialogs().size());
        // A second show within the same launch. perUser and perLaunch have used their single
        // showing and everySecondLaunch is expected to hold back, so the count only goes from 4 to
        // 5.
        showAndSettle(activity, null, null, null);
        // only the control shows again
        assertEquals(5, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void appAndOsVersions() throws Exception {
        // Robolectric's app has version code 0 and Android 15
        campaigns(campaign("appIn", "1", "app_version", new JSONArray("[{\"d\":\"9\",\"e\":\"12\"},{\"d\":\"0\",\"e\":\"5.1.2\"}]")),
                campaign("appOut", "1", "app_version", new JSONArray("[{\"d\":\"2.1.0\",\"e\":\"9\"}]")),
                campaign("osIn", "1", "os_version", new JSONArray("[{\"d\":\"14\",\"e\":\"15.9\"}]")),
                campaign("osOut", "1", "os_version", new JSONArray("[{\"d\":\"4.1\",\"e\":\"9\"}]")),
                control());
        // With app version 0, appIn passes through its second entry, whose bounds 0 and 5.1.2
        // enclose it, while appOut's 2.1.0 to 9 does not. Android 15 lies within osIn's 14 to 15.9
        // but outside osOut's 4.1 to 9.
        showAndSettle(screen(), null, null, null);
        assertTrue(viewed("appIn"));
        assertFalse(viewed("appOut"));
        assertTrue(viewed("osIn"));
        assertFalse(viewed("osOut"));
    }

    @Test
    public void customRulesAndDynamicTokens() throws Exception {
        // Each condition names a key e and a value v, with codes c and d. The test expects plan
        // "gold" to match custom's gold, and age 30 to pass the condition with 18 but fail the one
        // with 40.
        JSONArray goldAdult = new JSONArray("[{\"e\":\"plan\",\"c\":\"0\",\"d\":\"0\",\"v\":\"gold\"},{\"e\":\"age\",\"c\":\"2\",\"d\":\"1\",\"v\":18}]");
        JSONArray goldOver40 = new JSONArray("[{\"e\":\"plan\",\"c\":\"0\",\"d\":\"0\",\"v\":\"gold\"},{\"e\":\"age\",\"c\":\"2\",\"d\":\"1\",\"v\":40}]");
        JSONArray silverOrVip = new JSONArray("[{\"e\":\"plan\",\"c\":\"0\",\"d\":\"0\",\"v\":\"silver\"},{\"e\":\"vip\",\"c\":\"0\",\"d\":\"3\",\"v\":true}]");
        JSONArray city = new JSONArray("[{\"e\":\"city\",\"c\":\"0\",\"d\":\"0\",\"v\":\"Pune\"}]");
        // With customRuleGC 1 every condition must pass; with the default 0 any one is enough. So
        // anyPasses shows through vip true even though plan is gold, not silver.
        campaigns(campaign("allPass", "1", "customRuleGC", 1, "customRule", goldAdult),
                campaign("oneFails", "1", "customRuleGC", 1, "customRule", goldOver40),
                campaign("anyPasses", "1", "customRule", silverOrVip),
                campaign("noSuchKey", "1", "customRule", city),
                campaign("tokens", "1", "description", "<p>Hi [[name]], [[deal]]</p>",
                        "dynamicTokens", new JSONObject().put("name", "friend").put("deal", "10% off")),
                campaign("hidden", "1", "description", "<p>[[coupon]]</p>", "hideTokens", 1,
                        "dynamicTokens", new JSONObject().put("coupon", "X")),
                control());
        JSONObject custom = new JSONObject().put("plan", "gold").put("age", 30).put("vip", true);
        // values supplies name, which replaces the "friend" from dynamicTokens; deal has no value
        // here and falls back to "10% off".
        showAndSettle(screen(), new JSONObject().put("name", "Asha"), custom, null);
        assertTrue(viewed("allPass"));
        assertFalse(viewed("oneFails"));
        assertTrue(viewed("anyPasses"));
        // city is absent from custom, so noSuchKey stays hidden. hidden is expected not to show
        // either, even though dynamicTokens has a value for coupon.
        assertFalse(viewed("noSuchKey"));
        assertFalse(viewed("hidden"));
        boolean filled = false;
        // The check passes if any shown dialog has a web view holding the fully filled HTML.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            for (WebView web : all(d.getWindow().getDecorView(), WebView.class)) {
                filled |= shadowOf(web).getLastLoadData().data.equals("<p>Hi Asha, 10% off</p>");
            }
        }
        assertTrue(filled);
    }

    @Test
    public void repeatRulesAfterCloseAndClick() throws Exception {
        // always keeps the helper's repeat_close "501", session uses "0" and threeDays "3";
        // clicked is a dialog with repeat_click "2".
        campaigns(campaign("always", "5", "description", "<p>always</p>"),
                campaign("session", "5", "description", "<p>session</p>", "repeat_close", "0"),
                campaign("threeDays", "5", "description", "<p>threeDays</p>", "repeat_close", "3"),
                campaign("clicked", "1", "repeat_click", "2"));
        Activity activity = screen();
        show(activity, null, null, null);
        Wait.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        idle(3);
        for (String nid : new String[]{"always", "session", "threeDays"}) {
            // Each banner's frame is its web view's parent, so closeButton finds that banner's own
            // X.
            closeButton((View) webWith(content(activity), nid).getParent()).performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Only threeDays and clicked are recorded, closes before the click. The values "0" and
        // "501" leave no entry.
        JSONArray closed = new JSONArray(prefs.getString("NV_ClosedNotificationList", "[]"));
        assertEquals(2, closed.length());
        assertEquals("threeDays", closed.getJSONObject(0).getString("nid"));
        assertEquals("clicked", closed.getJSONObject(1).getString("nid"));

        campaigns(campaign("always", "5", "description", "<p>always</p>"),
                campaign("session", "5", "description", "<p>session</p>", "repeat_close", "0"),
                campaign("threeDays", "5", "description", "<p>threeDays</p>", "repeat_close", "3"),
                campaign("clicked", "1", "repeat_click", "2"),
                control());
        showAndSettle(activity, null, null, null);
        // Only the control is new. clicked, recorded with repeat_click "2", stays hidden, so the
        // total is 1 from the first pass plus 1.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // always shows again beside its closed copy, making 2. session and threeDays each keep
        // only their first copy.
        assertEquals(2, count(content(activity), "always"));
        assertEquals(1, count(content(activity), "session"));
        assertEquals(1, count(content(activity), "threeDays"));
    }

    /** The frame after a scroll: Robolectric draws no frame, so the tree's scroll listeners are told as a drawn frame tells them. */
    static void scrolled(View view) throws Exception {
        // dispatchOnScrollChanged is not public on ViewTreeObserver, so reflection calls it;
        // idle(1) then lets the listeners' posted work run.
        java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(view.getViewTreeObserver());
        idle(1);
    }

    /**
     * Counts web views whose loadData HTML contains the text, including hidden ones, because a
     * hidden view stays in the tree.
     */
    static int count(View root, String text) {
        int n = 0;
        for (WebView web : all(root, WebView.class)) {
            ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
            n += data != null && data.data.contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void screenLists() throws Exception {
        // pageUrlCond "0" lists screens to show on and "1" lists screens to skip. The test expects
        // "HomeFragment" to match the screen name "com.shop.HomeFragment".
        campaigns(campaign("listed", "1", "pageUrls", new JSONArray().put("HomeFragment")),
                campaign("elsewhere", "1", "pageUrls", new JSONArray().put("CartActivity")),
                campaign("exceptHere", "1", "pageUrlCond", "1", "pageUrls", new JSONArray().put("HomeFragment")),
                campaign("exceptThere", "1", "pageUrlCond", "1", "pageUrls", new JSONArray().put("CartActivity")),
                control());
        showAndSettle(screen(), null, null, "com.shop.HomeFragment");
        assertTrue(viewed("listed"));
        assertFalse(viewed("elsewhere"));
        assertFalse(viewed("exceptHere"));
        assertTrue(viewed("exceptThere"));
    }

    @Test
    public void scrollThreshold() throws Exception {
        // halfway has a scroll value of 50. The control marks the end of the pass, so halfway's
        // absence after it is final.
        campaigns(campaign("halfway", "1", "scroll", 50), control());
        Activity activity = screen();
        showAndSettle(activity, null, null, null);
        assertFalse(viewed("halfway"));
        ScrollView scroll = (ScrollView) ((ViewGroup) content(activity)).getChildAt(0);
        // scrollTo alone fires no listener here, hence the call to scrolled. 1000 of the
        // 4000-pixel page is expected to fall short of the threshold, and 3000 to reach it.
        scroll.scrollTo(0, 1000);
        scrolled(scroll);
        assertFalse(viewed("halfway"));
        scroll.scrollTo(0, 3000);
        scrolled(scroll);
        assertTrue(viewed("halfway"));
    }
}
