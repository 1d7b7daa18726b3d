/*
 * Shows the unlock screen for the current booking: onCreateView inflates the unlock layout through
 * the shared CommonCreateView and binds the unlock button, then initSetup fills the layout's
 * fields and hands the button to startActionOnTap with the Unlock vehicle action.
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
 * Unlocks the vehicle of the shown booking.
 */
public class UnlockVehicleFragment extends ServerlessActionFragment {

    public static String TAG = "UnlockVehicleFragment";

    Button btnUnlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = CommonCreateView(inflater, container, savedInstanceState, R.layout.activity_unlock_vehicle_screen);

        btnUnlock = view.findViewById(R.id.btn_unlock);
        // Must run after btnUnlock is bound, since initSetup passes that button to
        // startActionOnTap.
        initSetup();

        return view;
    }

    @Override
    protected void initSetup() {
        populateLayoutFields();
        startActionOnTap(btnUnlock, Enums.VehicleAction.Unlock);
    }
}
