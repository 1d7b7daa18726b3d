/*
 * Groups static helpers used across the app: capitalizing strings, checking network and location,
 * setting screen and status bar window flags, parsing dates and comparing them against booking
 * windows, building UTC timestamps, prompting for mileage and clearing data on logout. The methods
 * share no state, and each call builds its own formatters, preferences or database helper from the
 * context passed in.
 */
package com.lorriza.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.lorriza.R;
import com.lorriza.serverdata.UserProfile;
import com.lorriza.ui.MilageDialogResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("ALL")
public class Utils {
    private static int screenHeight = 0;
    private static String TAG = "Utils";
    private static int screenWidth = 0;

    /**
     * Upper-cases only the first character and leaves the rest as given, so "hello world" becomes
     * "Hello world"; null or empty input gives an empty string.
     */
    public static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }

        char firstChar = str.charAt(0);
        if (!Character.isUpperCase(firstChar)) {
            str = Character.toUpperCase(firstChar) + str.substring(1);
        }

        return str;
    }

    /**
     * Counts only Wi-Fi and mobile connections. Either lookup can return null when the device
     * lacks that network type, and that case counts as not connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfoWIFI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return ( networkInfoWIFI != null && networkInfoWIFI.isAvailable() && networkInfoWIFI.isConnected() )
                || ( networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() );
    }

    /**
     * Toggles FLAG_KEEP_SCREEN_ON on the activity's window, which keeps the screen on only while
     * that window is visible.
     */
    public static void setScreenOnOff(Activity context, boolean isOn) {
        if (isOn) {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            try {
                // If the setting is missing, the exception is logged and locationMode stays 0,
                // which equals LOCATION_MODE_OFF, so the method reports false.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Before KitKat this setting is a comma-separated list of allowed providers, so any
            // non-empty value counts as enabled.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Converts "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" input into "dd-MM-yyyy HH:mm" rendered in CET. Null,
     * empty or unparseable input returns "".
     */
    public static String getDateFormat(String bookingDate) {
        String strParsedDate = "";
        // The pattern requires an offset such as +01:00, so the parsed instant comes from the
        // input itself; only the zone of the output formatter shapes the time that is shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));

        SimpleDateFormat requiredDateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        requiredDateformat.setTimeZone(TimeZone.getTimeZone("CET"));

        Date implDatetime = null;

        try {
            if (bookingDate != null) {
                if (bookingDate.length() > 0) {
                    implDatetime = dateFormat.parse(bookingDate);
                    strParsedDate = requiredDateformat.format(implDatetime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strParsedDate;
    }

    public static void openMileageDialog(Context context, final MilageDialogResponseHandler aHandler) {
        CurrentMileageDialogUtils mCurrentMileageDialogUtils = new CurrentMileageDialogUtils(context);
        mCurrentMileageDialogUtils.setOnDialogClickListner(new CurrentMileageDialogUtils.onDialogClickListner() {
            @Override
            public void onOkClicked(String mCurrentMileage) {
                // Starts at -1, the value the handler receives whenever no usable mileage was
                // entered.
                int theMilageValue = -1;

                if (mCurrentMileage != null || mCurrentMileage != "") {
                    try {
                        // Null, empty or non-numeric text makes parseInt throw, which leaves -1.
                        // An entered 0 is also turned into -1, so the handler sees either -1 or a
                        // nonzero parsed number.
                        theMilageValue = Integer.parseInt(mCurrentMileage);
                    } catch (Exception aException) {
                        theMilageValue = -1;
                    }
                    if(theMilageValue == 0){
                        theMilageValue = -1;
                    }
                }
                aHandler.milageSupplied(theMilageValue);
            }
        });

        // A failing show() is only logged, and in that case the handler is never called.
        if (mCurrentMileageDialogUtils != null) {
            try {
                if (!mCurrentMileageDialogUtils.isShowing())
                    mCurrentMileageDialogUtils.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Returns true when now plus earlyOpenMinutes equals or passes the start while the unshifted
     * now is still before the end. For example, with a start of 10:00, an end of 12:00 and 15
     * early minutes, a call at 09:50 compares 10:05 to the start and 09:50 to the end, so it
     * returns true; at 09:40 it returns false.
     */
    public static boolean compareDateTime(String startDateTime, String endDateTime, int earlyOpenMinutes) {
        boolean compared = false;
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        // Calendar.getTime returns a new Date on each call, so shifting currentStartTime below
        // leaves currentEndTime at the real current time.
        Date currentStartTime = cal.getTime();

        Date currentEndTime = cal.getTime();

        Date startDT,endDT;
        try {
            // Both inputs must carry an offset such as +01:00. A null or unparseable string is
            // caught below, and the method then returns false.
            startDT = dateFormat.parse(startDateTime);
            endDT = dateFormat.parse(endDateTime);
            // Date.setMinutes carries overflow into the hour, so 50 + 15 minutes rolls into the
            // next hour; a negative earlyOpenMinutes shifts now backwards.
            currentStartTime.setMinutes(currentStartTime.getMinutes() + earlyOpenMinutes);

            if (currentStartTime.equals(startDT)) {
                Logger.printLog(TAG, Logger.Logcat.Debug, "Booking Start Date + earlyOpenMinutes match with CurrentDateTime");
                compared = true;

            } else if (currentStartTime.after(startDT) && currentEndTime.before(endDT)) {
                compared = true;
            } else {
                compared = false;
            }
        } catch (Exception aException) {
            aException.printStackTrace();
        }

        return compared;
    }

    /**
     * Puts the app into a logged-out state. It clears the login flag and the stored help number,
     * username, person id and token strings, deletes the four tables below and marks the shared
     * UserProfile as not logged in.
     */
    public static void logoutUserClearNativeData(Context context) {
        MyPreferences pref = new MyPreferences(context);

        // Opens the helper with the app's cypher string resource, the same argument the messaging
        // service passes.
        DatabaseHelper dbHelper = new DatabaseHelper(context, context.getResources().getString(R.string.cypher));
        pref.setLoggedIn(false);
        pref.setHelpNumber("");
        pref.setUsername("");
        pref.setPersonId("");
        pref.setRefreshToken("");
        pref.setAccessToken("");

        dbHelper.deleteContractTypeGroup();
        dbHelper.deleteTanInfo();
        dbHelper.deleteTanBooking();
        dbHelper.deleteBookingInfoTable();
        UserProfile.getSingletonInstance().State = UserProfile.ServerState.IsNotLoggedIn;
    }

    /**
     * Formats now in UTC with no milliseconds and no zone suffix, so the result itself carries no
     * offset.
     */
    public static String getCurrentUTCDateTime() {
        Date localTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(localTime);

        return utcTime;
    }

    /**
     * Takes seconds since the epoch, not milliseconds. For example, 90 becomes 90000 ms and
     * formats as one minute thirty seconds past the epoch in UTC.
     */
    public static String getNegotiatedTimestampUtc(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date currenTimeZone = new Date(timestamp * 1000);
        Logger.printLog(TAG, Logger.Logcat.Debug, "NegotiatedTimestampUtc " + sdf.format(currenTimeZone));
        return sdf.format(currenTimeZone);
    }

    /**
     * Returns whole 30-minute periods since the epoch. For example, 3,600,000 ms gives 3600 s and
     * 3600 / 1800 = 2; integer division drops any partial half hour.
     */
    public static long getCurrentUTCHalfHoursTime() {
        Date localTime = new Date();

        long millSeconds = localTime.getTime();
        long utcSeconds = millSeconds / 1000;
        long offsetBy30minutes = utcSeconds / 1800;

        return offsetBy30minutes;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final void setSystemBarTheme(final Activity pActivity, final boolean pIsDark){
        // Fetch the current flags.
        final int lFlags = pActivity.getWindow().getDecorView().getSystemUiVisibility();
        // Update the SystemUiVisibility dependening on whether we want a Light or Dark theme.
        pActivity.getWindow().getDecorView().setSystemUiVisibility(pIsDark ? (lFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (lFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    /**
     * Runs the same check as compareDateTime without the end bound. It returns true once now plus
     * earlyOpenMinutes reaches the start, and false before that or when parsing fails. With a
     * 10:00 start and 15 early minutes, it turns true at 09:45.
     */
    public static boolean compareStartDateTimeOfBooking(String startDateTime, int earlyOpenMinutes) {
        boolean comparedStartDateTime = false;
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        Date currentStartTime = cal.getTime();
        Date startDT;
        try {
            startDT = dateFormat.parse(startDateTime);
            currentStartTime.setMinutes(currentStartTime.getMinutes() + earlyOpenMinutes);

            if (currentStartTime.equals(startDT)) {
                Logger.printLog(TAG, Logger.Logcat.Debug, "comparedStartDateTime true : " + startDT.toString());
                comparedStartDateTime = true;
            } else if (currentStartTime.after(startDT)) {
                Logger.printLog(TAG, Logger.Logcat.Debug, "comparedStartDateTime true : " + startDT.toString());
                comparedStartDateTime = true;
            } else {
                comparedStartDateTime = false;
            }
        } catch (Exception aException) {
            aException.printStackTrace();
        }

        return comparedStartDateTime;
    }
}
