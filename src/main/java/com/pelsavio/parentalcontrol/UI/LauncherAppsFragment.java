package com.pelsavio.parentalcontrol.UI;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.services.FloatService.AppListAdapter;
import com.pelsavio.parentalcontrol.utils.AppEntry;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.util.ArrayList;
import java.util.List;

/**
 * A kids launcher page of apps from a stored package list; a tap starts the app.
 */
abstract class LauncherAppsFragment extends Fragment {

    /**
     * Set in onCreateView; until then refresh returns without doing anything.
     */
    private AppListAdapter mAdapter;

    /** The stored package list this page shows. */
    abstract String[] getPackages();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.launcher_page_apps, container, false);
        mAdapter = new AppListAdapter(getActivity());
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up by position in the adapter's current data, so a refresh
                // between the tap and this line changes which app is meant.
                Intent intent = getActivity().getPackageManager()
                        .getLaunchIntentForPackage(mAdapter.getItem(position).getPackageName());
                // Packages without a launchable activity give null, and a tap on them does
                // nothing.
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        refresh();
        return grid;
    }

    public void refresh() {
        // refresh can be called before the view exists or after the fragment is detached; both
        // cases leave the page unchanged.
        if (mAdapter == null || getActivity() == null) {
            return;
        }
        // SharedFileControl needs a context before getPackages reads the stored lists.
        SharedFileControl.setContext(getActivity().getApplicationContext());
        PackageManager pm = getActivity().getPackageManager();
        List<AppEntry> entries = new ArrayList<AppEntry>();
        // Entries keep the order of the stored list.
        for (String packageName : getPackages()) {
            try {
                // Packages that are not installed are skipped, as in FloatService.
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                entries.add(new AppEntry(info.loadLabel(pm).toString(), info.packageName, info.loadIcon(pm)));
            } catch (NameNotFoundException e) {
            }
        }
        mAdapter.setData(entries);
    }
}
