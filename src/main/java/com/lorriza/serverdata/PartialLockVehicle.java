package com.lorriza.serverdata;

import android.content.Context;

import com.lorriza.apicommunicator.RequestMapGenerator;
import com.lorriza.utils.Utils;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Class used to send partial lock requests to the server.
 */
public class PartialLockVehicle
    extends VehicleActionApiCall
{
    /**
     * The current UTC time is read when the parameters are built, separately from the negotiated
     * timestamp passed in. The third argument is always 0.
     */
    @Override
    protected JSONObject getJsonParameters(String aBookingHashId, String aVehicleExchangeHashId, int aVehicleLocationExchangeId, int aContractTypeGroupId, String aVehicleHashId, String aNegotiatedTimestampUtc)
    {
        //Generate the JSON for the request.
        return RequestMapGenerator.partialLockVehicleAPIParameters(aBookingHashId, aVehicleExchangeHashId, 0, Utils.getCurrentUTCDateTime(), aNegotiatedTimestampUtc);
    }

    /**
     * Sends a partial lock request for the vehicle to the server.
     *
     * @param aContext          The current application.
     * @param bookingId         The ID for the booking we're locking the vehicle for.
     * @param aNegotiatedTimestampUtc The current agreed upon time.
     * @param aCountDownLatch A latch used to indicate that all data has been sent.
     */
    public static void sendPartialLockVehicleRequest(Context aContext, Integer bookingId, String aNegotiatedTimestampUtc, CountDownLatch aCountDownLatch)
    {
        // The latch is handed to doRequest, which signals the caller once the data has been sent.
        new PartialLockVehicle().doRequest(aContext, bookingId, aNegotiatedTimestampUtc, "PartialLock", "VTS/PartialLockVehicle", aCountDownLatch);
    }
}
