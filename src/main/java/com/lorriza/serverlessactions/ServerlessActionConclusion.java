/*
 * Reports how a finished serverless action ended: wrapup picks the message for its ActionResult,
 * shows it on the main looper, records the outcome in the local booking data and sends the
 * matching server request on a worker thread. It then blocks on a CountDownLatch until the dialogs
 * are dismissed and those requests count down, and only then runs the subclass hook wrapupDerived
 * and closes any progress UI. Subclasses also decide whether mileage is asked and handle a missing
 * TAN code. Because it waits for dialogs that the main looper shows, wrapup must be called off the
 * main thread.
 */
package com.lorriza.serverlessactions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.InvalidStateVehicle;
import com.lorriza.serverdata.PartialLockVehicle;
import com.lorriza.serverdata.PermanentLockVehicle;
import com.lorriza.serverdata.UnLockVehicle;
import com.lorriza.ui.MilageDialogResponseHandler;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.ServerLessResponseDialog;
import com.lorriza.utils.Utils;

import java.util.concurrent.CountDownLatch;

public abstract class ServerlessActionConclusion {


    ///////////////////////////////////////////////////////////////////////////
    /////////   STATICS ///////////////////////////////////////////////////////

    public static String TAG = "ServerlessActionConclusion";

    ///////////////////////////////////////////////////////////////////////////
    ///////////////   MEMBER VARIABLES /////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    protected ServerlessAction _action;
    /**
     * Reset to false at the start of each wrapup and set true only for a Success result; it
     * chooses between the success and the error reporting paths.
     */
    boolean _success = false;
    /**
     * Stays -1 unless the mileage dialog supplies a value, so a permanent lock sent without asking
     * passes -1 on.
     */
    protected int _milageInKm = -1;



    /**
     * Subclass hook that receives the action and the time period whose TAN code could not be
     * found.
     */
    abstract public void handleMissingTanCode(ServerlessAction aAction, int aTimePeriod);
    /**
     * Consulted once per wrapup; the dialogs and the permanent-lock request thread share the answer.
     */
    abstract public boolean shouldAskForMilageValue();
    /**
     * Runs after the main latch opens, so every dialog has been dismissed and every counted
     * request has finished, and before the progress UI is closed.
     */
    abstract public void wrapupDerived();

    /**
     * Blocks the calling thread until the user has dismissed the outcome dialog (and entered the
     * mileage, if asked) and each counted server request has counted down.
     */
    public void wrapup(ServerlessAction aAction) {
        // Kept in a field because the posted runnables and worker threads read the action through
        // it.
        _action = aAction;
        Logger.printLog(TAG, Logger.Logcat.Debug, "Success : " + aAction.Action + " - " + aAction.ActionResult);
        Logger.printLog(TAG, Logger.Logcat.Debug, "KeyExchangeTimestamp " + _action.ChallengeTimestamp);


        final String popupTextFinal;
        String popupText = "No text";
        boolean isLock = false;
        boolean isUnlock = false;
        // The parent activity serves as the context for resources, dialogs, the database helpers
        // and the server requests.
        final Context theContext = _action.ParentActivity;


        // The latch count is 1 for the response dialog dismissal plus this number, plus 1 for an
        // asked mileage. Each increment must match a server request that counts down. For
        // example, Success gives 2 (3 with the mileage), an already-open or already-closed result
        // gives 2, and InvalidTan gives 1.
        int theThreadsToCompleteBeforeContinuining =0;
        // Cleared here so that a reused conclusion cannot carry over an earlier success.
        _success = false;

        switch (aAction.ActionResult) {
            case Success:
                // Success always sends one lock or unlock request below, which is why the count
                // rises by one.
                _success = true;
                theThreadsToCompleteBeforeContinuining++;
                // For a Success the lock flags are set per action; they are passed to
                // updateBookingStatus further down.
                switch (_action.Action) {
                    case Unlock:
                        isLock = false;
                        isUnlock = true;
                        popupText = theContext.getResources().getString(R.string.unlock_successfully);
                        break;
                    case LockPermanent:
                    case LockIntermediate:
                        popupText = theContext.getResources().getString(R.string.lock_successfully);
                        isLock = true;
                        isUnlock = false;
                        break;
                }
                break;
            // Not counted, because the error thread sends no request for this result.
            case CloseCommandEngineWasStillRunning:
                popupText = theContext.getResources().getString(R.string.close_command_engine_running);
                break;
            // Counted because the error thread reports this state to the server, and that request
            // counts the latch down.
            case VehicleWasAlreadyClosedWhileTryingLock:
                theThreadsToCompleteBeforeContinuining++;
                popupText = theContext.getResources().getString(R.string.vehicle_already_close);
                break;
            case VehicleWasAlreadyOpenWhileTryingUnlock:
                theThreadsToCompleteBeforeContinuining++;
                popupText = theContext.getResources().getString(R.string.vehicle_already_open);
                break;
            case CommandWasPreviouslyExecuted:
                popupText = theContext.getResources().getString(R.string.command_was_previously_executed);
                break;
            case ExceptionOccurred:
                popupText = theContext.getResources().getString(R.string.unexpected_error);
                break;
            case InvalidTan:
                popupText = theContext.getResources().getString(R.string.invalid_tan);
                break;
            case InvalidMessageLength:
                popupText = theContext.getResources().getString(R.string.invalid_message_length);
                break;
            case TanChallengeCodeNotFoundAndNotRetrievable:
                popupText = theContext.getResources().getString(R.string.tan_not_found_and_not_retrievable);
                break;
            case TanChallengeCodeWasNotCorrectlySetup:
                popupText = theContext.getResources().getString(R.string.tan_code_not_found);
                // Appends the time period that was requested, so the message shows which TAN code
                // was looked for.
                popupText += "\n\n" + theContext.getResources().getString(R.string.requested_tan_code) + _action.ChallengeTimestampPeriod;
                break;

            // Reached for Unknown, UnknownCommand and UnexpectedPeerResponse; the enum name is
            // shown after the text.
            default:
                popupText = theContext.getResources().getString(R.string.ble_outcome_unexpected) + aAction.ActionResult.toString();
                break;


        }
        // A final copy is needed so the anonymous runnables can capture the text.
        popupTextFinal = popupText;
        //During locking/unlocking, the web services are called after the vehicle communication.
        //For a permanent lock the web service is only called after the mileage has been supplied
        //and the response dialog has been dismissed.

        // Only a successful permanent lock asks for the mileage, which is then counted too.
        final boolean theMilageIsAsked = _success && shouldAskForMilageValue() && _action.Action == Enums.VehicleAction.LockPermanent;
        // The count is fixed here, before any dialog or thread exists, so no countDown can come
        // before the latch is created.
        final CountDownLatch theCountDownLatch = new CountDownLatch(theThreadsToCompleteBeforeContinuining + 1 + (theMilageIsAsked ? 1 : 0));
        // Counted down by the mileage and by the response dialog's dismissal; the permanent lock
        // request waits for it, and wrapup waits for that request as well.
        final CountDownLatch theMilageCountDownLatch = new CountDownLatch(2);
        // The mileage dialog is posted before the response dialog, so it is queued first on the
        // main looper. Both dismissals count the latches down.
        if (theMilageIsAsked)
        {
            // milageSupplied stores _milageInKm before counting down, and CountDownLatch makes
            // that write visible to the thread returning from await.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Utils.openMileageDialog(theContext, new MilageDialogResponseHandler() {
                        @Override
                        public void milageSupplied(int aMilageInKm) {
                            _milageInKm = aMilageInKm;
                            theCountDownLatch.countDown();
                            theMilageCountDownLatch.countDown();
                        }
                    });
                }
            });

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // The dialog is built on the main thread, inside the posted runnable, not on
                    // the thread running wrapup.
                    ServerLessResponseDialog serverLessResponseDialog = new ServerLessResponseDialog(aAction.ParentActivity, popupTextFinal);

                    serverLessResponseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // This dismissal releases both latches: one count on the main latch
                            // and the second of the two counts the permanent lock request waits
                            // for.
                            theCountDownLatch.countDown();
                            theMilageCountDownLatch.countDown();
                        }
                    });
                    serverLessResponseDialog.show();
                }
            });
        }
        else
        {
            // Without mileage only the main latch is involved, and this dismissal gives its single
            // count.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    ServerLessResponseDialog serverLessResponseDialog = new ServerLessResponseDialog(aAction.ParentActivity, popupTextFinal);

                    serverLessResponseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            theCountDownLatch.countDown();
                        }
                    });
                    if(serverLessResponseDialog != null && !serverLessResponseDialog.isShowing()) {
                        serverLessResponseDialog.show();
                    }
                }
            });


        }



        // Only on success is the booking updated as locked or unlocked; any failure goes to the
        // error path below.
        if (_success) {
            //Insert to Local DB log with the Lock/unlock info.
            final DatabaseHelper databaseHelper = new DatabaseHelper(theContext, ApplicationControl.getInstance().getResources().getString(R.string.cypher));
            // Runs on the calling thread, before the request thread starts, and stamps the booking
            // with the negotiated UTC time derived from ChallengeTimestamp.
            int val = databaseHelper.updateBookingStatus(aAction.BookingHashId, isLock, isUnlock, "RUNNING", Utils.getNegotiatedTimestampUtc(_action.ChallengeTimestamp), "0");
            Logger.printLog(TAG, Logger.Logcat.Debug, "Database Update Booking data : " + val);


            // Each case hands theCountDownLatch to its request; that request is the one extra
            // count added for Success.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    switch (_action.Action) {
                        case Unlock:
                            UnLockVehicle.sendUnlockVehicleRequest(theContext, aAction.BookingId, Utils.getNegotiatedTimestampUtc(_action.ChallengeTimestamp), theCountDownLatch);
                            break;
                        case LockPermanent:
                            Logger.printLog(TAG, Logger.Logcat.Debug, "Parmanent Lock for BookingId : " + aAction.BookingId);
                            // A helper of its own: closeBookingStatus below closes the shared one's database.
                            Booking booking = new DatabaseHelper(theContext, theContext.getResources().getString(R.string.cypher)).getBookingInfo(aAction.BookingId);
                            // The vehicle hash id is read from the stored booking and sent with
                            // the permanent lock request.
                            String vehicleHashId = booking.get_vehicleHashId();
                            // With mileage requested, the request waits for the mileage and the
                            // dialog, so it carries the supplied value instead of -1.
                            if (theMilageIsAsked)
                            {
                                try {
                                    // Only waited on when mileage is asked; otherwise the request
                                    // goes out at once with _milageInKm still -1.
                                    theMilageCountDownLatch.await();
                                } catch (InterruptedException e) {
                                    Logger.printLog(TAG, Logger.Logcat.Error, "Interrupted Exception " + e);
                                }
                            }
                            // Sent only after the mileage latch opens (when asked), so the request
                            // carries the mileage the user entered.
                            PermanentLockVehicle.sendPermanentLockVehicle(theContext, aAction.BookingId, Utils.getNegotiatedTimestampUtc(_action.ChallengeTimestamp), vehicleHashId, _milageInKm, theCountDownLatch);
                            break;
                        case LockIntermediate:
                            PartialLockVehicle.sendPartialLockVehicleRequest(theContext, aAction.BookingId, Utils.getNegotiatedTimestampUtc(_action.ChallengeTimestamp), theCountDownLatch);
                            break;
                    }
                }
            });

            t.start();

            // Marks the booking FINISHED in the local data right after starting the request
            // thread, without waiting for the server's answer.
            if (_action.Action == Enums.VehicleAction.LockPermanent) {
                databaseHelper.closeBookingStatus(aAction.BookingHashId, "FINISHED");
            }
        } else {

            // The error path gets its own helper, and its thread counts down only for the two
            // results that were counted above.
            final DatabaseHelper databaseHelper = new DatabaseHelper(theContext, ApplicationControl.getInstance().getResources().getString(R.string.cypher));
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Stays Unknown for any result other than the two handled below, and then no
                    // request is sent and nothing counts down.
                    InvalidStateVehicle.UnexpectedVehicleState theState = InvalidStateVehicle.UnexpectedVehicleState.Unknown;

                    switch (_action.ActionResult) {
                        case VehicleWasAlreadyOpenWhileTryingUnlock:
                            theState = InvalidStateVehicle.UnexpectedVehicleState.VehicleWasAlreadyOpenWhileTryingUnlock;
                            // Records the error on the booking with the negotiated time; the open
                            // case passes the flag pair and code opposite to the closed case.
                            databaseHelper.updateBookingWithNegotiatedTimeLockUnlockError(true, false, _action.BookingHashId, "RUNNING", Utils.getNegotiatedTimestampUtc(_action.ChallengeTimestamp), "7");
                            break;
                        case VehicleWasAlreadyClosedWhileTryingLock:
                            theState = InvalidStateVehicle.UnexpectedVehicleState.VehicleWasAlreadyClosedWhileTryingLock;
                            databaseHelper.updateBookingWithNegotiatedTimeLockUnlockError(false, true, _action.BookingHashId, "RUNNING", Utils.getNegotiatedTimestampUtc(_action.ChallengeTimestamp), "6");
                            break;
                    }

                    //Only report to the server when the vehicle returned an unexpected state
                    if (theState != InvalidStateVehicle.UnexpectedVehicleState.Unknown) {
                        // This request is the one extra count that the already-open and
                        // already-closed results added to the latch.
                        InvalidStateVehicle.sendInvalidStateVehicleRequest(theContext, _action.BookingId, Utils.getNegotiatedTimestampUtc(_action.ChallengeTimestamp), theState, theCountDownLatch);
                    }
                }
            });

            t.start();
        }

        try {
            // Has no timeout, so it returns only when every counted dialog and request has counted
            // down, or when the thread is interrupted.
            theCountDownLatch.await();
        } catch (InterruptedException e) {
            // After an interrupt the wait is only logged, and wrapupDerived still runs.
            Logger.printLog(TAG, Logger.Logcat.Error, "Interrupted Exception " + e);
        }

        wrapupDerived();

        // Only the BLE path has progress UI.
        if (_action.ServerlessActionUiActions != null) {
            // Closed only after wrapupDerived has run, so the progress UI stays up while the
            // subclass finishes.
            _action.ServerlessActionUiActions.closeProgressUi();
        }
    }


}
