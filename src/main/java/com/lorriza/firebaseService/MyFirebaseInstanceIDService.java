package com.lorriza.firebaseService;

import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorriza.utils.Logger;
import com.lorriza.utils.MyPreferences;
import com.lorriza.utils.Utils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    String deviceId = "";
    private MyPreferences pref;

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.printLog(TAG, Logger.Logcat.Debug, "FCM Refreshed token: " + refreshedToken);
        // A fresh preferences object is used on each refresh.
        pref = new MyPreferences(this);
        // Both flags are cleared before the token is stored, so the new token reads as not yet
        // registered or sent.
        pref.setRegistrationComplete(false);
        pref.setSendTokenToServer(false);
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the new token in the preferences and reads the device id.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The token is stored even when offline or logged out; the connection and login checks
        // come after it.
        pref.setGcmRegistrationToken(token);
        // ANDROID_ID is kept only in the deviceId field.
        deviceId = Settings.Secure.getString(getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (Utils.isConnected(this)) {
            if (pref.isLoggedIn()) {
            }
        }
    }
}
