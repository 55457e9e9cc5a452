/*
 * Lists phone numbers from the app's call log ranked by call count, with contact names, and lets
 * the user open or delete each number's records. CallHistoryLoader reads one of four database
 * views chosen by the static mTimeFilter, strips and filters each number, looks up its contact
 * name, and builds a MatrixCursor that onLoadFinished hands to CallHistoryAdapter. Tapping a row,
 * or choosing view in its context menu, starts CallDetailsActivity with the row's number, id and
 * name. Delete removes that number's call records through the content provider, after a confirm
 * dialog when the preference asks for one. resetTimeFilter, deletion and onResume all reload
 * loader 0.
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
import com.pelsavio.parentalcontrol.UI.phone.CallDetailsActivity;
import com.pelsavio.parentalcontrol.content_providers.LogContract;
import com.pelsavio.parentalcontrol.content_providers.LogDatabase;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;

public class CallHistoryFragment extends SherlockListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = CallHistoryFragment.class.getSimpleName();
    private CallHistoryAdapter mAdapter;
    private static final int DISPLAY_LIMIT = 10;
    /**
     * Static, so it is shared by every instance and readable from the static loader class; 0, 1
     * and 2 pick the today, last 3 days and last 7 days views, and any other value, including the
     * starting 3, picks the view of all calls.
     */
    private static int mTimeFilter = 3;

    /**
     * Column names of the MatrixCursor built by the loader; CALL_ID has to be "_id" because the
     * cursor adapter requires that column.
     */
    private interface CallHistoryColums {
        public static final String CALL_NAME = "display_name";
        public static final String CALL_NUMBER = "phoneNum";
        public static final String CALL_COUNT = "cnt";
        public static final String CALL_ID = "_id";
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // These item ids are the ones matched in onContextItemSelected.
        menu.add(0, R.id.view_item, 0, getString(R.string.context_menu_view_item));
        menu.add(0, R.id.delete_item, 0, getString(R.string.context_menu_delete_item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // The list position comes from AdapterContextMenuInfo; menu info of another kind fails
            // the cast and the item is reported as not handled.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return false;
        }

        boolean isProcessed = true;
        switch (item.getItemId()) {
            case R.id.view_item: {
                // view call details
                showCallDetailsActivity(menuInfo.position);
                break;
            }
            case R.id.delete_item: {
                // When the preference is set, deletion waits for OK in the dialog, and the
                // position captured here is used at that moment.
                if (GlobalSharedPreference.getInstance(getActivity()).getClearLogConfirm()) {
                    // show a confirm dialog
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setTitle(R.string.alert_clear_sms_log_title);
                    alert.setMessage(R.string.alert_clear_sms_log_message);
                    alert.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    deleteCallLog(menuInfo.position);
                                }
                            });
                    alert.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // cancel
                                }
                            });
                    alert.show();
                } else {
                    deleteCallLog(menuInfo.position);
                }
                break;
            }
            default: {
                // Unknown ids go to the superclass so other handlers still get them.
                isProcessed = super.onContextItemSelected(item);
            }
        }
        return isProcessed;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showCallDetailsActivity(position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Long-pressing a row now builds the menu in onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        mAdapter = new CallHistoryAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        setListShown(false);
        // Shown instead of the list when the loaded cursor has no rows.
        setEmptyText(getActivity().getString(R.string.msg_history_list_no_record));
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        // Reloads on every resume so calls logged or removed elsewhere show up.
        getLoaderManager().getLoader(0).onContentChanged();
        super.onResume();
    }

    public class CallHistoryAdapter extends ResourceCursorAdapter {
        public CallHistoryAdapter(Context c, Cursor cursor) {
            super(c, R.layout.call_sms_list_item, cursor, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView vName = (TextView) view.findViewById(R.id.call_name_list_item);
            vName.setText(cursor.getString(cursor
                    .getColumnIndex(CallHistoryColums.CALL_NAME)));
            TextView vFreq = (TextView) view.findViewById(R.id.call_freq_list_item);
            vFreq.setText(cursor.getString(cursor
                    .getColumnIndex(CallHistoryColums.CALL_COUNT)));
            TextView vNumber = (TextView) view.findViewById(R.id.call_num_list_item);
            vNumber.setText(cursor.getString(cursor
                    .getColumnIndex(CallHistoryColums.CALL_NUMBER)));
        }
    }

    public static class CallHistoryLoader extends AsyncTaskLoader<Cursor> {
        public CallHistoryLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Reads the views straight from a LogDatabase connection, closed after the rows are
            // copied out.
            SQLiteDatabase db = (new LogDatabase(getContext())).getReadableDatabase();
            String viewName;
            // mTimeFilter is read once per load, so a new value takes effect on the next load.
            switch (mTimeFilter) {
                case 0:
                    viewName = "ViewCallToday";
                    break;
                case 1:
                    viewName = "ViewCallLast3Day";
                    break;
                case 2:
                    viewName = "ViewCallLast7Day";
                    break;
                default:
                    viewName = "ViewCallAll";
                    break;
            }
            // Rows come sorted by count, highest first, and the MatrixCursor keeps that order.
            String sqlRaw = String.format(
                    "SELECT _id, phone_num,cnt FROM %s ORDER BY cnt DESC",
                    viewName);

            ContentResolver cr = getContext().getContentResolver();
            Cursor ds = db.rawQuery(sqlRaw, null);
            int sqlRawCount = ds.getCount();

            // sqlRawCount only sets the initial capacity; rows skipped below make the result
            // shorter.
            MatrixCursor matrixCursor = new MatrixCursor(new String[] {
                    CallHistoryColums.CALL_ID, CallHistoryColums.CALL_NUMBER,
                    CallHistoryColums.CALL_COUNT, CallHistoryColums.CALL_NAME
            }, sqlRawCount);

            while (ds.moveToNext()) {
                String number = ds.getString(ds
                        .getColumnIndex("phone_num"));
                // A leading "+86" is removed, e.g. "+861234" becomes "1234"; numbers that then
                // start with "10" are left out of the list entirely.
                if (number.startsWith("+86")) {
                    number = number.substring(3);
                }
                if (number.startsWith("10")) {
                    continue;
                }
                // One contact lookup per row, run on the loader's background thread, with the
                // stripped number URL-encoded into the filter URI.
                Cursor cursor = cr
                        .query(Uri.withAppendedPath(
                                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(number)), new String[] {
                                ContactsContract.PhoneLookup.DISPLAY_NAME
                        }, null, null, null);
                // The unknown-name string stays when the lookup returns null or no match; the
                // lookup cursor is closed every iteration.
                String name = getContext().getString(
                        R.string.msg_history_list_unknow_name);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        name = cursor
                                .getString(cursor
                                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }
                    cursor.close();
                }
                // Every value is stored as a string; bindView reads them back with getString, and
                // getInt or getLong on a MatrixCursor parse the string.
                matrixCursor.addRow(new String[] {
                        "" + ds.getInt(ds.getColumnIndex("_id")), number,
                        ds.getInt(ds.getColumnIndex("cnt"))
                                + "", name
                });
            }
            // The view cursor and database can be closed because everything needed now lives in
            // the MatrixCursor.
            ds.close();
            db.close();
            return matrixCursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CallHistoryLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    /**
     * Stores the chosen filter index, hides the list until the reload finishes and restarts
     * loading; being static, the filter also applies to other instances on their next load.
     */
    public void resetTimeFilter(int id) {
        mTimeFilter = id;
        setListShown(false);
        getLoaderManager().getLoader(0).onContentChanged();
    }

    private void deleteCallLog(int position) {
        // getItem moves the adapter's cursor to the row; that row's _id is used as phoneNumId in
        // the call table, so every record with that phoneNumId is deleted.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor != null) {
            int selectedId = cursor
                    .getInt(cursor.getColumnIndex(CallHistoryColums.CALL_ID));
            final String selection = "phoneNumId=" + selectedId;
            getActivity().getContentResolver().delete(LogContract.CallTbl.CONTENT_URI, selection,
                    null);
            // Reloads so the removed number disappears from the list.
            getLoaderManager().getLoader(0).onContentChanged();
        }
    }

    private void showCallDetailsActivity(int position) {
        Intent intent = new Intent(getActivity(),
                CallDetailsActivity.class);
        // The id extra uses the same key CallDetailsFragment reads from its arguments as the phone
        // number id to filter by.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        intent.putExtra(GlobalConstants.EXTRA_KEY_lOG_CALL_PHONENUM,
                cursor.getString(cursor
                        .getColumnIndex(CallHistoryColums.CALL_NUMBER)));
        intent.putExtra(GlobalConstants.EXTRA_KEY_LOG_PHONE_NUMBER_ID,
                cursor.getLong(cursor
                        .getColumnIndex(CallHistoryColums.CALL_ID)));
        intent.putExtra(GlobalConstants.EXTRA_KEY_CONTACT_NAME,
                cursor.getString(cursor
                        .getColumnIndex(CallHistoryColums.CALL_NAME)));

        startActivity(intent);
    }
}
