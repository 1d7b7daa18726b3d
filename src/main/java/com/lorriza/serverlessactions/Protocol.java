/*
 * Builds the byte messages exchanged with a vehicle during serverless actions: a comma-separated
 * hello message, an 8-byte form of a 6-byte value, and the challenge response.
 * CreateChallengeResponse loads the booking's TAN codes from the local database into a map keyed
 * by half-hour period and challenge id. It picks the code for the current period, hashes it with
 * the challenge timestamp using SHA-1, and appends the command bytes. Each missing piece, from the
 * booking to the matching code, returns its own result with no payload.
 */
package com.lorriza.serverlessactions;

import android.content.Context;

import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.ByteHelper;
import com.lorriza.serverdata.Tan;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Protocol {
  public static String TAG = "Protocol";
  public static byte getChallengeId() {
    return 0x01;
  }

  /**
   * Copies 6 bytes from aIndex into the low end of an 8-byte buffer after two zero bytes, so the
   * buffer read as a big-endian long equals the 6-byte value; for example 0A 0B 0C 0D 0E 0F
   * becomes 00 00 0A 0B 0C 0D 0E 0F. A null or too-short source leaves all eight bytes zero.
   */
  public static byte[] createLongByteArrayFrom6Bytes(byte[] aBytes, int aIndex) {
    byte[] theBuffer = new byte[8];

    theBuffer[0] = 0;
    theBuffer[1] = 0;

    try {
      System.arraycopy(aBytes, aIndex, theBuffer, 2, 6);
    }
    catch (Exception e) {
    }

    return (theBuffer);
  }

  /**
   * Joins HELLO and the three arguments with commas and encodes them in the platform default
   * charset; a null argument becomes the text null.
   */
  public static byte[] createHelloMessage(String aCurrentUser, String aCurrentPersonId, String aBookingReferenceNumber) {
    String theHelloMessage = "HELLO,"+aCurrentUser+","+aCurrentPersonId+","+aBookingReferenceNumber;
    return theHelloMessage.getBytes();
  }

  /**
   * Static, and replaced on every CreateChallengeResponse call.
   */
  public static DatabaseHelper databaseHelper = null;

  /**
   * aKeyExchangeTimestamp is not used; aCurrentTimestampInHalfHourPeriods and aChallengeId pick
   * the TAN code, and aChallengeTimestamp goes into the hash.
   */
  public static TanMatchingResult CreateChallengeResponse(Context mContext, String aBookingReferenceId, long aKeyExchangeTimestamp, int aCurrentTimestampInHalfHourPeriods,
                                                          byte aChallengeId, long aChallengeTimestamp, String aCommand) {
    databaseHelper = new DatabaseHelper(mContext, mContext.getResources().getString(R.string.cypher));
    Logger.printLog(TAG, Logger.Logcat.Debug, "Booking Reference: "+ aBookingReferenceId);

    int bookingId = databaseHelper.getBookingidFromHashid(aBookingReferenceId);
    Booking theBooking = databaseHelper.getBookingInfo(bookingId);

    if (theBooking != null) {
      Tan theTanResult = databaseHelper.getTanBookingData(bookingId);

      if (theTanResult != null) {
        int tanId = databaseHelper.getTanId(bookingId);
        ArrayList<TanInformation> tanInformationsList = new ArrayList<TanInformation>();
        // A tanId of -1 means there is no TAN row, so the list stays empty and no codes are
        // attached.
        if (tanId != -1) {
          tanInformationsList = databaseHelper.getAllTanCodeData(tanId);
        }

        if (tanInformationsList != null) {
          // Only a non-empty list replaces the booking's TAN data; otherwise the checks below see
          // whatever TAN data getBookingInfo returned.
          if (tanInformationsList.size() > 0) {
            HashMap<TanInput, TanInformation> theTans = new HashMap<TanInput, TanInformation>();
            ArrayList<TanInformation> tanInformations = new ArrayList<TanInformation>();

            for (int j = 0; j < tanInformationsList.size(); j++) {
              TanInformation theTanInformation = new TanInformation();
              theTanInformation.setChallengeId(tanInformationsList.get(j).getChallengeId());
              theTanInformation.setTan(tanInformationsList.get(j).getTan());
              theTanInformation.setTimeSequenceId(tanInformationsList.get(j).getTimeSequenceId());
              theTanInformation.setBookingId(tanInformationsList.get(j).getBookingId());
              theTanInformation.setBookingIdHash(tanInformationsList.get(j).getBookingIdHash());
              theTanInformation.setBookingReference(tanInformationsList.get(j).getBookingReference());
              // Keyed by time sequence id and challenge id, the same pair the lookup below builds
              // from the current period.
              theTans.put(new TanInput(theTanInformation.getTimeSequenceId(), theTanInformation.getChallengeId()), theTanInformation);
              tanInformations.add(theTanInformation);
            }
            theTanResult.set_tanInformationList(tanInformations);
            theTanResult.set_tanCodes(theTans);
            theBooking.set_tanData(theTanResult);
          }
        }
      }
    }

    if (theBooking == null) {
      Logger.printLog(TAG, Logger.Logcat.Error, "Booking not found!");
      return (new TanMatchingResult(TanMatchingResult.Result.BookingNotFound, null));
    }

    Tan theTanData = theBooking.get_tanData();

    if (theTanData == null) {
      Logger.printLog(TAG, Logger.Logcat.Error, "Tan Data not found!");
      return (new TanMatchingResult(TanMatchingResult.Result.TanDataWasNeverRetrieved, null));
    }

    HashMap<TanInput, TanInformation> theTanCodes = theTanData.get_tanCodes();

    if (theTanCodes == null) {
      Logger.printLog(TAG, Logger.Logcat.Error, "Tan Codes not found!");
      return (new TanMatchingResult(TanMatchingResult.Result.TanDataWasRetrievedButNotFound, null));
    }

    Logger.printLog(TAG, Logger.Logcat.Debug, "Found " + theTanCodes.size() + " Tan codes for " + aBookingReferenceId);

    for (Map.Entry<TanInput, TanInformation> theEntry : theTanCodes.entrySet()) {
      TanInput theTanInput = theEntry.getKey();
      Logger.printLog(TAG, Logger.Logcat.Debug, "Available TAN: " + theTanInput.TimePart);
    }

    // For example, period 12345 with challenge id 1 finds the code stored under time sequence
    // 12345 and challenge 1; any other period yields TanCodeOutsideOfBooking.
    TanInformation tanInformation = theTanCodes.get(new TanInput(aCurrentTimestampInHalfHourPeriods, aChallengeId));
    if (tanInformation == null) {
      Logger.printLog(TAG, Logger.Logcat.Error, "Tan Code not found for challenge");
      return (new TanMatchingResult(TanMatchingResult.Result.TanCodeOutsideOfBooking, null));
    }

    // Holds the TAN bytes followed by the 8-byte timestamp.
    byte[] theTanKeyAndTimestamp = new byte[tanInformation.Tan.length + 8];

    // Combine tan and challenge timestamp:
    byte[] theExpectedTanKeyAndTimestampHash = null;
    {
      byte[] theTanCode = tanInformation.Tan;

      // Create the Data for the MAC:
      ByteBuffer buffer = ByteBuffer.allocate(8);
      // ByteBuffer is big-endian, so a timestamp of 1 is written as seven zero bytes followed by
      // 01.
      buffer.putLong(aChallengeTimestamp);
      byte[] theTimestampBytes = buffer.array();

      // Create Byte Style concatenation of the two fields:
      System.arraycopy(theTanCode, 0, theTanKeyAndTimestamp, 0, theTanCode.length);
      System.arraycopy(theTimestampBytes, 0, theTanKeyAndTimestamp, theTanCode.length, theTimestampBytes.length);

      // Lets hash the result:
      try {
        // SHA-1 digests are 20 bytes, so the response is those 20 bytes followed by the command
        // bytes, for example 26 bytes for a 6-byte command.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(theTanKeyAndTimestamp);
        theExpectedTanKeyAndTimestampHash = digest.digest();

        Logger.printLog(TAG, Logger.Logcat.Debug, "Calculated digest: " + ByteHelper.bytesToHex(theExpectedTanKeyAndTimestampHash));
      }
      catch (NoSuchAlgorithmException e) {
        Logger.printLog(TAG, Logger.Logcat.Error, "NSA " + e);
      }
    }

    // Add the passed command to the Hash
    byte[] theCommand = aCommand.getBytes();
    byte[] theExpectedTanKeyAndTimestampHashAndCommand = new byte[theExpectedTanKeyAndTimestampHash.length + theCommand.length];

    System.arraycopy(theExpectedTanKeyAndTimestampHash, 0, theExpectedTanKeyAndTimestampHashAndCommand, 0, theExpectedTanKeyAndTimestampHash.length);
    System.arraycopy(theCommand, 0, theExpectedTanKeyAndTimestampHashAndCommand, theExpectedTanKeyAndTimestampHash.length, theCommand.length);

    Logger.printLog(TAG, Logger.Logcat.Debug, "Message to TS3: " + ByteHelper.bytesToHex(theExpectedTanKeyAndTimestampHashAndCommand));


    // Ok carries the hash-plus-command bytes as its payload.
    return (new TanMatchingResult(TanMatchingResult.Result.Ok, theExpectedTanKeyAndTimestampHashAndCommand));
  }
}
