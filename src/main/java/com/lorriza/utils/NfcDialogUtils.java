package com.lorriza.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Asks the user to hold the phone to the vehicle's NFC reader.
 */
public class NfcDialogUtils extends AlertDialog {

    public NfcDialogUtils(Context context, String aText) {
        super(context);
        setMessage(aText);
    }
}
