package com.pelsavio.parentalcontrol.UI;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The kids launcher's three pages: the clock, the user apps shown in the launcher and the allowed
 * system apps.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of cases getItem tells apart; positions 0 and 1 are explicit.
     */
    private static final int PAGE_COUNT = 3;

    public ViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new LauncherPage0Fragment();
            case 1:
                return new LauncherPage1Fragment();
            // Covers position 2, the allowed system apps page.
            default:
                return new LauncherPage2Fragment();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
