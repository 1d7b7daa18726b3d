/*
 * Lists all bookings stored in the local database, or shows a no-booking message when there are
 * none. onCreateView binds the list and message views and calls drawBookings, which reads the
 * bookings synchronously and installs a fresh BookingListAdapterNew. updateListView exposes the
 * same redraw to other screens, such as the booking details after a refresh broadcast.
 */
package com.lorriza.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.R;
import com.lorriza.adpater.BookingListAdapterNew;
import com.lorriza.serverdata.Booking;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Utils;

import java.util.ArrayList;

public class BookingListFragmentNew extends Fragment {

    ListView listView;
    TextView tvNoBooking;
    BookingListAdapterNew bookingListAdapterNew;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_bookingcar_list, null);
        listView = view.findViewById(R.id.ls_booking);
        tvNoBooking = view.findViewById(R.id.tvNoBooking);
        // Hidden first, so that drawBookings alone decides which of the list and the message is
        // shown.
        tvNoBooking.setVisibility(View.GONE);
        Utils.setSystemBarTheme(getActivity(), true);
        // Runs before the view is returned, once listView and tvNoBooking are bound, since it sets
        // their adapter and visibility.
        drawBookings();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xFF000000);
        }

        return view;

    }

    /**
     * Opens a helper on the given activity and returns every stored booking; any exception,
     * including one from a null activity, is printed and yields null.
     */
    private ArrayList<Booking> getBookingDetails(Activity activity) {

        ArrayList<Booking> theBookingInfoArrayList = null;
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(activity, activity.getString(R.string.cypher));
            theBookingInfoArrayList = databaseHelper.getAllBookingInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return theBookingInfoArrayList;
    }

    /**
     * Each call builds a new adapter over a fresh read instead of updating the old one, so a
     * redraw reflects the database at that moment.
     */
    public void drawBookings() {

        ArrayList<Booking> theBookingList = getBookingDetails(getActivity());

        // When the fragment is detached, getActivity() is null: the read above has then already
        // returned null, and this check skips every view change.
        if (getActivity() != null) {
            // Null and empty are treated alike: with 0 bookings the message shows and the list
            // hides, with 2 bookings the adapter gets both and the list shows.
            if (theBookingList != null && theBookingList.size() > 0) {
                bookingListAdapterNew = new BookingListAdapterNew(getActivity(), theBookingList, BookingListFragmentNew.this);
                listView.setAdapter(bookingListAdapterNew);
                tvNoBooking.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                // Show No Booking Messgae
                tvNoBooking.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

            }
        }
    }


    private class GetBookingDetails extends AsyncTask<String, Void, ArrayList<Booking>> {

        public Activity activity;

        public GetBookingDetails(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Booking> doInBackground(String... params) {

            ArrayList<Booking> theBookingInfoArrayList = null;
            try {
                DatabaseHelper databaseHelper = new DatabaseHelper(activity, activity.getString(R.string.cypher));
                theBookingInfoArrayList = databaseHelper.getAllBookingInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return theBookingInfoArrayList;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<Booking> theBookingList) {
            if (getActivity() != null) {
                if (theBookingList != null && theBookingList.size() > 0) {
                    bookingListAdapterNew = new BookingListAdapterNew(getActivity(), theBookingList, BookingListFragmentNew.this);
                    listView.setAdapter(bookingListAdapterNew);
                    tvNoBooking.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    // Show No Booking Messgae
                    tvNoBooking.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);

                }
            }
        }
    }

    /**
     * Called by BookingDetailsFragment after a refresh broadcast; it redraws straight from the
     * database.
     */
    public void updateListView() {
        drawBookings();
    }
}
