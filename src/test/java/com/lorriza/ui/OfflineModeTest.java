/*
 * Drives offline mode under Robolectric, using the activity, controller and db that this class
 * inherits from RunningApp. Most tests log in and sync through AppRun, switch the network off with
 * AppRun.setOnline, and then read the booking list, booking details and action screens out of the
 * fragment manager and the view tree. Each helper first runs the looper for a fixed time, because
 * fragment transactions and snackbar animations are posted rather than done at once. Only then
 * does it search by fragment tag, view id or license tag.
 */
package com.lorriza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.AppRun;
import com.lorriza.RunningApp;
import com.lorriza.R;
import com.lorriza.adpater.BookingListAdapterNew;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverlessactions.Ble.BleAction;
import com.lorriza.serverlessactions.Enums;
import com.lorriza.serverlessactions.OfflineServerlessActionConclusion;
import com.lorriza.serverlessactions.ServerlessAction;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Offline mode: network changes, the booking list, the booking details and the action screens. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest extends RunningApp {

    /**
     * Idles 100 ms first because a fragment requested just before is committed asynchronously, so
     * an immediate lookup could miss it; returns null when no fragment carries the tag.
     */
    private Fragment fragment(String tag) {
        AppRun.idleFor(100);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles 1600 ms so the snackbar has appeared, then scans every snackbar text view in the decor
     * view. The first one that shows exactly the given message and is on screen yields the action
     * button next to it, found through the shared parent. A hidden snackbar with the same text is
     * skipped; null means no matching snackbar is shown.
     */
    private View snackbarAction(int messageId) {
        AppRun.idleFor(1600);
        for (View text : views(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text)) {
            if (((TextView) text).getText().toString().equals(activity.getString(messageId)) && text.isShown()) {
                return ((View) text.getParent()).findViewById(android.support.design.R.id.snackbar_action);
            }
        }
        return null;
    }

    /**
     * Collects in depth-first pre-order and includes the root itself when its id matches.
     */
    private static java.util.List<View> views(View root, int id) {
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, java.util.List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        // Only ViewGroups have children, so recursion stops at leaf views.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * Asks the list adapter for each position with no recycled view, so rows are found whether or
     * not the ListView has laid them out, and returns the first row whose license tag matches. It
     * needs the booking list fragment to be shown: otherwise fragment() returns null and getView()
     * fails with a NullPointerException.
     */
    private View row(String licenseTag) {
        ListView list = fragment("BookingListFragmentNew").getView().findViewById(R.id.ls_booking);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_license_tag)).getText().toString().equals(licenseTag)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Going offline shows a snackbar whose action opens the booking list in the visible container.
     * Coming back online shows another snackbar whose action reloads the start page and removes
     * the list.
     */
    @Test
    public void losingAndRegainingTheNetworkShowTheirSnackbars() {
        AppRun.logInAndSync(activity);
        AppRun.setOnline(false);
        View offlineAction = snackbarAction(R.string.offline_mode_message);
        assertNotNull(offlineAction);
        offlineAction.performClick();
        assertNotNull(fragment("BookingListFragmentNew"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());

        AppRun.setOnline(true);
        View onlineAction = snackbarAction(R.string.online_mode_message);
        assertNotNull(onlineAction);
        onlineAction.performClick();
        WebView webView = activity.findViewById(R.id.webView);
        // Waits for the start page to be loaded, then 1000 ms more so the list fragment's removal
        // is committed before the asserts.
        AppRun.idleUntil(() -> "https://mobile.host.example/".equals(shadowOf(webView).getLastLoadedUrl()));
        AppRun.idleFor(1000);
        assertNull(fragment("BookingListFragmentNew"));
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
    }

    /**
     * A logged-out start while offline shows the no-internet view and a not-logged-in toast. A
     * start after logging in and syncing opens straight onto the list with both synced bookings.
     */
    @Test
    public void startedOfflineTheAppOpensTheListWhenLoggedInAndTheNoInternetViewOtherwise() {
        AppRun.setOnline(false);
        WebViewActivity loggedOut = AppRun.start().get();
        AppRun.idleFor(100);
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.ll_no_internet).getVisibility());
        assertEquals(activity.getString(R.string.not_logged_in), ShadowToast.getTextOfLatestToast());

        AppRun.setOnline(true);
        // Replaces the activity field because fragment() and row() always search in that activity.
        activity = AppRun.start().get();
        AppRun.logInAndSync(activity);
        AppRun.setOnline(false);
        activity = AppRun.start().get();
        assertNotNull(fragment("BookingListFragmentNew"));
        assertNotNull(row("AB-123-C"));
        assertNotNull(row("XY-987-Z"));
    }

    /**
     * Walks the list to the details and on to the action screens. Buttons whose action does not
     * fit the booking's stored state only show a toast; after the stored state changes they open
     * their screens.
     */
    @Test
    public void theListOpensTheDetailsWhoseButtonsOpenTheActionScreens() {
        AppRun.logInAndSync(activity);
        AppRun.setOnline(false);
        activity.loadHomeFragment();
        View row = row("AB-123-C");
        assertEquals("R-501", ((TextView) row.findViewById(R.id.tv_booking_id)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_startdate)).getText().toString().startsWith(activity.getString(R.string.from_text_booking)));

        // Opening this second booking offline only shows the unlocked-not-available toast, with no
        // details screen.
        row("XY-987-Z").findViewById(R.id.cv_booking_card).performClick();
        assertEquals(activity.getString(R.string.vehicle_unlocked_not_available), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.cv_booking_card).performClick();
        View details = fragment("BookingDetailsFragment").getView();
        assertEquals("AB-123-C", ((TextView) details.findViewById(R.id.tv_license_tag)).getText().toString());

        details.findViewById(R.id.btn_lock_intermediate).performClick();
        assertEquals(activity.getString(R.string.vehicle_already_locked), ShadowToast.getTextOfLatestToast());
        details.findViewById(R.id.btn_close_booking).performClick();
        assertEquals(activity.getString(R.string.close_booking_not_available), ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.btn_unlock).performClick();
        View unlock = fragment("UnlockVehicleFragment").getView();
        assertEquals("AB-123-C", ((TextView) unlock.findViewById(R.id.tv_license_tag)).getText().toString());
        // The unlock button starts a BLE action asynchronously, so the test waits until the most
        // recent ServerlessAction has its UI actions before inspecting it.
        unlock.findViewById(R.id.btn_unlock).performClick();
        AppRun.idleUntil(() -> ServerlessAction.s_MostRecentServerlessAction != null
                && ServerlessAction.s_MostRecentServerlessAction.ServerlessActionUiActions != null);
        assertEquals(Enums.VehicleAction.Unlock, ServerlessAction.s_MostRecentServerlessAction.Action);
        assertTrue(((BleAction) ServerlessAction.s_MostRecentServerlessAction.ServerlessActionUiActions).ServerlessActionConclusion
                instanceof OfflineServerlessActionConclusion);
        activity.onBackPressed();
        AppRun.idleFor(100);

        // Stores the booking as running and broadcasts TriggerOfflineRefresh; after that,
        // lock-intermediate and close-booking open their screens instead of toasting.
        db.updateBookingStatus("BK-501", false, true, "RUNNING", "2026-12-17T10:00:00", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("TriggerOfflineRefresh"));
        AppRun.idleFor(100);
        activity.loadOfflineBookingFragment(501);
        details = fragment("BookingDetailsFragment").getView();
        assertEquals("RUNNING", ((TextView) details.findViewById(R.id.tv_booking_status)).getText().toString());
        details.findViewById(R.id.btn_lock_intermediate).performClick();
        assertNotNull(fragment("LockIntermediateFragment"));
        // Back pops the lock screen, so the same details view serves the next click.
        activity.onBackPressed();
        details.findViewById(R.id.btn_close_booking).performClick();
        assertNotNull(fragment("LockCloseBookingFragment"));
    }

    /**
     * The status is read from the view captured before the pause, stop, restart and resume cycle.
     * The assert therefore passes only if that same details fragment still takes the refresh
     * broadcast after the activity returned.
     */
    @Test
    public void theDetailsTakeARefreshAfterTheAppWasInTheBackground() {
        AppRun.logInAndSync(activity);
        AppRun.setOnline(false);
        activity.loadHomeFragment();
        activity.loadOfflineBookingFragment(501);
        View details = fragment("BookingDetailsFragment").getView();
        controller.pause().stop().restart().resume();
        db.updateBookingStatus("BK-501", false, true, "RUNNING", "2026-12-17T10:00:00", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("TriggerOfflineRefresh"));
        AppRun.idleFor(100);
        assertEquals("RUNNING", ((TextView) details.findViewById(R.id.tv_booking_status)).getText().toString());
    }

    /**
     * Builds row 1 by handing the adapter row 0's view as the recycled view.
     */
    @Test
    public void aRecycledRowShowsNothingOfTheBookingItShowedBefore() {
        Booking shown = new Booking();
        shown.set_licenseTag("AB-123-C");
        shown.set_bookingStatus("RUNNING");
        shown.set_bookingStart(new DateTime());
        shown.set_bookingEnd(new DateTime().plusHours(2));
        // The second booking is empty, so all four text fields must come out blank and none may
        // keep row 0's texts.
        BookingListAdapterNew adapter = new BookingListAdapterNew(activity, new ArrayList<>(Arrays.asList(shown, new Booking())), null);
        ListView list = new ListView(activity);
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        for (int id : new int[]{R.id.tv_license_tag, R.id.tv_booking_status, R.id.tv_startdate, R.id.tv_enddate}) {
            assertEquals("", ((TextView) row.findViewById(id)).getText().toString());
        }
    }

    /**
     * Once the TAN data of booking 502 is deleted after the sync, its details show unlock,
     * lock-intermediate and close-booking all disabled.
     */
    @Test
    public void aBookingWithoutTanSupportShowsItsButtonsDisabled() {
        AppRun.logInAndSync(activity);
        db.deleteTanDataForBookingId(502);
        AppRun.setOnline(false);
        activity.loadHomeFragment();
        row("XY-987-Z").findViewById(R.id.cv_booking_card).performClick();
        View details = fragment("BookingDetailsFragment").getView();
        assertFalse(details.findViewById(R.id.btn_unlock).isEnabled());
        assertFalse(details.findViewById(R.id.btn_lock_intermediate).isEnabled());
        assertFalse(details.findViewById(R.id.btn_close_booking).isEnabled());
    }
}
