package com.lorriza.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorriza.R;
import com.lorriza.serverlessactions.Enums;
import com.lorriza.serverlessactions.OfflineServerlessActionConclusion;
import com.lorriza.serverlessactions.ServerlessAction;

/**
 * Unlocks the vehicle by starting an Unlock serverless action for its id and id hash. The
 * result is handled by an OfflineServerlessActionConclusion.
 */
public class UnlockVehicleFragment extends ServerlessActionFragment {

    public static String TAG = "UnlockVehicleFragment";

    Button btnUnlock;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = CommonCreateView(inflater, container, savedInstanceState, R.layout.activity_unlock_vehicle_screen);

        btnUnlock = view.findViewById(R.id.btn_unlock);
        initSetup();

        return view;
    }

    @Override
    protected void initSetup() {
        populateLayoutFields();
        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // mBookingDetails comes from ServerlessActionFragment and must be filled before
                // the button is tapped.
                ServerlessAction.startServerlessAction(getActivity(), Enums.VehicleAction.Unlock, mBookingDetails.get_bookingId(), mBookingDetails.get_bookingIdHash(), new OfflineServerlessActionConclusion());


                // Disabled for 3000 ms after each tap so a double tap cannot start a second action; the button is enabled again whatever the action's
                // outcome.
                btnUnlock.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            btnUnlock.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3000);
            }
        });


    }
}
