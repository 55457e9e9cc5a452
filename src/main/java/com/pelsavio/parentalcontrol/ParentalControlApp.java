package com.pelsavio.parentalcontrol;

import android.app.Application;

import com.pelsavio.parentalcontrol.utils.GlobalConstants;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

/**
 * The application: holds the process-wide unlock state that LockScreenActivity sets and
 * MainActivity reads, and stores the default allowed app lists on the first run.
 */
public class ParentalControlApp extends Application {

	/**
	 * Static, so the state lasts only as long as the process; a new process always starts locked.
	 */
	private static boolean sIsOurAppUnlocked = false;
	/**
	 * Milliseconds since the epoch. At 0, MainActivity's "expire <= now" test always holds, so no
	 * session is open.
	 */
	private static long sSessionExpireTimestamp = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		SharedFileControl.setContext(this);
		GlobalSharedPreference pref = GlobalSharedPreference.getInstance(this);
		// The default lists are written only before setRunOnce, so later starts keep the lists the
		// user has edited.
		if (!pref.getRunOnce()) {
			SharedFileControl.setUnLockSysPkgList(GlobalConstants.DEFAULT_UNLOCK_SYS_PACKAGE_LIST);
			SharedFileControl.setUnlockUserPkgList(GlobalConstants.DEFAULT_UNLOCK_USER_PACKAGE_LIST);
			pref.setRunOnce();
		}
	}

	public static boolean isOurAppUnlocked() {
		return sIsOurAppUnlocked;
	}

	public static void setIsOurAppUnlocked(boolean unlocked) {
		sIsOurAppUnlocked = unlocked;
	}

	public static long getSessionExpireTimestamp() {
		return sSessionExpireTimestamp;
	}

	public static void setSessionExpireTimestamp(long timestamp) {
		sSessionExpireTimestamp = timestamp;
	}
}
