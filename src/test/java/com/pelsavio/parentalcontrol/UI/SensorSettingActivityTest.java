package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.*;

import android.widget.RadioButton;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stored value is shown; each choice is stored and switches safety on. */
@RunWith(RobolectricTestRunner.class)
public class SensorSettingActivityTest {

    @Test
    public void choicesStoreSensitivityAndSwitchSafetyOn() {
        SensorSettingActivity activity = Robolectric.setupActivity(SensorSettingActivity.class);
        assertTrue(((RadioButton) activity.findViewById(R.id.rb2)).isChecked()); // default 60
        assertFalse(SharedFileControl.getSafetySwitch());

        // rb1, rb2 and rb3 store 120, 60 and 30.
        int[] ids = { R.id.rb1, R.id.rb2, R.id.rb3 };
        int[] values = { 120, 60, 30 };
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            assertEquals(values[i], SharedFileControl.getSensitiveValue());
        }
        // Safety was off at the start; choosing a sensitivity switched it on.
        assertTrue(SharedFileControl.getSafetySwitch());
    }
}
