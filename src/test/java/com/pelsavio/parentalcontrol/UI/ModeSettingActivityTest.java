package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModeSettingActivityTest {

    private ActivityController<ModeSettingActivity> controller;
    private ModeSettingActivity activity;

    @Before
    public void setUp() {
        // Clears values stored by earlier tests, so the screens start from their defaults.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Comes before start, because tests store values ahead of it, as sleepModeTimesAndSwitch
        // does with its sleep time.
        SharedFileControl.setContext(RuntimeEnvironment.getApplication());
    }

    private void start() {
        controller = Robolectric.buildActivity(ModeSettingActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the time dialog of a row, checks its preselected item and picks another. */
    private void pick(int rowId, int preselected, int choice) {
        activity.findViewById(rowId).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The lists step by half an hour. In the morning list, item 6 is the default 8:00 and item
        // 3 is 6:30.
        assertEquals(preselected, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(choice);
        idle();
        assertFalse(dialog.isShowing());
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // The event is at y = 10 with no meta state. It comes from a pool and goes back to it with
        // recycle.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap on the knob, which sits at the left end when off and from x = 33 when on. */
    private static void tap(View v, float x) {
        touch(v, MotionEvent.ACTION_DOWN, x);
        touch(v, MotionEvent.ACTION_UP, x);
    }

    @Test
    public void classModeDaysPeriodsTimesAndSwitchAreSavedOnLeaving() {
        start();
        assertEquals("8:00", text(R.id.morning_time_from));

        // Each click toggles one day. The sun field comes first in the stored string, so it reads
        // true here and false in the next test.
        activity.findViewById(R.id.mon).performClick();
        activity.findViewById(R.id.sun).performClick();
        activity.findViewById(R.id.evening_checkbox).performClick();
        pick(R.id.morning_layout_1, 6, 3);
        assertEquals("6:30", text(R.id.morning_time_from));
        // Evening item 9 is 23:00, and afternoon item 2 is 14:30.
        pick(R.id.evening_layout_2, 6, 9);
        pick(R.id.afternoon_layout_1, 1, 2);

        tap(activity.findViewById(R.id.class_mode_switcher), 10);
        // A switch is stored as soon as it flips. The days, periods and times wait until the
        // screen is left.
        assertTrue(SharedFileControl.getClassSwitch());

        // Pausing is what stores the days, the checkbox and the times.
        controller.pause();
        assertEquals("true;false;true;true;true;true;false", SharedFileControl.getChooseDay());
        assertTrue(SharedFileControl.getEveningCheckbox());
        assertEquals("6:30", SharedFileControl.getMorningTimeFrom());
        assertEquals("23:00", SharedFileControl.getEveningTimeTo());
        assertEquals("14:30", SharedFileControl.getAfternoonTimeFrom());
    }

    // the fragment is kept while its view is made anew (detach and attach, as the back stack does)
    @Test
    public void classModeKeepsSevenDaysWhenItsViewIsMadeAgain() {
        start();
        Fragment classMode = activity.getSupportFragmentManager().findFragmentByTag("class_mode");
        activity.getSupportFragmentManager().beginTransaction().detach(classMode).commit();
        idle();
        activity.getSupportFragmentManager().beginTransaction().attach(classMode).commit();
        idle();
        activity.findViewById(R.id.mon).performClick();
        controller.pause();
        // After its view is remade, the fragment still stores all seven days, and the click is not
        // lost.
        assertEquals("false;false;true;true;true;true;false", SharedFileControl.getChooseDay());
    }

    @Test
    public void sleepModeTimesAndSwitch() {
        // Stored before start, so the screen preselects 7:00 rather than its own default.
        SharedFileControl.setSleepTo("7:00");
        start();
        assertEquals("22:00", text(R.id.sleep_from));
        assertEquals("7:00", text(R.id.sleep_to));

        // In the sleep lists, from-item 7 is 22:00 and item 8 is 22:30; to-item 4 is 7:00 and item
        // 2 is 6:00.
        pick(R.id.sleep_layout_1, 7, 8);
        pick(R.id.sleep_layout_2, 4, 2);
        assertEquals("22:30", text(R.id.sleep_from));
        assertEquals("6:00", text(R.id.sleep_to));

        tap(activity.findViewById(R.id.sleep_mode_switcher), 10);
        assertTrue(SharedFileControl.getSleepSwitch());
        // The activity is torn down fully, so the second start reads only what was stored.
        controller.pause().stop().destroy();

        assertEquals("22:30", SharedFileControl.getSleepFrom());
        assertEquals("6:00", SharedFileControl.getSleepTo());
        // a second visit shows the stored state: the switch is on, so the knob is on the right
        start();
        assertEquals("22:30", text(R.id.sleep_from));
        // With the switch on, the knob starts at x = 33. A tap at 10 misses it and changes
        // nothing, while a tap at 50 hits it and turns the switch off.
        tap(activity.findViewById(R.id.sleep_mode_switcher), 10);
        assertTrue(SharedFileControl.getSleepSwitch());
        tap(activity.findViewById(R.id.sleep_mode_switcher), 50);
        assertFalse(SharedFileControl.getSleepSwitch());
    }

    // safety is switched on by SensorSettingActivity; this screen shows it and can switch it off
    @Test
    public void safetySwitchShowsStoredStateAndResnapsAfterADrag() {
        SharedFileControl.setSafetySwitch(true);
        start();
        View safety = activity.findViewById(R.id.safety_mode_switcher);
        // a drag of less than half of the travel snaps back and reports nothing
        touch(safety, MotionEvent.ACTION_DOWN, 50);
        // A 10 px drag back stays under half of the 33 px travel.
        touch(safety, MotionEvent.ACTION_MOVE, 40);
        touch(safety, MotionEvent.ACTION_UP, 40);
        assertTrue(SharedFileControl.getSafetySwitch());
        // past half of it the switch snaps off
        touch(safety, MotionEvent.ACTION_DOWN, 50);
        // A 30 px drag passes half of the 33 px travel.
        touch(safety, MotionEvent.ACTION_MOVE, 20);
        touch(safety, MotionEvent.ACTION_UP, 20);
        assertFalse(SharedFileControl.getSafetySwitch());
        // a press beside the knob is not taken
        tap(safety, 55);
        assertFalse(SharedFileControl.getSafetySwitch());
    }
}
