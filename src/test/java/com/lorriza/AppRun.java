package com.lorriza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lorriza.serverdata.UserProfile;
import com.lorriza.ui.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.elronor.wds.SplashActivity;

/**
 * Test helper: starts the app as its launcher does, and runs the main looper while the app's
 * background threads work.
 */
public class AppRun {

    /** Runs the main looper (with its clock) until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the app started, passing over the system's permission prompts. */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** Runs the main looper and its clock for the given time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The splash screen, then after its second the WebViewActivity that it opens. As in a new
     * process, the app's static state starts afresh.
     */
    public static ActivityController<WebViewActivity> start() {
        try {
            Field profile = UserProfile.class.getDeclaredField("s_userProfile");
            profile.setAccessible(true);
            profile.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, next).setup();
    }
}
