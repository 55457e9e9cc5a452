package com.pelsavio.parentalcontrol.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The rules of class and sleep time, set around the real time of day. */
@RunWith(RobolectricTestRunner.class)
public class ModeBlockTest {
    private int now;
    private int today;

    @Before
    public void setUp() throws InterruptedException {
        Calendar c = Calendar.getInstance();
        // keep clear of a minute's end, and of midnight, where the times before now fall on the day before
        while (c.get(Calendar.SECOND) >= 58 || c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) == 0) {
            Thread.sleep(500);
            c = Calendar.getInstance();
        }
        now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so today is an index from 0 to 6
        // into the seven day flags.
        today = c.get(Calendar.DAY_OF_WEEK) - 1;
        SharedFileControl.setContext(RuntimeEnvironment.getApplication());
        // Only the evening period is checked, so its times alone decide class mode in these tests.
        SharedFileControl.setMorningCheckbox(false);
        SharedFileControl.setAfternoonCheckbox(false);
        SharedFileControl.setEveningCheckbox(true);
    }

    /** "H:mm", or the plain minutes where the time leaves the day ("0:-5"), which the rules read alike. */
    private static String at(int minutes) {
        // For example, 605 minutes gives "10:05" and -1 gives "0:-1".
        return minutes < 0 ? "0:" + minutes : minutes / 60 + ":" + String.format("%02d", minutes % 60);
    }

    /**
     * Every other day stays checked, so only today's flag varies.
     */
    private void days(boolean todayChecked) {
        String[] days = { "true", "true", "true", "true", "true", "true", "true" };
        days[today] = String.valueOf(todayChecked);
        SharedFileControl.setChooseDay(android.text.TextUtils.join(";", days));
    }

    @Test
    public void classModeBlocksInsideACheckedPeriodOfACheckedDayWithTheSwitchOn() {
        SharedFileControl.setClassSwitch(true);
        days(true);
        SharedFileControl.setEveningTimeFrom(at(now - 1));
        SharedFileControl.setEveningTimeTo(at(now + 1));
        assertTrue(Utils.whetherClassModeBlock());

        // Each condition is turned off alone and then restored, so every assertion shows that this
        // one condition is needed.
        SharedFileControl.setEveningCheckbox(false);
        assertFalse(Utils.whetherClassModeBlock());
        SharedFileControl.setEveningCheckbox(true);

        days(false);
        assertFalse(Utils.whetherClassModeBlock());
        days(true);

        SharedFileControl.setClassSwitch(false);
        assertFalse(Utils.whetherClassModeBlock());
        SharedFileControl.setClassSwitch(true);

        // the bounds themselves don't block
        SharedFileControl.setEveningTimeFrom(at(now));
        assertFalse(Utils.whetherClassModeBlock());
        SharedFileControl.setEveningTimeFrom(at(now - 1));
        SharedFileControl.setEveningTimeTo(at(now));
        assertFalse(Utils.whetherClassModeBlock());
    }

    @Test
    public void sleepModeBlocksFromItsStartOverMidnightToItsEnd() {
        SharedFileControl.setSleepSwitch(true);
        // the night before midnight: started, the end still to come tomorrow
        SharedFileControl.setSleepFrom(at(now - 1));
        // The end lies 59 minutes before the start, so the span crosses midnight, and now is one
        // minute after the start.
        SharedFileControl.setSleepTo(at(now - 60));
        assertTrue(Utils.whetherSleepModeBlock());
        // the morning after midnight: not yet at the end
        SharedFileControl.setSleepFrom(at(now + 60));
        // The span starts an hour from now and ends one minute from now, so it began yesterday and
        // now lies before its end.
        SharedFileControl.setSleepTo(at(now + 1));
        assertTrue(Utils.whetherSleepModeBlock());
        // the day between the end and the next start
        SharedFileControl.setSleepTo(at(now));
        assertFalse(Utils.whetherSleepModeBlock());

        SharedFileControl.setSleepTo(at(now + 1));
        // These times would block, so the false result comes from the switch alone.
        SharedFileControl.setSleepSwitch(false);
        assertFalse(Utils.whetherSleepModeBlock());
    }
}
