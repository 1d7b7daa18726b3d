package com.lorriza;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.lorriza.serverdata.UserProfile;
import com.lorriza.utils.MyPreferences;

import java.util.Locale;

/**
 * The app's Application: the shared context, the device language, the app version and the
 * booking that the offline screens show.
 */
public class ApplicationControl extends Application {

    private static ApplicationControl instance;
    public static String sDefSystemLanguage = "en";
    public static String versionName = "";
    public static int bookingId = 0;
    public static boolean isNfcAvailable = false;
    public static boolean isWriteExternalStorageAllow = false;

    public static ApplicationControl getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sDefSystemLanguage = Locale.getDefault().getLanguage();
        isNfcAvailable = NfcAdapter.getDefaultAdapter(this) != null;
        // A process that starts without the page (a job, or offline) gets the driver from the stored login.
        MyPreferences pref = new MyPreferences(this);
        if (pref.isLoggedIn()) {
            UserProfile.getSingletonInstance().UserName = pref.getUsername();
            UserProfile.getSingletonInstance().DriverHashId = pref.getPersonId();
        }
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
