package com.pelsavio.parentalcontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatServiceTest {

    /**
     * (20, 20) is a point inside the view.
     */
    private static void touch(View view, int action) {
        touch(view, action, 20, 20);
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same. The event is recycled once it has been
        // dispatched.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SharedFileControl needs the context before the lists and flags below are written.
        SharedFileControl.setContext(app);
    }

    /** Installs a package that has no activity to launch. */
    private void install(String pkg) {
        // The package has no activities, so it has nothing to launch.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ShadowWindowManagerImpl windowManager() {
        // The shadow records every view the service adds, so the tests read what is on screen from
        // it.
        return (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * A down and up at one point with no move counts as a tap, not a drag.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    @Test
    public void iconOpensPanelOfAllowedAppsThatLaunchMinimiseAndClose() {
        install("com.android.phone");
        // the app itself as the allowed user app; a system app that isn't installed is left out
        SharedFileControl.setUnlockUserPkgList(new String[] { app.getPackageName() });
        SharedFileControl.setUnLockSysPkgList(new String[] { "com.android.phone", "com.example.gone" });

        ServiceController<FloatService> service = Robolectric.buildService(FloatService.class).create().startCommand(0, 0);
        ShadowWindowManagerImpl wm = windowManager();
        List<View> views = wm.getViews();
        // At first only the icon is shown.
        assertEquals(1, views.size());
        View icon = views.get(0);
        assertNotNull(icon.findViewById(R.id.float_icon_id));
        assertTrue(SharedFileControl.getFloatWindowState());

        // a drag moves the icon, which snaps to the nearer edge and stays there
        int width = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // The drag goes to 3/4 of the width, past the middle, so X snaps to the full width. Y is
        // 200 - 25 - 20 = 155.
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_MOVE, width * 3 / 4, 200);
        touch(icon, MotionEvent.ACTION_UP, width * 3 / 4, 200);
        assertEquals(width, SharedFileControl.getFloatWindowX());
        assertEquals(200 - 25 - 20, SharedFileControl.getFloatWindowY());
        // The drag moves the icon in place; it is not removed and added again.
        assertTrue(wm.getViews().get(0) == icon);

        // a tap on the icon opens the panel
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        View panel = wm.getViews().get(0);
        // The panel takes the icon's place, so one view is still shown.
        assertEquals(1, wm.getViews().size());
        GridView user = (GridView) panel.findViewById(R.id.floatgridview_user);
        GridView sys = (GridView) panel.findViewById(R.id.floatgridview_sys);
        assertEquals(1, user.getAdapter().getCount());
        assertEquals(1, sys.getAdapter().getCount());

        // a tap on an app launches it and the panel turns back into the icon
        user.performItemClick(null, 0, 0);
        // The user app starts through its own launch activity.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), launched.getComponent().getPackageName());
        assertNotNull(wm.getViews().get(0).findViewById(R.id.float_icon_id));

        // com.android.phone was installed without activities, yet its entry starts ACTION_DIAL.
        touch(wm.getViews().get(0), MotionEvent.ACTION_DOWN);
        touch(wm.getViews().get(0), MotionEvent.ACTION_UP);
        ((GridView) wm.getViews().get(0).findViewById(R.id.floatgridview_sys)).performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // minimise, then close
        touch(wm.getViews().get(0), MotionEvent.ACTION_DOWN);
        touch(wm.getViews().get(0), MotionEvent.ACTION_UP);
        // Minimise turns the panel back into the icon without stopping the service.
        wm.getViews().get(0).findViewById(R.id.float_icon_min).performClick();
        assertNotNull(wm.getViews().get(0).findViewById(R.id.float_icon_id));
        touch(wm.getViews().get(0), MotionEvent.ACTION_DOWN);
        touch(wm.getViews().get(0), MotionEvent.ACTION_UP);
        // Close removes every view and has the service stop itself. The flag is false once the
        // service is destroyed.
        wm.getViews().get(0).findViewById(R.id.float_icon_close).performClick();
        assertTrue(wm.getViews().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(SharedFileControl.getFloatWindowState());
    }

    @Test
    public void appWithoutLaunchActivityStartsNothing() {
        // The same package sits on both lists. A tap launches nothing but still collapses the
        // panel to the icon.
        install("com.example.service");
        SharedFileControl.setUnlockUserPkgList(new String[] { "com.example.service" });
        SharedFileControl.setUnLockSysPkgList(new String[] { "com.example.service" });
        Robolectric.buildService(FloatService.class).create().startCommand(0, 0);
        ShadowWindowManagerImpl wm = windowManager();
        for (int grid : new int[] { R.id.floatgridview_user, R.id.floatgridview_sys }) {
            // Each click closed the panel, so it is opened again for the next grid.
            tap(wm.getViews().get(0));
            ((GridView) wm.getViews().get(0).findViewById(grid)).performItemClick(null, 0, 0);
            assertNull(shadowOf(app).getNextStartedActivity());
            assertNotNull(wm.getViews().get(0).findViewById(R.id.float_icon_id));
        }
    }

    @Test
    public void windowComesBackAfterTheProcessWasKilled() {
        // the flag as a killed process left it, without onDestroy
        SharedFileControl.setFloatWindowState(true);
        // A flag left true with no window showing still brings the window back.
        Robolectric.buildService(FloatService.class).create().startCommand(0, 0);
        assertEquals(1, windowManager().getViews().size());
        assertTrue(SharedFileControl.getFloatWindowState());
    }

    @Test
    @Config(shadows = DeniedWindowManager.class)
    public void refusedWindowDoesNotCrashTheService() {
        // addView throws, and the service must go on without a window and with the flag cleared.
        Robolectric.buildService(FloatService.class).create().startCommand(0, 0);
        assertTrue(windowManager().getViews().isEmpty());
        assertFalse(SharedFileControl.getFloatWindowState());
    }

    /** A window manager that refuses the float window, as without the overlay permission. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class DeniedWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            throw new WindowManager.BadTokenException("permission denied for window type 2003");
        }
    }
}
