package com.pelsavio.parentalcontrol.UI;

import com.pelsavio.parentalcontrol.utils.SharedFileControl;

/**
 * The kids launcher's page of the user apps chosen to show in the launcher.
 */
public class LauncherPage1Fragment extends LauncherAppsFragment {

    @Override
    String[] getPackages() {
        // Read again on each refresh, so list edits appear on the next one.
        return SharedFileControl.getShowUserPkgList();
    }
}
