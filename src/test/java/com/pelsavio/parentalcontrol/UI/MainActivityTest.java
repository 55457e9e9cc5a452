package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelsavio.parentalcontrol.ParentalControlApp;
import com.pelsavio.parentalcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher start stops at the expiry check, even for an unlocked app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartShowsExpiryAndFinishes() {
        // The unlock flag is static and outlives this test. Even set, it does not get past the
        // expiry check.
        ParentalControlApp.setIsOurAppUnlocked(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.version_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedService());
        // Put back, so later tests start with the app locked.
        ParentalControlApp.setIsOurAppUnlocked(false);
    }
}
