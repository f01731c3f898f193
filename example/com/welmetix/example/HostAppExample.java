/*
 * Runs the library end to end inside one Robolectric test and prints what it produced. The
 * Application set in @Config starts the library. The test then calls several public API methods
 * and hands a push intent to getNV_FCMPayload. It drains the push work that the WorkQueue shadow
 * captured by calling PushIntentService.onHandleWork itself, then waits again. The order matters:
 * records, preference keys and posted notifications are read only after both waits, so the
 * requests the calls started have had time to land. Nothing is asserted; the output is for
 * reading.
 */
package com.welmetix.example;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

import com.welmetix.stub.StubBackend;
import com.welmetix.welmetix.HostApp;
import com.welmetix.welmetix.Wait;
import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.interfaces.NotificationCountInterface;
import com.welmetix.welmetix.push.PushIntentService;
import com.welmetix.welmetix.push.PushTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host-app example: under Robolectric, the stand-in back end starts, the host app's
 * Application (HostApp: brand meta-data, then WelmeTixApplication.register) starts the library,
 * and the example calls the public API, then prints what the back end recorded and what the
 * library stored and showed. Run with: mvn test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = PushTest.WorkQueue.class)
public class HostAppExample {
    @Test
    public void run() throws Exception {
        // Robolectric has already created HostApp at this point, so the library is registered
        // before getInstance is called.
        Application app = RuntimeEnvironment.getApplication();
        WelmeTixApi api = WelmeTixApi.getInstance(app);
        // on a first launch the library waits up to ten seconds for an install click id
        Wait.idle(12000);

        // Each call below adds records that the loop at the end prints by kind.
        api.event("purchase", new JSONObject().put("item", "shoes"), "49", "1");
        api.userIdentifier("user-7", new JSONObject().put("plan", "gold"));
        api.scheduleNotification("n-1", "tag", "2030-01-01 10:00:00", "Hello", "Scheduled", "https://example.org", "");
        api.stopPushNotification(true);
        api.getNotificationCount(new NotificationCountInterface() {
            @Override
            public void getCount(int count) {
                System.out.println("unread notifications: " + count);
            }
        });
        // The extras carry a push message's data as plain string keys, and the intent is then
        // passed to getNV_FCMPayload.
        Intent push = new Intent();
        push.putExtra("nv_source", "1");
        push.putExtra("type", "1");
        push.putExtra("nid", "8001");
        push.putExtra("title", "Welcome");
        push.putExtra("message", "Thanks for installing");
        push.putExtra("url", "https://example.org");
        push.putExtra("target", "1");
        api.getNV_FCMPayload(push);
        // the OS runs the enqueued work; Robolectric's JobScheduler keeps it for us to run
        Method work = PushIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        // onHandleWork is not public, so getDeclaredMethod plus setAccessible is needed to call
        // it.
        work.setAccessible(true);
        // Each queued intent runs on a newly created service instance, in the order it was
        // enqueued, until the list is empty.
        while (!PushTest.WorkQueue.work.isEmpty()) {
            work.invoke(Robolectric.buildService(PushIntentService.class).create().get(), PushTest.WorkQueue.work.remove(0));
        }
        // Lets the requests and notification work started by the push finish before anything is
        // printed.
        Wait.idle(8000);

        // Each string is a kind name passed to StubBackend.records.
        for (String kind : new String[] {"subscriptions", "settings", "clicks", "events", "users", "sessions", "schedules", "stop", "stats"}) {
            System.out.println("back end " + kind + ": " + StubBackend.records(kind));
        }
        // Only the stored keys are printed, not their values.
        System.out.println("library prefs: " + app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE).getAll().keySet());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists every notification posted through this manager during the test.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification posted: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
