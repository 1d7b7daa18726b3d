/*
 * Sends the unlock action for a booking: the static entry point creates a fresh instance and
 * passes the booking id, timestamp and latch to the shared request flow, which calls
 * getJsonParameters here to build the body.
 */
package com.lorriza.serverdata;

import android.content.Context;

import com.lorriza.apicommunicator.RequestMapGenerator;
import com.lorriza.utils.Utils;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class UnLockVehicle extends VehicleActionApiCall {

  /**
   * Ignores the location exchange id and vehicle hash id, and stamps the current UTC time at the
   * moment the body is built.
   */
  @Override
  protected JSONObject getJsonParameters(String aBookingHashId, String aVehicleExchangeHashId, int aVehicleLocationExchangeId,
                                         int aContractTypeGroupId, String aVehicleHashId, String aNegotiatedTimestampUtc) {
    return RequestMapGenerator.unlockAPIParameters(aBookingHashId, aVehicleExchangeHashId, aContractTypeGroupId,
        Utils.getCurrentUTCDateTime(), aNegotiatedTimestampUtc);
  }

  public static void sendUnlockVehicleRequest(Context aContext, Integer bookingId,
                                              String aNegotiatedTimestampUtc, CountDownLatch aCountDownLatch) {
    new UnLockVehicle().doRequest(aContext, bookingId, aNegotiatedTimestampUtc,
        "Unlock", "VTS/UnLockVehicle", aCountDownLatch);
  }
}
