/*
 * Answers NFC reader APDUs through host card emulation for a vehicle command configured beforehand
 * with setCommand. Session data lives in static fields shared by setCommand and whichever service
 * instance the system creates. A SELECT APDU is answered with a HELLO message and moves the state
 * to HELLO_SENT. The next APDU carries the key exchange timestamp, period and challenge timestamp,
 * which are stored on the ServerlessAction and turned into a challenge response. A one-byte APDU
 * reports the outcome: 00 wraps up as Success, and any other byte as ExceptionOccurred.
 */
package com.lorriza.serverlessactions;

import android.app.Activity;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;

import com.lorriza.serverdata.ByteHelper;
import com.lorriza.serverdata.UserProfile;
import com.lorriza.utils.Logger;
import com.lorriza.utils.Logger.Logcat;

import java.nio.ByteBuffer;

public class WegoNfcHostApduService extends HostApduService
{
	public static String TAG = "WegoNfcHostApduService";
	/**
	 * Set in onCreate, so getInstance returns null until the system has created the service.
	 */
	private static WegoNfcHostApduService sInstance;


	public static String s_currentCommand = null;
	public static String s_currentUser = null;
	public static String s_currentPersonId = null;
	public static String s_currentBookingReferenceId = null;
	public static int s_currentBookingId;
	public static Activity _parentActivity;
	public static boolean isFromWebView;


	// Static, as the command is set before the system creates the service for a reader.
	private static ServerlessAction _serverlessAction;
	private static ServerlessActionConclusion _serverlessActionConclusion;

	private String commandMessage;

	public static final int NOTYETSCANNED = 0;
	public static final int HELLO_SENT = 1;
	/**
	 * Static, so the HELLO_SENT step carries across instances. setCommand and each handled
	 * challenge reset it to NOTYETSCANNED.
	 */
	public static int s_state = NOTYETSCANNED;


	public static WegoNfcHostApduService getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}


	/**
	 * Must run before a reader connects. While s_currentCommand is null, processCommandApdu
	 * answers every APDU with the NOTHING bytes.
	 */
	public static void setCommand(Activity aActivity, ServerlessAction aServerlessAction,
						   String aCommand, int bookingId, String bookingHashId, boolean isFromWebview, ServerlessActionConclusion aActionConclusion)
	{
		s_currentCommand = aCommand;
		s_state = NOTYETSCANNED;
		s_currentUser = UserProfile.getSingletonInstance().UserName;
		s_currentPersonId = UserProfile.getSingletonInstance().DriverHashId;
		s_currentBookingId = bookingId;
		s_currentBookingReferenceId = bookingHashId;
		_parentActivity = aActivity;
		isFromWebView = isFromWebview;
		_serverlessActionConclusion = aActionConclusion;
		_serverlessAction = aServerlessAction;
	}


	@Override
	public byte[] processCommandApdu(byte[] apdu, Bundle aBundle) {
		try
		{
			Logger.printLog(TAG, Logcat.Debug, "WeGo NFC Application selected");
			// The hex form is compared below; a single 0x00 byte gives "00", which counts as
			// success.
			commandMessage = ByteHelper.bytesToHex(apdu);
			Logger.printLog(TAG, Logcat.Debug, "NFC Response: " + ByteHelper.bytesToHex(apdu));

			if (s_currentCommand != null) {
				if(commandMessage.equalsIgnoreCase("00")){
					if(!isFromWebView){
						wrapupOnItsOwnThread(ServerlessAction.Result.Success);
					}else{
						// When started from a web view, the Success wrapup is delayed by 2000 ms
						// on a Handler for the current thread's looper.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								wrapupOnItsOwnThread(ServerlessAction.Result.Success);
							}
						}, 2000);
					}
				}else if(apdu.length == 1){
					// Any other single byte, for example 0x6F, wraps up as ExceptionOccurred.
					wrapupOnItsOwnThread(ServerlessAction.Result.ExceptionOccurred);
				}
			}

			if(s_currentCommand != null)
			{
				// A SELECT looks like 00 A4 04 00 followed by more bytes, and gets the HELLO built
				// from the user, the person id and the booking reference.
				if (selectAidApdu(apdu))
				{
					s_state = HELLO_SENT;
					String theHelloMessage = "HELLO," + s_currentUser + "," + s_currentPersonId + "," + s_currentBookingReferenceId;
					Logger.appendLog(_parentActivity, TAG + "\t -> \t" + theHelloMessage);
					byte[] theMobileAppResponse = Protocol.createHelloMessage(s_currentUser, s_currentPersonId, s_currentBookingReferenceId);
					return theMobileAppResponse;
				} else if (s_state == HELLO_SENT)
				{
					Logger.printLog(TAG, Logcat.Debug, "Message from TS3: " + ByteHelper.bytesToHex(apdu));
					// Reads the reply layout: a timestamp at offset 0 via
					// Protocol.createLongByteArrayFrom6Bytes, 4 bytes from offset 6 as a
					// big-endian int period (ByteBuffer's default order), and a second timestamp
					// at offset 10.
					long theKeyExchangeTimestamp = ByteBuffer.wrap(Protocol.createLongByteArrayFrom6Bytes(apdu, 0)).getLong();
					int theCurrentTimestampInHalfHourPeriods = ByteBuffer.wrap(apdu, 6, 4).getInt();
					long theChallengeTimestamp = ByteBuffer.wrap(Protocol.createLongByteArrayFrom6Bytes(apdu, 10)).getLong();
					_serverlessAction.KeyExchangeTimestamp = theKeyExchangeTimestamp;
					_serverlessAction.ChallengeTimestampPeriod = theCurrentTimestampInHalfHourPeriods;
					_serverlessAction.ChallengeTimestamp = theChallengeTimestamp;

					Logger.printLog(TAG, Logcat.Debug, "Key Exchange timestamp: " + theKeyExchangeTimestamp + " Period: " + theCurrentTimestampInHalfHourPeriods + " cId: " + Protocol.getChallengeId() + " ts: " + theChallengeTimestamp);


					TanMatchingResult theTanMatchingResult = Protocol.CreateChallengeResponse(_parentActivity, s_currentBookingReferenceId, theKeyExchangeTimestamp, theCurrentTimestampInHalfHourPeriods,
							Protocol.getChallengeId(), theChallengeTimestamp, s_currentCommand);

					byte[] theMobileAppResponse = theTanMatchingResult.get_challengeResponse();
					// The state returns to NOTYETSCANNED whether or not a response came back; a
					// null response falls through to the NOTHING reply.
					s_state = NOTYETSCANNED;
					if (theMobileAppResponse != null) {
						Logger.printLog(TAG, Logcat.Debug, "Correct TAN returned");
						return theMobileAppResponse;
					}
				}
			}

		}catch(Exception ex)
		{
			// The reader still gets NOTHING in reply, and the ExceptionOccurred wrapup follows
			// 1000 ms later.
			Logger.printLog(TAG, Logcat.Error, "Error during NFC exchange " + ex);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					wrapupOnItsOwnThread(ServerlessAction.Result.ExceptionOccurred);
				}
			}, 1000);
		}

		byte[] theMobileAppResponse = "NOTHING".getBytes();
		return theMobileAppResponse;
	}



	/**
	 * wrapup waits for its dialogs on the main thread, so it must not run there.
	 */
	private static void wrapupOnItsOwnThread(final ServerlessAction.Result aResult)
	{
		// The result is set before the thread starts, so wrapup sees it on the shared
		// ServerlessAction.
		_serverlessAction.ActionResult = aResult;
		new Thread(new Runnable() {
			@Override
			public void run() {
				_serverlessActionConclusion.wrapup(_serverlessAction);
			}
		}).start();
	}

	/**
	 * The length check comes first, so apdu[1] is read only when it exists.
	 */
	private boolean selectAidApdu(byte[] apdu)
	{
		return apdu.length >= 2 && apdu[0] == 0 && apdu[1] == (byte)0xa4;
	}


	/**
	 * Only logs the reason; s_state is left unchanged.
	 */
	@Override
	public void onDeactivated(int reason) {
		Logger.printLog(TAG, Logcat.Debug, "NFC Deactivated: " + reason);
	}

}
