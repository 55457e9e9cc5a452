package com.pelsavio.parentalcontrol.UI.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.UI.CallHistoryFragment;

/**
 * Hosts CallHistoryFragment; the spinner picks its time window (0 today, 1 last 3 days, 2 last 7
 * days, 3 all).
 */
public class CallHistoryActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_history);
        getSupportActionBar().setTitle(R.string.title_call_history);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.history_list_container, new CallHistoryFragment()).commit();
        }

        Spinner timeFilter = (Spinner) findViewById(R.id.history_time_filter);
        // Preselects position 3, "all".
        timeFilter.setSelection(3);
        timeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CallHistoryFragment fragment = (CallHistoryFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.history_list_container);
                // A selection that arrives before the fragment or its view exists is ignored.
                if (fragment != null && fragment.getView() != null) {
                    fragment.resetTimeFilter(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
