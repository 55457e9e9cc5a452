package com.pelsavio.parentalcontrol.UI;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.content_providers.LogContract;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class SMSDetailsFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "SMSDetailsFragment";
    // These are the SMS log columns that we will retrieve.
    private static final String[] SMS_THREAD_DETAILS_PROJECTION = new String[] {
            "_id", // 0
            "message", // 1
            "type", // 2
            "date", // 3
    }; 

    /**
     * Positions in SMS_THREAD_DETAILS_PROJECTION; reordering that array without updating these
     * indexes makes bindView read the wrong columns.
     */
    static final int SMS_MESSAGE_INDEX = 1;
    static final int SMS_TYPE_INDEX = 2;
    static final int SMS_DATE_INDEX = 3;
    
    private SMSDetailAdapter mAdapter;
    
    private String mContactName = "";
    private String mPhoneNum = "";
    private long mPhoneNumId = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        if(extras != null) {
            mPhoneNum = extras.getString(GlobalConstants.EXTRA_KEY_lOG_SMS_PHONENUM);
            mContactName = extras.getString(GlobalConstants.EXTRA_KEY_CONTACT_NAME);
            mPhoneNumId = extras.getLong(GlobalConstants.EXTRA_KEY_LOG_PHONE_NUMBER_ID);
        }
        // A null name from the arguments throws here, since the string is never null-checked. When
        // the history list stored the "unknown" placeholder, the phone number is shown as the
        // sender name instead.
        if(mContactName.equals(getString(R.string.msg_history_list_unknow_name)))
            mContactName = mPhoneNum;
        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new SMSDetailAdapter(getActivity(), null);
        setListAdapter(mAdapter);

        getListView().setDivider(null);
        // The divider is removed, yet its height still sets a 10px gap between message bubbles.
        getListView().setDividerHeight(10);
        // Hide the list until the data is loaded
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        // Reload the data so that onLoadFinished() is called again
        getLoaderManager().getLoader(0).onContentChanged();
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // mPhoneNumId is read only when the loader is first created, so it must be set from the
        // arguments before initLoader runs.
        return new SMSDetailLoader(getActivity(), mPhoneNumId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.
        mAdapter.changeCursor(data);
        
        // If this is not the first time Fragment is resumed, listView should be shown directly
        if(isResumed())
            setListShown(true);
        else
            setListShownNoAnimation(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.changeCursor(null);
    }

    public class SMSDetailAdapter extends ResourceCursorAdapter {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        public SMSDetailAdapter(Context context, Cursor c) {
            super(context, R.layout.sms_thread_details_list_item, c, 0);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LinearLayout msgLayout = (LinearLayout)view.findViewById(R.id.message_block);
            TextView msgDate = (TextView)view.findViewById(R.id.sms_date);
            TextView msgBody = (TextView)view.findViewById(R.id.sms_message);
            TextView msgContact = (TextView)view.findViewById(R.id.sms_contact);
            
            boolean isRecv = false;
            // A type of 1 marks a received message; any other value is drawn as sent.
            if(cursor.getInt(SMS_TYPE_INDEX) == LogContract.SmsTbl.TYPE_RECEIVED)
                isRecv = true;
            String smsMsg = cursor.getString(SMS_MESSAGE_INDEX);
            long date = cursor.getLong(SMS_DATE_INDEX);
            
            // Views are recycled, so fresh params are built every bind; reusing old params could
            // leave both the LEFT and RIGHT rules set.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);                                                           
            if(isRecv) {                
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);              
                msgLayout.setLayoutParams(params);
                msgLayout.setBackgroundResource(R.drawable.sms_recv_bg);
                msgContact.setText(mContactName+": ");
                msgContact.setVisibility(View.VISIBLE);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                msgLayout.setLayoutParams(params);
                msgLayout.setBackgroundResource(R.drawable.sms_sent_bg);
                msgContact.setVisibility(View.GONE);
            }
            
            msgBody.setText(smsMsg);
            // The date column is milliseconds since the epoch, e.g. 0 formats as 1970-01-01 00:00
            // in UTC.
            msgDate.setText(dateTimeFormat.format(new Date(date)));
        }
    }

    /**
     * Helper for loading a list of thread details for the UI.
     */
    public static class SMSDetailLoader extends AsyncTaskLoader<Cursor> {
        private long phoneNumId = -1;
        public SMSDetailLoader(Context context, long id) {
            super(context);
            phoneNumId = id;
        }

        /**
         * Queries the SMS log of the phone number through the ContentProvider.
         */
        @Override 
        public Cursor loadInBackground() {
            ContentResolver contentResolver = getContext().getContentResolver();
            Cursor smsCursor = contentResolver.query(LogContract.SmsTbl.CONTENT_URI, SMS_THREAD_DETAILS_PROJECTION,
                            "phoneNumId = "+phoneNumId,
                            null, "date DESC");
            return smsCursor;
        }   
    }
}
