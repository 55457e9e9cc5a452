package com.pelsavio.parentalcontrol;

import static org.junit.Assert.*;

import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first run stores the default allowed app lists; later runs keep what is stored. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlAppTest {

    @Test
    public void firstRunStoresDefaultListsOnlyOnce() throws Exception {
        ParentalControlApp app = (ParentalControlApp) RuntimeEnvironment.getApplication();
        // The singleton may still hold an earlier test's application: start from a fresh one.
        Field instance = GlobalSharedPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onCreate();

        assertTrue(GlobalSharedPreference.getInstance(app).getRunOnce());
        assertTrue(Arrays.asList(SharedFileControl.getUnLockSysPkgList()).contains("com.android.phone"));
        assertArrayEquals(new String[] { "" }, SharedFileControl.getUnlockUserPkgList());

        // A later start (run-once flag set) leaves the parent's changes alone.
        SharedFileControl.setUnlockUserPkgList(new String[] { "com.example.game" });
        app.onCreate();
        assertArrayEquals(new String[] { "com.example.game" }, SharedFileControl.getUnlockUserPkgList());
    }
}
