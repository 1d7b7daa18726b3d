/*
 * Fetches the contract type groups for one booking and stores them in the local database.
 * retrieveContractTypeGroupInformation adds a request, keyed by the booking hash id, to the given
 * Volley queue. A successful response is handed to an AsyncTask that runs
 * handleRetrieveContractTypeGroupInformationResponse off the main thread, where the JSON is parsed
 * and saved under the numeric booking id. Errors are only logged, except an authentication
 * failure, which logs the user out and clears native data. Instances serve as data holders, and
 * parsing fills only the id, name and hash id.
 */
package com.lorriza.serverdata;

import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lorriza.ApplicationControl;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
    Used to get all info regarding a contract type group
*/
public class ContractTypeGroup {

    public static String TAG = "ContractTypeGroup API";

    private int bookingId;
    private int contractTypeGroupId;
    private String contractTypeGroupName;
    private String contractTypeGroupHashId;
    private int selectedContractTypeGroupId;

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public int getContractTypeGroupId() {
        return contractTypeGroupId;
    }

    public void setContractTypeGroupId(int contractTypeGroupId) {
        this.contractTypeGroupId = contractTypeGroupId;
    }

    public String getContractTypeGroupName() {
        return contractTypeGroupName;
    }

    public void setContractTypeGroupName(String contractTypeGroupName) {
        this.contractTypeGroupName = contractTypeGroupName;
    }

    public String getContractTypeGroupHashId() {
        return contractTypeGroupHashId;
    }

    public void setContractTypeGroupHashId(String contractTypeGroupHashId) {
        this.contractTypeGroupHashId = contractTypeGroupHashId;
    }

    public int getSelectedContractTypeGroupId() {
        return selectedContractTypeGroupId;
    }

    public void setSelectedContractTypeGroupId(int selectedContractTypeGroupId) {
        this.selectedContractTypeGroupId = selectedContractTypeGroupId;
    }

    /**
     * The hash id only selects the server data, while bookingId is the key the parsed list is
     * stored under, so the two must refer to the same booking.
     */
    public static void retrieveContractTypeGroupInformation(RequestQueue aRequestQueue, final int bookingId, String bookingHashId, final DatabaseHelper databaseHelper) {
        String url = "https://api.carpool.example/api/VTS/GetAllContactTypeGroupInfromation?bookingHashId=" + bookingHashId;
        Logger.printLog(TAG, Logger.Logcat.Debug, "URL : " + url);

        WeGoStringRequest theRequest = new WeGoStringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // Volley delivers onResponse on the main thread, so the JSON parsing and
                        // database write are moved onto an AsyncTask's background thread.
                        new AsyncTask<String, String, String>() {

                            @Override
                            protected String doInBackground(String... aStrings) {
                                handleRetrieveContractTypeGroupInformationResponse(response, bookingId, databaseHelper);
                                return null;
                            }
                        }.execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.printLog(TAG, Logger.Logcat.Error, "ContractTypeGroup error: " + error);

                        // Only an authentication failure logs the user out
                        if (error instanceof NetworkError) {
                        }
                        else if (error instanceof ServerError) {
                        }
                        else if (error instanceof AuthFailureError) {
                            Utils.logoutUserClearNativeData(ApplicationControl.getInstance());
                        }
                        else if (error instanceof ParseError) {
                        }
                        else if (error instanceof NoConnectionError) {
                        }
                        else if (error instanceof TimeoutError) {
                        }
                    }
                }
        );

        aRequestQueue.add(theRequest);
    }

    /**
     * Expects an object whose "data" array holds objects with the keys "contactTypeGroupId",
     * "contactTypeGroupName" and "contactTypeGroupHashId", spelled exactly as read here.
     */
    public static void handleRetrieveContractTypeGroupInformationResponse(String response, int bookingId, DatabaseHelper databaseHelper) {
        Logger.printLog(TAG, Logger.Logcat.Debug, "Response : " + response);

        try {
            JSONObject obj = new JSONObject(response);
            JSONArray theJSONArray = obj.getJSONArray("data");
            ArrayList<ContractTypeGroup> contractTypeGroupsList = new ArrayList<>();
            for (int i = 0; i < theJSONArray.length(); i++) {

                JSONObject theContractTypeObject = theJSONArray.getJSONObject(i);
                // Each entry is parsed in its own try, so a bad entry is logged and skipped while
                // the rest are kept; for example, with three entries where the second has no name,
                // the list holds two.
                try {
                    int contractTypeGroupId = theContractTypeObject.getInt("contactTypeGroupId");
                    String contractTypeGroupName = theContractTypeObject.getString("contactTypeGroupName");
                    String contractTypeGroupHashId = theContractTypeObject.getString("contactTypeGroupHashId");

                    ContractTypeGroup contractTypeGroup = new ContractTypeGroup();
                    contractTypeGroup.contractTypeGroupId = contractTypeGroupId;
                    contractTypeGroup.contractTypeGroupName = contractTypeGroupName;
                    contractTypeGroup.contractTypeGroupHashId = contractTypeGroupHashId;

                    contractTypeGroupsList.add(contractTypeGroup);
                } catch (Exception e) {
                    Logger.printLog(TAG, Logger.Logcat.Error, "contractTypeGroup parse error: " + e);
                }
                // Runs once for each array entry, even one that failed to parse, so an empty array
                // leaves the login state unchanged.
                UserProfile.getSingletonInstance().State = UserProfile.ServerState.IsLoggedIn;
            }
            // Stores the list even when it is empty; a response without a "data" array throws
            // JSONException before this line, so nothing is stored.
            databaseHelper.addAllContractTypeGroup(bookingId, contractTypeGroupsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
