/*
 * Checks the app's start under Robolectric with the main looper driven by hand. The first test
 * follows the splash's started intent into WebViewActivity, then checks the loaded loader page and
 * the pending jobs. The second test checks that pressing back on the splash stops that start.
 */
package nl.elronor.wds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lorriza.AppRun;
import com.lorriza.R;
import com.lorriza.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensWebViewActivityWhichSchedulesJobsAndLoadsTheLoader() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(splash.get().findViewById(android.R.id.content).isShown());

        // The splash's start of the next activity must happen within this one second of looper
        // time; if it happens later, next is null and the following line fails with a
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The activity is built from the very intent the splash started, so whatever extras that
        // intent carries reach it.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        AppRun.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("https://mobile.host.example/loader.html", shadowOf(webView).getLastLoadedUrl());

        Set<Integer> jobs = new HashSet<>();
        for (JobInfo job : ((JobScheduler) web.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            jobs.add(job.getId());
        }
        // Only jobs 12 and 14 are required; other pending job ids do not fail the test.
        assertTrue(jobs.contains(12) && jobs.contains(14));
    }

    @Test
    public void backOnTheSplashCancelsTheStart() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The same one second of looper time as in the first test passes, and yet no activity may
        // have been started.
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }
}
