package com.pelsavio.parentalcontrol.content_providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.parentalcontrol.content_providers.LogContract.CallTbl;
import com.pelsavio.parentalcontrol.content_providers.LogContract.PhoneNumTbl;
import com.pelsavio.parentalcontrol.content_providers.LogContract.SmsTbl;

/**
 * The call and SMS log. The history views give one row per number (_id = the number's id,
 * phone_num, cnt = its count in the window): Today from local midnight, Last3Day and Last7Day the
 * last 3 and 7 times 24 hours, All everything.
 */
public class LogDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "log.db";
    /**
     * The tables and views are built only in onCreate, on the first open of the file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Local midnight is turned into UTC epoch seconds, then into milliseconds to match date. For
     * example, at 15:00 in UTC+8 this is 16:00 UTC of the day before.
     */
    private static final String SINCE_TODAY =
            "strftime('%s','now','localtime','start of day','utc') * 1000";
    /**
     * A rolling window of 3 * 86400 = 259200 seconds back from now, not calendar days.
     */
    private static final String SINCE_3_DAYS = "(strftime('%s','now') - 3 * 86400) * 1000";
    private static final String SINCE_7_DAYS = "(strftime('%s','now') - 7 * 86400) * 1000";

    public LogDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PhoneNumTbl.TABLE_NAME + " ("
                + PhoneNumTbl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PhoneNumTbl.PHONE_NUM + " TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE " + SmsTbl.TABLE_NAME + " ("
                + SmsTbl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SmsTbl.PHONE_NUM_ID + " INTEGER NOT NULL, "
                + SmsTbl.MESSAGE + " TEXT, "
                + SmsTbl.TYPE + " INTEGER NOT NULL, "
                + SmsTbl.DATE + " INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + CallTbl.TABLE_NAME + " ("
                + CallTbl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CallTbl.PHONE_NUM_ID + " INTEGER NOT NULL, "
                + CallTbl.DATE + " INTEGER NOT NULL, "
                + CallTbl.DURATION + " INTEGER NOT NULL DEFAULT 0, "
                + CallTbl.TYPE + " INTEGER NOT NULL)");
        createView(db, "ViewSMSToday", SmsTbl.TABLE_NAME, SINCE_TODAY);
        createView(db, "ViewSMSLast3Day", SmsTbl.TABLE_NAME, SINCE_3_DAYS);
        createView(db, "ViewSMSLast7Day", SmsTbl.TABLE_NAME, SINCE_7_DAYS);
        createView(db, "ViewSMSAll", SmsTbl.TABLE_NAME, null);
        createView(db, "ViewCallToday", CallTbl.TABLE_NAME, SINCE_TODAY);
        createView(db, "ViewCallLast3Day", CallTbl.TABLE_NAME, SINCE_3_DAYS);
        createView(db, "ViewCallLast7Day", CallTbl.TABLE_NAME, SINCE_7_DAYS);
        createView(db, "ViewCallAll", CallTbl.TABLE_NAME, null);
    }

    private static void createView(SQLiteDatabase db, String view, String logTable,
            String since) {
        // The inner join leaves out numbers with no log rows in the window. Grouping by the
        // number's id makes _id unique per row, and cnt counts only rows that pass the date
        // filter.
        db.execSQL("CREATE VIEW " + view + " AS SELECT p." + PhoneNumTbl._ID + " AS _id, p."
                + PhoneNumTbl.PHONE_NUM + " AS phone_num, COUNT(*) AS cnt FROM "
                + PhoneNumTbl.TABLE_NAME + " p JOIN " + logTable + " l ON l.phoneNumId = p."
                + PhoneNumTbl._ID + (since == null ? "" : " WHERE l.date >= " + since)
                + " GROUP BY p." + PhoneNumTbl._ID);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
