/*
 * Builds JSON request bodies for the permanent lock, unlock, partial lock and vehicle state
 * actions. Each builder fills a HashMap of strings and wraps it in a JSONObject, so numbers and
 * flags are sent as text. The one exception is ActionStatus, which is added afterwards as a byte.
 * The three lock and unlock builders share one core set of keys, and the permanent lock adds a
 * trip key and an optional mileage key.
 */
package com.lorriza.apicommunicator;

import com.lorriza.utils.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestMapGenerator {
    /**
     * The tag that labels this class's log lines.
     */
    private static String TAG = "RequestMapGenerator";

    public static JSONObject permanentLockAPIParameters(String bookingHashId, String vehicleExchangeHashId, int contractTypeGroupId, String endMileage,
                                                        String lockActionTimestampUtc, String negotiatedTimestampUtc) {
        HashMap<String, String> request = new HashMap<>();
        request.put("isMobileRequest", "true");
        request.put("UsedServerlessCommunication", "true");
        request.put("BookingMasterHashId", bookingHashId);
        request.put("LocationDataExchangeHashId", vehicleExchangeHashId);
        // Concatenation turns the int into text, so 3 is sent as "3".
        request.put("ContractTypeGroupId", "" + contractTypeGroupId);
        request.put("TripHashId", "");
        request.put("IsCleaningNeed", "");
        request.put("IsPetrolNeed", "");
        // The mileage key is left out completely when no end mileage is given; it is not sent as
        // an empty value.
        if(endMileage!= null) {
            request.put("Milage", endMileage);
        }
        request.put("LockActionTimestampUtc", lockActionTimestampUtc);
        request.put("NegotiatedTimestampUtc", negotiatedTimestampUtc);
        return new JSONObject(request);
    }

    /**
     * Has the same keys as the permanent lock but no TripHashId or Milage.
     */
    public static JSONObject unlockAPIParameters(String bookingHashId, String vehicleExchangeHashId, int contractTypeGroupId, String lockActionTimestampUtc, String negotiatedTimestampUtc) {
        HashMap<String, String> request = new HashMap<>();
        request.put("isMobileRequest", "true");
        request.put("UsedServerlessCommunication", "true");
        request.put("BookingMasterHashId", bookingHashId);
        request.put("LocationDataExchangeHashId", vehicleExchangeHashId);
        request.put("ContractTypeGroupId", "" + contractTypeGroupId);
        request.put("IsCleaningNeed", "");
        request.put("IsPetrolNeed", "");
        request.put("LockActionTimestampUtc", lockActionTimestampUtc);
        // Concatenation here turns a null timestamp into the text "null", whereas the permanent
        // lock puts the argument in unchanged.
        request.put("NegotiatedTimestampUtc", "" + negotiatedTimestampUtc);

        return new JSONObject(request);
    }

    /**
     * Builds exactly the same key set and values as unlockAPIParameters.
     */
    public static JSONObject partialLockVehicleAPIParameters(String bookingHashId, String vehicleExchangeHashId, int contractTypeGroupId, String lockActionTimestampUtc, String negotiatedTimestampUtc) {

        HashMap<String, String> request = new HashMap<>();
        request.put("isMobileRequest", "true");
        request.put("UsedServerlessCommunication", "true");
        request.put("BookingMasterHashId", bookingHashId);
        request.put("LocationDataExchangeHashId", vehicleExchangeHashId);
        request.put("ContractTypeGroupId", "" + contractTypeGroupId);
        request.put("IsCleaningNeed", "");
        request.put("IsPetrolNeed", "");
        request.put("LockActionTimestampUtc", lockActionTimestampUtc);
        request.put("NegotiatedTimestampUtc", "" + negotiatedTimestampUtc);

        return new JSONObject(request);
    }

    // Builds the request reporting the vehicle state; the action status is sent as a byte when it parses.
    public static JSONObject inconsistentVehicleStateAPIParameters(String BookingHashId,
                                                                   String negotiatedTimestampUtc,
                                                                   String actionStatus) {
        HashMap<String, String> request = new HashMap<>();
        request.put("NegotiatedTimestampUtc", negotiatedTimestampUtc);
        request.put("BookingHashId", BookingHashId);
        // The object is built before ActionStatus is added, so the status can go in as a number
        // instead of a string.
        JSONObject theJSONObject = new JSONObject(request);
        try {
            // parseByte only accepts values from -128 to 127: "5" gives 5, while "200", a null or
            // non-numeric text throws, and then ActionStatus is simply left out.
            byte theStatusByte = Byte.parseByte(actionStatus);
            theJSONObject.put("ActionStatus", theStatusByte);
        } catch (Exception e) {
            Logger.printLog(TAG, Logger.Logcat.Debug, "Unable to convert statusbyte: " + actionStatus);
        }
        return theJSONObject;
    }
}
