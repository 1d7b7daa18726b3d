package com.lorriza.serverdata;

import android.content.Context;

import com.lorriza.apicommunicator.RequestMapGenerator;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Class used to send "InvalidStateDetected" messages to the server.
 */
public class InvalidStateVehicle
    extends VehicleActionApiCall
{
    public enum UnexpectedVehicleState
    {
        Unknown,
        VehicleWasAlreadyClosedWhileTryingLock,
        VehicleWasAlreadyOpenWhileTryingUnlock
    }

    private UnexpectedVehicleState _state;

    /**
     * Instances are only created through sendInvalidStateVehicleRequest, which always supplies the
     * state.
     */
    private InvalidStateVehicle(UnexpectedVehicleState aState)
    {
        //Store the reason for state check.
        _state = aState;
    }

    @Override
    protected JSONObject getJsonParameters(String aBookingHashId, String aVehicleExchangeHashId, int aVehicleLocationExchangeId, int aContractTypeGroupId, String aVehicleHashId, String aNegotiatedTimestampUtc)
    {
        //Reset the marker value.
        String theVehicleStateMarker = "";

        //Based on the state, use the correct value to send.
        switch (_state)
        {
            // Unknown matches no case and sends an empty marker.
            case VehicleWasAlreadyOpenWhileTryingUnlock:
                theVehicleStateMarker = "6";
                break;

            // This is the last case, so the missing break has no effect.
            case VehicleWasAlreadyClosedWhileTryingLock:
                theVehicleStateMarker = "7";
        }

        //Generate the JSON for the request.
        return RequestMapGenerator.inconsistentVehicleStateAPIParameters(aBookingHashId, aNegotiatedTimestampUtc, theVehicleStateMarker);
    }

    /**
     * Reports an unexpected vehicle state to the server.
     *
     * @param aContext          The current application.
     * @param bookingId         The ID for the booking.
     * @param aNegotiatedTimestampUtc The current agreed upon time.
     * @param aUnexpectedVehicleState The reason why we need to send this message.
     * @param aCountDownLatch A latch used to indicate that all data has been sent.
     */
    public static void sendInvalidStateVehicleRequest(Context aContext, Integer bookingId, String aNegotiatedTimestampUtc, UnexpectedVehicleState aUnexpectedVehicleState, CountDownLatch aCountDownLatch)
    {
        // The request name and endpoint path are passed to doRequest together with the latch the
        // caller waits on.
        new InvalidStateVehicle(aUnexpectedVehicleState).doRequest(aContext, bookingId, aNegotiatedTimestampUtc, "InvalidStateVehicle", "VTS/InvalidStateDetected", aCountDownLatch);
    }
}
