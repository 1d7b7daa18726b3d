/*
 * Requests TAN codes for a booking for a given half-hour period, then parses the JSON reply on a
 * background thread, saves it to the database and attaches it to the booking.
 * getTanCodesOutsideOfBooking queues a Volley request, and its success listener hands the body to
 * handleGetTanCodesOutsideOfBookingResponse through an AsyncTask. A caller may pass a sync handle
 * and wait on it. Both the error listener and the handler call notify on it when they finish,
 * whatever the outcome. A notify sent before the caller waits is lost, so the caller must already
 * be waiting by then.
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

public class GetTanCodesOutsideOfBooking {
    public static String TAG = "GetTanCodesOutsideOfBooking API";

    /**
     * Only queues the request and returns at once, so the result arrives later through the
     * listeners. bookingHashId and aHalfHourPeriod are appended to the query string as they are.
     */
    public static void getTanCodesOutsideOfBooking(RequestQueue aRequestQueue, String bookingHashId, final Booking aBooking, final DatabaseHelper databaseHelper, int aHalfHourPeriod, final Object aSyncHandle) {
        String URL = "https://api.carsharing.example/api/BookingMaster/GetTanCodesOutsideOfBooking?bookingHashId=" + bookingHashId +
                "&HalfHourPeriod=" + aHalfHourPeriod;
        Logger.printLog(TAG, Logger.Logcat.Debug, "URL : " + URL);

        final Tan theTan = new Tan();
        WeGoStringRequest theRequest = new WeGoStringRequest(URL, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                // Volley delivers responses on the main thread, so the parsing and database writes
                // run in an AsyncTask instead. The handler then notifies the sync handle itself.
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        handleGetTanCodesOutsideOfBookingResponse(response, databaseHelper, aBooking, aSyncHandle);
                        return null;
                    }
                }.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an AuthFailureError leads to action, which logs the user out and clears
                // native data; every other error type ends with the log line. The finally block
                // still notifies the sync handle, so a waiting caller resumes after any error,
                // including one thrown by the logout.
                try {
                    Logger.printLog(TAG, Logger.Logcat.Error, "TAN HalfHourPeriod Error " + error);
                    if (error instanceof NetworkError) {
                    } else if (error instanceof ServerError) {
                    } else if (error instanceof AuthFailureError) {
                        Utils.logoutUserClearNativeData(ApplicationControl.getInstance());
                    } else if (error instanceof ParseError) {
                    } else if (error instanceof NoConnectionError) {
                    } else if (error instanceof TimeoutError) {
                    }
                } finally {
                    if (aSyncHandle != null) {
                        synchronized (aSyncHandle) {
                            aSyncHandle.notify();
                        }
                    }
                }
            }
        });

        // Each attempt may take up to 50000 ms. Because retry rethrows the error at once, Volley
        // makes no second attempt and the first failure goes straight to the error listener,
        // whatever retry count is reported.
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
     * Stores the reply in two steps. The Tan row for the booking is written first. Then, when
     * tanCodes holds entries, the single codes are stored under the row id read back from the
     * database. Any exception ends the work, and the finally block notifies aSyncHandle either
     * way.
     */
    public static void handleGetTanCodesOutsideOfBookingResponse(String response, DatabaseHelper databaseHelper, Booking aBooking, Object aSyncHandle) {
        // The response carries TAN codes, so its body is not logged.
        Logger.printLog(TAG, Logger.Logcat.Debug, "Response received");
        Tan theTanResult = new Tan();
        try {
            DateTimeFormatter theDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
            DateTimeFormatter theUtcDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
            JSONObject theResponseObject = new JSONObject(response);

            // org.json's NULL object equals null, so a JSON null data value skips all processing.
            // A missing data key throws instead and lands in the outer catch, which still leads to
            // the notify.
            if (!(theResponseObject.get("data").equals(null))) {
                JSONObject theDataObject = theResponseObject.getJSONObject("data");

                if (theDataObject.has("serverlessActionSupport")) {
                    theTanResult.set_serverlessActionSupport(theDataObject.getInt("serverlessActionSupport"));
                }
                String theCryptoKeyTimestampString = theDataObject.getString("cryptoKeyTimestamp");
                String theRenewalDateString = theDataObject.getString("renewalDate");

                // A parse failure here is swallowed and processing goes on. A bad
                // cryptoKeyTimestamp also leaves the renewal date unparsed, because both parses
                // share this try.
                try {
                    // A value without a zone marker is read as Central European time.
                    theTanResult._cryptoKeyTimestamp = DateTime.parse(theCryptoKeyTimestampString, theDateTimeFormatter.withZone(DateTimeZone.forID("CET")));
                    // The pattern without a suffix matches exactly 19 characters. A 20-character
                    // value with a trailing 'Z' needs the second pattern, and that 'Z' marks the
                    // value as UTC.
                    if (theRenewalDateString.length() > 19) {
                        theTanResult._renewalDate = DateTime.parse(theRenewalDateString, theUtcDateTimeFormatter.withZone(DateTimeZone.UTC));
                    } else {
                        theTanResult._renewalDate = DateTime.parse(theRenewalDateString, theDateTimeFormatter.withZone(DateTimeZone.forID("CET")));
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
                // The Tan row is written before the codes are parsed, so it is saved even when
                // tanCodes is null or empty. The id fetched next links the codes stored at the
                // end.
                int value = databaseHelper.addTanDataForBooking(aBooking.get_bookingId(), theTanResult);
                Logger.printLog(TAG, Logger.Logcat.Debug, "Tan Insert " + value);
                int tanID = databaseHelper.getTanId(aBooking.get_bookingId());
                Logger.printLog(TAG, Logger.Logcat.Debug, "Tan Id " + tanID);
                ArrayList<TanInformation> tanInformationsList = new ArrayList<>();
                HashMap<TanInput, TanInformation> theTans = new HashMap<>();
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
                            // For keys that TanInput treats as equal, a later entry replaces the
                            // earlier one in the map while the list keeps both.
                            theTans.put(new TanInput(theTanInformation.TimeSequenceId, theTanInformation.ChallengeId), theTanInformation);
                            tanInformationsList.add(theTanInformation);
                        }

                        theTanResult.set_tanInformationList(tanInformationsList);
                        theTanResult._tanCodes = theTans;
                        // The booking gets the new Tan only when at least one code was parsed;
                        // with no codes it keeps its earlier tan data.
                        aBooking.set_tanData(theTanResult);

                        databaseHelper.addAllTanInfoDataFotTan(tanID, tanInformationsList);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (aSyncHandle != null) {
                synchronized (aSyncHandle) {
                    aSyncHandle.notify();
                }
            }
        }
    }
}
