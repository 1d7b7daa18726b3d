/*
 * Holds one driver booking as parsed from the server and keeps the local booking database in step
 * with the server's list. retrieveAllBookingInformation queues a Volley request for the current
 * driver. Its success callback moves parsing to an AsyncTask, which builds Booking objects,
 * deletes local rows for bookings the server no longer returns and stores the new set. It then
 * queues follow-up requests for contract type groups and TAN codes for each booking. An auth
 * failure instead logs the user out, and a separate static check scans stored bookings for TAN
 * data with a given serverless support value.
 */
package com.lorriza.serverdata;

import android.app.Activity;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.MyPreferences;
import com.lorriza.utils.ServerLessResponseDialog;
import com.lorriza.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain data holder: the server parse below writes the private fields directly, while the rest of
 * the app reads them through the get_ and set_ accessors. The Boolean and Integer wrapper fields
 * stay null until filled.
 */
public class Booking implements Serializable {
    public int get_bookingUniqueId() {
        return _bookingUniqueId;
    }

    /**
     * The server parse in this class never sets it, so it stays 0 unless a caller uses the setter.
     */
    private int _bookingUniqueId;


    public int get_earlyOpenMinutes() {
        return _earlyOpenMinutes;
    }

    public void set_earlyOpenMinutes(int _earlyOpenMinutes) {
        this._earlyOpenMinutes = _earlyOpenMinutes;
    }

    /**
     * Defaults to 0 when the server omits earlyOpenMinutes; it is passed with the start and end
     * times to Utils.compareDateTime when choosing which TAN request to send.
     */
    private int _earlyOpenMinutes;

    private String _negotiatedTimestampUtc;

    public String get_negotiatedTimestampUtc() {
        return _negotiatedTimestampUtc;
    }

    public void set_negotiatedTimestampUtc(String _negotiatedTimestampUtc) {
        this._negotiatedTimestampUtc = _negotiatedTimestampUtc;
    }

    public String get_actionStatus() {
        return _actionStatus;
    }

    public void set_actionStatus(String _actionStatus) {
        this._actionStatus = _actionStatus;
    }

    /**
     * Starts as an empty string rather than null, and nothing in this class changes it.
     */
    private String _actionStatus = "";

    /**
     * Log tag for every message this class prints.
     */
    public static String TAG ="Booking API";

    public void set_bookingUniqueId(int _bookingUniqueId) {
        this._bookingUniqueId = _bookingUniqueId;
    }

    /**
     * Parsed from the server's dd-MM-yyyy HH:mm text in the CET zone, so it carries that zone and
     * not the device's.
     */
    private DateTime _bookingStart;
    public DateTime get_bookingStart() {
        return _bookingStart;
    }
    public DateTime get_bookingEnd() {
        return _bookingEnd;
    }
    public int get_bookingId() {
        return _bookingId;
    }
    public String get_bookingIdHash() {
        return _bookingIdHash;
    }
    public String get_licenseTag() {
        return _licenseTag;
    }
    public Tan get_tanData() {
        return _tanData;
    }

    public void set_bookingStart(DateTime bookingStart) {
        this._bookingStart = bookingStart;
    }
    public void set_bookingEnd(DateTime bookingEnd) {
        this._bookingEnd = bookingEnd;
    }
    public void set_bookingId(int bookingId) {
        this._bookingId = bookingId;
    }
    public void set_bookingIdHash(String bookingIdHash) {
        this._bookingIdHash = bookingIdHash;
    }
    public void set_licenseTag(String licenseTag) {
        this._licenseTag = licenseTag;
    }
    public void set_tanData(Tan aTanData) {this._tanData = aTanData; }

    private DateTime _bookingEnd;
    private int _bookingId;
    private String _bookingIdHash;
    private String _licenseTag;
    private Tan _tanData;
    /**
     * Empty string when the response lacks localTimeZone; the start and end times are parsed in
     * CET regardless of this value.
     */
    private String _localTimeZone;
    private String _sourceLocation;
    private Boolean _isCancel;
    private Integer _vehicleId;
    private String _vehicleHashId;
    private String _tripHashId;
    private String _vehicleExchangeHashId;
    private Boolean _isRecursive;
    private String _reccuringId;
    private String _bookingType;
    private Boolean _isBookingFinished;
    private Boolean _isBookingRunning;
    private Boolean _isPending;
    private String _vehicleStatus;
    private Integer _vehicleLocationExchangeId;
    private Boolean _isLock;
    private Boolean _isUnlock;
    private Integer _tripId;
    private Boolean _hideCancel;
    private String _vehicleImagePath;
    private String _bookingReference;
    private String _bookingStatus;
    private String _totalExpense;
    private String _totalKm;

    public String get_localTimeZone() {
        return _localTimeZone;
    }

    public void set_localTimeZone(String _localTimeZone) {
        this._localTimeZone = _localTimeZone;
    }

    public String get_sourceLocation() {
        return _sourceLocation;
    }

    public void set_sourceLocation(String _sourceLocation) {
        this._sourceLocation = _sourceLocation;
    }

    public Boolean get_isCancel() {
        return _isCancel;
    }

    public void set_isCancel(Boolean _isCancel) {
        this._isCancel = _isCancel;
    }

    public Integer get_vehicleId() {
        return _vehicleId;
    }

    public void set_vehicleId(Integer _vehicleId) {
        this._vehicleId = _vehicleId;
    }

    public String get_vehicleHashId() {
        return _vehicleHashId;
    }

    public void set_vehicleHashId(String _vehicleHashId) {
        this._vehicleHashId = _vehicleHashId;
    }

    public String get_tripHashId() {
        return _tripHashId;
    }

    public void set_tripHashId(String _tripHashId) {
        this._tripHashId = _tripHashId;
    }

    public String get_vehicleExchangeHashId() {
        return _vehicleExchangeHashId;
    }

    public void set_vehicleExchangeHashId(String _vehicleExchangeHashId) {
        this._vehicleExchangeHashId = _vehicleExchangeHashId;
    }

    public Boolean get_isRecursive() {
        return _isRecursive;
    }

    public void set_isRecursive(Boolean _isRecursive) {
        this._isRecursive = _isRecursive;
    }

    public String get_reccuringId() {
        return _reccuringId;
    }

    public void set_reccuringId(String _reccuringId) {
        this._reccuringId = _reccuringId;
    }

    public String get_bookingType() {
        return _bookingType;
    }

    public void set_bookingType(String _bookingType) {
        this._bookingType = _bookingType;
    }

    public Boolean get_isBookingFinished() {
        return _isBookingFinished;
    }

    public void set_isBookingFinished(Boolean _isBookingFinished) {
        this._isBookingFinished = _isBookingFinished;
    }

    public Boolean get_isBookingRunning() {
        return _isBookingRunning;
    }

    public void set_isBookingRunning(Boolean _isBookingRunning) {
        this._isBookingRunning = _isBookingRunning;
    }

    public Boolean get_isPending() {
        return _isPending;
    }

    public void set_isPending(Boolean _isPending) {
        this._isPending = _isPending;
    }

    public String get_vehicleStatus() {
        return _vehicleStatus;
    }

    public void set_vehicleStatus(String _vehicleStatus) {
        this._vehicleStatus = _vehicleStatus;
    }

    public Integer get_vehicleLocationExchangeId() {
        return _vehicleLocationExchangeId;
    }

    public void set_vehicleLocationExchangeId(Integer _vehicleLocationExchangeId) {
        this._vehicleLocationExchangeId = _vehicleLocationExchangeId;
    }

    public Boolean get_isLock() {
        return _isLock;
    }

    public void set_isLock(Boolean _isLock) {
        this._isLock = _isLock;
    }

    public Boolean get_isUnlock() {
        return _isUnlock;
    }

    public void set_isUnlock(Boolean _isUnlock) {
        this._isUnlock = _isUnlock;
    }

    public Integer get_tripId() {
        return _tripId;
    }

    public void set_tripId(Integer _tripId) {
        this._tripId = _tripId;
    }

    public Boolean get_hideCancel() {
        return _hideCancel;
    }

    public void set_hideCancel(Boolean _hideCancel) {
        this._hideCancel = _hideCancel;
    }

    public String get_vehicleImagePath() {
        return _vehicleImagePath;
    }

    public void set_vehicleImagePath(String _vehicleImagePath) {
        this._vehicleImagePath = _vehicleImagePath;
    }

    public String get_bookingReference() {
        return _bookingReference;
    }

    public void set_bookingReference(String _bookingReference) {
        this._bookingReference = _bookingReference;
    }

    public String get_bookingStatus() {
        return _bookingStatus;
    }

    public void set_bookingStatus(String _bookingStatus) {
        this._bookingStatus = _bookingStatus;
    }

    public String get_totalExpense() {
        return _totalExpense;
    }

    public void set_totalExpense(String _totalExpense) {
        this._totalExpense = _totalExpense;
    }

    public String get_totalKm() {
        return _totalKm;
    }

    public void set_totalKm(String _totalKm) {
        this._totalKm = _totalKm;
    }

    private static ServerLessResponseDialog serverLessResponseDialog = null;

    /**
     * The helper is captured by the callbacks and used later on a background thread, after this
     * method has already returned.
     */
    public static void retrieveAllBookingInformation(final DatabaseHelper databaseHelper) {

        // The driver hash id is read from the UserProfile singleton at the moment the URL is
        // built.
        String theURL = "https://api.carshare.example/api/DriverMaster/GetBookingForDriver?driverHashId=" + UserProfile.getSingletonInstance().DriverHashId;

        Logger.printLog(TAG, Logger.Logcat.Debug, "URL : "+ theURL);

        // Volley calls one of the two listeners below for each request, either the success
        // listener or the error listener.
        WeGoStringRequest theRequest = new WeGoStringRequest(theURL,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // Parsing and database writes run in doInBackground, off the main thread
                        // where Volley delivers responses by default; the task's result is
                        // ignored.
                        new AsyncTask<String, String, String>() {
                            @Override
                            protected String doInBackground(String... voids) {
                                handleRetrievelOfAllBookingInfoResponse(response, databaseHelper);
                                return null;
                            }
                        }.execute();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.printLog(TAG, Logger.Logcat.Error, "Booking For Driver error: " + error);
                        // Only an auth failure changes state: it clears the stored login data and
                        // marks the profile as not logged in. Every other error type is only
                        // logged above.
                        if (error instanceof NetworkError) {

                        } else if (error instanceof ServerError) {

                        } else if (error instanceof AuthFailureError) {
                            Utils.logoutUserClearNativeData(ApplicationControl.getInstance());
                            UserProfile.getSingletonInstance().State = UserProfile.ServerState.IsNotLoggedIn;
                        } else if (error instanceof ParseError) {

                        } else if (error instanceof NoConnectionError) {

                        } else if (error instanceof TimeoutError) {

                        }
                    }
                });
        // Creates the shared queue on first use; the add after init relies on init having set
        // SharedRequestQueue, otherwise it throws a NullPointerException.
        if (WebService.SharedRequestQueue != null) {
            WebService.SharedRequestQueue.add(theRequest);
        } else {
            WebService.init(ApplicationControl.getInstance().getApplicationContext());
            WebService.SharedRequestQueue.add(theRequest);
        }

        // Runs right after the booking request is queued, without waiting for its response. The
        // help desk number is fetched only when the user is logged in, no number is stored yet and
        // the device is connected.
        MyPreferences preferences = new MyPreferences(ApplicationControl.getInstance());
        if (preferences.isLoggedIn() && preferences.getHelpNumber().equalsIgnoreCase("") && Utils.isConnected(ApplicationControl.getInstance().getApplicationContext())) {
            GetHelpDeskNo.retrieveHelpDeskNumber(WebService.SharedRequestQueue);
        }
    }

        /**
         * A failure outside the per-entry catch lands in the outer catch. Examples are unparsable
         * JSON, a missing data array or a missing totalRecords. In that case nothing is deleted or
         * stored and no follow-up requests go out.
         */
        private static void handleRetrievelOfAllBookingInfoResponse(String response, DatabaseHelper databaseHelper) {
        Logger.printLog(TAG, Logger.Logcat.Debug, "Response : " + response);
        try {
            JSONObject jObject = new JSONObject(response);

            JSONArray theJSONArray = jObject.getJSONArray("data");

            DateTimeFormatter theDateTimeFormatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");
            ArrayList<Booking> bookingArrayList = new ArrayList<Booking>();
            // Keyed by booking hash id. If two entries share a hash, the later one wins here while
            // both stay in bookingArrayList, so both are stored but only one TAN request is sent
            // for that hash.
            HashMap<String, Booking> theBookingsFromServer = new HashMap<String, Booking>();
            // Filled before the rest of an entry is read, so a booking whose later fields fail to
            // parse still counts as active and its local rows are not deleted below.
            ArrayList<Integer> theActiveBookingIdsOnServer = new ArrayList<Integer>();

            // After each entry, whether it parsed or not, the profile state is set to logged in.
            // With an empty data array the loop never runs and the state is left as it was.
            for (int i = 0; i < theJSONArray.length(); i++) {

                JSONObject theBookingObject = theJSONArray.getJSONObject(i);
                // getString, getInt and getBoolean throw on a missing or mistyped key; such an
                // entry is logged and skipped, and the loop moves on to the next one.
                try {
                    int theBookingId = theBookingObject.getInt("bookingId");
                    theActiveBookingIdsOnServer.add(theBookingId);
                    String theBookingHashId = theBookingObject.getString("bookingIdHashId");
                    String theStartDateString = theBookingObject.getString("bookingStartDateTime");
                    String theEndDateString = theBookingObject.getString("bookingEndDateTime");
                    String theLicenseTag = theBookingObject.getString("licenceTag");
                    // Only two keys are optional: localTimeZone defaults to an empty string and
                    // earlyOpenMinutes to 0 when absent.
                    String theLocalTimeZone = "";
                    if (theBookingObject.has("localTimeZone")) {
                        theLocalTimeZone = theBookingObject.getString("localTimeZone");
                    }
                    String theSourceLocation = theBookingObject.getString("sourceLocation");
                    Boolean theIsCancel = theBookingObject.getBoolean("isCancel");
                    Integer theVehicleId = theBookingObject.getInt("vehicleId");
                    String theVehicleHashId = theBookingObject.getString("vehicleHashId");
                    String theTripHashId = theBookingObject.getString("tripHashId");
                    String theVehicleExchangeHashId = theBookingObject.getString("vehicleExchangeHashId");
                    Boolean theIsRecursive = theBookingObject.getBoolean("isRecursive");
                    String theReccuringId = theBookingObject.getString("reccuringId");
                    String theBookingType = theBookingObject.getString("bookingType");
                    Boolean theIsBookingFinished = theBookingObject.getBoolean("isBookingFinished");
                    Boolean theIsBookingRunning = theBookingObject.getBoolean("isBookingRunning");
                    Boolean theIsPending = theBookingObject.getBoolean("isPending");
                    String theVehicleStatus = theBookingObject.getString("vehicleStatus");
                    Integer theVehicleLocationExchangeId = theBookingObject.getInt("vehicleLocationExchangeId");
                    Boolean theIsLock = theBookingObject.getBoolean("isLock");
                    Boolean theIsUnlock = theBookingObject.getBoolean("isUnlock");
                    Integer theTripId = theBookingObject.getInt("tripId");
                    Boolean theHideCancel = theBookingObject.getBoolean("hideCancel");
                    String theVehicleImagePath = theBookingObject.getString("vehicleImagePath");
                    String theBookingReference = theBookingObject.getString("bookingReference");
                    String theBookingStatus = theBookingObject.getString("bookingStatus");
                    String theTotalExpense = theBookingObject.getString("totalExpense");
                    String theTotalKm = theBookingObject.getString("totalKm");
                    int earlyOpenMinutes = 0;
                    if (theBookingObject.has("earlyOpenMinutes")) {
                        earlyOpenMinutes = theBookingObject.getInt("earlyOpenMinutes");
                    }

                    Booking theBooking = new Booking();
                    theBooking._bookingId = theBookingId;
                    theBooking._bookingIdHash = theBookingHashId;
                    // Both times are read as wall-clock CET, so 14:30 becomes 13:30 UTC in winter
                    // or 12:30 UTC in summer. Text that does not match the pattern throws
                    // IllegalArgumentException, which the per-entry catch handles.
                    theBooking._bookingStart = DateTime.parse(theStartDateString, theDateTimeFormatter.withZone(DateTimeZone.forID("CET")));
                    theBooking._bookingEnd = DateTime.parse(theEndDateString, theDateTimeFormatter.withZone(DateTimeZone.forID("CET")));
                    theBooking._licenseTag = theLicenseTag;
                    theBooking._localTimeZone = theLocalTimeZone;
                    theBooking._sourceLocation = theSourceLocation;
                    theBooking._isCancel = theIsCancel;
                    theBooking._vehicleId = theVehicleId;
                    theBooking._vehicleHashId = theVehicleHashId;
                    theBooking._tripHashId = theTripHashId;
                    theBooking._vehicleExchangeHashId = theVehicleExchangeHashId;
                    theBooking._isRecursive = theIsRecursive;
                    theBooking._reccuringId = theReccuringId;
                    theBooking._bookingType = theBookingType;
                    theBooking._isBookingFinished = theIsBookingFinished;
                    theBooking._isBookingRunning = theIsBookingRunning;
                    theBooking._isPending = theIsPending;
                    theBooking._vehicleStatus = theVehicleStatus;
                    theBooking._vehicleLocationExchangeId = theVehicleLocationExchangeId;
                    theBooking._isLock = theIsLock;
                    theBooking._isUnlock = theIsUnlock;
                    theBooking._tripId = theTripId;
                    theBooking._hideCancel = theHideCancel;
                    theBooking._vehicleImagePath = theVehicleImagePath;
                    theBooking._bookingReference = theBookingReference;
                    theBooking._bookingStatus = theBookingStatus;
                    theBooking._totalExpense = theTotalExpense;
                    theBooking._totalKm = theTotalKm;
                    theBooking._earlyOpenMinutes = earlyOpenMinutes;
                    theBookingsFromServer.put(theBooking._bookingIdHash, theBooking);
                    bookingArrayList.add(theBooking);

                } catch (Exception exp) {
                    Logger.printLog(TAG, Logger.Logcat.Error, "booking parse error: " + exp);
                }
                // setting the state of the server.
                UserProfile.getSingletonInstance().State = UserProfile.ServerState.IsLoggedIn;
            }


            // Remove all the booking detail which are not present in the server, but stored in the local DB
            if (jObject.getInt("totalRecords") == 0) {
                // A total of zero clears these four local tables outright instead of comparing
                // booking ids.
                databaseHelper.deleteTanInfo();
                databaseHelper.deleteTanBooking();
                databaseHelper.deleteContractTypeGroup();
                databaseHelper.deleteBookingInfoTable();
            } else {
                // Otherwise each locally stored booking id that is missing from the server's id
                // list has its details, contract types, TAN data and TAN info removed. Ids the
                // server still returns are left for the add below.
                ArrayList<Integer> bookingIdList = databaseHelper.getAllOfflineBookingId();
                if (bookingIdList != null && bookingIdList.size() > 0) {
                    for (Integer bookingId : bookingIdList) {
                        if (!theActiveBookingIdsOnServer.contains(bookingId)) {
                            Logger.printLog(TAG, Logger.Logcat.Debug, "Deleting booking with id " + bookingId);

                            databaseHelper.deleteBookingDetailsByBookingId(bookingId);
                            databaseHelper.deleteContractTypeForBookingId(bookingId);
                            databaseHelper.deleteTanDataForBookingId(bookingId);
                            databaseHelper.deleteTanInfoForBookingId(bookingId);
                        }
                    }
                }
            }

            // Store the received bookings in the local DB
            databaseHelper.addAllBookingInfo(bookingArrayList);

            // Retrieve the ContractTypeGroup info for each booking
            for (Booking booking : bookingArrayList) {
                // Connectivity is rechecked for every booking; while offline, no contract type
                // request is queued for that booking.
                if(Utils.isConnected(ApplicationControl.getInstance().getApplicationContext())) {
                    ContractTypeGroup.retrieveContractTypeGroupInformation(WebService.SharedRequestQueue, booking.get_bookingId(), booking.get_bookingIdHash(), databaseHelper);
                }
            }

            // Iterates the hash-keyed map, so each distinct hash gets at most one TAN request, in
            // HashMap order rather than the server's order.
            Iterator<Map.Entry<String, Booking>> it = theBookingsFromServer.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Booking> pair = it.next();
                Booking theBooking = pair.getValue();

                // Within the booking period the TAN info is fetched, otherwise the TAN codes outside of the booking
                if (Utils.compareDateTime(theBooking.get_bookingStart().toString(), theBooking.get_bookingEnd().toString(), theBooking.get_earlyOpenMinutes())) {
                    // compareDateTime receives the start and end as Joda ISO-8601 text with the
                    // CET offset, together with earlyOpenMinutes.
                    if(Utils.isConnected(ApplicationControl.getInstance().getApplicationContext())) {
                        Tan.retrieveTanInformation(WebService.SharedRequestQueue, pair.getKey(), theBooking, databaseHelper);
                    }
                } else {
                    // The current UTC time as a count of half hours, narrowed to int, is passed to
                    // the outside-booking request; it is computed even when offline.
                    int theHalfHourPeriod = (int) Utils.getCurrentUTCHalfHoursTime();
                    if(Utils.isConnected(ApplicationControl.getInstance().getApplicationContext())) {
                        GetTanCodesOutsideOfBooking.getTanCodesOutsideOfBooking(WebService.SharedRequestQueue, theBooking.get_bookingIdHash(), theBooking, databaseHelper, theHalfHourPeriod, null);
                    }
                }
            }
        } catch (Exception e) {
            // Only the stack trace is printed, so the caller never learns that the refresh failed.
            e.printStackTrace();
        }
    }

    // Finds out whether any stored booking supports serverless communication.
    public static boolean isServerlessCommunicationCapableBookingAvailable(Activity aActivity)
    {
        Logger.printLog(TAG, Logger.Logcat.Debug, "start time");
        // Opens a new DatabaseHelper with the activity and the cypher string resource on every
        // call.
        DatabaseHelper databaseHelper = new DatabaseHelper(aActivity, aActivity.getString(R.string.cypher));
        ArrayList<Booking> bookingsList = databaseHelper.getAllBookingInfo();
        // A null or empty booking list returns false without any TAN lookup.
        if(bookingsList != null && bookingsList.size() > 0) {
            for (int i =0; i < bookingsList.size(); i++) {
                Booking theBooking = bookingsList.get(i);
                // For a null booking this fresh Tan is tested instead of a stored one.
                Tan theTanResult = new Tan();
                if(theBooking != null) {
                    theTanResult = databaseHelper.getTanBookingData(theBooking.get_bookingId());
                }
                if(theTanResult != null) {
                    // Returns on the first booking whose TAN support value is 1, 2 or 4. Any other
                    // value, or a null TAN record, moves on to the next booking.
                    if(theTanResult.get_serverlessActionSupport() == 1 || theTanResult.get_serverlessActionSupport() == 2 || theTanResult.get_serverlessActionSupport() == 4){
                        Logger.printLog(TAG, Logger.Logcat.Debug, "end time");
                        return true;
                    }
                }
            }
        }
        // Reached when no booking qualifies; the end-time log line is printed only on the true
        // path.
        return false;
    }
}
