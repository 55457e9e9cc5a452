package com.pelsavio.parentalcontrol.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.parentalcontrol.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The kids launcher's clock page; KidsLauncherActivity calls updateTime every minute.
 */
public class LauncherPage0Fragment extends Fragment {

    /**
     * Null until onCreateView runs.
     */
    private TextView mTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.launcher_page_clock, container, false);
        mTime = (TextView) view.findViewById(R.id.launcher_clock_time);
        updateTime();
        return view;
    }

    public void updateTime() {
        // The page can exist before its view does; the next tick shows the time then.
        if (mTime != null) {
            // Gives 24-hour time in the default time zone, e.g. 09:05 or 21:40.
            mTime.setText(new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())));
        }
    }
}
