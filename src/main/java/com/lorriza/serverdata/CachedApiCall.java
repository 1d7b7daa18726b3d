/*
 * Holds one queued API request read back from the local database, and replays the stored requests
 * one at a time on a single background sender thread. sendCachedApiCallsOnBackgroundThread starts
 * that sender only if none is running. The sender takes the oldest stored call, passes it to
 * VehicleActionApiCall.doCachedRequest with a fresh latch, and blocks on that latch before
 * fetching the next call, up to 100 calls per run. A volatile flag and one shared latch let
 * doActionOnUiThreadAfterCheckingIfCachedApiCallsHaveBeenSent hold back a main-thread action until
 * the sender's run ends, with a progress dialog shown meanwhile.
 */
package com.lorriza.serverdata;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.ui.WebViewActivity;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.ServerLessResponseDialog;

import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTime;

public class CachedApiCall
{
    private static String TAG = "CacheAPICalls";

    /**
     * Non-null while a sender run is in progress, guarded by _senderThreadSynchronizationObject;
     * the sender resets it to null in its finally block so a later trigger can start a new run.
     */
    private static Thread _senderThread = null;
    private static Object _senderThreadSynchronizationObject = new Object();

    /**
     * Volatile because the UI wait method reads it from other threads without holding the sender
     * lock; it is set only once the sender has found a stored call, and cleared when the run ends.
     */
    private static volatile boolean _isCurrentlySendingCachedApiCalls = false;
    private static Object _sendingCachedApiCallsUiNotificationSynchronization = new Object();
    /**
     * Created only by the UI wait method while a send is in progress, and shared by every caller
     * that waits for that send. The sender counts it down once when it ends and resets it to null.
     */
    private static CountDownLatch _isCurrentlySendingCachedApiCallsCountDownLatch = null;

    /**
     * Key of the stored row; the constructor does not set it, so it must be filled with
     * set_uniqueKey. The sender compares it to notice the same row being returned twice.
     */
    private int _uniqueKey;
    private String _bookingHashId;
    private String _actionName;
    private String _url;
    private String _postBody;
    private DateTime _createdTimestamp;
    private DateTime _lastAttemptedTimestamp;
    private int _attemptedCount;
    private static ServerLessResponseDialog s_ServerLessResponseDialog;

    public int get_uniqueKey() {return _uniqueKey; }
    public void set_uniqueKey(int aUniqueKey) {_uniqueKey = aUniqueKey; }
    public String get_url() { return _url; }
    public String get_postBody() { return _postBody; }
    public DateTime get_createdTimestamp() { return _createdTimestamp; }
    public DateTime get_lastAttemptedTimestamp() { return _lastAttemptedTimestamp; }
    public int get_attemptedCount() { return _attemptedCount; }
    public String get_bookingHashId() { return _bookingHashId; }
    public String get_actionName() { return _actionName; }

    public void set_attemptedCount(int aAttemptedCount) {
        this._attemptedCount = aAttemptedCount;
    }

    public void set_lastAttemptedTimestamp(DateTime aLastAttemptedTimestamp) {
        this._lastAttemptedTimestamp = aLastAttemptedTimestamp;
    }

    public CachedApiCall(
            String aBookingHashId,
            String aActionName,
            String aUrl,
            String aPostBody,
            DateTime aCreatedTimestamp,
            DateTime aLastAttemptedTimestamp,
            int aAttemptedCount) {
        _bookingHashId = aBookingHashId;
        _actionName = aActionName;
        _url = aUrl;
        _postBody = aPostBody;
        _createdTimestamp = aCreatedTimestamp;
        _lastAttemptedTimestamp = aLastAttemptedTimestamp;
        _attemptedCount = aAttemptedCount;
    }

    /**
     * The sender calls this for each non-null call it fetches, so a run that finds the store empty
     * never sets the flag, and UI waiters then do not block.
     */
    public static void markCachedApiCallsAsSending() {
        _isCurrentlySendingCachedApiCalls = true;
    }

    /**
     * Clears the flag before taking the lock, so a latch created while the flag was still set gets
     * counted down here. Callers that arrive later start without a latch.
     */
    public static void markCachedApiCallsAsSent() {
        _isCurrentlySendingCachedApiCalls = false;

        synchronized(_sendingCachedApiCallsUiNotificationSynchronization)
        {
            if (_isCurrentlySendingCachedApiCallsCountDownLatch != null)
            {
                _isCurrentlySendingCachedApiCallsCountDownLatch.countDown();
                _isCurrentlySendingCachedApiCallsCountDownLatch = null;
            }
        }
    }

    /**
     * The outer thread lets the caller return at once even while another trigger holds the lock.
     * If a sender is already running, the trigger does nothing and no extra run is queued.
     */
    public static void sendCachedApiCallsOnBackgroundThread() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (_senderThreadSynchronizationObject) {
                    if(_senderThread == null) {
                        _senderThread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                CachedApiCall thePreviousCachedApiCall = null;

                                Logger.printLog(TAG, Logger.Logcat.Debug, "Checking for CachedApiCalls");
                                try {
                                    // Caps one run; for example, with 150 stored calls this run
                                    // sends at most 100 and the rest wait for the next trigger.
                                    int safetyLimitNumberOfCachedRequestsPerLoop = 100;
                                    // Prefers the live activity instance as context and falls back
                                    // to the application context when there is none.
                                    Context mContext = WebViewActivity.getWebviewActivityInstance();
                                    if (mContext == null) {
                                        Logger.printLog(TAG, Logger.Logcat.Debug, "WebViewActivity is Null");
                                        mContext = ApplicationControl.getInstance().getApplicationContext();
                                    } else {
                                        Logger.printLog(TAG, Logger.Logcat.Debug, "WebViewActivity is not Null");
                                    }
                                    DatabaseHelper databaseHelper = new DatabaseHelper(mContext
                                            , mContext.getResources().getString(R.string.cypher));

                                    while(safetyLimitNumberOfCachedRequestsPerLoop > 0)
                                    {
                                        safetyLimitNumberOfCachedRequestsPerLoop--;
                                        Logger.printLog(TAG, Logger.Logcat.Debug, "Checking for CachedApiCalls into while loop");
                                        CachedApiCall theCachedApiCall = databaseHelper.getOldestCachedApiCall();
                                        if (theCachedApiCall == null)
                                        {
                                            Logger.printLog(TAG, Logger.Logcat.Debug, "theCachedApiCall is Null. So Break while loop");
                                            break;
                                        } else {
                                            markCachedApiCallsAsSending();
                                        }
                                        // Stops the loop when doCachedRequest has left the same
                                        // row as the oldest, which would otherwise repeat that one
                                        // request until the cap of 100 ran out.
                                        if (thePreviousCachedApiCall != null && thePreviousCachedApiCall.get_uniqueKey() == theCachedApiCall.get_uniqueKey())
                                        {
                                            // The same request is still the oldest one, so it was rescheduled - don't retry it continuously here.
                                            Logger.printLog(TAG, Logger.Logcat.Debug, "Cached Request " + theCachedApiCall.get_uniqueKey() + " was previously tried in this loop, not doing it again");
                                            break;
                                        }
                                        Logger.printLog(TAG, Logger.Logcat.Debug, "Retrying Cached Request " + theCachedApiCall.get_uniqueKey() + " for booking " + theCachedApiCall.get_bookingHashId() + " " + theCachedApiCall._actionName);
                                        // One latch per request makes the sends strictly
                                        // sequential and oldest first; the await only returns once
                                        // doCachedRequest's side counts this latch down.
                                        CountDownLatch theCountDownLatch = new CountDownLatch(1);
                                        VehicleActionApiCall.doCachedRequest(mContext, theCachedApiCall, theCountDownLatch);
                                        theCountDownLatch.await();
                                        thePreviousCachedApiCall = theCachedApiCall;
                                    }
                                }
                                catch (Exception ex)
                                {
                                    Logger.printLog(TAG, Logger.Logcat.Error, "Error during Sending Cached API Calls " + ex);
                                }
                                finally
                                {
                                    // Waiters are released before the slot is cleared, so by the
                                    // time a new sender can start, every latch from this run has
                                    // already been counted down.
                                    markCachedApiCallsAsSent();
                                    synchronized(_senderThreadSynchronizationObject) {
                                        _senderThread = null;
                                    }
                                }
                            }
                        });
                        _senderThread.start();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * With no send in progress, aRunnable is posted to the main thread after 1 ms and
     * aDelayInMilliSeconds is ignored. Otherwise a background thread waits for the send to finish,
     * then posts aRunnable with the given delay.
     */
    public static void doActionOnUiThreadAfterCheckingIfCachedApiCallsHaveBeenSent(final Runnable aRunnable, final int aDelayInMilliSeconds)
    {
        final CountDownLatch theCountDownLatch;
        synchronized(_sendingCachedApiCallsUiNotificationSynchronization) {
            // The latch is created once per send; callers arriving during the same send get the
            // same instance and are all released by the sender's single countdown.
            if (_isCurrentlySendingCachedApiCalls && _isCurrentlySendingCachedApiCallsCountDownLatch == null)
            {
                _isCurrentlySendingCachedApiCallsCountDownLatch = new CountDownLatch(1);
            }
            theCountDownLatch = _isCurrentlySendingCachedApiCallsCountDownLatch;
        }

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                if(theCountDownLatch != null) {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "Sending CachedApiCalls, waiting with loading of Web GUI");

                    final Handler handler = new Handler(Looper.getMainLooper());
                    final Activity theActivity = WebViewActivity.getWebviewActivityInstance();
                    // The show is posted to the main looper 500 ms later, and the dismissal below
                    // is posted there too, so the static dialog field is only touched on the main
                    // thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // One dialog serves every caller that waits for the same send.
                            if (s_ServerLessResponseDialog != null) {
                                return;
                            }
                            s_ServerLessResponseDialog = new ServerLessResponseDialog(theActivity, theActivity.getResources().getString(R.string.sending_cached_api_calls));
                            s_ServerLessResponseDialog.show();
                        }
                    }, 500);

                    // An interrupt is ignored and treated like a normal release: the dialog is
                    // dismissed and the action still runs.
                    try {
                        theCountDownLatch.await();
                    } catch (InterruptedException aE) {
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (s_ServerLessResponseDialog != null) {
                                s_ServerLessResponseDialog.dismiss();
                                // Clearing the field lets the next send create and show a new
                                // dialog.
                                s_ServerLessResponseDialog = null;
                            }
                        }
                    }, 500);


                    // Both posts start from the moment of release; with a delay of 1000 ms the
                    // dialog is dismissed at +500 ms and the action runs at +1000 ms.
                    new Handler(Looper.getMainLooper()).postDelayed(aRunnable, aDelayInMilliSeconds);

                } else {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "Not currently sending CachedApiCalls");
                    new Handler(Looper.getMainLooper()).postDelayed(aRunnable, 1);
                }
            }
        });
        t.start();
    }
}
