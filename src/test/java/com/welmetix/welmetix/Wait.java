/*
 * Polling helpers for tests whose library work runs on background threads and posts back to the
 * main looper. Each round first drains the main looper, then checks the condition or sleeps 50 ms.
 * until fails after 20 seconds with the description, and wraps any exception from the condition in
 * an AssertionError carrying it. idle only spends the given time.
 */
package com.welmetix.welmetix;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until the library's background work makes a condition true. */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, Callable<Boolean> condition) {
        // 20_000_000_000 ns is 20 seconds; nanoTime is used because it is not moved by wall-clock
        // changes.
        long end = System.nanoTime() + 20_000_000_000L;
        try {
            while (System.nanoTime() < end) {
                // Draining the looper before the check lets main-thread callbacks from background
                // tasks store their results first.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // This also catches failures thrown by the condition itself, such as a JSONException
            // while reading stub records.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, so that work that should not happen has time to show. */
    public static void idle(long millis) {
        // Wall-clock based; e.g. idle(1000) runs about twenty rounds of idling and a 50 ms sleep.
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
