/*
 * A modal number-entry dialog: the constructor builds the field and the OK button, and a listener
 * set later through setOnDialogClickListner receives the typed text when OK is pressed.
 */
package com.lorriza.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.lorriza.R;

/**
 * Asks for the vehicle's current mileage; OK hands the entered text to the listener.
 */
public class CurrentMileageDialogUtils extends AlertDialog {

    public interface onDialogClickListner {
        void onOkClicked(String mCurrentMileage);
    }

    private onDialogClickListner listener;

    public CurrentMileageDialogUtils(Context context) {
        super(context);
        final EditText mileage = new EditText(context);
        // Only digits can be typed, but the text may still be empty; it is passed on as typed, not
        // parsed.
        mileage.setInputType(InputType.TYPE_CLASS_NUMBER);
        setMessage(context.getString(R.string.current_mileage));
        setView(mileage);
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is read at click time, so it may be set after construction; with
                // none set, OK only closes the dialog.
                if (listener != null) {
                    listener.onOkClicked(mileage.getText().toString());
                }
            }
        });
    }

    public void setOnDialogClickListner(onDialogClickListner aListener) {
        listener = aListener;
    }
}
