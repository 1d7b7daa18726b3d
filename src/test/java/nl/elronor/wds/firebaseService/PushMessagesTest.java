/*
 * Sends push messages into MyFirebaseMessagingService by calling onMessageReceived on a freshly
 * created service instance, then checks the posted notifications, the in-app popup and the
 * WebView's loaded URLs. Every test starts from the activity given by RunningApp, logged in and
 * synced by AppRun in start(). A message with a body has a notification part; a message built with
 * a null body carries only data, with its text under notification_message. The token test calls
 * onTokenRefresh on the instance id service and follows the new token into the page's
 * DeviceInformation call.
 */
package nl.elronor.wds.firebaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lorriza.AppRun;
import com.lorriza.RunningApp;
import com.lorriza.R;
import com.lorriza.ui.WebViewActivity;
import com.lorriza.utils.MyPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Push messages through the registered messaging service, and token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends RunningApp {

    /**
     * The two URLs differ, so an assertion on the last loaded URL shows which message's URL was
     * used.
     */
    private static final String BOOKING_URL = "https://mobile.host.example/#/booking/booking-detail/BK-501";
    private static final String OVERVIEW_URL = "https://mobile.host.example/#/booking/booking-overview";

    /**
     * Set again before each test from the activity's notification service; every notification
     * assertion reads it through its shadow.
     */
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        AppRun.logInAndSync(activity);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * data holds keys and values in turn, so receive(null, "notification_message", "X",
     * "message_url", U) gives the map {notification_message=X, message_url=U} and no notification
     * part; an odd count of data strings throws ArrayIndexOutOfBoundsException.
     */
    private static void receive(String body, String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        // Each call builds and creates a new service, so no state of the service instance carries
        // over between messages.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(map, body));
    }

    private static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void twoMessagesPostTwoNotificationsAndTheDataMessageShowsAPopupThatLoadsItsUrl() {
        receive("Your booking starts soon", "message_url", BOOKING_URL);
        receive(null, "notification_message", "Your booking was changed", "message_url", OVERVIEW_URL);
        // Both kinds post a notification: the one with a body and the data-only one.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        Notification first = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_wego_notification, first.getSmallIcon().getResId());
        assertTrue(notifications.getNotificationChannel(first.getChannelId()) != null);
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), opens.getComponent().getClassName());

        // The popup is only looked for after this idle; it is read from the application's shadow
        // as the latest popup window.
        AppRun.idleFor(10);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Your booking was changed", ((TextView) popup.getContentView().findViewById(R.id.notification_message)).getText().toString());
        // Once the popup is showing, one of the two notifications is expected to be gone.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        popup.getContentView().findViewById(R.id.llNotificationPopup).performClick();
        // The click on the popup's llNotificationPopup view must make the test's activity load the
        // data message's URL, OVERVIEW_URL here.
        assertEquals(OVERVIEW_URL, shadowOf(webView(activity)).getLastLoadedUrl());

        receive(null, "notification_message", "Again", "message_url", OVERVIEW_URL);
        AppRun.idleFor(10);
        PopupWindow second = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(second.isShowing());
        // With no click, the second popup must have closed by itself after AppRun.idleFor(5000),
        // while it was still showing after idleFor(10).
        AppRun.idleFor(5000);
        assertFalse(second.isShowing());
    }

    @Test
    public void messagesWithoutAUrlStillPostTheirNotificationsAndTheDataMessagesPopup() {
        // Neither message carries message_url, yet both notifications and the popup are still
        // expected.
        receive("Your booking starts soon");
        receive(null, "notification_message", "Your booking was changed");
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        AppRun.idleFor(10);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Your booking was changed", ((TextView) popup.getContentView().findViewById(R.id.notification_message)).getText().toString());
    }

    @Test
    public void openingTheAppFromANotificationLoadsTheMessagesUrl() {
        receive("Your booking starts soon", "message_url", BOOKING_URL);
        // The notification's content intent is taken as saved and used unchanged to build a new
        // WebViewActivity, just as opening the notification would.
        Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        WebViewActivity opened = Robolectric.buildActivity(WebViewActivity.class, opens).setup().get();
        WebView webView = webView(opened);
        // The activity opened this way first loads loader.html; the message's URL comes only after
        // the next step.
        AppRun.idleUntil(() -> "https://mobile.host.example/loader.html".equals(shadowOf(webView).getLastLoadedUrl()));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "loader://");
        assertEquals(BOOKING_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aRefreshedTokenReplacesTheStoredOneAndReachesThePageInDeviceInformation() {
        // An earlier token is stored first, so the assertion below proves that the refresh
        // replaced it.
        new MyPreferences(activity).setGcmRegistrationToken("an-earlier-token");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // In this build getToken returns the same random value for the whole process.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, new MyPreferences(activity).getGcmRegistrationToken());

        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "loader://");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://mobile.host.example/");
        AppRun.idleFor(1000);
        // The failure message is the loaded URL itself, so a failing run shows what was loaded
        // instead.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith("javascript:DeviceInformation('"));
        // The token must be the argument that comes right before 'Android' in the
        // DeviceInformation call.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("','" + token + "','Android','"));
    }
}
