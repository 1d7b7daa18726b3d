/*
 * Robolectric tests that run NFC vehicle actions by calling WegoNfcHostApduService directly, with
 * the test acting as the vehicle's reader. A tap is a SELECT command, answered by the hello line,
 * then a 16-byte challenge. The service answers the challenge with a 20-byte SHA-1 digest of the
 * booking's code and the challenge timestamp, followed by the command text. A one-byte status from
 * the reader then ends the action. The tests run under an application that reports NFC hardware,
 * apart from one that switches back to the plain application.
 */
package com.lorriza.serverlessactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.lorriza.AppRun;
import com.lorriza.RunningApp;
import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.NfcDialogUtils;
import com.lorriza.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Vehicle actions over NFC host card emulation, with the vehicle's reader played. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcActionTest.PhoneWithNfc.class)
public class NfcActionTest extends RunningApp {

    /** The app on a phone that has NFC. */
    public static class PhoneWithNfc extends ApplicationControl {
        @Override
        public void onCreate() {
            // Both flags are set before super.onCreate, so the app already finds NFC hardware and
            // the NFC feature when it starts.
            ShadowNfcAdapter.setNfcHardwareExists(true);
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            super.onCreate();
        }
    }

    /**
     * Sent unchanged at the start of every tap.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x57, 0x45, 0x47, 0x30, 0x00, 0x01};

    @Before
    public void start() throws Exception {
        AppRun.logInAndSync(activity);
    }

    /** The reader's side of one tap: SELECT, then the challenge; returns the phone's response. */
    private byte[] tap(WegoNfcHostApduService service, long challengeTimestamp) {
        String hello = new String(service.processCommandApdu(SELECT, null));
        assertTrue(hello, hello.startsWith("HELLO,driver@example.com,DRV-1,BK-502"));
        ByteBuffer challenge = ByteBuffer.allocate(16);
        // Each timestamp is written as 8 big-endian bytes and only bytes 2 to 7 are kept. So 6
        // bytes of the timestamp minus 1, 4 bytes of the current half-hour period and 6 bytes of
        // the timestamp fill the 16 bytes.
        challenge.put(Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(challengeTimestamp - 1).array(), 2, 8));
        challenge.putInt((int) (System.currentTimeMillis() / 1000 / 1800));
        challenge.put(Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(challengeTimestamp).array(), 2, 8));
        return service.processCommandApdu(challenge.array(), null);
    }

    @Test
    public void aPlayedReaderCompletesAnUnlockAndALock() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        page("auto://?Id=BK-502&Command=1");
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NfcDialogUtils);
        assertEquals(activity.getString(R.string.nfc_popup_text_unlock),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        WegoNfcHostApduService service = Robolectric.buildService(WegoNfcHostApduService.class).create().get();
        long challengeTimestamp = System.currentTimeMillis() / 1000;
        byte[] response = tap(service, challengeTimestamp);
        // The digest covers the code and the full 8-byte timestamp, not the 6 bytes placed in the
        // challenge.
        byte[] digest = PlayedVehicle.sha1("BK-502-tan-0".getBytes(), ByteBuffer.allocate(8).putLong(challengeTimestamp).array());
        assertArrayEquals(digest, Arrays.copyOf(response, 20));
        assertEquals("ENABLEVEHICLE", new String(Arrays.copyOfRange(response, 20, response.length)));

        // Status 0x00 ends the tap as a success, and the idle lets the result dialog appear.
        service.processCommandApdu(new byte[]{0x00}, null);
        AppRun.idleFor(2000);
        assertEquals(activity.getString(R.string.unlock_successfully), AppRun.resultDialogText());
        AppRun.idleUntil(() -> backend.reports.size() == 1);
        assertEquals("VTS/UnLockVehicle", backend.reports.get(0).getString("action"));
        // The report's NegotiatedTimestampUtc is derived from the challenge timestamp.
        assertEquals(Utils.getNegotiatedTimestampUtc(challengeTimestamp),
                backend.reports.get(0).getJSONObject("body").getString("NegotiatedTimestampUtc"));
        DatabaseHelper db = new DatabaseHelper(activity, activity.getString(R.string.cypher));
        assertTrue(db.getBookingInfo(502).get_isUnlock());

        // Both looper time and wall-clock time pass, so the lock starts after the three-second
        // window in which a new start is dropped.
        AppRun.idleFor(3000);
        Thread.sleep(3000);
        page("auto://?Id=BK-502&Command=2");
        AppRun.idleUntil(() -> ServerlessAction.s_MostRecentServerlessAction.Action == Enums.VehicleAction.LockIntermediate
                && ShadowDialog.getLatestDialog() instanceof NfcDialogUtils);
        // A later challenge timestamp gives the lock its own digest.
        response = tap(service, challengeTimestamp + 10);
        assertEquals("DISABLEVEHICLE", new String(Arrays.copyOfRange(response, 20, response.length)));
        // Status 0x03 ends the lock with the unexpected-error text, and no second report is sent.
        service.processCommandApdu(new byte[]{0x03}, null);
        assertEquals(activity.getString(R.string.unexpected_error), AppRun.resultDialogText());
        assertEquals(1, backend.reports.size());
    }

    @Test
    public void nfcSwitchedOffOpensItsSettings() {
        // With NFC switched off, the app shows the enable toast and starts the NFC settings
        // screen.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        page("auto://?Id=BK-502&Command=1");
        AppRun.idleUntil(() -> activity.getString(R.string.nfc_enable).equals(ShadowToast.getTextOfLatestToast()));
        Intent settings = AppRun.nextStarted(activity);
        assertEquals(Settings.ACTION_NFC_SETTINGS, settings.getAction());
    }

    /**
     * Overriding the application drops PhoneWithNfc, so no NFC hardware is reported.
     */
    @Test
    @Config(application = ApplicationControl.class)
    public void aPhoneWithoutNfcSaysSo() {
        page("auto://?Id=BK-502&Command=1");
        AppRun.idleUntil(() -> activity.getString(R.string.nfc_not_available).equals(ShadowToast.getTextOfLatestToast()));
    }
}
