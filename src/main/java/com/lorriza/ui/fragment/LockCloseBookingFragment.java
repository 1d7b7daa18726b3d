/*
 * Screen with a single button that starts a permanent-lock serverless action for the current
 * booking. onCreateView obtains its view from the inherited CommonCreateView with this screen's
 * layout id, binds the button and then calls initSetup, which runs the inherited
 * populateLayoutFields and wires the button. Each tap passes the booking id and id hash from the
 * inherited mBookingDetails, with a new OfflineServerlessActionConclusion, to
 * ServerlessAction.startServerlessAction.
 */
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

public class LockCloseBookingFragment extends ServerlessActionFragment {

    public static String TAG = "LockCloseBookingFragment";

    Button btnLockCloseBooking;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = CommonCreateView(inflater, container, savedInstanceState, R.layout.activity_lock_close_booking_screen);

        btnLockCloseBooking = view.findViewById(R.id.btn_lock_close_booking);
        // Must follow the button lookup, because initSetup sets that button's listener.
        initSetup();

        return view;
    }

    @Override
    protected void initSetup() {
        populateLayoutFields();
        btnLockCloseBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ServerlessAction.startServerlessAction(getActivity(), Enums.VehicleAction.LockPermanent, mBookingDetails.get_bookingId(), mBookingDetails.get_bookingIdHash(), new OfflineServerlessActionConclusion());


                // The button stays disabled for 3000 ms after a tap, one second longer than on the
                // details screen, so a second tap cannot start the action again in that time.
                btnLockCloseBooking.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            btnLockCloseBooking.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3000);
            }
        });


    }
}
