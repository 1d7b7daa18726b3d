/*
 * Background job that, for a logged-in and connected user, sends cached API calls and then
 * refreshes all booking information through the database helper. onStartJob sets isWorking and
 * hands the JobParameters to a new thread running doWork, which does the sync and reports
 * completion with jobFinished. onStopJob reads the same isWorking flag to decide whether to ask
 * for a reschedule.
 */
package com.lorriza.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.CachedApiCall;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.MyPreferences;
import com.lorriza.utils.Utils;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BookingJobService extends JobService {

    private static final String TAG = BookingJobService.class.getSimpleName();

    boolean isWorking = false;
    private DatabaseHelper databaseHelper;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {


        Logger.printLog(TAG, Logger.Logcat.Debug, "Booking Job started!");

        isWorking = true;
        // We need 'jobParameters' so we can call 'jobFinished'
        startWorkOnNewThread(jobParameters);

        // Returns true, which tells the system the work continues on another thread and the job
        // stays active until jobFinished is called.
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
            CachedApiCall.sendCachedApiCallsOnBackgroundThread();
            databaseHelper = new DatabaseHelper(getApplicationContext(),getResources().getString(R.string.cypher));
            // Bookings are fetched only when both a person id and an access token are stored; an
            // empty string for either skips the fetch.
            if(!myPreferences.getPersonId().equalsIgnoreCase("") && !myPreferences.getAccessToken().equalsIgnoreCase("")) {
                Booking.retrieveAllBookingInformation(databaseHelper);
            }
        }

        Logger.printLog(TAG, Logger.Logcat.Debug, "Booking Job finished For Booking Api!");
        isWorking = false;
        // No retry is requested whether or not the sync ran, for example also when the user was
        // logged out or offline.
        boolean needsReschedule = false;
        jobFinished(jobParameters, needsReschedule);

    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.printLog(TAG, Logger.Logcat.Debug, "Booking Job cancelled before being completed.");
        // While doWork has not yet cleared isWorking, a stop asks for a reschedule; once it has,
        // no retry is requested.
        boolean needsReschedule = isWorking;
        jobFinished(jobParameters, needsReschedule);
        return needsReschedule;
    }
}
