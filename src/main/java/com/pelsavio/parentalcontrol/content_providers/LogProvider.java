package com.pelsavio.parentalcontrol.content_providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelsavio.parentalcontrol.content_providers.LogContract.CallTbl;
import com.pelsavio.parentalcontrol.content_providers.LogContract.PhoneNumTbl;
import com.pelsavio.parentalcontrol.content_providers.LogContract.SmsTbl;

/**
 * Query, insert and delete on the tables of LogDatabase, by the CONTENT_URIs of LogContract.
 */
public class LogProvider extends ContentProvider {
    private static final int PHONE_NUMS = 1;
    private static final int SMSES = 2;
    private static final int CALLS = 3;

    /**
     * Only the three table paths match; table() throws IllegalArgumentException for any other URI.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(LogContract.AUTHORITY, "phonenum", PHONE_NUMS);
        sMatcher.addURI(LogContract.AUTHORITY, "sms", SMSES);
        sMatcher.addURI(LogContract.AUTHORITY, "call", CALLS);
    }

    private LogDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new LogDatabase(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (sMatcher.match(uri)) {
            case PHONE_NUMS:
                return PhoneNumTbl.TABLE_NAME;
            case SMSES:
                return SmsTbl.TABLE_NAME;
            case CALLS:
                return CallTbl.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only the three tables can be queried here; the history views of LogDatabase are not
        // reachable through these URIs.
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor c = db.query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
        // Cursors are told of later insert and delete notifications on the same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Gives a type such as
        // vnd.android.cursor.dir/com.pelsavio.parentalcontrol.logprovider.SmsTbl.
        return "vnd.android.cursor.dir/" + LogContract.AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Resolved first, so an unknown URI throws before the database is opened.
        String table = table(uri);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        if (sMatcher.match(uri) == PHONE_NUMS) {
            // each number is stored once: hand back the stored one's row
            Cursor c = db.query(table, new String[] { PhoneNumTbl._ID },
                    PhoneNumTbl.PHONE_NUM + " = ?",
                    new String[] { values.getAsString(PhoneNumTbl.PHONE_NUM) }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    // No change notification is sent here, because no row was added.
                    return ContentUris.withAppendedId(uri, c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        long id = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no
        // notification is sent.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabase.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        // Observers are notified only when rows were actually removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Log rows are only added and deleted; any update throws.
        throw new UnsupportedOperationException("The log is not updated");
    }
}
