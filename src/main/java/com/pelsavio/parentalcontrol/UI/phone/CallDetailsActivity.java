package com.pelsavio.parentalcontrol.UI.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.UI.CallDetailsFragment;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;

/**
 * Hosts CallDetailsFragment with the intent's extras as its arguments; the title names the
 * contact, or the number when the contact is unknown.
 */
public class CallDetailsActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(title(this, getIntent().getExtras(),
                GlobalConstants.EXTRA_KEY_lOG_CALL_PHONENUM));

        // The fragment is added only on first creation; after a restart the fragment manager
        // restores it with its arguments.
        if (savedInstanceState == null) {
            CallDetailsFragment fragment = new CallDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Returns the contact name unless it is empty or the unknown-name placeholder. In that case it
     * returns the number under numberKey, and "" when that is also absent or there are no extras.
     */
    static String title(SherlockFragmentActivity activity, Bundle extras, String numberKey) {
        if (extras == null) {
            return "";
        }
        String name = extras.getString(GlobalConstants.EXTRA_KEY_CONTACT_NAME);
        if (name == null || name.length() == 0
                || name.equals(activity.getString(R.string.msg_history_list_unknow_name))) {
            name = extras.getString(numberKey);
        }
        return name == null ? "" : name;
    }
}
