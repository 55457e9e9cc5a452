package com.pelsavio.parentalcontrol.UI.phone;

import static com.pelsavio.parentalcontrol.UI.phone.LogTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.UI.CallHistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryActivityTest {

    @Before
    public void setUp() throws Exception {
        // GlobalSharedPreference keeps a cached instance. Clearing it lets this test's preferences
        // be read, including the default that asks before deleting.
        resetPreferences();
    }

    /** Ranked call counts, time window, delete after confirming, one number's details. */
    @Test
    public void callHistoryRanksFiltersDeletesAndShowsDetails() throws Exception {
        // Every date is taken from now, so the time windows sort these calls the same way whenever
        // the test runs.
        long now = System.currentTimeMillis();
        long a = number("13800000001");
        long b = number("13900000002");
        long service = number("+8610086");
        // a has two calls from the last second. b has one from now, one five days back and one six
        // days back.
        call(a, now, 125, CallLog.Calls.INCOMING_TYPE);
        call(a, now - 1000, 0, CallLog.Calls.MISSED_TYPE);
        call(b, now, 60, CallLog.Calls.OUTGOING_TYPE);
        call(b, now - 5 * DAY, 30, CallLog.Calls.OUTGOING_TYPE);
        call(b, now - 6 * DAY, 30, CallLog.Calls.INCOMING_TYPE);
        call(service, now, 10, CallLog.Calls.INCOMING_TYPE);

        // The lists load on the support library's loader threads, so settle() must run before rows
        // are read.
        CallHistoryActivity activity = Robolectric.setupActivity(CallHistoryActivity.class);
        settle();
        CallHistoryFragment fragment = (CallHistoryFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.history_list_container);
        ListView list = fragment.getListView();
        // all calls: b has 3, a 2; the service number 10086 is left out
        assertEquals(Arrays.asList("13900000002:3", "13800000001:2"), rows(list));

        // Position 0 drops b's calls from five and six days back, leaving b with 1. Rows are
        // ranked by count, so a moves to the top.
        Spinner window = (Spinner) activity.findViewById(R.id.history_time_filter);
        window.setSelection(0);
        settle();
        assertEquals(Arrays.asList("13800000001:2", "13900000002:1"), rows(list));

        // delete b's calls: asks first (the default setting), deletes on OK
        final int position = 1;
        // Position 1 is b only because the window set above put a first. The fake item carries the
        // menu info, so no long press or row view is needed.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.delete_item) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        // Confirmation is on by default, so the delete waits for this dialog's OK.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("13800000001:2"), rows(list));
        // Position 3 shows every call. It proves that all of b's calls went, not only those inside
        // the window that was shown.
        window.setSelection(3);
        settle();
        assertEquals(Arrays.asList("13800000001:2"), rows(list));

        // a tap opens a's details: newest first, duration only for answered calls
        View row = list.getAdapter().getView(0, null, list);
        // The started activity is only recorded, so the details screen is built from the captured
        // Intent below.
        list.performItemClick(row, 0, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallDetailsActivity.class.getName(), intent.getComponent().getClassName());
        CallDetailsActivity details = Robolectric.buildActivity(CallDetailsActivity.class, intent)
                .setup().get();
        settle();
        assertEquals("13800000001", details.getSupportActionBar().getTitle().toString());
        ListView calls = ((android.support.v4.app.ListFragment) details
                .getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        // These are a's two calls, newest first: the 125 s incoming call, then the missed one.
        assertEquals(2, calls.getAdapter().getCount());
        View incoming = calls.getAdapter().getView(0, null, calls);
        // 125 s = 2 min 5 s.
        assertEquals("2分5秒", text(incoming, R.id.call_detail_duration));
        View missed = calls.getAdapter().getView(1, null, calls);
        assertEquals(View.GONE, missed.findViewById(R.id.call_detail_duration).getVisibility());
    }
}
