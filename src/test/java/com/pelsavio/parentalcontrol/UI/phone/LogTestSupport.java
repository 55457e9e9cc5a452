package com.pelsavio.parentalcontrol.UI.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.parentalcontrol.content_providers.LogContract;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Log rows for the history tests, and a wait for the support library's loader threads. */
public final class LogTestSupport {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The 24L keeps products such as 6 * DAY in long
     * arithmetic.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    private LogTestSupport() {
    }

    /** A fresh GlobalSharedPreference, so it reads this test's preferences. */
    public static void resetPreferences() throws Exception {
        // The private static field is found by name. Renaming it makes this throw
        // NoSuchFieldException at runtime.
        Field f = GlobalSharedPreference.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static ContentResolver cr() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the row id from the last path segment of the inserted URI. Inserting a stored number
     * again returns the same id.
     */
    public static long number(String phoneNum) {
        ContentValues v = new ContentValues();
        v.put(LogContract.PhoneNumTbl.PHONE_NUM, phoneNum);
        Uri uri = cr().insert(LogContract.PhoneNumTbl.CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * date is in ms and duration in seconds (125 is shown as 2分5秒). type takes a CallLog.Calls
     * constant.
     */
    public static void call(long numId, long date, int duration, int type) {
        ContentValues v = new ContentValues();
        v.put(LogContract.CallTbl.PHONE_NUM_ID, numId);
        v.put(LogContract.CallTbl.DATE, date);
        v.put(LogContract.CallTbl.DURATION, duration);
        v.put(LogContract.CallTbl.TYPE, type);
        cr().insert(LogContract.CallTbl.CONTENT_URI, v);
    }

    /**
     * type takes a LogContract.SmsTbl constant.
     */
    public static void sms(long numId, long date, String message, int type) {
        ContentValues v = new ContentValues();
        v.put(LogContract.SmsTbl.PHONE_NUM_ID, numId);
        v.put(LogContract.SmsTbl.DATE, date);
        v.put(LogContract.SmsTbl.MESSAGE, message);
        v.put(LogContract.SmsTbl.TYPE, type);
        cr().insert(LogContract.SmsTbl.CONTENT_URI, v);
    }

    /** Each row of the list, as "number:count", in the list's order. */
    public static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView inflates a fresh row for every position, so no reused view can
            // hold stale text.
            android.view.View v = adapter.getView(i, null, list);
            rows.add(text(v, com.pelsavio.parentalcontrol.R.id.call_num_list_item) + ":"
                    + text(v, com.pelsavio.parentalcontrol.R.id.call_freq_list_item));
        }
        return rows;
    }

    /**
     * id must name a TextView inside v.
     */
    public static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Waits (bounded) until the loaders' thread pool has no task, idles the main looper, and
     * repeats until both stay quiet.
     */
    public static void settle() throws Exception {
        // The support library runs loaders on this executor. The class is looked up by name, so a
        // library that drops or renames it breaks this at runtime.
        Field f = Class.forName("android.support.v4.content.ModernAsyncTask")
                .getDeclaredField("THREAD_POOL_EXECUTOR");
        f.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(null);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The wait is capped at 20 s. When the cap is reached it returns without an error, and the
        // asserts that follow fail instead of the test hanging.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Three quiet 10 ms rounds in a row are required. A finished load posts to the main
        // looper, and that can start another load.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            if (!busy) {
                // Finished loads hand their results over on the main looper, so it is run once the
                // pool has drained.
                main.idle();
            }
            Thread.sleep(10);
            // Any busy round resets the count.
            quiet = busy || !main.isIdle() ? 0 : quiet + 1;
        }
    }
}
