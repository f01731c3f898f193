/*
 * Drives the push library end to end under Robolectric, one payload at a time. Each test builds a
 * data message from string pairs and hands it to NVFirebaseMessagingService. The WorkQueue shadow
 * captures the work the service enqueues, and runWork replays it through PushIntentService as the
 * OS would. Tests then look up the posted notification by id in the shadow NotificationManager. A
 * tap is simulated by inflating its RemoteViews and clicking a view, and the resulting service or
 * activity start is read from the shadow application's queues. State shared across tests is the
 * static work list, StubBackend records, static fields of the push classes and the "WelmeTix"
 * preferences, so setUp resets the first two before every test.
 */
package com.welmetix.welmetix.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.firebase.messaging.RemoteMessage;
import com.welmetix.stub.StubBackend;
import com.welmetix.welmetix.HostApp;
import com.welmetix.welmetix.NVFirebaseMessagingService;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.Wait;
import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.internal.OpenUrlService;
import com.welmetix.welmetix.internal.TempActivity;
import com.welmetix.welmetix.push.crousel.UpdateCrouselPN;
import com.welmetix.welmetix.push.rate.UpdateRatingPN;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowJobScheduler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs with HostApp as the application and WorkQueue in place of the platform
 * JobScheduler implementation. Some tests add their own instrumentedPackages on top of this.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = PushTest.WorkQueue.class)
public class PushTest {

    /**
     * Images under this path are served by StubBackend. Tests that need a failed download use BASE
     * + "/missing/" instead.
     */
    static final String IMG = StubBackend.BASE + "/images/";

    /** Robolectric's JobScheduler drops the enqueued work; this keeps its intents to run them. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * A static list shared by all tests and filled in enqueue order. runWork and the tests
         * remove from index 0, so work runs first in, first out, and setUp clears it so one test's
         * work never runs in the next.
         */
        public static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before delegating, so the superclass still books the job. A
            // null work item would throw a NullPointerException here, because only work-item
            // enqueues are expected.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /**
     * Both fields are reassigned in setUp, so each test gets the fresh application Robolectric
     * builds for it.
     */
    Application app;
    NotificationManager nm;

    /**
     * Resets the work queue and backend, then registers Target as a MAIN/LAUNCHER activity. It
     * finally drains the started-services queue, so nextService in a test sees only starts caused
     * by that test's own clicks and sends.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        WorkQueue.work.clear();
        StubBackend.reset();
        // the host app's launcher activity, where the badge count goes
        ComponentName launcher = new ComponentName(app, Target.class);
        // Without this launcher entry the badge broadcast would have no activity class to name,
        // and the type1 test checks that badge_count_class_name equals Target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // what the library's own start began
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /** An activity of the host app that a push names. */
    public static class Target extends Activity {
    }

    /**
     * Reads the arguments as key, value pairs, so payload("nid", "501", "type", "1") gives nid=501
     * and type=1. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
     * repeated key keeps its later value. Every value is a string, as in a data message.
     */
    static Bundle payload(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        return b;
    }

    /** A data message as Firebase hands it to the service, then the queued work run as the OS would. */
    void receive(Bundle data) {
        // A new service instance per message, so no state carries over between receives except
        // what the library keeps statically or on disk.
        NVFirebaseMessagingService fcm = Robolectric.buildService(NVFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(data));
        // Processing the queued work synchronously here means a notification may already be posted
        // when receive returns. Downloads the work starts can still finish later, which is why
        // tests wait with shown or Wait.until.
        runWork();
    }

    void runWork() {
        // The emptiness check runs again after each item, so work enqueued while handling an
        // earlier item is also run before returning.
        while (!WorkQueue.work.isEmpty()) {
            Intent intent = WorkQueue.work.remove(0);
            Robolectric.buildService(PushIntentService.class).create().get().onHandleWork(intent);
        }
    }

    /**
     * Polls until a notification with this id is active. It then looks it up again rather than
     * keeping the first hit, because a repost replaces the object. Wait.until decides what happens
     * if it never appears.
     */
    Notification shown(final int id) {
        Wait.until("notification " + id, () -> find(id) != null);
        return find(id);
    }

    /**
     * Matches on id only and ignores tags, returning the first active match or null. The
     * icon-repost test gives two pushes different tags and ids, so each is still found by id
     * alone.
     */
    Notification find(int id) {
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            if (sbn.getId() == id) {
                return sbn.getNotification();
            }
        }
        return null;
    }


    /** The view's click as the system runs it: the PendingIntent the RemoteViews set on it, sent. */
    void click(RemoteViews views, int id) {
        // Inflating into a throwaway parent attaches the click PendingIntents set on the
        // RemoteViews to real views.
        FrameLayout parent = new FrameLayout(app);
        View root = views.apply(app, parent);
        View v = root.findViewById(id);
        assertNotNull("view " + id, v);
        // performClick returns false when no click listener is set, so this fails for a view the
        // notification left without a PendingIntent.
        assertTrue("clickable " + id, v.performClick());
        // The PendingIntent's start is only delivered once the main looper runs, and after that it
        // shows up in the shadow queues that nextService and nextActivity read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the oldest started service and checks its class, so it consumes that start. Two clicks
     * need two calls in the same order.
     */
    Intent nextService(Class<?> cls) {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull("started " + cls.getSimpleName(), i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * A cancelled PendingIntent becomes an AssertionError, so callers need no throws clause. The
     * idle then delivers the start the intent makes.
     */
    static void send(PendingIntent pi) {
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void start(Class<? extends android.app.Service> cls, Intent intent) {
        // Runs onCreate then onStartCommand with flags 0 and startId 1, the same path the system
        // takes for a started service. The idle runs anything the service posted to the main
        // thread.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Filters StubBackend's "stats" records by their type field. optString returns "" when type is
     * absent, so such records never match a non-empty type like "views" or "clicks".
     */
    JSONArray stats(String type) throws Exception {
        JSONArray all = StubBackend.records("stats"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (type.equals(all.getJSONObject(i).optString("type"))) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    // ---- job 5: each type shown ----

    @Test
    public void type1ShowsTextWithTwoButtonsCountsTheViewAndRaisesTheBadge() throws Exception {
        // Target 1 opens the url. The first button uses target 1 and the second uses target 4,
        // which the tap test elsewhere shows opens the dialer.
        receive(payload("nid", "501", "sid", "s1", "type", "1", "title", "Hello", "message", "Sale today",
                "target", "1", "url", "https://app.example/sale", "icon", IMG + "icon.png",
                "btnTitleOne", "Open", "btnTargetOne", "1", "btnUrlOne", "https://app.example/one",
                "btnTitleTwo", "Call", "btnTargetTwo", "4", "btnUrlTwo", "12345"));
        Notification n = shown(501);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale today", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.actions.length);
        assertEquals("Open", n.actions[0].title.toString());
        // The large icon arrives after the icon download, so this polls with a fresh find on each
        // pass instead of asserting on n.
        Wait.until("large icon", () -> find(501).getLargeIcon() != null);
        Wait.until("views stat", () -> stats("views").length() == 1);
        assertEquals("501", stats("views").getJSONObject(0).getString("notificationID"));
        // One shown push is expected to raise the stored badge count from 0 to 1.
        assertEquals(1, app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE).getInt("badge_count", 0));
        Intent badge = null;
        // The last BADGE_COUNT_UPDATE broadcast is kept, so its count reflects the most recent
        // update.
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(b.getAction())) {
                badge = b;
            }
        }
        assertNotNull("badge broadcast", badge);
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        assertEquals(Target.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void type1WithoutATargetOrWithAMonoIconThatIsNoDrawableIsStillShown() {
        // No target and no url is expected to leave contentIntent null. A monoIcon name that
        // matches no drawable must not stop the push, and a default small icon is still set.
        receive(payload("nid", "504", "type", "1", "title", "Hello", "message", "No link", "monoIcon", "no_such_icon"));
        Notification n = shown(504);
        assertNull("no tap action", n.contentIntent);
        assertNotNull("the default small icon", n.getSmallIcon());
    }

    @Test
    public void anIconArrivingAfterTheNextPushRepostsItsOwnNotification() {
        // One service receives both pushes before any work runs, so the queue holds 513's work
        // first and 514's second.
        NVFirebaseMessagingService fcm = Robolectric.buildService(NVFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(payload("nid", "513", "tag", "a", "type", "1", "title", "First", "message", "One",
                "target", "1", "url", "https://a.example", "icon", IMG + "icon.png")));
        fcm.onMessageReceived(new RemoteMessage(payload("nid", "514", "tag", "b", "type", "1", "title", "Second", "message", "Two",
                "target", "1", "url", "https://a.example")));
        // one service runs the queued work, as the OS does; the first icon download ends after the second push
        PushIntentService service = Robolectric.buildService(PushIntentService.class).create().get();
        service.onHandleWork(WorkQueue.work.remove(0));
        // Snapshot of 513 as first posted, before its icon is in. Only a different object later
        // shows it was reposted.
        Notification first = find(513);
        shadowOf(Looper.getMainLooper()).idle();
        // 514's work runs while 513's icon download may still be pending, so the repost must land
        // on 513 and not on the newest notification.
        service.onHandleWork(WorkQueue.work.remove(0));
        Wait.until("first push reposted with its icon", () -> find(513) != first);
        // The extra wait gives a late repost time to overwrite 514 before its title is checked.
        Wait.idle(300);
        assertEquals("Second", find(514).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void type2FromGetNV_FCMPayloadShowsTheBigPicture() {
        // getNV_FCMPayload takes the payload as Intent extras instead of a RemoteMessage. It still
        // ends in queued work, so runWork is called explicitly.
        Intent intent = new Intent().putExtras(payload("nid", "502", "type", "2", "title", "Look", "message", "New in",
                "bigUrl", IMG + "big.png", "target", "1", "url", "https://app.example"));
        WelmeTixApi.getInstance(app).getNV_FCMPayload(intent);
        runWork();
        Notification n = shown(502);
        // The style is compared by the class name the platform stores in EXTRA_TEMPLATE.
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void type2WithAMissingImageFallsBackToText() {
        // The image URL points at a path the stub does not serve, and the push is expected to fall
        // back to BigTextStyle rather than be dropped.
        receive(payload("nid", "503", "type", "2", "title", "Look", "message", "New in",
                "bigUrl", StubBackend.BASE + "/missing/big.png", "target", "1", "url", "https://app.example"));
        Notification n = shown(503);
        assertEquals("android.app.Notification$BigTextStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    /**
     * Builds the crousel JSON as a list of count slides, each with an image "d", click type "k" of
     * "1" and a URL "v". For example, slides(2) gives slide0.png opening /s0 and slide1.png
     * opening /s1. JSONException is checked, so it is wrapped.
     */
    static String slides(int count) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < count; i++) {
            try {
                a.put(new JSONObject().put("d", IMG + "slide" + i + ".png").put("k", "1").put("v", "https://app.example/s" + i));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return a.toString();
    }

    @Test
    public void type6CarouselStepsNextAndPreviousThroughUpdateCrouselPN() {
        receive(payload("nid", "506", "type", "6", "title", "Slides", "message", "Swipe", "target", "1",
                "url", "https://app.example", "crousel", slides(3)));
        Notification n = shown(506);
        // bigContentView carries the carousel layout, so the next and previous buttons are looked
        // up there and not in contentView.
        assertEquals(R.layout.nv_carousel_push_layout, n.bigContentView.getLayoutId());
        click(n.bigContentView, R.id.nv_carouselNext);
        Intent next = nextService(UpdateCrouselPN.class);
        // From the first page at index 0, next asks for index 1. After that page is posted,
        // previous asks for index 0 again.
        assertEquals(1, next.getIntExtra("nextId", -1));
        start(UpdateCrouselPN.class, next);
        Notification moved = find(506);
        // A different object means UpdateCrouselPN reposted the notification under the same id.
        assertNotSame(n, moved);
        click(moved.bigContentView, R.id.nv_carouselPrevious);
        Intent previous = nextService(UpdateCrouselPN.class);
        assertEquals(0, previous.getIntExtra("nextId", -1));
    }

    @Test
    public void type3CarouselStepsThroughItsButton() {
        receive(payload("nid", "507", "type", "3", "title", "Slides", "message", "Swipe", "target", "1",
                "url", "https://app.example", "crousel", slides(2)));
        Notification n = shown(507);
        assertEquals(R.layout.nv_carousel_push_layout, n.bigContentView.getLayoutId());
        // Type 3 is expected to advance through action button 2 rather than the next arrow used by
        // type 6.
        click(n.bigContentView, R.id.nv_carouselActionBtn2);
        Intent next = nextService(UpdateCrouselPN.class);
        assertEquals(1, next.getIntExtra("nextId", -1));
        start(UpdateCrouselPN.class, next);
        assertNotSame(n, find(507));
    }

    /**
     * Starts from a two-slide type 6 default and overlays the extra pairs with putAll, so a
     * repeated key replaces the default. For example, carousel("564", "crousel", x) swaps in
     * slides x.
     */
    static Bundle carousel(String nid, String... kv) {
        Bundle b = payload("nid", nid, "type", "6", "title", "Slides", "message", "Swipe", "target", "1",
                "url", "https://app.example/default", "crousel", slides(2));
        b.putAll(payload(kv));
        return b;
    }

    /** The carousel's next page, built a second later as when the user taps next. */
    Notification nextPage(Notification n, int nid) {
        // Advancing the looper clock by a second before the page is rebuilt gives the new page's
        // PendingIntents a later time base than the first page's.
        click(n.bigContentView, R.id.nv_carouselNext);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        start(UpdateCrouselPN.class, nextService(UpdateCrouselPN.class));
        // The caller's click must start exactly one UpdateCrouselPN, or nextService fails. The
        // reposted page is what returns.
        return find(nid);
    }

    String openedUrl(RemoteViews views, int id) {
        click(views, id);
        // The URL a tap opens is read from the extra on the OpenUrlService start, and that start
        // is consumed.
        return nextService(OpenUrlService.class).getStringExtra("url");
    }

    String openedScreen(RemoteViews views, int id) {
        click(views, id);
        // Screen targets go through TempActivity, which carries the class name to open in
        // NextActivity.
        return nextActivity(TempActivity.class).getStringExtra("NextActivity");
    }

    @Test
    // the carousel classes instrumented: their clock stands still, so one page's PendingIntents share a time base
    @Config(instrumentedPackages = "com.welmetix.welmetix.push.crousel")
    public void carouselImageAndUrlButtonsOpenTheirOwnUrls() {
        // Both buttons use target 1 with their own URLs. They are checked on the first page and
        // again on the page after next, so the second page must not inherit the first page's
        // intents.
        receive(carousel("561", "btnTitleOne", "One", "btnTargetOne", "1", "btnUrlOne", "https://app.example/one",
                "btnTitleTwo", "Two", "btnTargetTwo", "1", "btnUrlTwo", "https://app.example/two"));
        Notification n = shown(561);
        for (Notification page : new Notification[]{n, nextPage(n, 561)}) {
            assertEquals("https://app.example/one", openedUrl(page.bigContentView, R.id.nv_carouselActionBtn1));
            assertEquals("https://app.example/two", openedUrl(page.bigContentView, R.id.nv_carouselActionBtn2));
        }
        // The image frame opens the current slide's URL. The first page's views still open /s0,
        // and the reposted page opens /s1.
        assertEquals("https://app.example/s0", openedUrl(n.bigContentView, R.id.nv_carouselFrameImages));
        assertEquals("https://app.example/s1", openedUrl(find(561).bigContentView, R.id.nv_carouselFrameImages));
    }

    @Test
    @Config(instrumentedPackages = "com.welmetix.welmetix.push.crousel")
    public void carouselScreenButtonsOpenTheirOwnScreens() {
        // Target 0 names screens by class name, and each button must open its own class on both
        // pages.
        receive(carousel("562", "btnTitleOne", "One", "btnTargetOne", "0", "btnUrlOne", "com.example.One",
                "btnTitleTwo", "Two", "btnTargetTwo", "0", "btnUrlTwo", "com.example.Two"));
        Notification n = shown(562);
        for (Notification page : new Notification[]{n, nextPage(n, 562)}) {
            assertEquals("com.example.One", openedScreen(page.bigContentView, R.id.nv_carouselActionBtn1));
            assertEquals("com.example.Two", openedScreen(page.bigContentView, R.id.nv_carouselActionBtn2));
        }
    }

    @Test
    public void carouselWithoutTargetAndWithAnUnknownMonoIconIsShownAndItsImageOpens() {
        Bundle b = carousel("563", "monoIcon", "no_such_icon");
        // target is removed after the defaults are applied, leaving the url but no target. The
        // image frame is still expected to open the slide's own URL.
        b.remove("target");
        receive(b);
        Notification n = shown(563);
        assertNotNull("small icon", n.getSmallIcon());
        assertEquals("https://app.example/s0", openedUrl(n.bigContentView, R.id.nv_carouselFrameImages));
    }

    void assertNoActionPagesPastTheEnds(Notification page) {
        for (Notification.Action a : page.actions) {
            // Each action's saved intent is read straight from its PendingIntent. A missing nextId
            // defaults to -1 and so passes.
            assertNotEquals(9999, shadowOf(a.actionIntent).getSavedIntent().getIntExtra("nextId", -1));
        }
    }

    @Test
    public void carouselActionsPageOnlyToSlidesThatExistAndBackToASlideWithoutClickType() throws Exception {
        // Starts from two ordinary slides, so after removing "k" only the second keeps a click
        // type.
        JSONArray slides = new JSONArray(slides(2));
        slides.getJSONObject(0).remove("k"); // the first slide has no click type
        receive(carousel("564", "crousel", slides.toString(), "btnTitleOne", "One", "btnTargetOne", "1",
                "btnUrlOne", "https://app.example/one", "btnTitleTwo", "Two", "btnTargetTwo", "1", "btnUrlTwo", "https://app.example/two"));
        // With two slides, one step forward reaches the last page at index 1.
        Notification last = nextPage(shown(564), 564);
        assertNoActionPagesPastTheEnds(last);
        click(last.bigContentView, R.id.nv_carouselPrevious);
        // Stepping back from the last page reposts the first page, which has no click type, and
        // its actions are checked the same way.
        start(UpdateCrouselPN.class, nextService(UpdateCrouselPN.class));
        Notification first = find(564);
        assertNotSame(last, first);
        assertNoActionPagesPastTheEnds(first);
    }

    @Test
    public void carouselSnoozeButtonTakesTheCarouselAway() {
        receive(carousel("565", "btnTitleOne", "Later", "btnTargetOne", "5", "btnUrlOne", "600"));
        // The snooze action's intent is taken from its PendingIntent and given straight to
        // onHandleWork. Target 5 with url 600 is the snooze button, as in
        // snoozeButtonReschedulesThePush.
        Intent snooze = shadowOf(shown(565).actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(PushIntentService.class).create().get().onHandleWork(snooze);
        assertNull("snoozed away", find(565));
    }

    @Test
    public void type6CarouselKeepsTheImagesAfterOneThatFails() throws Exception {
        JSONArray crousel = new JSONArray(slides(3));
        // Only the first slide's download fails. The carousel must still be built from the two
        // that load.
        crousel.getJSONObject(0).put("d", StubBackend.BASE + "/missing/slide0.png");
        receive(payload("nid", "510", "type", "6", "title", "Slides", "message", "Swipe", "target", "1",
                "url", "https://app.example", "crousel", crousel.toString()));
        Notification n = shown(510);
        assertNotNull("carousel views", n.bigContentView);
        assertEquals(R.layout.nv_carousel_push_layout, n.bigContentView.getLayoutId());
    }

    @Test
    public void type5GifPlaysPausesAndIsDismissed() {
        // animationDelay sets the frame interval. Three slides give three frames, and without
        // autoPlay the animation is expected to start running.
        receive(payload("nid", "505", "type", "5", "title", "Watch", "message", "Frames", "target", "1",
                "url", "https://app.example", "animationDelay", "100", "crousel", slides(3)));
        Notification n = shown(505);
        assertEquals(R.layout.bigcustompush, n.bigContentView.getLayoutId());
        // isAnimationRunning is static, so its value can persist between tests in the same
        // process.
        assertTrue(GifPushNotification.isAnimationRunning);
        click(n.bigContentView, R.id.gifBackground);
        // A click on the background starts PushDismissListener, and running it is expected to
        // pause the animation.
        start(PushDismissListener.class, nextService(PushDismissListener.class));
        assertFalse("paused", GifPushNotification.isAnimationRunning);
        // Sending the delete intent reaches the same listener, which this time is expected to
        // cancel notification 505.
        send(n.deleteIntent);
        start(PushDismissListener.class, nextService(PushDismissListener.class));
        assertNull(find(505));
    }

    /** Instrumented, these classes see a clock that stands still, so one push's PendingIntents share a time base; the tests name both to share a sandbox. */
    static final String FROZEN_STICKY = "com.welmetix.welmetix.push.StickyPN", FROZEN_DATA = "com.welmetix.welmetix.push.PushData";

    /**
     * Like carousel, but for type 5 with autoPlay off and two frames. Extra pairs override the
     * defaults.
     */
    static Bundle gif(String nid, String... more) {
        Bundle b = payload("nid", nid, "type", "5", "title", "Watch", "message", "Frames", "target", "1",
                "url", "https://app.example/body", "autoPlay", "false", "crousel", slides(2));
        b.putAll(payload(more));
        return b;
    }

    @Test
    @Config(instrumentedPackages = {FROZEN_STICKY, FROZEN_DATA})
    public void type5GifButtonOpensItsOwnUrlAndAMonoIconThatIsNoDrawableFallsBack() {
        // Button one uses target 1 and should open its own URL. The unknown monoIcon must fall
        // back to a default small icon.
        receive(gif("515", "btnTitleOne", "One", "btnTargetOne", "1", "btnUrlOne", "https://app.example/one", "monoIcon", "no_such_icon"));
        Notification n = shown(515);
        assertNotNull("the default small icon", n.getSmallIcon());
        click(n.bigContentView, R.id.btnId1);
        assertEquals("https://app.example/one", nextService(OpenUrlService.class).getStringExtra("url"));
    }

    @Test
    public void type5GifWithoutAnIconShowsNoEarlierPushsIcon() {
        receive(gif("518", "icon", IMG + "icon.png"));
        // Waits for the first push's large icon, so the second push can't overtake its download.
        Wait.until("icon", () -> find(518) != null && find(518).getLargeIcon() != null);
        receive(gif("519"));
        // A gif push with no icon of its own must not reuse the bitmap the previous push loaded.
        assertNull(shown(519).getLargeIcon());
    }

    @Test
    public void type5GifPlayAfterTheAppRestartedRebuildsTheNotification() {
        receive(gif("520"));
        Notification n = shown(520);
        // a new process keeps the stored push and its frames file, not these objects
        GifPushNotification.instance = null;
        // With the static instance and views cleared, the play click can only work by rebuilding
        // from the stored push.
        GifPushNotification.remoteViews = null;
        click(n.bigContentView, R.id.gifBackground);
        start(PushDismissListener.class, nextService(PushDismissListener.class));
        // A new object under the same id shows the notification was rebuilt rather than left
        // alone.
        assertNotSame("rebuilt", n, find(520));
    }

    @Test
    public void type7ShowsTheRichLayout() {
        receive(payload("nid", "517", "type", "7", "title", "Rich", "message", "Body", "target", "1",
                "url", "https://app.example", "bigUrl", IMG + "rich.png"));
        Notification n = shown(517);
        // Type 7 puts its layout in the collapsed contentView, unlike the carousel and rating
        // types which use bigContentView.
        assertEquals(R.layout.nv_custom_sp_1, n.contentView.getLayoutId());
        assertNotNull(n.contentIntent);
    }

    /**
     * Both rating URLs end in "rating=", so the chosen star count is appended. Choosing 5 stars
     * with ratingApi ".../review?askReview=1&rating=" opens ".../review?askReview=1&rating=5".
     */
    static Bundle rating(String nid, String ratingApi) {
        return payload("nid", nid, "type", "8", "title", "Rate us", "message", "How was it?", "target", "1",
                "url", "https://app.example", "btnTitleOne", "Send", "ratingApi", ratingApi,
                "npsRatingApi", StubBackend.BASE + "/mobile/api/rating?nid=" + nid + "&bid=101&bid_e=k101&rating=");
    }

    @Test
    public void type8RatingStarRepostsAndSubmitSendsTheRating() throws Exception {
        // With askReview=0, submit is expected to send the rating to the backend and remove the
        // notification instead of opening a page.
        receive(rating("508", StubBackend.BASE + "/mobile/api/rating?askReview=0&rating="));
        Notification n = shown(508);
        assertEquals(R.layout.rating_push, n.bigContentView.getLayoutId());
        click(n.bigContentView, R.id.rating_star4);
        Intent star = nextService(UpdateRatingPN.class);
        // The fourth star's intent carries countStar 4. UpdateRatingPN then reposts with that star
        // chosen, and submit carries rating 4.
        assertEquals(4, star.getIntExtra("countStar", 0));
        start(UpdateRatingPN.class, star);
        Notification rated = find(508);
        assertNotSame(n, rated);
        click(rated.bigContentView, R.id.rating_submit);
        Intent submit = nextService(OpenUrlService.class);
        assertEquals(4, submit.getIntExtra("rating", 0));
        start(OpenUrlService.class, submit);
        // The stub's "ratings" records fill asynchronously, so this waits for exactly one before
        // reading its value.
        Wait.until("rating sent", () -> StubBackend.records("ratings").length() == 1);
        assertEquals("4", StubBackend.records("ratings").getJSONObject(0).getString("rating"));
        assertNull(find(508));
    }

    @Test
    public void type8SubmitWithoutAskReviewZeroOpensTheRatingPage() {
        receive(rating("509", "https://app.example/review?askReview=1&rating="));
        Notification n = shown(509);
        click(n.bigContentView, R.id.rating_star5);
        start(UpdateRatingPN.class, nextService(UpdateRatingPN.class));
        click(find(509).bigContentView, R.id.rating_submit);
        start(OpenUrlService.class, nextService(OpenUrlService.class));
        // With askReview=1, OpenUrlService is expected to open the rating URL in a view activity,
        // with the star count appended.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/review?askReview=1&rating=5", view.getDataString());
    }

    @Test
    public void type11StickyShowsFourSlotsAndCloses() throws Exception {
        JSONArray slots = new JSONArray();
        for (int i = 1; i <= 4; i++) {
            slots.put(new JSONObject().put("t", "Slot " + i).put("k", "1").put("v", "https://app.example/" + i).put("d", IMG + "slot" + i + ".png"));
        }
        // sticky_push is itself a JSON array serialised into a string, nested inside the crousel
        // JSON string. The payload is encoded twice.
        String crousel = new JSONObject().put("crossButton", "1").put("sticky_push", slots.toString()).toString();
        receive(payload("nid", "511", "type", "11", "title", "Sticky", "message", "Shortcuts", "crousel", crousel));
        // The sticky notification is looked up under id 123 rather than its nid 511.
        Notification n = shown(123);
        assertEquals(R.layout.nv_sticky_push_layout, n.contentView.getLayoutId());
        // Ongoing means the user can't swipe it away, so the close button is the only way it
        // leaves.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View root = n.contentView.apply(app, new FrameLayout(app));
        for (int id : new int[]{R.id.layoutOne, R.id.layoutTwo, R.id.layoutThree, R.id.layoutFour}) {
            assertEquals(View.VISIBLE, root.findViewById(id).getVisibility());
        }
        // layoutFive is the close button. Its click starts StickyPushCloseReceiver as a service,
        // which then removes notification 123.
        click(n.contentView, R.id.layoutFive);
        start(StickyPN.StickyPushCloseReceiver.class, nextService(StickyPN.StickyPushCloseReceiver.class));
        assertNull(find(123));
    }

    @Test
    @Config(instrumentedPackages = {FROZEN_STICKY, FROZEN_DATA})
    public void type11StickySlotsOpenTheirOwnUrlsShowTheirIconsAndACloseButtonByDefault() throws Exception {
        StickyPN.instance = null; // the process's first sticky push
        JSONArray slots = new JSONArray();
        for (int i = 1; i <= 4; i++) {
            slots.put(new JSONObject().put("t", "Slot " + i).put("k", "1").put("v", "https://app.example/" + i).put("d", IMG + "slot" + i + ".png"));
        }
        receive(payload("nid", "516", "type", "11", "title", "Sticky", "message", "Shortcuts",
                "crousel", new JSONObject().put("sticky_push", slots.toString()).toString()));
        Notification n = shown(123);
        View root = n.contentView.apply(app, new FrameLayout(app));
        // The slot's PNG icon should be loaded into its ImageView.
        assertNotNull("tinted png icon", ((ImageView) root.findViewById(R.id.iconOneI)).getDrawable());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutFive).getVisibility());
        // Slots two and four are clicked out of order to show each slot carries its own URL, not
        // its neighbour's.
        click(n.contentView, R.id.layoutTwo);
        assertEquals("https://app.example/2", nextService(OpenUrlService.class).getStringExtra("url"));
        click(n.contentView, R.id.layoutFour);
        assertEquals("https://app.example/4", nextService(OpenUrlService.class).getStringExtra("url"));
    }

    // ---- job 5: the rules ----

    @Test
    public void silentPushShowsNothingAndSendsNoView() throws Exception {
        // The silent push is processed first. When the loud push's view stat appears, the silent
        // one has already been handled.
        receive(payload("nid", "521", "type", "1", "title", "Quiet", "message", "Shh", "isSilent", "1", "target", "1", "url", "https://a.example"));
        receive(payload("nid", "522", "type", "1", "title", "Loud", "message", "Hi", "target", "1", "url", "https://a.example"));
        shown(522);
        Wait.until("views stat", () -> stats("views").length() >= 1);
        assertNull(find(521));
        // Exactly one views record, and it belongs to 522, shows a silent push sends no view stat.
        assertEquals(1, stats("views").length());
        assertEquals("522", stats("views").getJSONObject(0).getString("notificationID"));
    }

    @Test
    public void unknownTypeOrMissingTitleShowsNothing() throws Exception {
        receive(payload("nid", "531", "type", "9", "title", "Odd", "message", "?", "target", "1", "url", "https://a.example"));
        receive(payload("nid", "532", "type", "1", "message", "No title", "target", "1", "url", "https://a.example"));
        // Both rejected pushes are still expected to record a view each. Only after those two
        // records appear is the absence of notifications checked.
        Wait.until("views stats", () -> stats("views").length() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getActiveNotifications().length == 0);
    }

    @Test
    public void aPushIdThatIsNoNumberShowsNothingAndStopsNothing() {
        // A non-numeric nid must drop that push without stopping the type 1 or type 7 paths for
        // the valid push that follows.
        receive(payload("nid", "n1", "type", "1", "title", "Odd", "message", "Id", "target", "1", "url", "https://a.example"));
        receive(payload("nid", "n2", "type", "7", "title", "Odd", "message", "Id", "target", "1", "url", "https://a.example", "bigUrl", IMG + "rich.png"));
        receive(payload("nid", "533", "type", "7", "title", "Rich", "message", "Body", "target", "1", "url", "https://a.example", "bigUrl", IMG + "rich.png"));
        shown(533);
        // The extra wait lets any late work from the rejected pushes post something, so the count
        // of one is meaningful.
        Wait.idle(300);
        assertEquals(1, shadowOf(nm).getActiveNotifications().length);
    }

    @Test
    public void snoozeButtonReschedulesThePush() {
        receive(payload("nid", "541", "type", "1", "title", "Later", "message", "Snooze me", "target", "1",
                "url", "https://a.example", "btnTitleOne", "Remind me", "btnTargetOne", "5", "btnUrlOne", "600"));
        Notification n = shown(541);
        Intent snooze = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The snooze button's url becomes a TIME extra of 600 on the saved intent.
        assertEquals(600L, snooze.getLongExtra("TIME", 0));
        // the button starts PushIntentService; its work runs as onHandleWork
        Robolectric.buildService(PushIntentService.class).create().get().onHandleWork(snooze);
        assertNull("snoozed away", find(541));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm is set 600 s ahead and a little time passes before this check. The window of
        // 590000 to 600000 ms accepts up to 10 s of elapsed time.
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("about 600 s: " + in, in > 590_000 && in <= 600_000);
        Intent again = shadowOf(alarm.operation).getSavedIntent();
        // The re-delivered intent has no TIME extra, so handling it shows the push again rather
        // than snoozing once more.
        assertFalse(again.hasExtra("TIME"));
        Robolectric.buildService(PushIntentService.class).create().get().onHandleWork(again);
        shown(541);
    }

    Intent nextActivity(Class<?> cls) {
        // Pops the oldest started activity and checks its class, so successive calls see starts in
        // order.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull("started " + cls.getSimpleName(), i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    // ---- job 6 and 7: taps ----

    @Test
    public void tapOpensTheNamedActivityWithTypedExtrasAndKeepsTheClickOnce() throws Exception {
        // Target 0 opens Target by class name. In actionParams, a "d" of "1" is expected to give
        // an int extra and a "d" of "3" a boolean. "ap" becomes parameterIndex, actionExtra's copy
        // goes to the clipboard, and journeyInfo is stored in preferences.
        receive(payload("nid", "601", "sid", "s6", "type", "1", "title", "Deal", "message", "Open it",
                "target", "0", "url", Target.class.getName(),
                "actionParams", "[{\"k\":\"count\",\"v\":\"3\",\"d\":\"1\",\"ap\":\"default\"},{\"k\":\"vip\",\"v\":\"true\",\"d\":\"3\"}]",
                "actionExtra", "{\"copy\":\"SAVE10\"}", "journeyInfo", "{\"journeyID\":\"7\",\"time\":\"2\"}"));
        Notification n = shown(601);
        send(n.contentIntent);
        Intent tap = nextActivity(TempActivity.class);
        // A tap only reaches TempActivity, and creating it is what opens the named activity and
        // records the click.
        Robolectric.buildActivity(TempActivity.class, tap).create();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = nextActivity(Target.class);
        assertEquals(3, opened.getIntExtra("count", 0));
        assertTrue(opened.getBooleanExtra("vip", false));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE).getString("nv_journeyInfo", "").contains("7"));
        assertNull("tapped away", find(601));
        Wait.until("clicks stat", () -> stats("clicks").length() == 1);
        assertEquals("601", stats("clicks").getJSONObject(0).getString("notificationID"));
        JSONObject info = WelmeTixApi.getInstance(app).getClickInfoCP();
        assertNotNull(info);
        assertEquals(Target.class.getName(), info.getString("ViewControllerToLoad"));
        assertEquals("default", info.getString("parameterIndex"));
        assertEquals(3, info.getJSONObject("Parameters").getInt("count"));
        // The click info is handed out once, so a second read returns null.
        assertNull("only once", WelmeTixApi.getInstance(app).getClickInfoCP());
    }

    @Test
    public void tapWithoutAnApValueStillKeepsTheClick() throws Exception {
        receive(payload("nid", "602", "type", "1", "title", "Deal", "message", "Open it", "target", "0",
                "url", Target.class.getName(), "actionParams", "[{\"k\":\"count\",\"v\":\"3\",\"d\":\"1\"}]"));
        send(shown(602).contentIntent);
        Robolectric.buildActivity(TempActivity.class, nextActivity(TempActivity.class)).create();
        JSONObject info = WelmeTixApi.getInstance(app).getClickInfoCP();
        assertNotNull(info);
        assertEquals(Target.class.getName(), info.getString("ViewControllerToLoad"));
        assertEquals(3, info.getJSONObject("Parameters").getInt("count"));
    }

    @Test
    // PushIntentService instrumented: its clock stands still, so one push's three PendingIntents share a time base
    @Config(instrumentedPackages = "com.welmetix.welmetix.push.PushIntentService")
    public void tapsThroughOpenUrlServiceOpenBrowserStoreShareAndDialer() throws Exception {
        receive(payload("nid", "611", "type", "1", "title", "Go", "message", "Pick one",
                "target", "1", "url", "https://app.example/page",
                "btnTitleOne", "Get app", "btnTargetOne", "2", "btnUrlOne", "com.example.other",
                "btnTitleTwo", "Call", "btnTargetTwo", "4", "btnUrlTwo", "5550101"));
        // Advancing the clock a second separates the second push's time base from the first push's
        // three intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        receive(payload("nid", "612", "type", "1", "title", "Tell", "message", "Share it",
                "target", "3", "url", "Look at this"));
        Notification first = shown(611);
        Notification second = shown(612);

        send(first.contentIntent);
        startOpenUrl();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/page", browser.getDataString());

        send(first.actions[0].actionIntent);
        startOpenUrl();
        // Target 2 turns a package name into a market details URL.
        assertEquals("market://details?id=com.example.other", shadowOf(app).getNextStartedActivity().getDataString());

        send(first.actions[1].actionIntent);
        startOpenUrl();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());

        send(second.contentIntent);
        startOpenUrl();
        // Target 3 shares the url text through a chooser, with the share intent inside
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));

        // The four taps are expected to give four click records and remove both notifications.
        Wait.until("clicks stats", () -> stats("clicks").length() == 4);
        assertNull(find(611));
        assertNull(find(612));
    }

    void startOpenUrl() {
        start(OpenUrlService.class, nextService(OpenUrlService.class));
    }

    @Test
    public void isPayloadFromNvPlatformOnlyForSourceOne() {
        WelmeTixApi api = WelmeTixApi.getInstance(app);
        // Only nv_source "1" counts. Both "0" and a missing key are rejected.
        assertTrue(api.isPayloadFromNvPlatform(new Intent().putExtra("nv_source", "1")));
        assertFalse(api.isPayloadFromNvPlatform(new Intent().putExtra("nv_source", "0")));
        assertFalse(api.isPayloadFromNvPlatform(new Intent().putExtra("title", "x")));
    }

    // ---- job 10 ----

    @Test
    public void autoStartOnAListedBrandShowsTheDialogAndOpensItsScreen() {
        // The brand is one the library lists, and the installed package holds the auto-start
        // screen the positive button is expected to open.
        ShadowBuild.setBrand("Xiaomi");
        PackageInfo security = new PackageInfo();
        security.packageName = "com.miui.securitycenter";
        shadowOf(app.getPackageManager()).installPackage(security);
        Activity host = Robolectric.buildActivity(Target.class).setup().get();
        WelmeTixApi.getInstance(app).setAutoStartPermission(host);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is started from the host activity, so it is read from that activity's queue
        // rather than the application's.
        Intent screen = shadowOf(host).getNextStartedActivity();
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), screen.getComponent());
    }
}
