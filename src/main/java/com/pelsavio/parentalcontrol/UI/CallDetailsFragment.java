/*
 * Shows the call records for one phone number id as a list, newest first. onActivityCreated reads
 * the id from the fragment arguments, attaches an empty CallDetailsAdapter and starts loader 0.
 * CallDetailsLoader queries the call table of the app's log provider off the main thread, and
 * onLoadFinished swaps the resulting cursor into the adapter. Each onResume forces a reload, so
 * records added while the screen was hidden appear. The adapter turns each row into date and time
 * text, a duration and a call-type icon.
 */
package com.pelsavio.parentalcontrol.UI;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.content_providers.LogContract;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class CallDetailsFragment extends SherlockListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static String TAG = CallDetailsFragment.class.getSimpleName();
    private CallDetailsAdapter mAdapter;
    /**
     * Stays -1 only when the fragment has no arguments; a Bundle that lacks the key gives 0 from
     * getLong instead.
     */
    private long mPhoneNumId = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mPhoneNumId = arguments.getLong(GlobalConstants.EXTRA_KEY_LOG_PHONE_NUMBER_ID);
        }

        mAdapter = new CallDetailsAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        // Keeps the list hidden behind a progress indicator until onLoadFinished calls
        // setListShown(true).
        setListShown(false);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks loader 0 as changed so it queries again; this relies on initLoader having run in
        // onActivityCreated, which comes before onResume.
        getLoaderManager().getLoader(0).onContentChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader takes a copy of mPhoneNumId now, so the id it filters by is fixed when the
        // loader is created.
        return new CallDetailsLoader(getActivity(), mPhoneNumId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the cursor held before, so each new load releases the previous query
        // result.
        mAdapter.changeCursor(data);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to discard.
        mAdapter.changeCursor(null);
    }

    public static class CallDetailsLoader extends AsyncTaskLoader<Cursor> {
        private long phoneNumId;

        public CallDetailsLoader(Context context, long id) {
            super(context);
            phoneNumId = id;
        }

        @Override
        public Cursor loadInBackground() {
            ContentResolver cr = getContext().getContentResolver();

            // The numeric id is concatenated into the selection, so only rows of that phone number
            // id match, sorted newest first by date; _id is included because the cursor adapter
            // needs it.
            Cursor c = cr
                    .query(LogContract.CallTbl.CONTENT_URI, new String[] {
                            "_id", "date",
                            "duration", "type" },
                            "phoneNumId = " + phoneNumId, null,
                            "date DESC");

            return c;
        }
    }

    public class CallDetailsAdapter extends ResourceCursorAdapter {
        private java.text.SimpleDateFormat dateFormater;
        private java.text.SimpleDateFormat timeFormater;
        private Drawable mDrawableIncoming;
        private Drawable mDrawableOutgoing;
        private Drawable mDrawableMissed;

        public CallDetailsAdapter(Context c, Cursor cursor) {
            super(c, R.layout.call_detail_list_item, cursor, 0);
            dateFormater = new java.text.SimpleDateFormat("yyyy-MM-dd");
            timeFormater = new java.text.SimpleDateFormat("HH:mm");
            mDrawableIncoming = getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
            mDrawableOutgoing = getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
            mDrawableMissed = getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // date holds epoch milliseconds; the same instant is formatted twice, as yyyy-MM-dd
            // and as HH:mm, both in the device's default time zone.
            Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            String datestring = dateFormater.format(date);
            String timestring = timeFormater.format(date);
            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            // Any type value other than the three cases below keeps the missed-call icon.
            Drawable drawable = mDrawableMissed; // default missed call
            switch (type) {
                case CallLog.Calls.MISSED_TYPE:
                    drawable = mDrawableMissed;
                    break;
                case CallLog.Calls.INCOMING_TYPE:
                    drawable = mDrawableIncoming;
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    drawable = mDrawableOutgoing;
                    break;
            }

            TextView vDate = (TextView) view.findViewById(R.id.call_detail_date);
            vDate.setText(datestring);
            TextView vDuration = (TextView) view.findViewById(R.id.call_detail_duration);
            // Only incoming and outgoing calls show a duration in seconds split into minutes and
            // seconds, e.g. 125 becomes 2, the minute label, 5, the second label.
            if (type == CallLog.Calls.INCOMING_TYPE || type == CallLog.Calls.OUTGOING_TYPE) {
                vDuration.setVisibility(View.VISIBLE);
                vDuration.setText((duration / 60) + CallDetailsFragment.this
                        .getString(R.string.msg_history_list_min) + (duration % 60)
                        + CallDetailsFragment.this
                                .getString(R.string.msg_history_list_sec));
            } else {
                // Rows are recycled, so a row that earlier showed a duration must be hidden
                // explicitly; GONE also removes its space from the layout.
                vDuration.setVisibility(View.GONE);
            }
            TextView vTime = (TextView) view.findViewById(R.id.call_detail_time);
            vTime.setText(timestring);
            ImageView vImage = (ImageView) view.findViewById(R.id.call_detail_type_image);
            vImage.setImageDrawable(drawable);
        }

    }
}
