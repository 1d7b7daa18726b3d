/*
 * Online conclusion for serverless actions: wrap-up reloads the web view on the main thread after
 * 2.5 seconds, a mileage value is asked for, and a missing TAN code makes the calling thread fetch
 * TAN codes from outside the booking, wait for them, and then send the challenge response.
 */
package com.lorriza.serverlessactions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.GetTanCodesOutsideOfBooking;
import com.lorriza.serverdata.WebService;
import com.lorriza.ui.WebViewActivity;
import com.lorriza.utils.DatabaseHelper;

public class OnlineServerlessActionConclusion extends ServerlessActionConclusion {

  /**
   * One monitor per conclusion object, handed to the TAN code request and waited on in
   * handleMissingTanCode.
   */
  private Object _sycnHandle = new Object();

  @Override
  public void wrapupDerived() {
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        WebViewActivity.getWebviewActivityInstance().loadWebView();
      }
    }, 2500);
  }

  @Override
  public boolean shouldAskForMilageValue() {
    return true;
  }

  @Override
  public void handleMissingTanCode(ServerlessAction aAction, int aChallengeTimestamp) {
    Context theContext = aAction.ParentActivity;
    DatabaseHelper databaseHelper = new DatabaseHelper(theContext,
                                                       theContext.getResources().getString(R.string.cypher));
    Booking theBooking = databaseHelper.getBookingInfo(aAction.BookingId);

    // Wait until the TAN codes have been retrieved. The request starts while the handle is held,
    // so its notify cannot come before this wait.
    synchronized (_sycnHandle) {
      GetTanCodesOutsideOfBooking.getTanCodesOutsideOfBooking(WebService.SharedRequestQueue, aAction.BookingHashId,
                                                              theBooking, databaseHelper,
                                                              aChallengeTimestamp, _sycnHandle);
      try {
        // Blocks the calling thread until notified; an interrupt ends the wait early, and the
        // challenge response is still sent.
        _sycnHandle.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    ServerlessAction.sendChallengeResponseAfterRetrievingTanCode();
  }

}
