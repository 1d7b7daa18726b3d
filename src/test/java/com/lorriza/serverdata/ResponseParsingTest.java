/*
 * Unit tests, run without an activity, of the handlers that parse back-end responses into the
 * encrypted database, plus the date checks used for the booking window. Each test gets a
 * DatabaseHelper opened with the app's cipher string and a Booking with id 7. The handlers write
 * to that helper, and the tan handlers also fill the Booking passed in. tanData builds tan
 * responses by splicing the code list into a fixed envelope.
 */
package com.lorriza.serverdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorriza.R;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.joda.time.DateTime;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The parsing rules that the booking sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    private DatabaseHelper db;
    private Booking booking;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.cypher));
        booking = new Booking();
        booking.set_bookingId(7);
        booking.set_bookingIdHash("BK-7");
    }

    /**
     * The fragment goes in as raw JSON, so passing "null" gives a JSON null list, not a string.
     */
    private static String tanData(String tanCodes) {
        return "{\"data\":{\"serverlessActionSupport\":2,\"cryptoKeyTimestamp\":\"2026-01-01T00:00:00\","
                + "\"renewalDate\":\"2027-01-01T00:00:00Z\",\"imei\":\"35693810000007\",\"success\":true,"
                + "\"failureReason\":\"\",\"tanCodes\":" + tanCodes + "}}";
    }

    @Test
    public void contractTypeGroupEntriesMissingAKeyAreSkipped() {
        // The second entry has no contactTypeGroupHashId, so only the first is kept for booking 7.
        ContractTypeGroup.handleRetrieveContractTypeGroupInformationResponse("{\"data\":["
                + "{\"contactTypeGroupId\":1,\"contactTypeGroupName\":\"Business\",\"contactTypeGroupHashId\":\"C1\"},"
                + "{\"contactTypeGroupId\":2,\"contactTypeGroupName\":\"Private\"}]}", 7, db);
        assertEquals(1, db.getAllContractTypeGroup(7).size());
        assertEquals("Business", db.getAllContractTypeGroup(7).get(0).getContractTypeGroupName());
    }

    @Test
    public void tanCodesAreStoredAndANullListKeepsTheStoredCodes() {
        // Both codes share challenge id 1 and differ in timeSequenceId. The handler also stores
        // the IMEI and the support value from the envelope.
        Tan.handleRetrieveTanInformationResponse(tanData("[{\"challengeId\":1,\"timeSequenceId\":900,\"tan\":\"AAEC\"},"
                + "{\"challengeId\":1,\"timeSequenceId\":901,\"tan\":\"AwQF\"}]"), db, booking);
        assertEquals(2, db.getTanCodeCount(7));
        assertEquals("35693810000007", db.getIMEIFromBookingId(7));
        assertEquals(2, db.getServerlessActionSupportValue(7));

        Booking again = new Booking();
        again.set_bookingId(7);
        // The response list is null, yet the fresh Booking, which has only its id set, ends up
        // with the stored codes in its tan data. They are looked up below by a TanInput built from
        // sequence id 901 and challenge id 1.
        Tan.handleRetrieveTanInformationResponse(tanData("null"), db, again);
        assertEquals(2, db.getTanCodeCount(7));
        assertArrayEquals(new byte[]{3, 4, 5}, again.get_tanData().get_tanCodes().get(new com.lorriza.serverlessactions.TanInput(901, (byte) 1)).Tan);
    }

    /**
     * Lets the byte-array assert be called unqualified, like the statically imported asserts.
     */
    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }

    @Test
    public void codesWithoutTheOptionalSupportValueAreStoredByBothHandlers() {
        // Without the optional support key both handlers must still store the code, and the second
        // handler leaves the support value at 0.
        String withoutSupport = tanData("[{\"challengeId\":1,\"timeSequenceId\":900,\"tan\":\"AAEC\"}]")
                .replace("\"serverlessActionSupport\":2,", "");
        Tan.handleRetrieveTanInformationResponse(withoutSupport, db, booking);
        assertEquals(1, db.getTanCodeCount(7));
        // Clearing in between means the next count comes from the second handler alone.
        db.deleteTanInfo();
        // A null wait handle means no thread is waiting on this call.
        GetTanCodesOutsideOfBooking.handleGetTanCodesOutsideOfBookingResponse(withoutSupport, db, booking, null);
        assertEquals(1, db.getTanCodeCount(7));
        assertEquals(0, db.getServerlessActionSupportValue(7));
    }

    @Test
    public void aNullDataStoresNothing() {
        // A null data object stores nothing: with no tan row, getTanId gives -1 and the support
        // value reads 0.
        Tan.handleRetrieveTanInformationResponse("{\"data\":null}", db, booking);
        assertEquals(0, db.getTanBookingData(7).get_serverlessActionSupport());
        assertEquals(-1, db.getTanId(7));
    }

    @Test
    public void theOutsideOfBookingHandlerWakesTheWaitingThreadEvenOnBadJson() throws Exception {
        final Object handle = new Object();
        final CountDownLatch woken = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            synchronized (handle) {
                try {
                    handle.wait(5000);
                    woken.countDown();
                } catch (InterruptedException e) {
                    // not woken
                }
            }
        });
        // The waiter is started while this thread holds the monitor, so it cannot enter its own
        // block until this block ends. The sleep then gives it time to reach wait.
        synchronized (handle) {
            waiter.start();
        }
        Thread.sleep(100);
        // The input is not JSON, yet the handler must still notify the handle. The one-second
        // await is far below the waiter's five-second timeout, so a wait that merely timed out
        // cannot pass.
        GetTanCodesOutsideOfBooking.handleGetTanCodesOutsideOfBookingResponse("not json", db, booking, handle);
        assertTrue(woken.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void theBookingWindowOpensEarlyOpenMinutesBeforeTheStart() {
        // With an early-open window of 15 minutes, a start 10 minutes ahead passes and a start 20
        // minutes ahead does not. A booking whose end lies an hour in the past fails as well.
        DateTime now = new DateTime();
        String end = now.plusHours(2).toString();
        assertTrue(Utils.compareDateTime(now.plusMinutes(10).toString(), end, 15));
        assertFalse(Utils.compareDateTime(now.plusMinutes(20).toString(), end, 15));
        assertFalse(Utils.compareDateTime(now.minusHours(3).toString(), now.minusHours(1).toString(), 15));
        assertTrue(Utils.compareStartDateTimeOfBooking(now.plusMinutes(10).toString(), 15));
        assertFalse(Utils.compareStartDateTimeOfBooking(now.plusMinutes(20).toString(), 15));
        assertNotNull(Utils.getDateFormat(now.toString()));
        // The formatted date is 16 characters long.
        assertEquals(16, Utils.getDateFormat(now.toString()).length());
    }
}
