/*
 * Shows a list of bookings as cards and reacts to taps on them. Each row is inflated once and
 * later reused through a view holder kept in the row's tag. Each row shows the license tag, the
 * start and end dates with localized labels, the reference and the status, and clears any field
 * that is null. A tap reads the booking's stored TAN record and code count from the local database
 * helper, then opens the offline booking screen in the web view activity or shows a toast. The
 * list given to the constructor is stored as is, so the count and the rows follow that same list.
 */
package com.lorriza.adpater;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.R;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.Tan;
import com.lorriza.ui.WebViewActivity;
import com.lorriza.ui.fragment.BookingListFragmentNew;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Utils;

import java.util.ArrayList;

public class BookingListAdapterNew extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<Booking> bookingList;
    /**
     * Set again on every getView call; the click listener captures the booking, not this field, so
     * the holder only has to point at the current row's views during one call.
     */
    private ViewHolder holder;
    private DatabaseHelper databaseHelper;


    public BookingListAdapterNew(Context context, ArrayList<Booking> bookingsList, BookingListFragmentNew bookingListFragment) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        bookingList = bookingsList;
        // Opened with a key string read from resources; in this class only the click handlers read
        // from it.
        databaseHelper = new DatabaseHelper(context, context.getString(R.string.cypher));
    }

    @Override
    public int getCount() {
        return bookingList.size();
    }

    @Override
    public String getItem(int position) {
        // Returns the booking's string form rather than the Booking object.
        return bookingList.get(position).toString();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row exists, so the layout is inflated and its child
        // views are cached in a new holder stored in the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_booking_list_new, null);
            holder.tvLicenseTag = convertView.findViewById(R.id.tv_license_tag);
            holder.tvStartDate = convertView.findViewById(R.id.tv_startdate);
            holder.tvEndDate = convertView.findViewById(R.id.tv_enddate);
            holder.tvBookingId = convertView.findViewById(R.id.tv_booking_id);
            holder.tvBookingStatus = convertView.findViewById(R.id.tv_booking_status);
            holder.cardViewBooking = convertView.findViewById(R.id.cv_booking_card);
            convertView.setTag(holder);
        } else {
            try {
                holder = (ViewHolder) convertView.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final Booking theBooking = bookingList.get(position);

        if (theBooking.get_licenseTag() != null) {
            holder.tvLicenseTag.setText(theBooking.get_licenseTag());
        } else {
            holder.tvLicenseTag.setText("");
        }

        if (theBooking.get_bookingStart() != null) {
            // The label resource is put in front of the formatted date, for example the "from"
            // label followed by the formatted start.
            holder.tvStartDate.setText(mContext.getResources().getString(R.string.from_text_booking) + Utils.getDateFormat((theBooking.get_bookingStart().toString())));
        } else {
            holder.tvStartDate.setText("");
        }
        if (theBooking.get_bookingEnd() != null) {
            holder.tvEndDate.setText(mContext.getResources().getString(R.string.to_text_booking) + Utils.getDateFormat(theBooking.get_bookingEnd().toString()));
        } else {
            holder.tvEndDate.setText("");
        }
        holder.tvBookingId.setText(theBooking.get_bookingReference());
        if (theBooking.get_bookingStatus() != null) {
            holder.tvBookingStatus.setText(theBooking.get_bookingStatus());
        } else {
            holder.tvBookingStatus.setText("");
        }
        // Tags the card with its row position; the click handler reads the booking from the
        // captured variable instead.
        holder.cardViewBooking.setTag(position);
        holder.cardViewBooking.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
        /* open the page */
                Tan theTanResult = databaseHelper.getTanBookingData(theBooking.get_bookingId());
                // Counts the TAN codes stored for this booking; the offline path below needs at
                // least one.
                int tanCodeCount=databaseHelper.getTanCodeCount(theBooking.get_bookingId());
                // False when no TAN record exists or its serverless flag is zero or less; that
                // case goes to the last branch.
                boolean supportsServerlessCommunication = (theTanResult != null && theTanResult.get_serverlessActionSupport() > 0);
                if (supportsServerlessCommunication) {
                    // Check if it's okay to load the offline communication interface yet.
                    if (Utils.compareStartDateTimeOfBooking(theBooking.get_bookingStart().toString(), theBooking.get_earlyOpenMinutes())) {
                        // The start time check has passed but no codes are stored, so the user is
                        // asked to restore the data connection instead.
                        if (tanCodeCount>0){
                        WebViewActivity.getWebviewActivityInstance().loadOfflineBookingFragment(theBooking.get_bookingId());
                        } else {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.temporarily_restore_data_connection), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // It's not okay to load the offline interface yet, so a notice is shown instead.
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.vehicle_unlocked_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Without serverless support, the same fragment opens with no time check and
                    // no code check.
                    WebViewActivity.getWebviewActivityInstance().loadOfflineBookingFragment(theBooking.get_bookingId());
                }
            }
        });
        return convertView;
    }

    /**
     * Keeps the row's views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        TextView tvLicenseTag, tvStartDate, tvEndDate, tvBookingId, tvBookingStatus;
        CardView cardViewBooking;
    }
}
