/*
 * Drives booking synchronisation end to end against the test back end. Logging in through the page
 * bridge, later page loads and the scheduled jobs each fill or prune the local database, and a
 * refused token or a page logout clears the login. Each test waits with AppRun.idleUntil on
 * database or preference state, because the fetches run on background threads while the main
 * looper is stepped.
 */
package com.lorriza.serverdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorriza.AppRun;
import com.lorriza.RunningApp;
import com.lorriza.Backend;
import com.lorriza.R;
import com.lorriza.utils.MyPreferences;

import com.lorriza.services.BookingJobService;
import com.lorriza.services.TanCodeRefreshJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class BookingSyncTest extends RunningApp {

    private MyPreferences pref;

    @Before
    public void preferences() {
        // Built after the base setup, whose activity it needs; JUnit runs the superclass @Before
        // first.
        pref = new MyPreferences(activity);
    }

    @Test
    public void loggingInThroughTheBridgeSyncsBookingsGroupsTanCodesAndHelpDesk() {
        AppRun.logIn(activity, "token-driver-1");
        assertEquals("token-driver-1", UserProfile.getSingletonInstance().AccessToken);
        assertEquals("DRV-1", pref.getPersonId());
        // Login only queues the sync service; running it plays the system's part, and without it
        // nothing is fetched.
        AppRun.runStartedServices();

        // The default data gives two bookings: 501 with four codes and 502 with one, each with two
        // contract-type groups. The help number arrives separately, so the test waits for it too.
        AppRun.idleUntil(() -> db.getAllBookingInfo().size() == 2
                && db.getTanCodeCount(501) == 4 && db.getTanCodeCount(502) == 1
                && db.getAllContractTypeGroup(501).size() == 2 && db.getAllContractTypeGroup(502).size() == 2
                && !pref.getHelpNumber().isEmpty());
        assertEquals("+31201234567", pref.getHelpNumber());
        assertEquals("35693810000501", db.getIMEIFromBookingId(501));
        assertEquals(1, db.getServerlessActionSupportValue(502));
        assertEquals("AB-123-C", db.getBookingInfo(501).get_licenseTag());
    }

    @Test
    public void bookingsTheServerNoLongerListsAreDeletedAndZeroRecordsClearAll() throws Exception {
        AppRun.logInAndSync(activity);
        backend.stop();
        JSONObject data = new JSONObject(BackendStandIn.defaultData());
        // Drops the second listed booking, 502, so the next sync sees only one booking.
        data.getJSONArray("bookings").remove(1);
        backend = Backend.start(data.toString());
        WebView webView = activity.findViewById(R.id.webView);
        // A finished load of the booking overview page starts a new sync against the restarted
        // back end.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://mobile.host.example/#/booking/booking-overview");
        AppRun.runStartedServices();
        // The sync deletes on a background task, the booking row before its codes.
        AppRun.idleUntil(() -> db.getAllBookingInfo().size() == 1 && db.getTanCodeCount(502) == 0);
        assertEquals(-1, db.getBookingidFromHashid("BK-502"));
        assertEquals(4, db.getTanCodeCount(501));

        backend.stop();
        // An empty list is the zero-records case: every booking, code and group must go.
        backend = Backend.start(data.put("bookings", new JSONArray()).toString());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://mobile.host.example/#/booking/booking-overview");
        AppRun.runStartedServices();
        AppRun.idleUntil(() -> db.getAllBookingInfo().isEmpty() && db.getTanCodeCount(501) == 0);
        assertTrue(db.getAllContractTypeGroup(501).isEmpty());
    }

    @Test
    public void logoutFromThePageClearsTheNativeData() {
        AppRun.logInAndSync(activity);
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "logout://success");
        AppRun.idleUntil(() -> !pref.isLoggedIn());
        assertTrue(db.getAllBookingInfo().isEmpty());
        assertEquals(0, db.getTanCodeCount(501));
        assertEquals("", pref.getHelpNumber());
    }

    @Test
    public void theScheduledJobsSyncBookingsAndTanCodesInAProcessStartedWithoutThePage() {
        AppRun.logInAndSync(activity);
        AppRun.freshProcess();
        // Emptied after the fresh process, so the job's fetch, not the earlier login sync, has to
        // refill them.
        db.deleteTanInfo();
        db.deleteBookingInfoTable();
        Robolectric.buildService(BookingJobService.class).create().get().onStartJob(null);
        AppRun.idleUntil(() -> db.getAllBookingInfo().size() == 2);
        db.deleteTanInfo();
        Robolectric.buildService(TanCodeRefreshJobService.class).create().get().onStartJob(null);
        // Booking 502 now has two codes, not the one stored at login, so this count shows that the
        // refresh wrote them.
        AppRun.idleUntil(() -> db.getTanCodeCount(501) == 4 && db.getTanCodeCount(502) == 2);
        // A later run reuses the request queue and its threads.
        long dispatchers = volleyDispatchers();
        db.deleteTanInfo();
        Robolectric.buildService(TanCodeRefreshJobService.class).create().get().onStartJob(null);
        AppRun.idleUntil(() -> db.getTanCodeCount(501) == 4 && db.getTanCodeCount(502) == 2);
        assertEquals(dispatchers, volleyDispatchers());
    }

    private static long volleyDispatchers() {
        // Counts the live Volley network dispatcher threads across the JVM; an unchanged count
        // means no new queue was started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void aTanCodeRefreshThatTheBackEndRefusesLogsOut() {
        AppRun.logInAndSync(activity);
        // An access token the back end refuses, so the refresh job's request fails with an auth
        // error.
        pref.setAccessToken("expired");
        Robolectric.buildService(TanCodeRefreshJobService.class).create().get().onStartJob(null);
        AppRun.idleUntil(() -> !pref.isLoggedIn());
    }

    @Test
    public void aWrongTokenLogsOut() {
        AppRun.logIn(activity, "not-a-token");
        // The login flag is set before any request checks the token; the logout comes only after
        // the started services try it.
        assertTrue(pref.isLoggedIn());
        AppRun.runStartedServices();
        AppRun.idleUntil(() -> !pref.isLoggedIn());
        assertEquals("", pref.getAccessToken());
        assertEquals(UserProfile.ServerState.IsNotLoggedIn, UserProfile.getSingletonInstance().State);
    }
}
