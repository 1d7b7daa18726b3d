package nl.elronor.wds.firebaseService;

import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorriza.utils.Logger;
import com.lorriza.utils.MyPreferences;
import com.lorriza.utils.Utils;

/**
 * Handling of GCM token refresh.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    private String token = "";
    private String deviceId = "";
    private MyPreferences pref;

    @Override
    public void onTokenRefresh() {
        //getting the token from GCM
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.printLog(TAG, Logger.Logcat.Debug, "Refreshed token received");
        // token keeps the freshly issued value.
        token = refreshedToken;

        pref = new MyPreferences(this);
        // Both flags are cleared on every token refresh.
        pref.setRegistrationComplete(false);
        pref.setSendTokenToServer(false);

        // a token stored earlier is used only when none was issued
        if (refreshedToken == null && !pref.getGcmRegistrationToken().equalsIgnoreCase(""))
            refreshedToken = pref.getGcmRegistrationToken();

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the registration token in the preferences and reads the device id.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The token written here is the freshly issued one, so each refresh replaces the stored
        // value.
        pref.setGcmRegistrationToken(token);

        // deviceId holds the ANDROID_ID of this device.
        deviceId = Settings.Secure.getString(
                getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (Utils.isConnected(this) && pref.isLoggedIn()) {
        }
    }
}
