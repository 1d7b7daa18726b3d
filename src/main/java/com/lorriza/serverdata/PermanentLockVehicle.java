package com.lorriza.serverdata;

import android.content.Context;

import com.lorriza.apicommunicator.RequestMapGenerator;
import com.lorriza.utils.Utils;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * A class used to send a permanent lock request to the server.
 */
public class PermanentLockVehicle
    extends VehicleActionApiCall
{
    public static String TAG = "PartialLockVehicle API";

    //The milage for the vehicle.
    private int _milageInKm;

    /**
     * Reads the mileage that sendPermanentLockVehicle stored in this request.
     */
    @Override
    protected JSONObject getJsonParameters(String aBookingHashId, String aVehicleExchangeHashId, int aVehicleLocationExchangeId, int aContractTypeGroupId, String aVehicleHashId, String aNegotiatedTimestampUtc)
    {
        //Only send the milage when a positive value was given.
        String theMilageValue = null;
        // A mileage of zero or less is sent as null, so no value is reported.
        if (_milageInKm > 0)
        {
            theMilageValue = Integer.toString(_milageInKm);
        }

        //Generate the JSON for the request.
        return RequestMapGenerator.permanentLockAPIParameters(aBookingHashId, aVehicleExchangeHashId, 0, theMilageValue, Utils.getCurrentUTCDateTime(), aNegotiatedTimestampUtc);
    }

    /**
     * Sends a permanent lock request to the server.
     *
     * @param aContext          The current application.
     * @param bookingId         The ID for the booking we're locking the vehicle for.
     * @param aNegotiatedTimestampUtc The current agreed upon time.
     * @param aVehicleHashId The vehicle to lock.
     * @param aMilageInKm The milage to report; values of 0 or less are not sent.
     * @param aCountDownLatch A latch used to indicate that all data has been sent.
     */
    public static void sendPermanentLockVehicle(Context aContext, Integer bookingId, String aNegotiatedTimestampUtc, String aVehicleHashId, int aMilageInKm, CountDownLatch aCountDownLatch)
    {
        //Create a new lock request with the current vehicle ID, and store the milage given in it.
        PermanentLockVehicle theRequest = new PermanentLockVehicle();
        theRequest._milageInKm = aMilageInKm;
        theRequest.doRequest(aContext, bookingId, aNegotiatedTimestampUtc, "PermanentLock", "VTS/LockVehicle?vehicleHashId=" + aVehicleHashId, aCountDownLatch);
    }
}
