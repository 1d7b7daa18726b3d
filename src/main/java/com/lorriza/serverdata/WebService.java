/*
 * Owns the app's shared Volley request queue and refreshes booking data in the background. init
 * must be called before any request is queued, because the queue is null until then. Each handled
 * intent builds a database helper on the application context and starts an AsyncTask that
 * retrieves all booking information, but only while the device is connected.
 */
package com.lorriza.serverdata;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lorriza.R;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Utils;

public class WebService extends IntentService {

  public static RequestQueue SharedRequestQueue = null;
  Context theContext = null;
  DatabaseHelper databaseHelper;

  public WebService() {
    super("WebService");
  }

  public static void init(Context aContext)
  {
    SharedRequestQueue = Volley.newRequestQueue(aContext);
  }

  @Override
  protected void onHandleIntent(@Nullable Intent intent) {
    theContext = getApplicationContext();
    databaseHelper = new DatabaseHelper(theContext, theContext.getResources().getString(R.string.cypher));

    new AsyncTask<String, String, String>() {

      protected String doInBackground(String... param) {
        if (Utils.isConnected(theContext)) {
          Booking.retrieveAllBookingInformation(databaseHelper);
        }
        return null;
      }

    }.execute();

 }
}
