package com.pelsavio.parentalcontrol.UI.phone;

import static com.pelsavio.parentalcontrol.UI.phone.LogTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.UI.SMSHistoryFragment;
import com.pelsavio.parentalcontrol.content_providers.LogContract;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;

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
public class SMSHistoryActivityTest {

    @Before
    public void setUp() throws Exception {
        // A fresh GlobalSharedPreference reads the preference written at the start of the test.
        resetPreferences();
    }

    /** Ranked SMS counts, time window, delete without asking, received/sent bubbles. */
    @Test
    public void smsHistoryRanksFiltersDeletesAndShowsBubbles() throws Exception {
        // Turns off the confirmation, so the delete runs at once. commit() stores the value before
        // the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(GlobalConstants.SP_KEY_CLEARLOG_CONFIRMATION, false).commit();
        long now = System.currentTimeMillis();
        // a is stored with "+86", but the list and the title show it without that prefix.
        long a = number("+8613800000001");
        long b = number("13900000002");
        // a has two messages from the last few seconds. b has three that are four, five and six
        // days old.
        sms(a, now - 2000, "hi", LogContract.SmsTbl.TYPE_RECEIVED);
        sms(a, now - 1000, "ok", LogContract.SmsTbl.TYPE_SENT);
        sms(b, now - 4 * DAY, "old1", LogContract.SmsTbl.TYPE_RECEIVED);
        sms(b, now - 5 * DAY, "old2", LogContract.SmsTbl.TYPE_RECEIVED);
        sms(b, now - 6 * DAY, "old3", LogContract.SmsTbl.TYPE_RECEIVED);

        SMSHistoryActivity activity = Robolectric.setupActivity(SMSHistoryActivity.class);
        settle();
        SMSHistoryFragment fragment = (SMSHistoryFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.history_list_container);
        ListView list = fragment.getListView();
        assertEquals(Arrays.asList("13900000002:3", "13800000001:2"), rows(list));
        Spinner window = (Spinner) activity.findViewById(R.id.history_time_filter);
        // Position 1 leaves out b's messages from four to six days back.
        window.setSelection(1);
        settle();
        assertEquals(Arrays.asList("13800000001:2"), rows(list));

        // the setting says not to ask: b's messages go at once
        window.setSelection(2);
        settle();
        // At position 2 all three of b's messages are in, so b outranks a and holds row 0.
        final int position = 0;
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.delete_item) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        // With confirmation off, no dialog is ever created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The delete reloads the list on the loader threads.
        settle();
        assertEquals(Arrays.asList("13800000001:2"), rows(list));

        // the view item opens the details: the sent one (newest) right, the received one left
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.view_item) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        // Position 0 now names a, the only row left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SMSDetailsActivity details = Robolectric.buildActivity(SMSDetailsActivity.class, intent)
                .setup().get();
        settle();
        assertEquals("13800000001", details.getSupportActionBar().getTitle().toString());
        ListView bubbles = ((android.support.v4.app.ListFragment) details
                .getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        assertEquals(2, bubbles.getAdapter().getCount());
        // "ok" was sent 1 s ago and "hi" received 2 s ago, so "ok" comes first.
        View sent = bubbles.getAdapter().getView(0, null, bubbles);
        assertEquals("ok", text(sent, R.id.sms_message));
        assertBubble(sent, RelativeLayout.ALIGN_PARENT_RIGHT, R.drawable.sms_sent_bg);
        assertEquals(View.GONE, sent.findViewById(R.id.sms_contact).getVisibility());
        View received = bubbles.getAdapter().getView(1, null, bubbles);
        assertEquals("hi", text(received, R.id.sms_message));
        assertBubble(received, RelativeLayout.ALIGN_PARENT_LEFT, R.drawable.sms_recv_bg);
        // A received bubble prefixes the number and ": ".
        assertEquals("13800000001: ", text(received, R.id.sms_contact));
    }

    /**
     * Checks that one RelativeLayout rule is set on the message block and which drawable resource
     * its background came from.
     */
    private static void assertBubble(View item, int rule, int background) {
        View block = item.findViewById(R.id.message_block);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) block.getLayoutParams();
        // A rule that is set holds RelativeLayout.TRUE (-1).
        assertEquals(RelativeLayout.TRUE, params.getRules()[rule]);
        assertEquals(background, shadowOf(block.getBackground()).getCreatedFromResId());
    }
}
