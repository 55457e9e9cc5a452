package com.pelsavio.parentalcontrol.utils;

import android.graphics.drawable.Drawable;

/**
 * One app shown in the float window and the kids launcher: its label, package and icon.
 */
public class AppEntry {
    private final String mLabel;
    private final String mPackageName;
    private final Drawable mIcon;

    public AppEntry(String label, String packageName, Drawable icon) {
        mLabel = label;
        mPackageName = packageName;
        mIcon = icon;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
