package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelsavio.parentalcontrol.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Three intro pages with an indicator; the last page's button opens the setup. */
@RunWith(RobolectricTestRunner.class)
public class WhatIsNewActivityTest {

    @Test
    public void lastPageButtonOpensLogin() {
        WhatIsNewActivity activity = Robolectric.setupActivity(WhatIsNewActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.what_is_new_pager);
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.what_is_new_indicator);
        assertEquals(3, pager.getAdapter().getCount());

        // Idling lets the pager create its page fragments before their views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, pageButton(activity, 0).getVisibility());
        // Moving the indicator moves the pager with it.
        indicator.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        View button = pageButton(activity, 2);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    // the pages come back when the activity is made anew from its saved state (the process ended)
    @Test
    public void pagesComeBackFromSavedState() {
        ActivityController<WhatIsNewActivity> controller = Robolectric.buildActivity(WhatIsNewActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.what_is_new_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The new activity is built from the saved state alone, as after the process ended.
        WhatIsNewActivity again = Robolectric.buildActivity(WhatIsNewActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pageButton(again, 2).getVisibility());
    }

    /**
     * FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager id and the
     * position.
     */
    private static View pageButton(WhatIsNewActivity activity, int page) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.what_is_new_pager + ":" + page)
                .getView().findViewById(R.id.btn_what_is_new);
    }
}
