/*
 * Tests the native helpers WebViewActivity offers its web page. The page is played by feeding
 * custom-scheme URLs (tel, awake, wegodate, wegogeolocation, firsttimeinstall, loader) to the
 * activity's WebViewClient and by calling its WebChromeClient callbacks directly. The activity's
 * answers to the page are read back as the last javascript: URL loaded into the shadowed web view.
 * Permission requests, started intents, dialogs, toasts and the wake lock are read from
 * Robolectric shadows. Several tests first drain the intent or permission request the activity
 * makes at start, so the asserts see only what the test triggered.
 */
package com.lorriza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorriza.AppRun;
import com.lorriza.R;
import com.lorriza.utils.MyPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The web page's helpers in WebViewActivity, with the page played through its WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class PageHelpersTest {

    /**
     * Kept so a test can drive the activity's lifecycle, such as destroying it while a wake lock
     * is held.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Waits until the activity has loaded its first URL before reading the WebViewClient, so each
     * test talks to the client that the activity installed.
     */
    @Before
    public void start() {
        controller = AppRun.start();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        AppRun.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Pressing the call button only asks for CALL_PHONE and starts nothing. Once the grant comes
     * back, the activity dials the help number stored in preferences as a tel: URI.
     */
    @Test
    public void theCallButtonDialsTheHelpDeskOnceCallPermissionIsGranted() {
        new MyPreferences(activity).setHelpNumber("+31201234567");
        activity.findViewById(R.id.fabcall).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A null here means no activity has been started yet.
        assertNull(AppRun.nextStarted(activity));

        activity.onRequestPermissionsResult(WebViewActivity.REQUEST_ID_MULTIPLE_PERMISSIONS,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = AppRun.nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31201234567", dial.getDataString());
    }

    /**
     * With the call permission refused after a tel: link, only the permission error toast appears
     * and no dial intent is started.
     */
    @Test
    public void aTelLinkWithRefusedPermissionShowsTheMessage() {
        client.shouldOverrideUrlLoading(webView, "tel:+3110");
        activity.onRequestPermissionsResult(WebViewActivity.REQUEST_ID_MULTIPLE_PERMISSIONS,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.error_permission_grant), ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted(activity));
    }

    @Test
    public void awakeTakesAndReleasesTheWakeLockAndAnswersThePage() {
        client.shouldOverrideUrlLoading(webView, "awake://true");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("javascript:deviceWakeUpStatus('true')", shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "awake://false");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("javascript:deviceWakeUpStatus('false')", shadowOf(webView).getLastLoadedUrl());

        // Two takes followed by one release leave the lock free, so repeated takes do not pile up
        // into a count that needs as many releases.
        activity.deviceAllowWakeUp("true");
        activity.deviceAllowWakeUp("true");
        activity.deviceAllowWakeUp("false");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Destroying the activity while the lock is held must release it.
        client.shouldOverrideUrlLoading(webView, "awake://true");
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theDatePickerAndTimePickerAnswerThePage() {
        // The URL carries the field id, its current value as day-month-year and hour:minute with
        // the space percent-encoded, and whether a time is picked too.
        client.shouldOverrideUrlLoading(webView, "wegodate://?id=startDate&value=24-12-2026%2009:15&isEnableTime=true&isRegularBooking=true");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(24, date.getDatePicker().getDayOfMonth());
        // DatePicker months count from zero, so month 11 is December and reaches the page as 12.
        date.updateDate(2026, 11, 27);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleFor(10);
        // Because isEnableTime is true, confirming the date opens a time picker, and its hour and
        // minute are joined to the date in the answer.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleFor(10);
        assertEquals("javascript:setDatebyIdMobile('startDate','27-12-2026 14:45')", shadowOf(webView).getLastLoadedUrl());

        // With isEnableTime false only the date goes back, with no time part; month 1 is February
        // and is sent as 02.
        client.shouldOverrideUrlLoading(webView, "wegodate://?id=birthDate&value=01-02-1990&isEnableTime=false&isRegularBooking=false");
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 1, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleFor(10);
        assertEquals("javascript:setDatebyIdMobile('birthDate','01-02-1990')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void locationIsAskedForAndThePagesPromptIsGranted() {
        // Turns location off so the geolocation request has to send the user to the location
        // settings.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // Drains the intent started at launch so the later nextStarted call sees only the settings
        // screen.
        AppRun.nextStarted(activity);
        // With storage granted before, location is still asked for.
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        client.shouldOverrideUrlLoading(webView, "wegogeolocation:");
        // A new permission request must appear even though storage is already granted.
        assertNotSame(atStart, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, AppRun.nextStarted(activity).getAction());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // One-element array so the lambda can record the outcome; the page's prompt counts as
        // granted only when allow and retain are both true.
        boolean[] granted = {false};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://mobile.host.example",
                (origin, allow, retain) -> granted[0] = allow && retain);
        assertTrue(granted[0]);
    }

    @Test
    public void firstTimeInstallFalseIsKept() {
        client.shouldOverrideUrlLoading(webView, "firsttimeinstall://false");
        // Reads with a default of true, so the assert fails unless false was actually stored.
        assertFalse(activity.getSharedPreferences("wego_preferences", Context.MODE_PRIVATE).getBoolean("first_time_logged_in", true));
    }

    /**
     * Opens the web view's file chooser for several images. The callback stores what the page
     * would receive in chosen[0], which is null when the choice is cancelled; returning the
     * callback is optional for callers.
     */
    private ValueCallback<Uri[]> chooseFiles(Uri[][] chosen) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        return callback;
    }

    @Test
    public void theFileChooserAsksForStorageAndHandsTheChosenFilesToThePage() {
        Uri[][] chosen = {new Uri[0]};
        // The start's location request is answered first: Android cancels a request made while one is open.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Without storage access the chooser first asks for READ_EXTERNAL_STORAGE; its outcome
        // comes back as an activity result carrying the platform's permission names and results
        // extras.
        chooseFiles(chosen);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        // Only after that grant is the picker started, asking for images and allowing several at
        // once.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Several picked files arrive as ClipData items; both reach the page in order.
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals(2, chosen[0].length);
        assertEquals("content://media/2", chosen[0][1].toString());

        chooseFiles(chosen);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A single pick arrives as the result's data and gives a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/3")));
        assertEquals("content://media/3", chosen[0][0].toString());

        chooseFiles(chosen);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling hands the page null rather than an empty array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void downloadsAndForeignLinksOpenOtherAppsAndAppLinksStay() {
        // Drains the start's intent so nextStarted sees only this test's intents.
        AppRun.nextStarted(activity);
        shadowOf(webView).getDownloadListener().onDownloadStart("https://mobile.host.example/invoice.pdf", "", "", "application/pdf", 10);
        assertEquals("https://mobile.host.example/invoice.pdf", AppRun.nextStarted(activity).getDataString());
        // A link to a foreign host is taken over, returning true, and opened with ACTION_VIEW; a
        // link on the app's host loads in the web view and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/terms"));
        Intent view = AppRun.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/terms", view.getDataString());
        client.shouldOverrideUrlLoading(webView, "https://mobile.host.example/#/booking/booking-overview");
        assertEquals("https://mobile.host.example/#/booking/booking-overview", shadowOf(webView).getLastLoadedUrl());
        assertNull(AppRun.nextStarted(activity));
    }

    /**
     * Back goes through three cases in order. It steps back in the web history while there is one,
     * pops a native screen on the back stack before touching the web view, and finishes the
     * activity when neither is left.
     */
    @Test
    public void backGoesBackInTheWebViewPopsNativeScreensAndLeaves() {
        shadowOf(webView).setCanGoBack(true);
        client.shouldOverrideUrlLoading(webView, "https://mobile.host.example/#/profile");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.changeFragment(new android.support.v4.app.Fragment(), "Screen", true);
        AppRun.idleFor(10);
        activity.onBackPressed();
        AppRun.idleFor(10);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Screen"));
        // The count stays at 1, proving the pop happened without a web-view goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageErrorShowsTheNoInternetViewWhoseButtonReloads() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://mobile.host.example/");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_internet).getVisibility());
        client.shouldOverrideUrlLoading(webView, "loader://");
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://mobile.host.example/");
        // Loading a blank page first makes the next assert prove that the refresh button itself
        // reloaded the start page and hid the no-internet view.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.iv_refresh_net).performClick();
        assertEquals("https://mobile.host.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_no_internet).getVisibility());
    }
}
