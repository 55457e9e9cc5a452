package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;
import com.pelsavio.updateagent.LoopbackProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class KidsLauncherActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SharedFileControl.setContext(app);
        install("com.example.kidgame", "KidGame");
        install("com.example.kidbook", "KidBook");
    }

    private void install(String pkg, String label) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T page(KidsLauncherActivity a, int position) {
        @SuppressWarnings("unchecked")
        T f = (T) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
        return f;
    }

    private static String now() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    private static GridView grid(LauncherAppsFragment f) {
        return (GridView) f.getView().findViewById(R.id.launcher_app_grid);
    }

    /** Taps the first app of a page and returns the package of the activity it starts. */
    private String tapFirst(LauncherAppsFragment f) {
        grid(f).performItemClick(null, 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started.getComponent().getPackageName();
    }

    @Test
    public void clockTicksAppsLaunchAndBackIsSwallowed() throws Exception {
        SharedFileControl.setShowUserPkgList(new String[] {"com.example.kidgame", "com.not.installed"});
        SharedFileControl.setUnLockSysPkgList(new String[] {"com.example.kidbook"});
        ActivityController<KidsLauncherActivity> controller = Robolectric.buildActivity(KidsLauncherActivity.class).setup();
        KidsLauncherActivity activity = controller.get();
        idle();

        // the clock page shows the time, and the minute tick sets it again
        LauncherPage0Fragment clock = page(activity, 0);
        TextView time = (TextView) clock.getView().findViewById(R.id.launcher_clock_time);
        String before = now();
        time.setText("");
        activity.myHandler.sendEmptyMessage(0);
        idle();
        String shown = time.getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(now()));

        // user apps: the package that isn't installed is left out; a tap launches the app
        LauncherPage1Fragment user = page(activity, 1);
        assertEquals(1, grid(user).getAdapter().getCount());
        assertEquals("com.example.kidgame", tapFirst(user));

        // a resume reloads the list
        SharedFileControl.setShowUserPkgList(new String[] {"com.example.kidgame", "com.example.kidbook"});
        controller.pause().resume();
        idle();
        user = page(activity, 1);
        assertEquals(2, grid(user).getAdapter().getCount());

        // allowed system apps on the third page
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        assertEquals("com.example.kidbook", tapFirst(page(activity, 2)));

        // Back is swallowed
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        // the minute tick ends with the screen
        int ticking = clockThreads();
        controller.pause().stop().destroy();
        LoopbackProxy.await(() -> clockThreads() == ticking - 1);
    }

    private static int clockThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(KidsLauncherActivity.class.getName() + "$myThread")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
