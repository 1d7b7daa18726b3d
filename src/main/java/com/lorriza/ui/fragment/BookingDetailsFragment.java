/*
 * Shows one booking, chosen by the static ApplicationControl.bookingId, and offers unlock,
 * intermediate lock and close-booking actions on it. onCreateView binds the views, creates the
 * database helper and calls initSetUp, which fills the text fields and, only when the booking's
 * Tan record reports serverless support, tints the buttons and wires their handlers. While the
 * fragment is started, a local "TriggerOfflineRefresh" broadcast makes updateUIComponents reread
 * the booking, redraw the booking list and the buttons, and then leave this screen.
 */
package com.lorriza.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.Tan;
import com.lorriza.ui.WebViewActivity;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.Utils;

public class BookingDetailsFragment extends Fragment {

    public static String TAG = "BookingDetailsFragment";
    TextView tvStartDate, tvEndDate, tvBookingId, tvLicenseTag, tvBookingStatus;
    DatabaseHelper databaseHelper;
    Button btnUnlock, btnLockIntermediate, btnLockCloseBooking;

    /**
     * Any intent matching the filter registered in onStart triggers a full reread; an exception
     * from it is printed rather than passed on.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                updateUIComponents();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so layout parameters declared on the XML root are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.activity_booking_details_screen, null);
        tvLicenseTag = view.findViewById(R.id.tv_license_tag);
        tvStartDate = view.findViewById(R.id.tv_startdate);
        tvEndDate = view.findViewById(R.id.tv_enddate);
        tvBookingId = view.findViewById(R.id.tv_booking_id);
        tvBookingStatus = view.findViewById(R.id.tv_booking_status);
        btnUnlock = view.findViewById(R.id.btn_unlock);
        btnLockIntermediate = view.findViewById(R.id.btn_lock_intermediate);
        btnLockCloseBooking = view.findViewById(R.id.btn_close_booking);

        Toolbar toolbar = view.findViewById(R.id.mToolBar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


        // The receiver, registered in onStart, may call updateUIComponents, so the database
        // helper must exist first.
        databaseHelper = new DatabaseHelper(getActivity(), getString(R.string.cypher));

        // initSetUp reads the booking through the helper created just above, so it has to run
        // after that assignment.
        initSetUp();
        return view;
    }

    /**
     * Looks the booking up by the shared ApplicationControl.bookingId, so the screen shows
     * whatever id was last stored there.
     */
    private Booking getSelectedBooking() {

        Logger.printLog(TAG, Logger.Logcat.Debug, "Retrieving booking with bookingid: " + ApplicationControl.bookingId);

        Booking theBooking = databaseHelper.getBookingInfo(ApplicationControl.bookingId);
        return theBooking;
    }

    /**
     * Each handler captures the Booking passed in and checks that snapshot; updateUIComponents
     * calls this again with a reread booking to replace the listeners. After any tap the button
     * disables itself and is re-enabled 2000 ms later on the main looper, so rapid repeated taps
     * cannot push the same screen twice.
     */
    private void setClickHandlers(final Booking aBooking) {

        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the unlock screen only while the booking is not yet unlocked; otherwise a
                // toast reports it as already unlocked.
                if (!aBooking.get_isUnlock()) {
                    Fragment fragment = new UnlockVehicleFragment();
                    WebViewActivity.getWebviewActivityInstance().changeFragment(fragment, "UnlockVehicleFragment", true);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.vehicle_already_unlocked), Toast.LENGTH_LONG).show();
                }
                btnUnlock.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failure while re-enabling is only printed, so nothing is thrown on
                            // the main thread from this delayed call.
                            btnUnlock.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
            }
        });


        btnLockIntermediate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the intermediate lock screen only while the booking is not locked;
                // otherwise a toast reports it as already locked.
                if (!aBooking.get_isLock()) {
                    Fragment fragment = new LockIntermediateFragment();
                    WebViewActivity.getWebviewActivityInstance().changeFragment(fragment, "LockIntermediateFragment", true);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.vehicle_already_locked), Toast.LENGTH_LONG).show();
                }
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
                }, 2000);
            }
        });


        btnLockCloseBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing needs an unlocked booking whose status equals RUNNING ignoring case: an
                // unlocked booking with status "running" opens the close screen, while one not yet
                // unlocked, or with status FINISHED, gets the toast.
                if (aBooking.get_isUnlock() && aBooking.get_bookingStatus().equalsIgnoreCase("RUNNING")) {
                    Fragment fragment = new LockCloseBookingFragment();
                    WebViewActivity.getWebviewActivityInstance().changeFragment(fragment, "LockCloseBookingFragment", true);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.close_booking_not_available), Toast.LENGTH_LONG).show();
                }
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
                }, 2000);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initSetUp() {

        // Paints the status bar opaque black (ARGB 0xFF000000); the system bar background flag is
        // what lets setStatusBarColor take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xFF000000);
        }

        Booking theBooking = getSelectedBooking();
        tvLicenseTag.setText(theBooking.get_licenseTag());

        // Start and end are optional: a null value leaves that text view as inflated, otherwise
        // the label text is followed by the value's toString passed through Utils.getDateFormat.
        if (theBooking.get_bookingStart() != null) {
            tvStartDate.setText(getResources().getString(R.string.from_text_booking) + Utils.getDateFormat(theBooking.get_bookingStart().toString()));
        }
        if (theBooking.get_bookingEnd() != null) {
            tvEndDate.setText(getResources().getString(R.string.to_text_booking) + Utils.getDateFormat(theBooking.get_bookingEnd().toString()));
        }

        tvBookingId.setText(theBooking.get_bookingReference());

        tvBookingStatus.setText(theBooking.get_bookingStatus());

        // Support comes from the Tan record stored for this booking id: a missing record or a
        // support value of 0 or less counts as unsupported, a value of 1 as supported.
        Tan theServerlessCommunicationInformation = databaseHelper.getTanBookingData(theBooking.get_bookingId());
        boolean supportsServerlessCommunication = (theServerlessCommunicationInformation != null && theServerlessCommunicationInformation.get_serverlessActionSupport() > 0);

        // Black marks the action that fits the current state, gray the one that does not: an
        // unlocked booking grays Unlock and darkens Close, a booking not unlocked does the
        // reverse, and Intermediate lock is black only while not locked.
        if (supportsServerlessCommunication) {

            if (!theBooking.get_isUnlock()) {
                btnUnlock.setBackgroundTintList(getResources().getColorStateList(R.color.black));
                btnLockCloseBooking.setBackgroundTintList(getResources().getColorStateList(R.color.gray_button));
            } else {
                btnUnlock.setBackgroundTintList(getResources().getColorStateList(R.color.gray_button));
                btnLockCloseBooking.setBackgroundTintList(getResources().getColorStateList(R.color.black));
            }

            if (!theBooking.get_isLock())
                btnLockIntermediate.setBackgroundTintList(getResources().getColorStateList(R.color.black));
            else
                btnLockIntermediate.setBackgroundTintList(getResources().getColorStateList(R.color.gray_button));

            setClickHandlers(theBooking);

        } else {
            // Without serverless support all three buttons are disabled and grayed, and no click
            // handlers are set.
            btnLockCloseBooking.setEnabled(false);
            btnLockCloseBooking.setBackgroundTintList(getResources().getColorStateList(R.color.gray_button));
            btnUnlock.setEnabled(false);
            btnUnlock.setBackgroundTintList(getResources().getColorStateList(R.color.gray_button));
            btnLockIntermediate.setEnabled(false);
            btnLockIntermediate.setBackgroundTintList(getResources().getColorStateList(R.color.gray_button));
        }


    }

    /**
     * Updates booking status and lock/unlock properties of the button.
     */
    private void updateUIComponents() {

        // Rereads the booking instead of reusing the one from initSetUp, so a broadcast after the
        // database changed shows the new status and lock state.
        Booking theBooking = databaseHelper.getBookingInfo(ApplicationControl.bookingId);
        Logger.printLog(TAG, Logger.Logcat.Debug, "Booking Id: " + ApplicationControl.bookingId);
        try {
            boolean bookingWasFinished = false;
            Activity activity = getActivity();
            // The update runs only with an attached activity and a stored booking whose id is
            // positive; if any of these fails, the views keep their previous state.
            if (activity != null && theBooking != null && theBooking.get_bookingId() > 0) {

                if ("FINISHED".equalsIgnoreCase(theBooking.get_bookingStatus()))
                    bookingWasFinished = true;

                // Redraws the list fragment registered under the tag "BookingListFragmentNew" so
                // it reflects the same changed data.
                BookingListFragmentNew fragmentList = (BookingListFragmentNew) getActivity().getSupportFragmentManager().findFragmentByTag("BookingListFragmentNew");
                fragmentList.updateListView();

                tvBookingStatus.setText(theBooking.get_bookingStatus());

                Logger.printLog(TAG, Logger.Logcat.Debug, "Booking Unlock: " + theBooking.get_isUnlock());
                if (!theBooking.get_isUnlock()) {
                    btnUnlock.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
                    btnLockCloseBooking.setBackgroundTintList(activity.getResources().getColorStateList(R.color.gray_button));
                } else {
                    btnUnlock.setBackgroundTintList(activity.getResources().getColorStateList(R.color.gray_button));
                    btnLockCloseBooking.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
                }

                Logger.printLog(TAG, Logger.Logcat.Debug, "Booking Lock: " + theBooking.get_isLock());
                if (!theBooking.get_isLock())
                    btnLockIntermediate.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
                else
                    btnLockIntermediate.setBackgroundTintList(activity.getResources().getColorStateList(R.color.gray_button));

                // Re-wires the buttons with the fresh booking, so the unlock, lock and close
                // checks use its new state.
                setClickHandlers(theBooking);
            }

            // Every refresh leaves this screen: a FINISHED booking resets the shared id to 0 and
            // loads the home fragment, and any other outcome, including a skipped update, goes
            // back unless the activity is already finishing.
            if (bookingWasFinished) {
                ApplicationControl.bookingId = 0;
                WebViewActivity.getWebviewActivityInstance().loadHomeFragment();
            } else if (!getActivity().isFinishing()) {
                getActivity().onBackPressed();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register mMessageReceiver to receive messages; this pairs with onStop.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("TriggerOfflineRefresh"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister mMessageReceiver from receiving messages.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }
}
