package com.lorriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.TextView;
import android.os.Looper;

import com.lorriza.serverdata.UserProfile;
import com.lorriza.serverdata.WebService;
import com.lorriza.serverlessactions.ServerlessAction;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.ServerLessResponseDialog;
import com.lorriza.ui.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.elronor.wds.SplashActivity;

/**
 * Test helper: starts the app as its launcher does, and runs the main looper while the app's
 * background threads work.
 */
public class AppRun {

    /** Runs the main looper (with its clock) until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, 10000);
    }

    /** As idleUntil, failing after the given real time. */
    public static void idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the app started, passing over the system's permission prompts. */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /**
     * The page's side, once the WebView has loaded the loader page (a user cannot log in before):
     * login://success, then the localStorage that the bridge reads.
     */
    public static void logIn(WebViewActivity activity, String accessToken) {
        WebView webView = activity.findViewById(R.id.webView);
        idleUntil(() -> "https://mobile.host.example/loader.html".equals(shadowOf(webView).getLastLoadedUrl()));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "login://success");
        WebViewActivity.WebViewJavaScriptInterface bridge =
                (WebViewActivity.WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HtmlViewer");
        bridge.checkLocalStorage("access_token: " + accessToken + "\nusername: driver@example.com\n"
                + "driverHashId: DRV-1\nrefresh_token: refresh-1\n");
    }

    /** Plays the system's part: runs the services that the app started. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(WebService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildIntentService(WebService.class, intent).create().handleIntent();
        }
    }

    /** Logs the stand-in's first driver in and waits until both bookings, their groups and codes are stored. */
    public static void logInAndSync(WebViewActivity activity) {
        DatabaseHelper db = new DatabaseHelper(activity, activity.getString(R.string.cypher));
        logIn(activity, "token-driver-1");
        runStartedServices();
        idleUntil(() -> db.getAllBookingInfo().size() == 2 && db.getTanCodeCount(501) == 4 && db.getTanCodeCount(502) == 1
                && db.getAllContractTypeGroup(501).size() == 2 && db.getAllContractTypeGroup(502).size() == 2);
    }

    /** Switches the phone's network on or off, as the system announces it. */
    public static void setOnline(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setActiveNetworkInfo(online ? mobile : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(10);
    }

    /** The text of the action's result dialog, once it shows; then its OK closes it. */
    public static String resultDialogText() {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ServerLessResponseDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
        dialog.findViewById(R.id.tvOk).performClick();
        return text;
    }

    /** Runs the main looper and its clock for the given time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** As in a new process: the app's static state starts afresh and the Application starts again. */
    public static void freshProcess() {
        try {
            for (Field field : new Field[]{UserProfile.class.getDeclaredField("s_userProfile"),
                    ServerlessAction.class.getDeclaredField("s_mostRecentServerlessActionStart"),
                    Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** In a new process, the splash screen, then after its second the WebViewActivity that it opens. */
    public static ActivityController<WebViewActivity> start() {
        freshProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, next).setup();
    }
}
