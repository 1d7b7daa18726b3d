package com.lorriza.serverlessactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;
import android.widget.Toast;

import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.GetTanCodesOutsideOfBooking;
import com.lorriza.serverdata.WebService;
import com.lorriza.serverlessactions.Ble.BleAction;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.NfcDialogUtils;
import com.lorriza.utils.Utils;

import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * One instance per accepted start request. The constructor starts a background thread that picks
 * NFC or BLE from the booking's stored support value and hands the command to that transport.
 */
public class ServerlessAction {
	
	///////////////////////////////////////////////////////////////////////////
	/////////   STATICS ///////////////////////////////////////////////////////
	
	public static String TAG="ServerlessAction";
	
    /**
     * Holds the action from the last accepted startServerlessAction call. The static callbacks
     * below forward to it, so they must only be called after a start.
     */
    public static ServerlessAction s_MostRecentServerlessAction;
    /**
     * Null until the first start call. After that it holds the time of the last accepted start,
     * which the 3000 ms duplicate guard measures from.
     */
    private static DateTime s_mostRecentServerlessActionStart=null;


    
    ///////////////////////////////////////////////////////////////////////////
	/////////   ENUMs ///////////////////////////////////////////////////////
	
    public static enum Result{
    	Unknown,
    	/**
    	 * Key exchange finished without errors
    	 */
    	Success,
    	
    	/**
    	 * Used by vehicle to indicate it does not understand the command requested
    	 */
    	UnknownCommand,
    	
    	/**
    	 * Used by Vehicle to signal invalide cmd
    	 */
    	InvalidMessageLength,
    	
    	/**
    	 * Used by Vehicle to signal invalide TAN
    	 */
    	InvalidTan,
    	
    	/**
    	 * Used by Vehicle to signal close command does not fit current status of Vehicle
    	 */
    	CloseCommandEngineWasStillRunning,
    	
    	/**
    	 * Used by Vehicle to signal that the vehicle was already unlocked
    	 */
    	VehicleWasAlreadyOpenWhileTryingUnlock,
    	
    	/**
    	 * Used by Vehicle to signal that the vehicle was already locked while trying to lock it
    	 */
    	VehicleWasAlreadyClosedWhileTryingLock,
    	
    	UnexpectedPeerResponse,
    	
    	CommandWasPreviouslyExecuted,

    	/**
    	 * Used by the APP to signal that no stored TanCode exist for this challenge code and that retrieving TanCode from server did not help
    	 */
    	TanChallengeCodeNotFoundAndNotRetrievable,
    	
    	/**
    	 * Used to signal that when searching for a stored TanCode for this challenge code something was wrong
    	 */
        TanChallengeCodeWasNotCorrectlySetup,

		/**
    	 * Used by Vehicle to signal some error during processing
    	 */
    	ExceptionOccurred
    }
	
    
	
	 ///////////////////////////////////////////////////////////////////////////
    ///////////////   MEMBER VARIABLES /////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

	public Result ActionResult;
	public long KeyExchangeTimestamp;
	public long ChallengeTimestamp;
	/**
	 * Shown to the user when the result is TanChallengeCodeWasNotCorrectlySetup.
	 */
	public int ChallengeTimestampPeriod;
	public int BookingId;
	public String BookingHashId;
	public Vector<Integer> RetrievedChallengePeriods=new Vector<Integer>();
	public int CurrentAttemptCount=1;
	/**
	 * Only the BLE path sets this. For NFC or an unknown method it stays null, so the static
	 * callbacks do nothing.
	 */
	public ServerlessActionUiActions ServerlessActionUiActions=null;
    /**
     * Reset to false here. The BLE path sets it to true only for LockPermanent.
     */
    public boolean ShouldAskForMilage;
	public Enums.VehicleAction Action;
    public Activity ParentActivity;


	
	/**
	 * Private, so every instance goes through startServerlessAction and its duplicate guard. The
	 * database reads and the wait for the server run on a separate thread so that this constructor
	 * returns at once.
	 */
	private ServerlessAction(final Activity aParentActivity,
                             final Enums.VehicleAction aVehicleAction,
                             final int aBookingId,
                             final String aBookingHashId,
                             final ServerlessActionConclusion aConclusion)

    {
		super();
		ParentActivity=aParentActivity;
        BookingHashId = aBookingHashId;
        BookingId = aBookingId;
        ShouldAskForMilage=false;
        Action=aVehicleAction;
		final DatabaseHelper databaseHelper = new DatabaseHelper(ParentActivity, ParentActivity.getResources().getString(R.string.cypher));

		final Context theContext = ParentActivity;
		Thread t = new Thread(new Runnable() {
            public void run()
            {
                // Support value mapping: 1 is NFC, 2 is BleArs02, 4 is BleArs03. Any other value
                // leaves the method Unknown. 0 means no value is stored for the booking.
                int serverLessActionSupport = databaseHelper.getServerlessActionSupportValue(aBookingId);
                Enums.Method theMethod = Enums.Method.Unknown;
                switch (serverLessActionSupport) {
                    case 1:
                        theMethod = Enums.Method.Nfc;
                        break;
                    case 2:
                        theMethod = Enums.Method.BleArs02;
                        break;
                    case 4:
                        theMethod = Enums.Method.BleArs03;
                        break;
                    default:
                        //nothing to do - we already set it to unknown
                }


                // Lock object for the fetch started below. This thread waits on it until the
                // server response arrives.
                Object theApiCallSynchronizationObject = new Object();

                //No support value known - retrieve the TAN codes from the server as outside of booking
                if (serverLessActionSupport == 0)
                {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "BookingHashId " + aBookingHashId + " has serverLessActionSupport 0 - assuming outside of booking bug");
                    Booking booking = databaseHelper.getBookingInfo(aBookingId);

                    // wait() must be called while holding the object's monitor. The request starts
                    // while it is held, so its notify cannot come before the wait. An interrupt is
                    // swallowed, and the support value is re-read anyway.
                    synchronized (theApiCallSynchronizationObject) {
                        GetTanCodesOutsideOfBooking.getTanCodesOutsideOfBooking(WebService.SharedRequestQueue, BookingHashId, booking,
                                databaseHelper, (int) Utils.getCurrentUTCHalfHoursTime(), theApiCallSynchronizationObject);
                        //Wait for the server response
                        try {
                            theApiCallSynchronizationObject.wait();
                        } catch(InterruptedException ex) {;}
                    }

                    Logger.printLog(TAG, Logger.Logcat.Debug, "BookingHashId " + aBookingHashId + " has serverLessActionSupport 0 - assuming outside of booking bug");
                    // Re-read after the fetch. If the value is still 0 or unmapped, the method
                    // stays Unknown, neither branch below runs, and the thread ends without any
                    // UI.
                    serverLessActionSupport =   databaseHelper.getServerlessActionSupportValue(aBookingId);
                    theMethod = Enums.Method.Unknown;
                    switch (serverLessActionSupport) {
                        case 1:
                            theMethod = Enums.Method.Nfc;
                            break;
                        case 2:
                            theMethod = Enums.Method.BleArs02;
                            break;
                        case 4:
                            theMethod = Enums.Method.BleArs03;
                            break;
                        default:
                            //nothing to do - we already set it to unknown
                    }

                    if (theMethod != Enums.Method.Unknown)
                    {
                        Logger.printLog(TAG, Logger.Logcat.Debug, "BookingHashId " + aBookingHashId + " serverLessActionSupport has been support");

                    }
                }
                if (theMethod==Enums.Method.Nfc)
                {
                    // Toasts and dialogs need the UI thread.
                    aParentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    //NFC
                    if (ApplicationControl.isNfcAvailable)
                    {
                        NfcManager manager = (NfcManager)theContext.getSystemService(Context.NFC_SERVICE);
                        NfcAdapter adapter = manager.getDefaultAdapter();

                        // A device with no NFC adapter gets no message and no command.
                        if (adapter != null)
                        {
                            // With NFC turned off, the user is sent to the settings screen. The
                            // action does not resume, so it has to be started again.
                            if (!adapter.isEnabled())
                            {
                                Toast.makeText(theContext, theContext.getResources().getString(R.string.nfc_enable), Toast.LENGTH_LONG).show();
                                theContext.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                            }
                            else
                            {
                                NfcDialogUtils nfcDialogUtils = null;
                                // Unlock sends ENABLEVEHICLE and both lock kinds send
                                // DISABLEVEHICLE. Any other action sets no command and shows no
                                // dialog.
                                if(aVehicleAction == Enums.VehicleAction.Unlock)
                                {
                                    nfcDialogUtils = new NfcDialogUtils(theContext, theContext.getResources().getString(R.string.nfc_popup_text_unlock));
                                    // We have got the host card emulation instance. Now set command
                                    WegoNfcHostApduService.getInstance().setCommand(
                                            aParentActivity,
                                            ServerlessAction.this,
                                            "ENABLEVEHICLE",
                                            aBookingId,
                                            aBookingHashId,
                                            true,
                                            aConclusion);
                                }
                                else if(aVehicleAction == Enums.VehicleAction.LockIntermediate)
                                {
                                    nfcDialogUtils = new NfcDialogUtils(theContext, theContext.getResources().getString(R.string.nfc_popup_text_lock));
                                    // We have got the host card emulation instance. Now set command
                                    WegoNfcHostApduService.getInstance().setCommand(
                                            aParentActivity,
                                            ServerlessAction.this,
                                            "DISABLEVEHICLE",
                                            aBookingId,
                                            aBookingHashId,
                                            true,
                                            aConclusion);
                                }
                                else if(aVehicleAction == Enums.VehicleAction.LockPermanent)
                                {
                                    nfcDialogUtils = new NfcDialogUtils(theContext, theContext.getResources().getString(R.string.nfc_popup_text_lock));
                                    // We have got the host card emulation instance. Now set command
                                    WegoNfcHostApduService.getInstance().setCommand(
                                            aParentActivity,
                                            ServerlessAction.this,
                                            "DISABLEVEHICLE",
                                            aBookingId,
                                            aBookingHashId,
                                            true,
                                            aConclusion);
                                }

                                // The dialog is shown only after a command has been set for the
                                // emulated card.
                                if(nfcDialogUtils != null && !nfcDialogUtils.isShowing()) {
                                    nfcDialogUtils.show();
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(theContext, theContext.getResources().getString(R.string.nfc_not_available), Toast.LENGTH_LONG).show();
                    }
                    }
                    });

                }
                else if (theMethod == Enums.Method.BleArs02 || theMethod == Enums.Method.BleArs03)
                {

                    String theImei = databaseHelper.getIMEIFromBookingId(aBookingId);
                    Logger.printLog(TAG, Logger.Logcat.Debug, "theImei: "+ theImei);

                    // The IMEI is compared case-insensitively against the text "null". Only other
                    // values start BLE.
                    if(!theImei.equalsIgnoreCase("null"))
                    {
                        // Mileage is requested only when a permanent lock ends the booking.
                        switch(aVehicleAction)
                        {
                            case Unlock:
                            case LockIntermediate:
                                ShouldAskForMilage = false;
                                break;
                            case LockPermanent:
                                ShouldAskForMilage = true;
                                break;
                        }
                        BleAction theBleAction = new BleAction(aParentActivity,
                                ServerlessAction.this,
                                aConclusion,
                                aVehicleAction,
                                aBookingId,
                                BookingHashId,
                                theImei);
                        // Stored before start() so that the static callbacks can reach the BLE
                        // action while it runs.
                        ServerlessActionUiActions = theBleAction;
                        theBleAction.start();

                    }
                    else
                    {
                        aParentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(theContext, " BLE IMEI VALUE IS NULL", Toast.LENGTH_LONG).show();
                            }
                        });
                        Logger.printLog(TAG, Logger.Logcat.Debug, "BLE IMEI VALUE IS NULL");
                    }




                }



            }
        });

		// The constructor returns before the transport is chosen. The caller's assignment to
		// s_MostRecentServerlessAction happens while the thread may still be running.
		t.start();

		
		

	}
			

    /**
     * Entry point for a lock or unlock. A call within 3000 ms of the last accepted start is
     * dropped without any callback. Dropped calls do not move the timestamp. For example, starts
     * at 0 ms, 2500 ms and 3200 ms: the second is dropped and the third runs, because 3200 is
     * measured from 0.
     */
    public static void startServerlessAction(
            final Activity aParentActivity,
            final Enums.VehicleAction aVehicleAction,
            final int aBookingId,
            final String aBookingHashId,
            final ServerlessActionConclusion aConclusion)
    {

        //Double-check that we are not calling it twice within a short time

        boolean shouldStart=true;


        if (s_mostRecentServerlessActionStart==null)
        {
            s_mostRecentServerlessActionStart= new DateTime();
        }
        else
        {
            // PeriodType.millis keeps the whole gap in the millis field. With the standard type,
            // getMillis would return only the 0–999 remainder, and a gap of several seconds would
            // look short.
            Period p = new Period(s_mostRecentServerlessActionStart, new DateTime(), PeriodType.millis());
            if (p.getMillis()<3000)
            {
                shouldStart=false;
                Logger.printLog(TAG, Logger.Logcat.Info, "SLS Preventing duplicate BLE action from being started after : " + p.getMillis() + "ms");
            }
        }

        if (shouldStart)
        {

            s_mostRecentServerlessActionStart=new DateTime();
            //We are good to go
            ServerlessAction.s_MostRecentServerlessAction = new ServerlessAction(aParentActivity, aVehicleAction, aBookingId, aBookingHashId, aConclusion);
        }
    }




	/**
	 * Called once BLE is enabled and permissions are granted. It resumes scanning on the latest
	 * action and does nothing when that action has no UI actions.
	 */
	public static void startBleCommunicationAfterEnablingBle()
	{
		//This method will be called after the determination was made that BLE is available and we have proper permissions and now all the communication can be undertaken
		if (ServerlessAction.s_MostRecentServerlessAction.ServerlessActionUiActions!= null)
		{
			ServerlessAction.s_MostRecentServerlessAction.ServerlessActionUiActions.scanStartAfterUserProvidesPermission();
		}
	}


    /**
     * Resumes the latest BLE action once its TAN code is available. It does nothing when that
     * action has no UI actions.
     */
    public static void sendChallengeResponseAfterRetrievingTanCode()
    {
        //This method will be called after the TAN code was retrieved so the challenge response can be sent
        if (ServerlessAction.s_MostRecentServerlessAction.ServerlessActionUiActions!= null)
        {
            ServerlessAction.s_MostRecentServerlessAction.ServerlessActionUiActions.sendChallengeResponse();
        }
    }

}
