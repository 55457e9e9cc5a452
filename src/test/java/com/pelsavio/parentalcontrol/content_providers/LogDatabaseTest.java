package com.pelsavio.parentalcontrol.content_providers;

import static com.pelsavio.parentalcontrol.UI.phone.LogTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LogDatabaseTest {

    /** Count of the number in each window's view, "Today,Last3Day,Last7Day,All". */
    private static String counts(String kind, long numId) {
        // Reads the per-window views directly, for example "ViewCallToday". The cursor and the
        // database are closed after each call.
        SQLiteDatabase db = new LogDatabase(RuntimeEnvironment.getApplication())
                .getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        for (String window : new String[] { "Today", "Last3Day", "Last7Day", "All" }) {
            Cursor c = db.rawQuery("SELECT cnt FROM View" + kind + window + " WHERE _id = ?",
                    new String[] { String.valueOf(numId) });
            // A number with no row in a view counts as 0.
            sb.append(sb.length() == 0 ? "" : ",").append(c.moveToFirst() ? c.getInt(0) : 0);
            c.close();
        }
        db.close();
        return sb.toString();
    }

    /**
     * Today starts at local midnight; Last3Day and Last7Day reach back 3 and 7 days from now; the
     * views count per number and leave other numbers' rows out.
     */
    @Test
    public void viewsCountEachNumberWithinItsWindow() {
        long now = System.currentTimeMillis();
        // Calendar uses the default time zone, so this is local midnight.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long a = number("13800000001");
        long other = number("13900000002");
        // The dates are: now; 1 min before midnight; 1 min inside 3 days; 1 min past 3 days; 1 min
        // past 7 days. That gives Today 1, Last3Day 3, Last7Day 4 and All 5. The one-minute
        // margins keep the views' own clock reading from crossing a boundary.
        long[] dates = { now, midnight.getTimeInMillis() - 60000, now - 3 * DAY + 60000,
                now - 3 * DAY - 60000, now - 7 * DAY - 60000 };
        for (long date : dates) {
            call(a, date, 1, CallLog.Calls.INCOMING_TYPE);
            sms(a, date, "m", LogContract.SmsTbl.TYPE_RECEIVED);
        }
        // other has one call and no messages, so its SMS counts are all 0.
        call(other, now, 1, CallLog.Calls.OUTGOING_TYPE);
        assertEquals("1,3,4,5", counts("Call", a));
        assertEquals("1,3,4,5", counts("SMS", a));
        assertEquals("1,1,1,1", counts("Call", other));
        assertEquals("0,0,0,0", counts("SMS", other));
    }

    /** A number is stored once: inserting it again hands back the stored row. */
    @Test
    public void phoneNumberInsertedTwiceKeepsOneRow() {
        long first = number("13800000001");
        assertEquals(first, number("13800000001"));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                LogContract.PhoneNumTbl.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
