package com.lorriza.serverdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;

import com.lorriza.AppRun;
import com.lorriza.RunningApp;
import com.lorriza.Backend;
import com.lorriza.R;
import com.lorriza.serverlessactions.PlayedVehicle;
import com.lorriza.utils.MyPreferences;
import com.lorriza.utils.ServerLessResponseDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import standin.backend.BackendStandIn;

/** Vehicle reports that could not be sent are kept and sent again when the app is online. */
@RunWith(RobolectricTestRunner.class)
public class QueuedReportsTest extends RunningApp {

    @Before
    public void start() throws Exception {
        AppRun.logInAndSync(activity);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Counts the queued rows through a fresh readable handle opened with the app's cipher string.
     * The cursor and handle are closed on every call, even if the query throws, since idleUntil
     * may poll this many times.
     */
    private int storedReports() {
        net.sqlcipher.database.SQLiteDatabase readable = db.getReadableDatabase(activity.getString(R.string.cypher));
        try (Cursor cursor = readable.rawQuery("SELECT COUNT(*) FROM Tbl_Cached_Api_Calls", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            readable.close();
        }
    }

    /**
     * Runs one offline action. The button with the same id is clicked first on the booking details
     * screen, which opens the action screen, and then on that screen. A played vehicle holding
     * booking 501's first code for the current period then answers. The method returns once the
     * action screen has closed.
     */
    private void offlineAction(int buttonId, String fragmentTag) {
        activity.getSupportFragmentManager().findFragmentByTag("BookingDetailsFragment").getView().findViewById(buttonId).performClick();
        AppRun.idleFor(100);
        activity.getSupportFragmentManager().findFragmentByTag(fragmentTag).getView().findViewById(buttonId).performClick();
        String tan = "BK-501-tan-0";
        // The period counts whole 1800-second steps since the epoch, so 3600 s gives 2; the
        // vehicle's code must be the one for this period.
        new PlayedVehicle(tan.getBytes(), (int) (System.currentTimeMillis() / 1000 / 1800)).appear("810000501");
        assertTrue(AppRun.resultDialogText().startsWith("The vehicle was"));
        AppRun.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(fragmentTag) == null);
    }

    @Test
    public void twoOfflineActionsAreKeptAndDeliveredInOrderOnceOnline() throws Exception {
        // With the back end stopped and the app offline, the details screen for booking 501 is
        // built from stored data.
        backend.stop();
        AppRun.setOnline(false);
        activity.loadHomeFragment();
        activity.loadOfflineBookingFragment(501);
        AppRun.idleFor(100);
        offlineAction(R.id.btn_unlock, "UnlockVehicleFragment");
        // Each offline action leaves one queued row, and waiting for the count keeps the second
        // action from starting before the first is stored.
        AppRun.idleUntil(() -> storedReports() == 1);
        // Real time must pass here, because the BLE tests show that a second start within three
        // seconds of the first is dropped.
        Thread.sleep(3000);
        offlineAction(R.id.btn_lock_intermediate, "LockIntermediateFragment");
        AppRun.idleUntil(() -> storedReports() == 2);

        backend = Backend.start();
        AppRun.setOnline(true);
        // Waits for delivery and for removal from the queue together. The asserts then require
        // storage order, with the unlock before the partial lock.
        AppRun.idleUntil(() -> backend.reports.size() == 2 && storedReports() == 0);
        assertEquals("VTS/UnLockVehicle", backend.reports.get(0).getString("action"));
        assertEquals("VTS/PartialLockVehicle", backend.reports.get(1).getString("action"));
    }

    /** Reports made while the back end cannot be reached. */
    private void storeUnlockReports(int count) throws Exception {
        backend.stop();
        for (int i = 0; i < count; i++) {
            CountDownLatch sent = new CountDownLatch(1);
            // Each report gets its own minute in the timestamp. The loop waits on the latch before
            // it sends the next request, so each pass adds one row.
            UnLockVehicle.sendUnlockVehicleRequest(activity, 501, "2026-12-17T10:0" + i + ":00", sent);
            AppRun.idleUntil(() -> sent.getCount() == 0);
        }
        assertEquals(count, storedReports());
    }

    @Test
    public void logoutWaitsUntilTheQueuedReportsAreSentBeforeItClearsTheData() throws Exception {
        // Three rows are stored while the back end is down, and logout starts only after the back
        // end is running again.
        storeUnlockReports(3);
        backend = Backend.start();
        page("logout://success");
        // The sender is under way once the first report arrives; the main looper has not run yet.
        long end = System.currentTimeMillis() + 10000;
        while (backend.reports.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Logout may finish only after the sender has emptied the queue, so all three reports must
        // have arrived and the bookings are cleared after that.
        AppRun.idleUntil(() -> !new MyPreferences(activity).isLoggedIn());
        assertEquals(3, backend.reports.size());
        assertEquals(0, storedReports());
        assertTrue(db.getAllBookingInfo().isEmpty());
    }

    @Test
    public void twoScreensWaitingForTheSameSendBothGoOnWhenItEnds() throws Exception {
        storeUnlockReports(1);
        // Backend.hold gives a socket that accepts the sender's request but leaves it unanswered
        // until answerSuccess, which keeps the send in progress.
        try (ServerSocket heldBackend = Backend.hold()) {
            CachedApiCall.sendCachedApiCallsOnBackgroundThread();
            try (Socket request = heldBackend.accept()) {
                AtomicInteger ran = new AtomicInteger();
                // The first caller arrives during the send and gets the waiting dialog, and the
                // second arrives while that dialog shows. After the answer each callback runs
                // once, so ran reaches 2 and the dialog closes.
                CachedApiCall.doActionOnUiThreadAfterCheckingIfCachedApiCallsHaveBeenSent(ran::incrementAndGet, 0);
                AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ServerLessResponseDialog
                        && ShadowDialog.getLatestDialog().isShowing());
                CachedApiCall.doActionOnUiThreadAfterCheckingIfCachedApiCallsHaveBeenSent(ran::incrementAndGet, 0);
                Backend.answerSuccess(request);
                AppRun.idleUntil(() -> ran.get() == 2 && !ShadowDialog.getLatestDialog().isShowing());
            }
        }
        assertEquals(0, storedReports());
    }

    @Test
    public void aReportThatKeepsFailingIsCountedAndKept() throws Exception {
        storeUnlockReports(1);
        CachedApiCall.sendCachedApiCallsOnBackgroundThread();
        // storeUnlockReports left the back end stopped, so the send fails; the row stays and its
        // attempt count rises to 1.
        AppRun.idleUntil(() -> db.getOldestCachedApiCall().get_attemptedCount() == 1);
        assertEquals(1, storedReports());
    }

    @Test
    public void aServerErrorDropsTheReport() throws Exception {
        storeUnlockReports(1);
        JSONObject data = new JSONObject(BackendStandIn.defaultData());
        // The first booking is 501, the booking the stored report is for. Without it the back end
        // answers with an error, and the report is dropped without a logout.
        data.getJSONArray("bookings").remove(0);
        backend = Backend.start(data.toString());
        CachedApiCall.sendCachedApiCallsOnBackgroundThread();
        AppRun.idleUntil(() -> storedReports() == 0);
        assertTrue(backend.reports.isEmpty());
        assertTrue(new MyPreferences(activity).isLoggedIn());
    }

    @Test
    public void anUnauthorizedAnswerLogsOut() throws Exception {
        storeUnlockReports(1);
        backend = Backend.start();
        // An expired token makes the back end refuse the report as unauthorized, which logs out
        // and clears the stored bookings.
        new MyPreferences(activity).setAccessToken("expired");
        CachedApiCall.sendCachedApiCallsOnBackgroundThread();
        AppRun.idleUntil(() -> !new MyPreferences(activity).isLoggedIn());
        assertFalse(db.getAllBookingInfo().size() > 0);
    }
}
