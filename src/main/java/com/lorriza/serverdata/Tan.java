/*
 * Holds a booking's TAN data and fetches it from the server. retrieveTanInformation queues a
 * Volley request. On success, handleRetrieveTanInformationResponse runs in an AsyncTask, parses
 * the JSON into a new Tan and writes it to the database; when the reply has codes, it also
 * attaches them to the booking. The codes are kept twice, as a list and as a map keyed by time
 * sequence and challenge id, both built from the same entries. When the reply has no tanCodes, the
 * codes are rebuilt from the database instead.
 */
package com.lorriza.serverdata;

import android.os.AsyncTask;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lorriza.ApplicationControl;
import com.lorriza.serverlessactions.TanInformation;
import com.lorriza.serverlessactions.TanInput;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tan {
    public static String TAG = "TAN CODE API";

    public int _uniqueId;
    /**
     * The response handlers fill this list and _tanCodes from the same entries, so the list keeps
     * duplicates that the map may collapse.
     */
    private ArrayList<TanInformation> _tanInformationList;
    /**
     * Null when the reply's string was too short or failed to parse.
     */
    public DateTime _cryptoKeyTimestamp;
    /**
     * Null when the reply's string was shorter than 20 characters or failed to parse.
     */
    public DateTime _renewalDate;
    /**
     * Keyed by a TanInput built from each entry's timeSequenceId and challengeId.
     */
    public HashMap<TanInput, TanInformation> _tanCodes;
    public int _bookingId;
    /**
     * Stays 0 when the reply lacks serverlessActionSupport.
     */
    public int _serverlessActionSupport;
    public String _imei;
    /**
     * A Boolean object, so it is null until a reply sets it.
     */
    public Boolean _success;
    public String _failureReason;

    public ArrayList<TanInformation> get_tanInformationList() {
        return _tanInformationList;
    }

    public void set_tanInformationList(ArrayList<TanInformation> _tanInformationList) {
        this._tanInformationList = _tanInformationList;
    }

    public DateTime get_cryptoKeyTimestamp() {
        return _cryptoKeyTimestamp;
    }

    public DateTime get_renewalDate() {
        return _renewalDate;
    }

    public HashMap<TanInput, TanInformation> get_tanCodes() {
        return _tanCodes;
    }

    public void set_uniqueId(int _uniqueId) {
        this._uniqueId = _uniqueId;
    }

    public void set_tanCodes(HashMap<TanInput, TanInformation> _tanCodes) {
        this._tanCodes = _tanCodes;
    }

    public void set_bookingId(int _bookingId) {
        this._bookingId = _bookingId;
    }

    public void set_cryptoKeyTimestamp(DateTime _cryptoKeyTimestamp) {
        this._cryptoKeyTimestamp = _cryptoKeyTimestamp;
    }

    public void set_renewalDate(DateTime _renewalDate) {
        this._renewalDate = _renewalDate;
    }

    public int get_serverlessActionSupport() {
        return _serverlessActionSupport;
    }

    public void set_serverlessActionSupport(int _serverlessActionSupport) {
        this._serverlessActionSupport = _serverlessActionSupport;
    }

    public String get_imei() {
        return _imei;
    }

    public void set_imei(String _imei) {
        this._imei = _imei;
    }

    public Boolean get_success() {
        return _success;
    }

    public void set_success(Boolean _success) {
        this._success = _success;
    }

    public String get_failureReason() {
        return _failureReason;
    }

    public void set_failureReason(String _failureReason) {
        this._failureReason = _failureReason;
    }

    /**
     * Fires the request and returns at once. aBookingReferenceId is sent as the bookingHashId
     * query parameter.
     */
    public static void retrieveTanInformation(RequestQueue aRequestQueue, String aBookingReferenceId, final Booking aBooking, final DatabaseHelper databaseHelper) {
        Logger.printLog(TAG, Logger.Logcat.Debug, "Retrieving TAN codes for " + aBookingReferenceId);

        String URL = "https://api.carsharing.example/api/BookingMaster/GetTanCodes?bookingHashId=" + aBookingReferenceId;


        Logger.printLog(TAG, Logger.Logcat.Debug, "URL : " + URL);

        WeGoStringRequest theRequest = new WeGoStringRequest(URL, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                // Moves the parsing and database writes off the main thread, where Volley delivers
                // responses.
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        handleRetrieveTanInformationResponse(response, databaseHelper, aBooking);
                        return null;
                    }
                }.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only AuthFailureError leads to action, which logs the user out and clears native
                // data; other errors end with this log line.
                Logger.printLog(TAG, Logger.Logcat.Error, "TAN retrieval Error " + error);
                if (error instanceof NetworkError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof AuthFailureError) {
                    Utils.logoutUserClearNativeData(ApplicationControl.getInstance());
                } else if (error instanceof ParseError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof TimeoutError) {
                }
            }
        });

        // Each attempt may take up to 50000 ms. Because retry rethrows the error, Volley makes no
        // second attempt, and the first failure reaches the error listener.
        theRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        aRequestQueue.add(theRequest);
    }

    /**
     * This handler takes no sync handle. When the reply has no tanCodes, it falls back to codes
     * stored in the database.
     */
    public static void handleRetrieveTanInformationResponse(String response, DatabaseHelper databaseHelper, Booking aBooking) {
        // The response carries TAN codes, so its body is not logged.
        Logger.printLog(TAG, Logger.Logcat.Debug, "Response received");
        Tan theTanResult = new Tan();
        try {

            DateTimeFormatter theDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
            DateTimeFormatter theUtcDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
            JSONObject theResponseObject = new JSONObject(response);

            // org.json's NULL object equals null, so a JSON null data value skips everything. A
            // missing data key throws and lands in the outer catch.
            if (!(theResponseObject.get("data").equals(null))) {
                JSONObject theDataObject = theResponseObject.getJSONObject("data");

                if (theDataObject.has("serverlessActionSupport")) {
                    theTanResult.set_serverlessActionSupport(theDataObject.getInt("serverlessActionSupport"));
                }
                String theCryptoKeyTimestampString = theDataObject.getString("cryptoKeyTimestamp");
                String theRenewalDateString = theDataObject.getString("renewalDate");

                try {
                    // The timestamp is parsed only from at least 19 characters, and the renewal
                    // date only from at least 20, always with the 'Z' pattern, read as UTC. A
                    // 19-character renewal date leaves _renewalDate null.
                    if (theCryptoKeyTimestampString.length() >= 19) {
                        // A longer value, such as one ending in 'Z', throws here, and the shared
                        // catch then skips the renewal date as well.
                        theTanResult._cryptoKeyTimestamp = DateTime.parse(theCryptoKeyTimestampString, theDateTimeFormatter.withZone(DateTimeZone.forID("CET")));
                    }
                    if (theRenewalDateString.length() >= 20) {
                        theTanResult._renewalDate = DateTime.parse(theRenewalDateString, theUtcDateTimeFormatter.withZone(DateTimeZone.UTC));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                theTanResult._bookingId = aBooking.get_bookingId();
                theTanResult._imei = theDataObject.getString("imei");
                // getBoolean and getString throw on a missing key, which ends processing in the
                // outer catch before anything is stored.
                theTanResult._success = theDataObject.getBoolean("success");
                theTanResult._failureReason = theDataObject.getString("failureReason");
                // An absent key keeps the value set above, as the check above allows.
                theTanResult._serverlessActionSupport = theDataObject.optInt("serverlessActionSupport", theTanResult._serverlessActionSupport);
                // The Tan row is written before the codes are read, so it is saved in every branch
                // below. getTanId then supplies the id that links the codes.
                int value = databaseHelper.addTanDataForBooking(aBooking.get_bookingId(), theTanResult);
                Logger.printLog(TAG, Logger.Logcat.Debug, "Tan Insert " + value);
                int tanID = databaseHelper.getTanId(aBooking.get_bookingId());
                Logger.printLog(TAG, Logger.Logcat.Debug, "Tan Id " + tanID);
                ArrayList<TanInformation> tanInformationsList = new ArrayList<>();
                HashMap<TanInput, TanInformation> theTans = new HashMap<>();
                // isNull is true both for a missing key and for JSON null, so either case reaches
                // the database fallback. An empty array takes this branch instead and changes
                // nothing.
                if (!theDataObject.isNull("tanCodes")) {
                    JSONArray theTanArray = theDataObject.getJSONArray("tanCodes");
                    if (theTanArray != null && theTanArray.length() > 0) {
                        for (int i = 0; i < theTanArray.length(); i++) {
                            TanInformation theTanInformation = new TanInformation();
                            JSONObject theTanJsonObject = theTanArray.getJSONObject(i);
                            // The cast keeps only the low eight bits, so 200 becomes -56.
                            theTanInformation.ChallengeId = (byte) theTanJsonObject.getInt("challengeId");
                            theTanInformation.Tan = Base64.decode(theTanJsonObject.getString("tan"), Base64.DEFAULT);
                            theTanInformation.TimeSequenceId = theTanJsonObject.getInt("timeSequenceId");
                            theTanInformation.BookingId = aBooking.get_bookingId();
                            theTanInformation.BookingIdHash = aBooking.get_bookingIdHash();
                            theTanInformation.BookingReference = aBooking.get_bookingReference();
                            // For keys that TanInput treats as equal, the later entry replaces the
                            // earlier one in the map while the list keeps both.
                            theTans.put(new TanInput(theTanInformation.TimeSequenceId, theTanInformation.ChallengeId), theTanInformation);
                            tanInformationsList.add(theTanInformation);
                        }
                        theTanResult.set_tanInformationList(tanInformationsList);
                        theTanResult._tanCodes = theTans;
                        // The booking is updated only when at least one code was parsed.
                        aBooking.set_tanData(theTanResult);
                        databaseHelper.addAllTanInfoDataFotTan(tanID, tanInformationsList);
                    }
                } else {
                    // Reads the stored Tan for the booking, which happens after the row write
                    // above, and then reads its codes through the row id.
                    Tan theTanResultFromDb = databaseHelper.getTanBookingData(aBooking.get_bookingId());
                    if (theTanResultFromDb != null) {
                        int tanId = databaseHelper.getTanId(aBooking.get_bookingId());
                        // -1 counts as no row, so the list stays the empty one created above and
                        // the booking is left unchanged.
                        if (tanId != -1)
                            tanInformationsList = databaseHelper.getAllTanCodeData(tanId);
                        if (tanInformationsList != null && tanInformationsList.size() > 0) {
                            HashMap<TanInput, TanInformation> theTansDb = new HashMap<>();
                            ArrayList<TanInformation> tanInformations = new ArrayList<>();
                            for (int i = 0; i < tanInformationsList.size(); i++) {
                                // Each stored entry is copied field by field into a new
                                // TanInformation. The copies fill a fresh list and a map keyed as
                                // in the server branch.
                                TanInformation theTanInformation = new TanInformation();
                                theTanInformation.setChallengeId(tanInformationsList.get(i).getChallengeId());
                                theTanInformation.setTan(tanInformationsList.get(i).getTan());
                                theTanInformation.setTimeSequenceId(tanInformationsList.get(i).getTimeSequenceId());
                                theTanInformation.setBookingId(tanInformationsList.get(i).getBookingId());
                                theTanInformation.setBookingIdHash(tanInformationsList.get(i).getBookingIdHash());
                                theTanInformation.setBookingReference(tanInformationsList.get(i).getBookingReference());
                                theTansDb.put(new TanInput(theTanInformation.getTimeSequenceId(), theTanInformation.getChallengeId()), theTanInformation);
                                tanInformations.add(theTanInformation);
                            }
                            theTanResultFromDb.set_tanInformationList(tanInformations);
                            theTanResultFromDb.set_tanCodes(theTansDb);
                            // The booking gets the stored Tan only when at least one stored code
                            // was found.
                            aBooking.set_tanData(theTanResultFromDb);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any JSON or database exception ends processing here, and whatever was already
            // written stays in the database.
            ex.printStackTrace();
        }
    }
}
