/*
 * Fetches the help desk number from the server and keeps it in app preferences.
 * retrieveHelpDeskNumber creates the preferences wrapper, then adds a Volley request whose success
 * listener reads the "data" string and saves it. Errors are only logged, except an authentication
 * failure, which logs the user out and clears native data.
 */
package com.lorriza.serverdata;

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
import com.lorriza.utils.Logger;
import com.lorriza.utils.MyPreferences;
import com.lorriza.utils.Utils;

import org.json.JSONObject;

/**
    Used to get the help desk number
*/
public class GetHelpDeskNo {

    private static String TAG = "GetHelpDeskNo API";
    /**
     * Static and re-created on each call before the request is queued, so the response listener
     * always writes through a wrapper that exists.
     */
    private static MyPreferences myPreferences;


    public static void retrieveHelpDeskNumber(RequestQueue aRequestQueue) {
        myPreferences = new MyPreferences(ApplicationControl.getInstance());
        String url = "https://api.carpool.example/api/VTS/GetHelpDeskNo";
        Logger.printLog(TAG, Logger.Logcat.Debug, "URL : " + url);

        WeGoStringRequest theRequest = new WeGoStringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.printLog(TAG, Logger.Logcat.Debug, "Response : " + response);

                        try {
                            JSONObject obj = new JSONObject(response);
                            String helpNo = obj.getString("data");
                            // Values of length 0 or 1 are not saved, so an empty "data" string
                            // keeps the number stored before.
                            if(helpNo.length()>1){
                                myPreferences.setHelpNumber(helpNo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.printLog(TAG, Logger.Logcat.Error, "GetHelpDeskNo error " + error);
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
}
