/*
 * Shared base of the offline action screens. CommonCreateView inflates the subclass's layout and
 * reads the selected booking from the local database. populateLayoutFields copies that booking
 * into fixed text views, and startActionOnTap ties one button to one vehicle action. The shown
 * subclasses call these in that order from onCreateView through initSetup, since the later two
 * read the mView and mBookingDetails that the first sets.
 */
package com.lorriza.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverlessactions.Enums;
import com.lorriza.serverlessactions.OfflineServerlessActionConclusion;
import com.lorriza.serverlessactions.ServerlessAction;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Utils;

/**
 * Base of the offline action screens: shows the booking selected by ApplicationControl.bookingId,
 * which the subclass's button acts on.
 */
public abstract class ServerlessActionFragment extends Fragment {

    /**
     * Loaded once per view creation; the tap handler reads its ids when tapped, not when it is
     * wired.
     */
    protected Booking mBookingDetails;
    private View mView;

    protected View CommonCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int aLayoutId) {
        mView = inflater.inflate(aLayoutId, container, false);
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity(), getString(R.string.cypher));
        // Reads the booking picked through the static ApplicationControl.bookingId, so that value
        // must be set before this screen is created.
        mBookingDetails = databaseHelper.getBookingInfo(ApplicationControl.bookingId);
        return mView;
    }

    protected void populateLayoutFields() {
        ((TextView) mView.findViewById(R.id.tv_license_tag)).setText(mBookingDetails.get_licenseTag());
        // Start and end are optional: a null date leaves its text view as the layout defines it,
        // while licence tag, reference and status are always written.
        if (mBookingDetails.get_bookingStart() != null) {
            ((TextView) mView.findViewById(R.id.tv_startdate)).setText(getString(R.string.from_text_booking) + Utils.getDateFormat(mBookingDetails.get_bookingStart().toString()));
        }
        if (mBookingDetails.get_bookingEnd() != null) {
            ((TextView) mView.findViewById(R.id.tv_enddate)).setText(getString(R.string.to_text_booking) + Utils.getDateFormat(mBookingDetails.get_bookingEnd().toString()));
        }
        ((TextView) mView.findViewById(R.id.tv_booking_id)).setText(mBookingDetails.get_bookingReference());
        ((TextView) mView.findViewById(R.id.tv_booking_status)).setText(mBookingDetails.get_bookingStatus());
    }

    protected abstract void initSetup();

    /**
     * The button starts the action for the shown booking, handled by an
     * OfflineServerlessActionConclusion, and is disabled for 3000 ms after each tap so a double
     * tap cannot start a second action.
     */
    protected void startActionOnTap(final Button aButton, final Enums.VehicleAction aAction) {
        aButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The booking id and hash are read from mBookingDetails at tap time, so a booking
                // reloaded by a later CommonCreateView is the one acted on.
                ServerlessAction.startServerlessAction(getActivity(), aAction, mBookingDetails.get_bookingId(), mBookingDetails.get_bookingIdHash(), new OfflineServerlessActionConclusion());
                aButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aButton.setEnabled(true);
                    }
                }, 3000);
            }
        });
    }
}
