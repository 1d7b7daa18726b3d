/*
 * Receives Firebase messages and, for a logged-in user, posts a system notification that opens
 * WebViewActivity. A message URL is stored in preferences rather than put into the intent.
 * Data-only messages also raise a local WEGO_NOTIFICATION broadcast. After either kind of message,
 * a logged-in user with a driver hash id gets a booking refresh. A static counter numbers the
 * notifications, and the two static cancel helpers remove them by that number or all at once.
 */
package nl.elronor.wds.firebaseService;

import android.app.NotificationChannel;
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
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.UserProfile;
import com.lorriza.ui.WebViewActivity;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.MyPreferences;

import nl.elronor.wds.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    String redirect_Url;
    private MyPreferences pref;
    /**
     * Shared across instances and incremented for each message, so each message gets its own
     * notification id and PendingIntent request code; it starts again at 0 when the process
     * restarts.
     */
    static int count = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        pref = new MyPreferences(getApplicationContext());

        try {

            count ++;
            // Messages with a notification body take the first branch. Data-only messages read
            // their text from the notification_message key instead.
            if(remoteMessage.getNotification() != null &&  remoteMessage.getNotification().getBody() != null){
                String message = remoteMessage.getNotification().getBody();
                redirect_Url = remoteMessage.getData().get("message_url");

                // Here only a non-empty URL overwrites the stored one, and it is stored even when
                // the user is logged out.
                if (redirect_Url != null && !redirect_Url.equals(""))
                    pref.setNotificationURL(redirect_Url);

                if (pref.isLoggedIn()) {
                    sendNotification(message, "WeGo 2.0", count);
                }
            }else{
                String notification_message = remoteMessage.getData().get("notification_message");
                redirect_Url = remoteMessage.getData().get("message_url");

                if (redirect_Url != null && !redirect_Url.equals(""))
                    pref.setNotificationURL(redirect_Url);

                if (pref.isLoggedIn()) {
                    sendNotification(notification_message, "WeGo 2.0", count);

                    // Lets in-app receivers react to the same message, using the counter as its
                    // id.
                    Intent intent = new Intent("WEGO_NOTIFICATION");
                    intent.putExtra("notification_id",count);
                    intent.putExtra("message_title","WeGo 2.0");
                    intent.putExtra("redirect_Url",redirect_Url);
                    intent.putExtra("message",notification_message);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }

            // Runs for both kinds of message. Any exception in this method is logged and dropped,
            // so one bad message does not stop the service.
            if (pref.isLoggedIn() && (UserProfile.getSingletonInstance().DriverHashId != null )) {
                DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext(), getResources().getString(R.string.cypher));
                Booking.retrieveAllBookingInformation(dbHelper);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, String title, int id) {
        // The intent carries no extras; the URL goes to preferences instead, and the next line
        // stores redirect_Url even when it is null or empty.
        Intent intent = new Intent(this, WebViewActivity.class);
        pref.setNotificationURL(redirect_Url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A distinct request code for each id keeps each notification's PendingIntent separate,
        // and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The title serves as both channel id and channel name. Creating a channel that
            // already exists does not reset settings the user has changed.
            notificationManager.createNotificationChannel(new NotificationChannel(title, title, NotificationManager.IMPORTANCE_DEFAULT));
        }

        notificationBuilder = new NotificationCompat.Builder(this, title)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(Color.RED, 3000, 3000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setDefaults(~0); //uses all defaults: sound, lights and vibration

        int m = (int) System.currentTimeMillis();
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * notifyId is the counter value that was used when the notification was posted.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    public static void cancelAllNotification(Context ctx) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancelAll();
    }

    // notification icon
    private int getNotificationIcon() {
        // From Lollipop the small icon is drawn as a white silhouette, so those versions use the
        // dedicated notification drawable and earlier ones use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_wego_notification : R.mipmap.ic_launcher;
    }
}
