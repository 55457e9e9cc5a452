package com.pelsavio.parentalcontrol.UI.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.parentalcontrol.UI.SMSDetailsFragment;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;

/**
 * Hosts SMSDetailsFragment with the intent's extras as its arguments; the title names the
 * contact, or the number when the contact is unknown.
 */
public class SMSDetailsActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same title rule as calls, with the SMS number key.
        getSupportActionBar().setTitle(CallDetailsActivity.title(this, getIntent().getExtras(),
                GlobalConstants.EXTRA_KEY_lOG_SMS_PHONENUM));

        // Added only on first creation; after a restart the fragment manager brings back the
        // restored fragment.
        if (savedInstanceState == null) {
            SMSDetailsFragment fragment = new SMSDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }
}
