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
 * Locks the vehicle for a stop by starting a LockIntermediate serverless action for its id and id hash. The
 * result is handled by an OfflineServerlessActionConclusion.
 */
public class LockIntermediateFragment extends ServerlessActionFragment {

    public static String TAG = "LockIntermediateFragment";

    Button btnLockIntermediate;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = CommonCreateView(inflater, container, savedInstanceState, R.layout.activity_lock_intermediate_screen);

        btnLockIntermediate = view.findViewById(R.id.btn_lock_intermediate);
        initSetup();

        return view;
    }

    @Override
    protected void initSetup() {
        populateLayoutFields();
        btnLockIntermediate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // mBookingDetails comes from ServerlessActionFragment and must be filled before
                // the button is tapped.
                ServerlessAction.startServerlessAction(getActivity(), Enums.VehicleAction.LockIntermediate, mBookingDetails.get_bookingId(), mBookingDetails.get_bookingIdHash(), new OfflineServerlessActionConclusion());


                // Disabled for 3000 ms after each tap so a double tap cannot start a second action; the button is enabled again whatever the action's
                // outcome.
                btnLockIntermediate.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            btnLockIntermediate.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3000);
            }
        });


    }
}
