/*
 * A horizontal progress dialog for one BLE action. Callers update its percent and text from any
 * thread, because both updates go through the activity's UI thread. Outside touches do not cancel
 * it; a user cancel aborts the action until disableCanceling is called.
 */
package com.lorriza.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lorriza.serverlessactions.Ble.BleAction;

/**
 * The progress dialog of a BLE action: its text, its progress in percent, and cancelling aborts
 * the action until canceling is disabled.
 */
public class BluetoothDialogUtils extends ProgressDialog {

    public BluetoothDialogUtils(final BleAction aBleAction, Activity aActivity, String aText) {
        super(aActivity);
        setMessage(aText);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress runs from 0 to 100, so startUpdate takes a percent directly: 45 fills 45% of
        // the bar.
        setMax(100);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                aBleAction.abort();
            }
        });
    }

    public void startUpdate(Activity aActivity, final int aPercent) {
        aActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgress(aPercent);
            }
        });
    }

    public void updateUserText(Activity aActivity, final String aText) {
        aActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMessage(aText);
            }
        });
    }

    public void disableCanceling() {
        // Once this is off, user input can no longer cancel the dialog, so the action can no
        // longer be aborted from it.
        setCancelable(false);
    }
}
