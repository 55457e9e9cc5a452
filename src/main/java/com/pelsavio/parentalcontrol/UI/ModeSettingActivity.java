package com.pelsavio.parentalcontrol.UI;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

/**
 * Mode settings screen: class mode (ClassModeFragment), sleep mode (SleepModeFragment) and the
 * safety mode, each with a Switcher bound to its stored switch.
 */
public class ModeSettingActivity extends SherlockFragmentActivity {

    /**
     * Found in onCreate and read in onResume, which always follows it.
     */
    private Switcher mClassSwitcher;
    private Switcher mSleepSwitcher;
    private Switcher mSafetySwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mode_setting);
        getSupportActionBar().setTitle(R.string.mode_setting_title);
        // The context is set before any switch listener writes to the stored file.
        SharedFileControl.setContext(getApplicationContext());

        // The fragments look their views up through the activity, so each is added once; after a
        // restart the fragment manager brings them back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.class_mode_container, new ClassModeFragment(), "class_mode")
                    .add(R.id.sleep_mode_container, new SleepModeFragment(), "sleep_mode")
                    .commit();
        }

        // These are views of the activity's own layout, so they can be found right after
        // setContentView without waiting for the fragments.
        mClassSwitcher = (Switcher) findViewById(R.id.class_mode_switcher);
        mSleepSwitcher = (Switcher) findViewById(R.id.sleep_mode_switcher);
        mSafetySwitcher = (Switcher) findViewById(R.id.safety_mode_switcher);

        // Each toggle is written to storage at once, with no confirm or undo step.
        mClassSwitcher.setSwitchListener(new Switcher.SwitchListener() {
            @Override
            public void switchChanged(boolean isOn) {
                SharedFileControl.setClassSwitch(isOn);
            }
        });
        mSleepSwitcher.setSwitchListener(new Switcher.SwitchListener() {
            @Override
            public void switchChanged(boolean isOn) {
                SharedFileControl.setSleepSwitch(isOn);
            }
        });
        mSafetySwitcher.setSwitchListener(new Switcher.SwitchListener() {
            @Override
            public void switchChanged(boolean isOn) {
                SharedFileControl.setSafetySwitch(isOn);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, since SensorSettingActivity can switch safety on meanwhile.
        mClassSwitcher.setSwitch(SharedFileControl.getClassSwitch(), false);
        mSleepSwitcher.setSwitch(SharedFileControl.getSleepSwitch(), false);
        mSafetySwitcher.setSwitch(SharedFileControl.getSafetySwitch(), false);
    }
}
