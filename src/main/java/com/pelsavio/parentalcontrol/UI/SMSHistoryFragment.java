/*
 * Lists SMS counterparts ranked by message count and lets the user open or delete each one's log.
 * A background loader reads a summary view chosen by the static time filter, drops some numbers,
 * looks up each number's contact name and returns the rows as a MatrixCursor that the adapter
 * binds by column name. Resume, filter changes and deletions all reload through the loader
 * registered with id 0, so initLoader must run in onActivityCreated before any of them. Opening a
 * row passes its number, name and _id to SMSDetailsActivity.
 */
package com.pelsavio.parentalcontrol.UI;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.UI.phone.SMSDetailsActivity;
import com.pelsavio.parentalcontrol.content_providers.LogContract;
import com.pelsavio.parentalcontrol.content_providers.LogDatabase;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;

public class SMSHistoryFragment extends SherlockListFragment 
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static String TAG = "SMSHistoryFragment";

    private static final int DISPLAY_LIMIT = 10;
    /**
     * Static, so every instance and the static loader read the same filter; 0, 1 and 2 pick today,
     * three days and seven days, and any other value, including this starting 3, picks all
     * records.
     */
    private static int mTimeFilter = 3;
    
    private SMSHistoryAdapter mAdapter;
    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.
        setEmptyText(getString(R.string.msg_history_list_no_record));
        
	    // Registering the fragment as the menu listener makes a long press build the menu in
	    // onCreateContextMenu below.
	    getListView().setOnCreateContextMenuListener(this);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new SMSHistoryAdapter(getActivity(), null);
        setListAdapter(mAdapter);

        // Hide the list until the data is loaded
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(0, R.id.view_item, 0, getString(R.string.context_menu_view_item));
		menu.add(0, R.id.delete_item, 0, getString(R.string.context_menu_delete_item));
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo menuInfo;
		// A long press on a list row yields AdapterContextMenuInfo; any other menu info is logged
		// and reported as unhandled.
		try 
		{
		     menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} 
		catch (ClassCastException e) 
		{
		     Log.e(TAG, "bad menuInfoIn", e);
		     return false;
		}

		switch (item.getItemId()) {
	    	case R.id.view_item:
	    		showSMSDetailsActivity(menuInfo.position);
	    		
	    		break;
	    	case R.id.delete_item:
	    		// When the preference asks for confirmation, deletion waits for OK, and Cancel
	    		// leaves the log untouched; otherwise the row's log is deleted at once.
	    		if(GlobalSharedPreference.getInstance(getActivity()).getClearLogConfirm()){
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setTitle(R.string.alert_clear_sms_log_title);
                    alert.setMessage(R.string.alert_clear_sms_log_message);

                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	deleteSMSLog(menuInfo.position);
                        }
                    });

                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();
	    		}
                else
                	deleteSMSLog(menuInfo.position);
	    		
	    		break;
	    	default:
	    		return super.onContextItemSelected(item);
	    }
	    
	    // Both handled items report true so the event is not passed on.
	    return true;
	}
    
    @Override
    public void onResume() {
        // Reload the data so that onLoadFinished() is called again
        getLoaderManager().getLoader(0).onContentChanged();
        super.onResume();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showSMSDetailsActivity(position);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        return new SMSHistoryLoader(getActivity());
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
    public void onLoaderReset(Loader<Cursor> arg0) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.changeCursor(null);
    }

    /**
     * Binds rows from the MatrixCursor built by SMSHistoryLoader, reading columns by name, so the
     * names in CallHistoryColums must match the ones used when the rows are added.
     */
    public class SMSHistoryAdapter extends ResourceCursorAdapter {

        public SMSHistoryAdapter(Context context, Cursor c) {
            super(context, R.layout.call_sms_list_item, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView)view.findViewById(R.id.call_name_list_item);
            tv.setText(cursor.getString(cursor.getColumnIndex(CallHistoryColums.CALL_NAME)));

            tv = (TextView)view.findViewById(R.id.call_freq_list_item);
            tv.setText(cursor.getString(cursor.getColumnIndex(CallHistoryColums.CALL_COUNT)));

            tv = (TextView)view.findViewById(R.id.call_num_list_item);
            tv.setText(cursor.getString(cursor.getColumnIndex(CallHistoryColums.CALL_NUMBER)));
        }
    }

    /**
     * Column names of the MatrixCursor; the contact name column reuses the Contacts display-name
     * key.
     */
    private interface CallHistoryColums {
        String CALL_ID = "_id";
        String CALL_COUNT = "cnt";
        String CALL_NUMBER = "phoneNum";
        String CALL_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    }

    public static class SMSHistoryLoader extends AsyncTaskLoader<Cursor> {
        public SMSHistoryLoader(Context context) {
            super(context);
        }

        @Override 
        public Cursor loadInBackground() {
            ContentResolver contentResolver = getContext().getContentResolver();
            SQLiteDatabase logDB = new LogDatabase(getContext()).getReadableDatabase();
            // Use SQL Query statement in order to get the specified data from database
            String from;
            // For example, after resetTimeFilter(1) the query reads ViewSMSLast3Day, while 5 falls
            // to the default and reads ViewSMSAll.
            switch(mTimeFilter) {
                case 0: {
                    from = "ViewSMSToday";
                    break;
                }
                case 1: {
                    from = "ViewSMSLast3Day";
                    break;
                }
                case 2: {
                    from = "ViewSMSLast7Day";
                    break;
                }
                default: {
                    from = "ViewSMSAll";
                }
            }
            // only get the sms records order by its count
            String sql = String.format("SELECT _id, phone_num,cnt FROM %s ORDER BY cnt DESC", from);
            Cursor smsCursor = logDB.rawQuery(sql, null);

            // Now we have the specified sms log summary, time to query the contact name of each phone number
            int count = smsCursor.getCount();
            // The row count only sizes the cursor's initial capacity; skipped numbers leave it
            // with fewer rows.
            MatrixCursor matrixCursor =
                new MatrixCursor(new String[] {
                                 CallHistoryColums.CALL_ID, CallHistoryColums.CALL_NUMBER,
                                 CallHistoryColums.CALL_COUNT, CallHistoryColums.CALL_NAME }, count);

            while (smsCursor.moveToNext()){
                // we don't need numbers from call center, like 10086
                String number = smsCursor.getString(smsCursor.getColumnIndex("phone_num"));
                // some numbers are saved as +8610086, so remove the +86 prefix
                if(number.startsWith("+86") == true)
                    number = number.substring(3);
                // After the prefix is stripped, "+861065550000" becomes "1065550000", starts with
                // "10" and gets no row, while "+8613912345678" becomes "13912345678" and is looked
                // up.
                if(number.startsWith("10") == false) {
                    Cursor c = contentResolver.query(
                					    Uri.withAppendedPath(
                    							ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    							Uri.encode(number)),
                    							new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                    					    null, null, null);

                    // Falls back to the unknown-name string when the lookup returns no cursor or
                    // no match; SMSDetailsFragment later replaces that string with the number.
                    String contactName = getContext().getString(R.string.msg_history_list_unknow_name);
                    if(c != null) {
                        if(c.moveToFirst())
                            contactName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        c.close();
                     }
                     // All values are stored as strings, so the count is turned into text here and
                     // bindView shows it with getString.
                     matrixCursor.addRow(new String[] {
                                        String.valueOf(smsCursor.getInt(smsCursor.getColumnIndex("_id"))),
                                        number,
                                        "" + smsCursor.getInt(smsCursor.getColumnIndex("cnt")),
                                        contactName
                                         });
                }
            }
            smsCursor.close();
        
            // Close database
            logDB.close();
            return matrixCursor;
        }    
    }
    
    // Reset the time filter and reload the list
    public void resetTimeFilter(int timeFilter) {
        setListShown(false);
        mTimeFilter = timeFilter;
        getLoaderManager().getLoader(0).onContentChanged();
    }
    
    private void deleteSMSLog(int position){
    	// getItem moves the adapter's cursor to the row and returns it, or null when no cursor is
    	// loaded, which the check skips.
    	Cursor cursor = (Cursor) mAdapter.getItem(position);
    	if(cursor!=null){
    		int smsPhoneNumberId = cursor.getInt(cursor.getColumnIndex(CallHistoryColums.CALL_ID));
            // The summary row's _id is used as the phoneNumId of the SMS rows to delete, so every
            // message logged for that number is removed, then the list reloads.
            String Selection = "phoneNumId=" + smsPhoneNumberId;
            getActivity().getContentResolver().delete(LogContract.SmsTbl.CONTENT_URI, Selection, null);
            getLoaderManager().getLoader(0).onContentChanged();
    	}
    }
    
    private void showSMSDetailsActivity(int position){
    	Intent smsDetailsIntent = new Intent(getActivity(), SMSDetailsActivity.class);
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // The same _id goes out as the phone-number id, which SMSDetailsFragment uses to select
        // that number's messages.
        smsDetailsIntent.putExtra(GlobalConstants.EXTRA_KEY_lOG_SMS_PHONENUM, cursor.getString(cursor.getColumnIndex(CallHistoryColums.CALL_NUMBER)));
        smsDetailsIntent.putExtra(GlobalConstants.EXTRA_KEY_CONTACT_NAME, cursor.getString(cursor.getColumnIndex(CallHistoryColums.CALL_NAME)));
        smsDetailsIntent.putExtra(GlobalConstants.EXTRA_KEY_LOG_PHONE_NUMBER_ID, cursor.getLong(cursor.getColumnIndex(CallHistoryColums.CALL_ID)));
        startActivity(smsDetailsIntent);
    }
}
