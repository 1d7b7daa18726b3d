package com.lorriza.serverlessactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lorriza.AppRun;
import com.lorriza.RunningApp;
import com.lorriza.Backend;
import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.WebService;
import com.lorriza.utils.BluetoothDialogUtils;
import com.lorriza.utils.CurrentMileageDialogUtils;
import com.lorriza.utils.MyPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;

import standin.backend.BackendStandIn;

/** Vehicle actions over BLE, started from the page, with a played vehicle, and their wrap-up. */
@RunWith(RobolectricTestRunner.class)
public class BleActionTest extends RunningApp {

    private PlayedVehicle vehicle;

    @Before
    public void start() throws Exception {
        AppRun.logInAndSync(activity);
        // Counts whole half-hour periods since the epoch, so 5400 s gives 3. The code BK-501-tan-0
        // belongs to this period, as tan-3 and tan-5 below belong to now + 3 and now + 5.
        int period = (int) (System.currentTimeMillis() / 1000 / 1800);
        vehicle = new PlayedVehicle("BK-501-tan-0".getBytes(), period);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Waits until at least count reports have arrived and returns the count-th one, counting from
     * 1.
     */
    private JSONObject report(int count) throws Exception {
        AppRun.idleUntil(() -> backend.reports.size() >= count);
        return backend.reports.get(count - 1);
    }

    @Test
    public void anUnlockFromThePageRunsTheExchangeUpdatesTheBookingAndReportsIt() throws Exception {
        // The CtgId in the link reaches the report as ContractTypeGroupId.
        page("auto://?Id=BK-501&Command=1&CtgId=5012");
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.unlock_successfully), AppRun.resultDialogText());
        assertTrue(vehicle.hello.startsWith("HELLO,driver@example.com,DRV-1,BK-501,"));
        assertEquals("ENABLEVEHICLE", vehicle.command);
        // More than two chunks means the exchange was split over several BLE messages.
        assertTrue(vehicle.chunkCount > 2);

        JSONObject report = report(1);
        assertEquals("VTS/UnLockVehicle", report.getString("action"));
        assertEquals("BK-501", report.getJSONObject("body").getString("BookingMasterHashId"));
        assertEquals("5012", report.getJSONObject("body").getString("ContractTypeGroupId"));
        // After the unlock the booking is marked unlocked and RUNNING and holds the negotiated
        // timestamp.
        Booking booking = db.getBookingInfo(501);
        assertTrue(booking.get_isUnlock());
        assertFalse(booking.get_isLock());
        assertEquals("RUNNING", booking.get_bookingStatus());
        assertNotNull(booking.get_negotiatedTimestampUtc());
        // Once the action is wrapped up, the page is loaded again at the mobile host root.
        AppRun.idleUntil(() -> "https://mobile.host.example/".equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void anIntermediateLockReportsAPartialLock() throws Exception {
        page("auto://?Id=BK-501&Command=2");
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.lock_successfully), AppRun.resultDialogText());
        assertEquals("DISABLEVEHICLE", vehicle.command);
        assertEquals("VTS/PartialLockVehicle", report(1).getString("action"));
        assertTrue(db.getBookingInfo(501).get_isLock());
    }

    @Test
    public void anOnlinePermanentLockAsksForTheMileageAndSendsItWithTheLock() throws Exception {
        page("auto://?Id=BK-501&Command=3");
        vehicle.appear("810000501");
        // The mileage dialog appears only after the vehicle has accepted the lock; the failed-lock
        // test checks the opposite case.
        AppRun.idleUntil(() -> findMileageDialog() != null);
        CurrentMileageDialogUtils mileage = findMileageDialog();
        ((EditText) shadowOf(mileage).getView()).setText("12345");
        mileage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.lock_successfully), AppRun.resultDialogText());

        JSONObject report = report(1);
        assertEquals("VTS/LockVehicle", report.getString("action"));
        // A permanent lock carries the vehicle hash in the query and the typed mileage in the body
        // under Milage, and it removes booking 501 from the database.
        assertEquals("vehicleHashId=VEH-501", report.getString("query"));
        assertEquals("12345", report.getJSONObject("body").getString("Milage"));
        assertTrue(db.getAllBookingInfo().stream().noneMatch(b -> b.get_bookingId() == 501));
    }

    @Test
    public void theWrapUpOfAPermanentLockWaitsForTheLockReport() throws Exception {
        page("auto://?Id=BK-501&Command=3");
        vehicle.appear("810000501");
        AppRun.idleUntil(() -> findMileageDialog() != null);
        // The held socket leaves the lock report unanswered, so the test can check that the page
        // stays unloaded while the report is pending.
        try (ServerSocket heldBackend = Backend.hold()) {
            CurrentMileageDialogUtils mileage = findMileageDialog();
            ((EditText) shadowOf(mileage).getView()).setText("12345");
            mileage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(activity.getString(R.string.lock_successfully), AppRun.resultDialogText());
            // A short idle lets the app send its request before accept blocks.
            AppRun.idleFor(10);
            try (Socket request = heldBackend.accept()) {
                // The page is reloaded only once the back end has the lock.
                AppRun.idleFor(3000);
                assertNotEquals("https://mobile.host.example/", shadowOf(webView).getLastLoadedUrl());
                Backend.answerSuccess(request);
                AppRun.idleUntil(() -> "https://mobile.host.example/".equals(shadowOf(webView).getLastLoadedUrl()));
            }
        }
    }

    @Test
    public void aFailedPermanentLockAsksForNoMileage() {
        // A code that does not match makes the vehicle refuse, and no mileage is asked for.
        vehicle = new PlayedVehicle("another-tan".getBytes(), (int) (System.currentTimeMillis() / 1000 / 1800));
        page("auto://?Id=BK-501&Command=3");
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.invalid_tan), AppRun.resultDialogText());
        assertNull(findMileageDialog());
    }

    @Test
    public void aVehicleThatStopsAnsweringIsLeftAfterTheTimeoutAndConnectedAgain() {
        // The silent vehicle leaves the exchange without answers; the wait below only makes sure
        // the hello reached it.
        vehicle.silent = true;
        page("auto://?Id=BK-501&Command=1");
        vehicle.appear("810000501");
        AppRun.idleUntil(() -> vehicle.hello != null);
        // Ten seconds after the last message the app drops the connection and scans again.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Up to 30000 ms are allowed for a new scan callback to be registered. A fresh vehicle
        // with the same code then completes the unlock.
        AppRun.idleUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 30000);
        vehicle = new PlayedVehicle("BK-501-tan-0".getBytes(), (int) (System.currentTimeMillis() / 1000 / 1800));
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.unlock_successfully), AppRun.resultDialogText());
    }

    /**
     * Returns the first shown mileage dialog that is still showing, or null if there is none.
     */
    private static CurrentMileageDialogUtils findMileageDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CurrentMileageDialogUtils && dialog.isShowing()) {
                return (CurrentMileageDialogUtils) dialog;
            }
        }
        return null;
    }

    @Test
    public void aChallengeHoldingTheFramingsEscapeByteIsDecoded() {
        // This key-exchange value is chosen so that its bytes include the framing's escape byte,
        // which the app must undo when it reads the challenge.
        vehicle.keyExchange = 0x7F00007F7F01L;
        page("auto://?Id=BK-501&Command=1");
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.unlock_successfully), AppRun.resultDialogText());
    }

    @Test
    public void anOfflineUnlockAfterAStartWithoutThePageSendsTheStoredDriverAndEndsWithTheOfflineRefresh() {
        // The activity is rebuilt while offline, so it starts without the page, and the action
        // goes through the booking list and the offline screens.
        AppRun.setOnline(false);
        activity = AppRun.start().get();
        AppRun.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("BookingListFragmentNew") != null);
        activity.loadOfflineBookingFragment(501);
        AppRun.idleFor(100);
        activity.getSupportFragmentManager().findFragmentByTag("BookingDetailsFragment").getView().findViewById(R.id.btn_unlock).performClick();
        AppRun.idleFor(100);
        activity.getSupportFragmentManager().findFragmentByTag("UnlockVehicleFragment").getView().findViewById(R.id.btn_unlock).performClick();
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.unlock_successfully), AppRun.resultDialogText());
        // Even offline, the hello carries the driver data stored at login.
        assertTrue(vehicle.hello.startsWith("HELLO,driver@example.com,DRV-1,BK-501,"));
        AppRun.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("UnlockVehicleFragment") == null);
        // The details screen shows RUNNING after the offline refresh.
        TextView status = activity.getSupportFragmentManager().findFragmentByTag("BookingDetailsFragment").getView().findViewById(R.id.tv_booking_status);
        assertEquals("RUNNING", status.getText().toString());
        // The online flag is set back at the end of the test.
        AppRun.setOnline(true);
    }

    @Test
    public void aBookingWithoutImeiShowsItsToast() throws Exception {
        backend.stop();
        JSONObject data = new JSONObject(BackendStandIn.defaultData());
        data.getJSONArray("bookings").getJSONObject(0).getJSONObject("tan").put("imei", JSONObject.NULL);
        backend = Backend.start(data.toString());
        // The stored tan bookings are deleted and the overview page's finish is replayed with the
        // started services. The wait below confirms that this fetch stored the IMEI as the text
        // null.
        db.deleteTanBooking();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://mobile.host.example/#/booking/booking-overview");
        AppRun.runStartedServices();
        AppRun.idleUntil(() -> "null".equals(db.getIMEIFromBookingId(501)));
        page("auto://?Id=BK-501&Command=1");
        // The toast text is matched exactly, including its leading space.
        AppRun.idleUntil(() -> " BLE IMEI VALUE IS NULL".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAlreadyOpenVehicleIsReportedAsInvalidState() throws Exception {
        // A result of 0x06 from the vehicle shows the already-open message and is reported as an
        // invalid state with ActionStatus 6.
        vehicle.resultWhenValid = 0x06;
        page("auto://?Id=BK-501&Command=1");
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.vehicle_already_open), AppRun.resultDialogText());
        JSONObject report = report(1);
        assertEquals("VTS/InvalidStateDetected", report.getString("action"));
        assertEquals(6, report.getJSONObject("body").getInt("ActionStatus"));
    }

    @Test
    public void aWrongTanIsRefusedByTheVehicle() {
        // The vehicle holds a different code, so it refuses. Nothing is reported and the booking
        // stays not unlocked.
        vehicle = new PlayedVehicle("another-tan".getBytes(), (int) (System.currentTimeMillis() / 1000 / 1800));
        page("auto://?Id=BK-501&Command=1");
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.invalid_tan), AppRun.resultDialogText());
        assertTrue(backend.reports.isEmpty());
        assertFalse(db.getBookingInfo(501).get_isUnlock());
    }

    @Test
    public void wakeUpNoticesUpdateTheProgressDialogAndDuplicateActionEndsTheAction() {
        // The played vehicle sends these bytes before its challenge and then reports a duplicate
        // action. The progress dialog must show the sleep-mode message, and the action ends with
        // the previously-executed text.
        vehicle.beforeChallenge = new byte[][]{{(byte) 0xE6, (byte) 0xFE}};
        vehicle.duplicateAction = true;
        page("auto://?Id=BK-501&Command=1");
        vehicle.appear("810000501");
        AppRun.idleUntil(() -> activity.getString(R.string.wakeup_the_vehicle_is_in_sleep_mode)
                .equals(String.valueOf(shadowOf(progressDialog()).getMessage())));
        assertEquals(activity.getString(R.string.command_was_previously_executed), AppRun.resultDialogText());
    }

    private BluetoothDialogUtils progressDialog() {
        // Reads the progress dialog from the most recent action's UI actions, cast to
        // Ble.BleAction.
        return ((com.lorriza.serverlessactions.Ble.BleAction) ServerlessAction.s_MostRecentServerlessAction.ServerlessActionUiActions)._bluetoothDialogUtils;
    }

    @Test
    public void bluetoothOffAsksToEnableItAndTheActionGoesOnAfterTheAnswer() {
        // With Bluetooth off, the app asks the system to enable it under request code 10000. The
        // result is delivered after the adapter is turned on, and the action then goes on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page("auto://?Id=BK-501&Command=1");
        AppRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getAction()));
        assertEquals(10000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.unlock_successfully), AppRun.resultDialogText());
    }

    @Test
    public void aTanMissingForTheChallengePeriodIsFetchedFromTheBackEnd() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000 / 1800);
        // The vehicle's period got its code at the back end after the phone's last sync.
        backend.stop();
        JSONObject data = new JSONObject(BackendStandIn.defaultData());
        data.getJSONArray("bookings").getJSONObject(0).getJSONObject("tan").put("tanCodes",
                new org.json.JSONArray().put(new JSONObject().put("challengeId", 1).put("periodOffset", 3)
                        .put("tan", android.util.Base64.encodeToString("BK-501-tan-3".getBytes(), android.util.Base64.NO_WRAP))));
        backend = Backend.start(data.toString());
        vehicle = new PlayedVehicle("BK-501-tan-3".getBytes(), now + 3);
        page("auto://?Id=BK-501&Command=1");
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.unlock_successfully), AppRun.resultDialogText());
        // After the fetch, five codes are stored for booking 501.
        assertEquals(5, db.getTanCodeCount(501));
    }

    @Test
    public void aTanThatCannotBeFetchedEndsTheAction() {
        int now = (int) (System.currentTimeMillis() / 1000 / 1800);
        // With the back end stopped and no stored code for period now + 5, the action ends with
        // the not-retrievable message.
        backend.stop();
        vehicle = new PlayedVehicle("BK-501-tan-5".getBytes(), now + 5);
        page("auto://?Id=BK-501&Command=1");
        vehicle.appear("810000501");
        assertEquals(activity.getString(R.string.tan_not_found_and_not_retrievable), AppRun.resultDialogText());
    }

    @Test
    public void aTanFetchThatTheBackEndRefusesLogsOutAndEndsTheAction() {
        int now = (int) (System.currentTimeMillis() / 1000 / 1800);
        // With an expired token the back end refuses the fetch, which logs out, and the result
        // text begins with the not-found message.
        new MyPreferences(activity).setAccessToken("expired");
        vehicle = new PlayedVehicle("BK-501-tan-5".getBytes(), now + 5);
        page("auto://?Id=BK-501&Command=1");
        vehicle.appear("810000501");
        // The logout has cleared the stored codes.
        assertTrue(AppRun.resultDialogText().startsWith(activity.getString(R.string.tan_code_not_found)));
        assertFalse(new MyPreferences(activity).isLoggedIn());
    }

    @Test
    public void anUnknownBookingShowsTheAlertAndAStartWithinThreeSecondsIsDropped() {
        // An unknown booking hash shows the no-data alert, and confirming it starts WebService.
        page("auto://?Id=BK-999&Command=1");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.data_not_retrieve), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleFor(10);
        assertEquals(WebService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        page("auto://?Id=BK-501&Command=1");
        ServerlessAction first = ServerlessAction.s_MostRecentServerlessAction;
        // The second start follows the first at once, so it is dropped and the unlock stays the
        // most recent action.
        page("auto://?Id=BK-501&Command=2");
        assertSame(first, ServerlessAction.s_MostRecentServerlessAction);
        assertEquals(Enums.VehicleAction.Unlock, first.Action);
    }
}
