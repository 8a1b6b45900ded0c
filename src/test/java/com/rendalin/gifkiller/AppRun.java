/*
 * Test helpers that run inside the Robolectric sandbox. They grant storage, pump the main looper
 * while waiting for work from other threads, and launch the next activity the app asked for.
 * waitFor and idleFor drive the looper, and follow builds the activity from the app's own intent.
 */
package com.rendalin.gifkiller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app as its host does: activities started from the intents the app sends, the main
 * looper idled while background work finishes.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Grants storage as a user does in the permission prompt. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass idles the main looper so callbacks posted by background threads run, then
        // checks the condition; a timeout returns false rather than throwing, so the test decides
        // what to assert.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void idleFor(long millis) {
        // Advances the looper's clock by the given time and runs whatever falls due, such as
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each start is followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + expected.getSimpleName() + ", got " + intent);
        }
        // Building from the app's own intent keeps its extras; setup then runs the activity
        // through create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
