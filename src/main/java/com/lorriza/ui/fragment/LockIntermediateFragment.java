/*
 * Builds the lock-for-a-stop screen on the shared action-screen base: the base inflates the layout
 * and loads the booking chosen by ApplicationControl.bookingId, then initSetup fills the booking
 * fields and binds the button to the LockIntermediate action.
 */
package com.lorriza.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorriza.R;
import com.lorriza.serverlessactions.Enums;

/**
 * Locks the vehicle of the shown booking for a stop; the booking goes on.
 */
public class LockIntermediateFragment extends ServerlessActionFragment {

    public static String TAG = "LockIntermediateFragment";

    Button btnLockIntermediate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before initSetup, because it stores the view and booking that
        // populateLayoutFields and the tap handler read.
        View view = CommonCreateView(inflater, container, savedInstanceState, R.layout.activity_lock_intermediate_screen);

        btnLockIntermediate = view.findViewById(R.id.btn_lock_intermediate);
        initSetup();

        return view;
    }

    @Override
    protected void initSetup() {
        populateLayoutFields();
        startActionOnTap(btnLockIntermediate, Enums.VehicleAction.LockIntermediate);
    }
}
