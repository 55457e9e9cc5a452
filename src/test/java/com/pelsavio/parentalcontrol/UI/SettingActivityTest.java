package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings and their page statistics. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the cached GlobalSharedPreference instance, so the saved password is read from
        // this test's state.
        Field instance = GlobalSharedPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.setupActivity(SettingActivity.class);
    }

    private EditText edit(int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void frequencyDialogAndReportPartsAreStored() {
        // The default is seven days. List item 0 is daily and is stored as 1.
        assertEquals("每7天", edit(R.id.send_frequency_edittext).getText().toString());
        activity.findViewById(R.id.send_frequency_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, SharedFileControl.getSentReportFrequency());
        assertEquals("每天", edit(R.id.send_frequency_edittext).getText().toString());

        int[] rows = { R.id.sent_call_layout, R.id.sent_message_layout, R.id.sent_web_record_layout };
        int[] boxes = { R.id.call_checkbox, R.id.message_checkbox, R.id.webview_checkbox };
        for (int i = 0; i < rows.length; i++) {
            // Clicking a row toggles its box. All three start on and turn grey, and the stored
            // flags follow.
            activity.findViewById(rows[i]).performClick();
            assertEquals(R.drawable.checkbox_grey, imageOf(boxes[i]));
        }
        assertFalse(SharedFileControl.getIsSentCall() || SharedFileControl.getIsSentMessage()
                || SharedFileControl.getIsSentWebView());
        // The box itself toggles too, not only its row.
        activity.findViewById(R.id.call_checkbox).performClick();
        assertTrue(SharedFileControl.getIsSentCall());
        assertEquals(R.drawable.checkbox_blue, imageOf(R.id.call_checkbox));
    }

    private int imageOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void backRejectsBadInputThenSaves() {
        // The phone is checked before the password.
        edit(R.id.parent_phone_number).setText("");
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        edit(R.id.parent_phone_number).setText("13800138000");
        // The rejected passwords have no digit, are two characters long, or are eleven characters
        // long.
        for (String bad : new String[] { "abcd", "a1", "abcdefghi12" }) {
            edit(R.id.password).setText(bad);
            activity.onBackPressed();
            assertEquals(activity.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(activity.isFinishing());
        // Back stores nothing, and does not leave the screen, until every field passes.
        assertEquals("", SharedFileControl.getPhoneNumber());

        edit(R.id.password).setText("abc1");
        activity.onBackPressed();
        // A good entry saves, closes the screen and sets the last mail time to a positive value.
        assertTrue(activity.isFinishing());
        assertEquals("13800138000", SharedFileControl.getPhoneNumber());
        assertEquals("abc1", GlobalSharedPreference.getInstance(activity).getPassword());
        assertTrue(SharedFileControl.getLastSentEmailTime() > 0);
    }

    @Test
    public void statisticsRunOnResumeAndPause() {
        // Each activity goes through resume and pause twice. The test passes as long as no
        // lifecycle step throws.
        Robolectric.buildActivity(SettingActivity.class).setup().pause().resume().pause().stop().destroy();
        Robolectric.buildActivity(WhatIsNewActivity.class).setup().pause().resume().pause().stop().destroy();
    }
}
