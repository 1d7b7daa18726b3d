/*
 * Background job that, for a logged-in and connected user, asks for TAN data for every booking
 * stored in the local database. It follows the booking job's pattern: onStartJob sets isWorking
 * and starts a thread running doWork, doWork ends with jobFinished without a reschedule, and
 * onStopJob requests a reschedule only while isWorking is still true. Requests go through the
 * static WebService.SharedRequestQueue, which is initialised here if it is still null.
 */
package com.lorriza.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.android.volley.RequestQueue;
import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.Tan;
import com.lorriza.serverdata.WebService;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.MyPreferences;
import com.lorriza.utils.Utils;

import java.util.ArrayList;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class TanCodeRefreshJobService extends JobService {

    private static final String TAG = TanCodeRefreshJobService.class.getSimpleName();
    boolean isWorking = false;

    private DatabaseHelper databaseHelper;
    /**
     * Assigned on each run that passes the login and connection check; it refers to WebService's
     * shared queue rather than to a queue of its own.
     */
    private RequestQueue _requestQueue;


    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Logger.printLog(TAG, Logger.Logcat.Debug, "Tan Code Job started!");

        isWorking = true;
        // We need 'jobParameters' so we can call 'jobFinished'
        startWorkOnNewThread(jobParameters);

        return isWorking;

    }

    private void startWorkOnNewThread(final JobParameters jobParameters) {
        new Thread(new Runnable() {
            public void run() {
                doWork(jobParameters);
            }
        }).start();
    }

    private void doWork(JobParameters jobParameters) {

        MyPreferences myPreferences = new MyPreferences(getApplicationContext());

        if (myPreferences.isLoggedIn() && Utils.isConnected(this)) {

            // Every run uses the app's shared queue, created once, as the booking sync does.
            if (WebService.SharedRequestQueue == null) {
                WebService.init(getApplicationContext());
            }
            _requestQueue = WebService.SharedRequestQueue;
            databaseHelper = new DatabaseHelper(getApplicationContext(),getResources().getString(R.string.cypher));
            if(!myPreferences.getPersonId().equalsIgnoreCase("") && !myPreferences.getAccessToken().equalsIgnoreCase("")) {
                // A null result skips the loop and an empty list makes no requests; with three
                // stored bookings, three retrieveTanInformation calls are made, each with that
                // booking's id hash, the booking itself and the same helper and queue.
                ArrayList<Booking> bookingArrayList = databaseHelper.getAllBookingInfo();
                if (bookingArrayList != null) {
                    Booking theBooking;
                    for (int i = 0; i < bookingArrayList.size(); i++) {
                        theBooking = bookingArrayList.get(i);
                        Tan.retrieveTanInformation(_requestQueue, theBooking.get_bookingIdHash(), theBooking, databaseHelper);
                    }
                }
            }
        }

        Logger.printLog(TAG, Logger.Logcat.Debug, "Tan Code Job finished for Tan code Api!");
        isWorking = false;
        // Completion without a reschedule is reported on every path through doWork, including when
        // the login or connection check fails.
        boolean needsReschedule = false;
        jobFinished(jobParameters, needsReschedule);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.printLog(TAG, Logger.Logcat.Debug, "Tan Code Job cancelled before being completed.");
        boolean needsReschedule = isWorking;
        jobFinished(jobParameters, needsReschedule);
        return needsReschedule;
    }
}
