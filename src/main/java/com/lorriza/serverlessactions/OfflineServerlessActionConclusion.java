/*
 * Offline conclusion for serverless actions: wrap-up broadcasts a local TriggerOfflineRefresh
 * event, no mileage value is asked for, and a missing TAN code is reported to the user in a
 * dialog.
 */
package com.lorriza.serverlessactions;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.utils.ServerLessResponseDialog;

public class OfflineServerlessActionConclusion extends ServerlessActionConclusion {

  @Override
  public void wrapupDerived() {

    Intent intent = new Intent("TriggerOfflineRefresh");
    LocalBroadcastManager.getInstance(ApplicationControl.getInstance()).sendBroadcast(intent);
  }

  @Override
  public boolean shouldAskForMilageValue() {
    return false;
  }

  /**
   * Posting to the main looper with a 200 ms delay shows the dialog on the UI thread whichever
   * thread calls this; the challenge timestamp is not used.
   */
  @Override
  public void handleMissingTanCode(final ServerlessAction aAction, int aChallengeTimestamp) {
    // Display a dialog:
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        String errorMessage = aAction.ParentActivity.getResources().getString(R.string.tan_code_for_challenge_not_found);
        ServerLessResponseDialog serverLessResponseDialog = new ServerLessResponseDialog(aAction.ParentActivity, errorMessage);
        serverLessResponseDialog.show();
      }
    }, 200);
  }

}
