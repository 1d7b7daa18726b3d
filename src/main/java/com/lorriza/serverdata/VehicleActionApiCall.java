/*
 * Sends one vehicle action to the server and stores it for replay when the network fails. A
 * subclass supplies the JSON body through getJsonParameters. The protected doRequest reads the
 * booking and its contract type group from the local database, builds the body and full URL, and
 * hands them to sendApiCall, which queues a Volley request on the shared queue. doCachedRequest
 * replays a stored call through the same sendApiCall. Each entry point creates a new instance, and
 * its fields hold the cached call and latch for the response callbacks.
 */
package com.lorriza.serverdata;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
import com.lorriza.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleActionApiCall {
  public static String TAG = "VehicleAction API";
  /**
   * Set for a replayed call, or by the error callback when it caches a new one; the callbacks use
   * it to decide whether to delete or update the stored record.
   */
  private CachedApiCall _cachedApiCall = null;
  CountDownLatch _countDownLatch = null;

  /**
   * Subclasses override this with a non-null body because doRequest calls toString on the result;
   * cached replays, which use the base class, never call it.
   */
  protected JSONObject getJsonParameters(String aBookingHashId, String aVehicleExchangeHashId, int aVehicleLocationExchangeId,
                                         int aContractTypeGroupId, String aVehicleHashId, String aNegotiatedTimestampUtc) {
    return null;
  }

  /**
   * A plain base instance is enough here, since the cached record already holds the serialized
   * body and the URL.
   */
  public static void doCachedRequest(Context aContext, CachedApiCall aCachedApiCall, CountDownLatch aCountDownLatch)
  {
    new VehicleActionApiCall().doRequest(aContext, aCachedApiCall, aCountDownLatch);
  }

  private void doRequest(Context aContext, CachedApiCall aCachedApiCall, CountDownLatch aCountDownLatch) {

    // Setting this before sending makes the callbacks delete the record on success or a server
    // error, and bump its attempt count on a connectivity failure instead of creating a new
    // record.
    _cachedApiCall = aCachedApiCall;
    _countDownLatch = aCountDownLatch;
    sendApiCall(aContext, aCachedApiCall.get_actionName(), aCachedApiCall.get_bookingHashId(),
        aCachedApiCall.get_url(), aCachedApiCall.get_postBody());
  }

  protected void doRequest(Context aContext, Integer bookingId,
                        String aNegotiatedTimestampUtc, String aActionName, String aUrl, CountDownLatch aCountDownLatch) {
    _countDownLatch = aCountDownLatch;

    DatabaseHelper databaseHelper = new DatabaseHelper(aContext, aContext.getResources().getString(R.string.cypher));
    Booking booking = databaseHelper.getBookingInfo(bookingId);
    ArrayList<ContractTypeGroup> contractTypeGroupsList = databaseHelper.getAllContractTypeGroup(bookingId);
    if (booking != null) {
      String bookingHashId = booking.get_bookingIdHash();
      String vehicleHashId = booking.get_vehicleHashId();
      String vehicleExchangeHashId = booking.get_vehicleExchangeHashId();
      int vehicleLocationExchangeId = booking.get_vehicleLocationExchangeId();
      // A selected id of zero counts as none, so the first stored group is used; for example,
      // stored groups 7 and 9 with selection 0 give 7, and with no stored groups the 0 is sent.
      int contractTypeGroupId = databaseHelper.getContractTypeGroup(bookingId).getSelectedContractTypeGroupId();
      if (contractTypeGroupsList.size() > 0 && contractTypeGroupId == 0) {
        contractTypeGroupId = contractTypeGroupsList.get(0).getContractTypeGroupId();
      }
      JSONObject jsonObject = getJsonParameters(bookingHashId, vehicleExchangeHashId, vehicleLocationExchangeId,
          contractTypeGroupId, vehicleHashId,aNegotiatedTimestampUtc);
      Logger.printLog(TAG, Logger.Logcat.Debug, "API Parameters: " + aActionName + " : "+ jsonObject);
      final String url = "https://api.vehicle-service.example/api/" + aUrl;
      sendApiCall(aContext, aActionName, bookingHashId, url, jsonObject.toString());
    } else {
      // With no booking nothing is sent, and counting down here keeps a waiting caller from
      // blocking.
      _countDownLatch.countDown();
    }

  }

  private void sendApiCall(final Context aContext, final String aActionName, final String aBookingHashId,
                           String aUrl, String aPostBody)
  {
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(aPostBody);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (_cachedApiCall != null)
    {
      Logger.printLog(TAG, Logger.Logcat.Debug, " SendAPICALL for cached request: " + aActionName + " " + aUrl);
    }

    final JSONObject finalJsonObject = jsonObject;
    WeGoJsonRequest theRequest = new WeGoJsonRequest( aUrl, jsonObject,
        new Response.Listener<JSONObject>() {
          public void onResponse(JSONObject response) {
            try {
              JSONObject jsonResponse = new JSONObject(response.toString());

              Logger.printLog(TAG, Logger.Logcat.Debug, " Successfully called: " + aActionName
                  + " - " + jsonResponse.toString());

              // A successful replay removes its stored record so it is not sent again.
              if (_cachedApiCall != null)
              {
                DatabaseHelper databaseHelper = new DatabaseHelper(aContext, aContext.getResources().getString(R.string.cypher));
                databaseHelper.deleteCachedApiCall(_cachedApiCall);
                Logger.printLog(TAG, Logger.Logcat.Debug, " Deleted CachedApiCall " + _cachedApiCall.get_uniqueKey());
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            // Placed outside the try so an exception while logging or deleting still releases the
            // waiting caller.
            _countDownLatch.countDown();
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Logger.printLog(TAG, Logger.Logcat.Error, "error in " + aActionName + " " + error);
            // Server errors drop a replayed record, auth failures log the user out, connectivity
            // and timeout errors mark the call for caching, and parse or other errors are neither
            // cached nor retried.
            boolean shouldCreatedCachedApiCall = false;
            if (error instanceof ServerError) {
              if (_cachedApiCall != null) {
                DatabaseHelper databaseHelper = new DatabaseHelper(aContext, aContext.getResources().getString(R.string.cypher));
                databaseHelper.deleteCachedApiCall(_cachedApiCall);
                Logger.printLog(TAG, Logger.Logcat.Error, " Deleted CachedApiCall " + _cachedApiCall.get_uniqueKey() + " because of error 500");
              }
            } else if (error instanceof AuthFailureError) {
              Utils.logoutUserClearNativeData(ApplicationControl.getInstance());
              UserProfile.getSingletonInstance().State = UserProfile.ServerState.IsNotLoggedIn;
            } else if (error instanceof NetworkError) {
              shouldCreatedCachedApiCall = true;
            } else if (error instanceof ParseError) {
            } else if (error instanceof NoConnectionError) {
              shouldCreatedCachedApiCall = true;
            } else if (error instanceof TimeoutError) {
              shouldCreatedCachedApiCall = true;
            }

            if (shouldCreatedCachedApiCall) {
              // A first failure creates a record with count 0 and both timestamps set to now; each
              // failed replay adds one, so a call that fails and then fails on two replays is
              // stored with count 2.
              if (_cachedApiCall == null) {
                Logger.printLog(TAG, Logger.Logcat.Debug, "Created new CachedApiCall");
                _cachedApiCall = new CachedApiCall(aBookingHashId, aActionName, aUrl,
                    finalJsonObject.toString(), new DateTime(), new DateTime(), 0);
              } else {
                _cachedApiCall.set_attemptedCount(_cachedApiCall.get_attemptedCount() + 1);
                _cachedApiCall.set_lastAttemptedTimestamp(new DateTime());
              }
              try {
                DatabaseHelper databaseHelper = new DatabaseHelper(aContext,
                    aContext.getResources().getString(R.string.cypher));
                databaseHelper.insertOrUpdateCachedApiCall(_cachedApiCall);
                Logger.printLog(TAG, Logger.Logcat.Debug, aActionName + " Stored CachedApiCall " +
                    _cachedApiCall.get_uniqueKey() + " AttemptCount " + _cachedApiCall.get_attemptedCount());
              } catch (Exception ex) {
                // Storage failures are only logged, so the latch below is still counted down.
                Logger.printLog(TAG, Logger.Logcat.Error, "Exception " + ex);
              }
            }
            _countDownLatch.countDown();
          }
        });

    // Ten-second timeout and no Volley retries; repeats come from cached replays instead.
    theRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
    // WebService.init must have run first, since the shared queue stays null until then.
    WebService.SharedRequestQueue.add(theRequest);

  }
}
