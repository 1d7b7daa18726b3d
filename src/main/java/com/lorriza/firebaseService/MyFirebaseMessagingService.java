package com.lorriza.firebaseService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorriza.R;
import com.lorriza.constant.AppConstant;
import com.lorriza.ui.WebViewActivity;
import com.lorriza.utils.MyPreferences;

/**
 * Shows an FCM message as a notification. Data-only messages are also sent as a local broadcast.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private MyPreferences pref;

    /**
     * A static counter shared by all messages in the process, used as notification id and request
     * code. It restarts at 0 with the process, so ids can repeat and replace older notifications.
     */
    static int count = 0;
    String redirect_Url;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Assigned here because sendNotification reads this field.
        pref = new MyPreferences(getApplicationContext());
        try {
            // There are two types of messages data messages and notification messages. Data messages are handled
            // here in onMessageReceived whether the app is in the foreground or background. Data messages are the type
            // traditionally used with GCM. Notification messages are only received here in onMessageReceived when the app
            // is in the foreground. When the app is in the background an automatically generated notification is displayed.
            // When the user taps on the notification they are returned to the app. Messages containing both notification
            // and data payloads are treated as notification messages.
            count++;
            // Notification payload path: the body is shown and no local broadcast is sent.
            if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                // Check if message contains a notification payload.
                String message = remoteMessage.getNotification().getBody();

                redirect_Url = remoteMessage.getData().get("message_url");

                if (redirect_Url != null && !redirect_Url.equals("")) {
                    pref.setNotificationURL(redirect_Url);
                }

                sendNotification(message, "App", count);

            } else {
                // Data-only path. If "notification_message" is absent, the text is null and the
                // notification shows no body.
                String notification_message = remoteMessage.getData().get("notification_message");
                redirect_Url = remoteMessage.getData().get("message_url");

                if (redirect_Url != null && !redirect_Url.equals("")) {
                    pref.setNotificationURL(redirect_Url);
                }

                sendNotification(notification_message, "App", count);
                // The broadcast carries the same id passed to notify, so a receiver can use it
                // with cancelNotification.
                Intent intent = new Intent(AppConstant.WEGO_NOTIFICATION);
                intent.putExtra("notification_id", count);
                intent.putExtra("message_title", "App");
                intent.putExtra("redirect_Url", redirect_Url);
                intent.putExtra("message", notification_message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            }
        } catch (Exception e) {
            // Any failure drops the message; it is only printed.
            e.printStackTrace();
        }
    }

    private void sendNotification(String messageBody, String title, int id) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // Stores whatever the caller left in redirect_Url, including null or empty values. Only
        // the latest URL is kept, not one per notification.
        pref.setNotificationURL(redirect_Url);

        // CLEAR_TOP brings an existing WebViewActivity forward instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT allows the intent to fire once. The request code per id keeps one
        // notification's intent from replacing another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setLights(Color.RED, 3000, 3000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int uniqueID = (int) System.currentTimeMillis();

        // Posting again with an id already shown replaces that notification.
        notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
    }

    /**
     * notifyId must be the id passed to notify for the notification to be removed.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    private int getNotificationIcon() {
        // From Lollipop on, small icons are drawn as silhouettes, so the dedicated notification
        // icon is used. Older versions use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_wego_notification : R.mipmap.ic_launcher;
    }
}
