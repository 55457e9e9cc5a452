package com.pelsavio.parentalcontrol.UI;

import com.pelsavio.parentalcontrol.utils.SharedFileControl;

/**
 * The kids launcher's page of the allowed system apps.
 */
public class LauncherPage2Fragment extends LauncherAppsFragment {

    @Override
    String[] getPackages() {
        // Read again on each refresh, so list edits appear on the next one.
        return SharedFileControl.getUnLockSysPkgList();
    }
}
