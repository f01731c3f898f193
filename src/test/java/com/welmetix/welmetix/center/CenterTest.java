/*
 * Robolectric tests of the notification center against the stub inbox. They cover the unread
 * count, the rows of NotificationsListActivity, image loading and paging, taps and their
 * inbox_click stats, and swipe-to-delete. They also cover stale removals, the empty view, keeping
 * the cached list when a fetch fails, and the data listener. By default the stub serves five
 * items, 5005 down to 5001 in row order, and tests that need other data replace them with JSON
 * built by item. The very tall screen qualifier lets all rows be laid out, so each row's view
 * holder can be found by position.
 */
package com.welmetix.welmetix.center;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmetix.stub.StubBackend;
import com.welmetix.welmetix.HostApp;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.Wait;
import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.utils.ResourceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h3000dp")
public class CenterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);

    /**
     * Without clearing these, a static callback would carry the previous test's activity and task
     * into the next test.
     */
    @After
    public void reset() {
        // the screen and the data task keep their fetch callbacks in static fields
        NotificationsListActivity.centerInterface = null;
        NotificationCenterTask.callback = null;
    }

    private int count() {
        // -1 marks that no answer has come yet; any count of 0 or more ends the wait.
        final AtomicInteger count = new AtomicInteger(-1);
        WelmeTixApi.getInstance(app).getNotificationCount(count::set);
        Wait.until("count", () -> count.get() >= 0);
        return count.get();
    }

    /** showNotifications(dismiss), then the activity the OS starts from that intent, once its list is there. */
    private NotificationsListActivity open(int dismiss) {
        WelmeTixApi.getInstance(app).showNotifications(dismiss);
        // getNextStartedActivity removes the intent it returns, so each call to open checks the
        // intent from its own showNotifications.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationsListActivity.class.getName(), started.getComponent().getClassName());
        NotificationsListActivity activity = Robolectric.buildActivity(NotificationsListActivity.class, started).setup().get();
        // The list is ready once the progress dialog is gone, whether it was never created or has
        // been dismissed.
        Wait.until("list or empty view", () -> activity.progressDialog == null || !activity.progressDialog.isShowing());
        return activity;
    }

    private static RecyclerView list(NotificationsListActivity activity) {
        return activity.findViewById(R.id.nv_recycler_view);
    }

    private static View row(NotificationsListActivity activity, int position) {
        // Rows that are not laid out have no holder; the assertion then fails with the row's
        // position instead of a NullPointerException.
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String minutesAgo(int minutes) {
        // The pattern has no zone, so the text is in the JVM's default zone; multiplying by 60000L
        // keeps the arithmetic in long. E.g. minutesAgo(60) is the local time one hour before now.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    private static JSONArray inboxClicks() throws Exception {
        JSONArray clicks = new JSONArray();
        // Stats of every other type are skipped, so click counts are unaffected by other
        // statistics the library sends.
        JSONArray stats = StubBackend.records("stats");
        for (int i = 0; i < stats.length(); i++) {
            if ("inbox_click".equals(stats.getJSONObject(i).optString("type"))) {
                clicks.put(stats.getJSONObject(i));
            }
        }
        return clicks;
    }

    /**
     * One inbox item of the given type, sent minutesAgo, with a "crousel" entry for each image name
     * (null: an image the back end does not have) and its own target.
     */
    private static String item(String nid, String type, int minutesAgo, String... images) {
        String entries = "";
        for (int i = 0; i < images.length; i++) {
            // A null name becomes an image path the stub does not serve, so that entry's download
            // fails.
            String image = images[i] == null ? "https://push.welmetix.com/missing/" + nid + "-" + i + ".png" : "https://push.welmetix.com/images/" + images[i];
            // Each entry's target ends in the nid and its index, so a tap shows which image was on
            // screen; e.g. item 6101's second image targets 6101/1.
            entries += (i == 0 ? "" : ",") + "{\"d\":\"" + image + "\",\"k\":\"1\",\"v\":\"https://app.example/" + nid + "/" + i + "\"}";
        }
        // Values are inserted without escaping, so callers pass plain ids and type numbers.
        return "{\"nid\":\"" + nid + "\",\"type\":\"" + type + "\",\"sent_minutes_ago\":" + minutesAgo + ",\"title\":\"T" + nid + "\",\"message\":\"M\","
                + "\"icon\":\"https://push.welmetix.com/images/logo.png\",\"target\":\"1\",\"url\":\"https://app.example/" + nid + "\",\"actionParams\":[],\"crousel\":[" + entries + "]}";
    }

    private static Bitmap shown(View row) {
        // Reads the bitmap the rich image view shows; the cast requires that view to hold a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.nv_row_richIV)).getDrawable()).getBitmap();
    }

    // ---- job 11 ----

    @Test
    public void countReportsTheUnreadItems() {
        // All five default items are unread at the start of a test.
        assertEquals(5, count());
    }

    // ---- job 12 ----

    @Test
    public void showNotificationsListsEachItem() {
        NotificationsListActivity activity = open(0);
        // Row 0 is the newest item, with a coupon and a next button; row 3 has a summary, two
        // buttons and a rich image.
        assertEquals(5, list(activity).getAdapter().getItemCount());
        View newest = row(activity, 0);
        assertEquals("Picked for you", ((TextView) newest.findViewById(R.id.nv_row_titleTV)).getText().toString());
        assertEquals("Based on your last visit.", ((TextView) newest.findViewById(R.id.nv_row_msgTV)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.nv_row_couponTV).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.nv_nextBtn).getVisibility());
        View rich = row(activity, 3);
        assertEquals("Tap to browse", ((TextView) rich.findViewById(R.id.nv_row_summaryTV)).getText().toString());
        assertEquals("Share", ((TextView) rich.findViewById(R.id.nv_row_abTV2)).getText().toString());
        assertEquals(View.VISIBLE, rich.findViewById(R.id.nv_row_richIV).getVisibility());
    }

    @Test
    public void rowsLoadTheirImagesAndPageThroughThem() throws Exception {
        NotificationsListActivity activity = open(0);
        final List<NotificationsListDetails> items = WelmeTixCore.notificationLists;
        // Each default item fills a different field: a carousel, a GIF, a slider, a big image and
        // an icon only, in row order.
        Wait.until("images", () -> items.get(0).carouselBitmaps != null && items.get(1).gifAnimation != null
                && items.get(2).sliderBitmaps != null && items.get(3).bigImage != null && items.get(4).iconBitmap != null);
        assertEquals(2, items.get(0).carouselBitmaps.size());
        assertEquals(3, items.get(1).gifAnimation.getNumberOfFrames());
        assertEquals(3, items.get(2).sliderBitmaps.size());

        View carousel = row(activity, 0);
        ImageView image = carousel.findViewById(R.id.nv_row_richIV);
        // One next tap moves the carousel to index 1, and tapping the image opens that entry's
        // target, not the first one's.
        carousel.findViewById(R.id.nv_nextBtn).performClick();
        assertSame(items.get(0).carouselBitmaps.get(1), ((BitmapDrawable) image.getDrawable()).getBitmap());
        image.performClick();
        assertEquals("https://app.example/picks/2", shadowOf(app).getNextStartedActivity().getDataString());

        View gif = row(activity, 1);
        // The GIF runs once bound; a tap pauses it and shows the thumbnail in its place.
        assertTrue(items.get(1).gifAnimation.isRunning());
        gif.findViewById(R.id.nv_gifIv).performClick();
        assertFalse(items.get(1).gifAnimation.isRunning());
        assertEquals(View.VISIBLE, gif.findViewById(R.id.nv_thumbnail).getVisibility());
        // Exactly one inbox_click is expected from the taps in this test.
        Wait.until("inbox_click stat", () -> inboxClicks().length() == 1);
    }

    @Test
    public void eachRowPagesItsOwnImages() {
        // Types 6 and 3 load carousel and slider images respectively, as the fields awaited below
        // show.
        StubBackend.set("notifications", "[" + item("6001", "6", 10, "a.png", "b.png", "c.png") + "," + item("6002", "6", 20, "d.png", "e.png")
                + "," + item("6003", "3", 30, "f.png", "g.png", "h.png") + "," + item("6004", "3", 40, "i.png", "j.png") + "]");
        open(0);
        final List<NotificationsListDetails> items = WelmeTixCore.notificationLists;
        Wait.until("images", () -> items.get(0).carouselBitmaps != null && items.get(1).carouselBitmaps != null
                && items.get(2).sliderBitmaps != null && items.get(3).sliderBitmaps != null);
        // opened again, the rows page the images they already have
        NotificationsListActivity activity = open(0);
        // Two next taps on row 0 leave it on index 2 and one on row 1 leaves it on index 1; rows 2
        // and 3 page the same way with their second button. Each row keeps its own index, which
        // the four assertions check.
        row(activity, 0).findViewById(R.id.nv_nextBtn).performClick();
        row(activity, 0).findViewById(R.id.nv_nextBtn).performClick();
        row(activity, 1).findViewById(R.id.nv_nextBtn).performClick();
        row(activity, 2).findViewById(R.id.nv_row_btnLL2).performClick();
        row(activity, 2).findViewById(R.id.nv_row_btnLL2).performClick();
        row(activity, 3).findViewById(R.id.nv_row_btnLL2).performClick();
        assertSame(items.get(0).carouselBitmaps.get(2), shown(row(activity, 0)));
        assertSame(items.get(1).carouselBitmaps.get(1), shown(row(activity, 1)));
        assertSame(items.get(2).sliderBitmaps.get(2), shown(row(activity, 2)));
        assertSame(items.get(3).sliderBitmaps.get(1), shown(row(activity, 3)));
    }

    @Test
    public void anImageThatFailsLeavesTheOthersTheirOwnTargets() {
        // The first image of both items fails, so each keeps only the images that loaded.
        StubBackend.set("notifications", "[" + item("6101", "6", 10, null, "a.png", "b.png") + "," + item("6102", "3", 20, null, "c.png") + "]");
        NotificationsListActivity activity = open(0);
        final List<NotificationsListDetails> items = WelmeTixCore.notificationLists;
        Wait.until("images", () -> items.get(0).carouselBitmaps != null && items.get(1).sliderBitmaps != null);
        assertEquals(2, items.get(0).carouselBitmaps.size());
        // On the first screen and on a reopened one, a tap on the shown image must open index 1's
        // target, not the failed image's index 0 target.
        for (NotificationsListActivity screen : new NotificationsListActivity[]{activity, open(0)}) {
            row(screen, 0).findViewById(R.id.nv_row_richIV).performClick();
            assertEquals("https://app.example/6101/1", shadowOf(app).getNextStartedActivity().getDataString());
            row(screen, 1).findViewById(R.id.nv_row_richIV).performClick();
            assertEquals("https://app.example/6102/1", shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void aGifWhoseFramesAllFailShowsNoEmptyAnimation() {
        // Type 5 is a GIF item, and both of its frames fail to load.
        StubBackend.set("notifications", "[" + item("6201", "5", 10, null, null) + "]");
        NotificationsListActivity activity = open(0);
        final View gif = row(activity, 0).findViewById(R.id.nv_gifIv);
        // Either outcome ends the wait, so a wrong result fails on the asserts below rather than
        // on a timeout.
        Wait.until("gif task", () -> WelmeTixCore.notificationLists.get(0).gifAnimation != null || gif.getVisibility() != View.VISIBLE);
        assertNull(WelmeTixCore.notificationLists.get(0).gifAnimation);
        assertEquals(View.INVISIBLE, gif.getVisibility());
    }

    @Test
    public void rowAndButtonTapsActOnTheirTargetsAndSendStats() throws Exception {
        NotificationsListActivity activity = open(0);
        // Tapping the whole of row 4 (5001) opens its URL with ACTION_VIEW; this is recorded as
        // click type 0.
        row(activity, 4).findViewById(R.id.row_mainLayout).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/orders/1042", browser.getDataString());

        // The second button on row 3 (5002) shares through a chooser, and on row 1 (5004) it
        // dials; both record click type 2.
        row(activity, 3).findViewById(R.id.nv_row_btnLL2).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        row(activity, 1).findViewById(R.id.nv_row_btnLL2).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // The coupon tap copies the code and shows a toast; 5005 is not among the clicks expected
        // below.
        row(activity, 0).findViewById(R.id.nv_row_couponTV).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PICK10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.coupon_code_copied), ShadowToast.getTextOfLatestToast());

        Wait.until("inbox_click stats", () -> inboxClicks().length() == 3);
        JSONArray clicks = inboxClicks();
        String seen = "";
        for (int i = 0; i < clicks.length(); i++) {
            seen += clicks.getJSONObject(i).getString("notificationID") + ":" + clicks.getJSONObject(i).getString("clickType") + " ";
        }
        assertTrue(seen, seen.contains("5001:0") && seen.contains("5002:2") && seen.contains("5004:2"));
        // With dismiss 0, the list stays open after every action.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void swipingLeftDeletesARowForGood() throws Exception {
        NotificationsListActivity activity = open(0);
        RecyclerView list = list(activity);
        View target = row(activity, 4);
        // Swipe, then tap the Delete button revealed under row 4.
        swipeLeft(list, target);
        tapDelete(list, target);
        assertEquals(4, list.getAdapter().getItemCount());

        // Forces the next open to fetch again; the reopened list still has four rows, so the
        // deletion survives a fresh fetch, and the stub has seen exactly two fetches.
        prefs.edit().putBoolean("hitNotificationsApi", true).apply();
        NotificationsListActivity again = open(0);
        assertEquals(4, list(again).getAdapter().getItemCount());
        assertEquals(2, StubBackend.records("notifications").length());
    }

    @Test
    public void aFailedFetchKeepsTheCachedList() {
        open(0);
        StubBackend.set("notifications", "{}"); // the inbox cannot read its items: it answers 500
        prefs.edit().putBoolean("hitNotificationsApi", true).apply();
        NotificationsListActivity again = open(0);
        // The second fetch was made and failed, yet the list still shows the five cached items and
        // their cache file remains.
        assertEquals(2, StubBackend.records("notifications").length());
        assertEquals(5, list(again).getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), "nv_push_notifications.txt").exists());
    }

    @Test
    public void rgbaColoursParseWhereTheDecimalSeparatorIsAComma() {
        Locale local = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // Under the German locale, the decimal comma must not break parsing of "0.5". The
            // alpha comes first and is scaled to 255: 0.5 × 255 = 127.5, kept as 127.
            assertArrayEquals(new int[]{127, 10, 20, 30}, ResourceHelper.getInstance(app).parseRgbaColor("rgba(10,20,30,0.5)"));
        } finally {
            Locale.setDefault(local);
        }
    }

    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // The touch starts 10 px inside the right edge and moves left in ten 10 ms steps of a
        // tenth of the row width, ending one full width to the left.
        float x = row.getRight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f, y, 0));
        }
        // a frame: the helper builds the row's buttons as it draws the swiped row
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - row.getWidth(), y, 0));
        // Advances the main looper's clock two seconds, so work posted with a delay by the swipe
        // runs before the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // the frame after the swipe places the Delete button under the row
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void tapDelete(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // Taps 20 px inside the right edge of the swiped row, where the Delete button is expected
        // to lie.
        float x = row.getRight() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void aStaleRemovalIsDroppedAndTheNextStillHidesItsRow() throws Exception {
        // 5001 was sent again after its removal; 5002 was removed after it was sent
        JSONArray removed = new JSONArray()
                .put(new JSONObject().put("nv_stored_nid", "5001").put("nv_stored_time", minutesAgo(400)))
                .put(new JSONObject().put("nv_stored_nid", "5002").put("nv_stored_time", minutesAgo(1)));
        // The stored times are minutesAgo strings, in the default zone like the format the removal
        // list uses here.
        prefs.edit().putString("nv_removed_notifications", removed.toString()).apply();
        NotificationsListActivity activity = open(0);
        // 5002 stays hidden, so 5001 moves up from position 4 to position 3.
        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals("5001", ((NotificationListAdapter.NotificationViewHolder) list(activity).findViewHolderForAdapterPosition(3)).notification.notificationId);
        JSONArray kept = new JSONArray(prefs.getString("nv_removed_notifications", null));
        // The dropped removal for 5001 is also deleted from the stored list, leaving only 5002.
        assertEquals(1, kept.length());
        assertEquals("5002", kept.getJSONObject(0).getString("nv_stored_nid"));
    }

    @Test
    public void noItemsShowTheEmptyViewAndNoData() throws Exception {
        StubBackend.set("notifications", "[]");
        NotificationsListActivity activity = open(0);
        // With no items there is no RecyclerView at all; an empty message is shown instead.
        assertNull(list(activity));
        assertTrue(hasText(activity.getWindow().getDecorView(), "No New Notifications!"));
        final AtomicReference<JSONArray> data = new AtomicReference<>();
        WelmeTixApi.getInstance(app).getNotificationDataListener(data::set, 0);
        Wait.until("data", () -> data.get() != null);
        // The listener gets a single "No Notification" marker rather than an empty array.
        assertEquals("[\"No Notification\"]", data.get().toString());
    }

    private static boolean hasText(View view, String text) {
        // A depth-first search of the whole view tree for a TextView with exactly this text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void dismissOneClosesTheListAfterAnAction() {
        // With dismiss 1, an action button finishes the list; with dismiss 0, the same tap leaves
        // it open. Both taps add an inbox_click.
        NotificationsListActivity activity = open(1);
        row(activity, 3).findViewById(R.id.nv_row_btnLL1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        Wait.until("inbox_click stat", () -> inboxClicks().length() == 1);

        NotificationsListActivity stays = open(0);
        row(stays, 3).findViewById(R.id.nv_row_btnLL1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(stays.isFinishing());
        Wait.until("inbox_click stat", () -> inboxClicks().length() == 2);
    }

    @Test
    public void openingTheListMarksEverythingRead() {
        // Opening the list resets the read time, so the next count is 0.
        open(0);
        assertEquals(0, count());
    }

    // ---- job 13 ----

    @Test
    public void listenerGetsTheItems() throws Exception {
        final AtomicReference<JSONArray> data = new AtomicReference<>();
        // The second argument 0 is passed as it stands; the listener receives the items as a JSON
        // array.
        WelmeTixApi.getInstance(app).getNotificationDataListener(data::set, 0);
        Wait.until("data", () -> data.get() != null);
        assertEquals(5, data.get().length());
        JSONObject carousel = data.get().getJSONObject(0);
        assertEquals("5005", carousel.getString("notificationID"));
        // The data uses the keys notificationID, crousel, image_target_val and btnTitleTwo;
        // renaming them would break callers of the listener.
        assertEquals("https://app.example/picks/2", carousel.getJSONArray("crousel").getJSONObject(1).getString("image_target_val"));
        assertEquals("Share", data.get().getJSONObject(3).getString("btnTitleTwo"));
    }

    // ---- rules ----

    @Test
    public void onlyItemsSentAfterTheLastOpenCount() {
        // The count depends on the read reset time, so moving it back changes which items count as
        // unread.
        prefs.edit().putString("nv_ReadPushResetTime", minutesAgo(60)).apply();
        assertEquals(2, count());            // from the back end: sent 30 and 5 minutes ago
        prefs.edit().putString("nv_ReadPushResetTime", minutesAgo(200)).apply();
        assertEquals(4, count());            // counted locally from the list just fetched
        // Both counts come from a single notifications request, so the second count is answered
        // from the list the first one fetched.
        assertEquals(1, StubBackend.records("notifications").length());
    }

    @Test
    public void reopeningShowsTheListOnce() {
        open(0);
        // Reopening must not add a second list to rootLayout.
        assertEquals(1, lists(open(0)));
        // with a cached list, a fetch on opening shows only the fetched list
        prefs.edit().putBoolean("hitNotificationsApi", true).apply();
        NotificationsListActivity fetched = open(0);
        Wait.until("fetch", () -> StubBackend.records("notifications").length() == 2);
        // Gives a late fetch result time to add a duplicate list before the lists are counted.
        Wait.idle(1000);
        assertEquals(1, lists(fetched));
    }

    private static int lists(NotificationsListActivity activity) {
        int lists = 0;
        // Counts the direct children of rootLayout that contain the recycler view, so a list added
        // twice counts as 2.
        ViewGroup root = activity.rootLayout;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).findViewById(R.id.nv_recycler_view) != null) {
                lists++;
            }
        }
        return lists;
    }
}
