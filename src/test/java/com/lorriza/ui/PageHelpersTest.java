package com.lorriza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorriza.AppRun;
import com.lorriza.R;
import com.lorriza.utils.MyPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The web page's helpers in WebViewActivity, with the page played through its WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class PageHelpersTest {

    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        activity = AppRun.start().get();
        webView = activity.findViewById(R.id.webView);
        AppRun.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void theCallButtonDialsTheHelpDeskOnceCallPermissionIsGranted() {
        new MyPreferences(activity).setHelpNumber("+31201234567");
        activity.findViewById(R.id.fabcall).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(AppRun.nextStarted(activity));

        activity.onRequestPermissionsResult(WebViewActivity.REQUEST_ID_MULTIPLE_PERMISSIONS,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = AppRun.nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31201234567", dial.getDataString());
    }

    @Test
    public void aTelLinkWithRefusedPermissionShowsTheMessage() {
        client.shouldOverrideUrlLoading(webView, "tel:+3110");
        activity.onRequestPermissionsResult(WebViewActivity.REQUEST_ID_MULTIPLE_PERMISSIONS,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.error_permission_grant), ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted(activity));
    }
}
