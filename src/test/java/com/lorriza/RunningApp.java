/*
 * Per-test setup for app tests: each test gets a fresh test back end, then a freshly started app
 * with its WebView and database helper; after each test the network is switched back on and the
 * back end is stopped.
 */
package com.lorriza;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorriza.ui.WebViewActivity;
import com.lorriza.utils.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendStandIn;

/** Base of the tests that run the app, started as its launcher does, against the back-end stand-in. */
public abstract class RunningApp {

    protected BackendStandIn backend;
    protected ActivityController<WebViewActivity> controller;
    protected WebViewActivity activity;
    protected WebView webView;
    protected DatabaseHelper db;

    @Before
    public void startBackendAndApp() throws Exception {
        // Started before the app, so the port setting is in place before the app makes any
        // request.
        backend = Backend.start();
        controller = AppRun.start();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        db = new DatabaseHelper(activity, activity.getString(R.string.cypher));
    }

    @After
    public void stopBackend() {
        AppRun.setOnline(true);
        backend.stop();
    }

    /** The page opens a URL. */
    protected void page(String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
