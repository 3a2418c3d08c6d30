/*
 * Plain data holder for one installed app: the label and icon a list row shows, plus the package
 * file path that sharing reads. Every field stays null until its setter runs.
 */
package com.tallavio.appshare.com.tallavio.appshare.utils;

import android.graphics.drawable.Drawable;

/**
 * This class holds the information of an installed application
 * that is shown in the list and shared.
 */

public class AppInformation {
    private CharSequence mLabel;
    private String mName;
    private Drawable mIcon;
    private String mSourceDir;

    public CharSequence getLabel() {
        return mLabel;
    }

    public void setLabel(CharSequence label) {
        mLabel = label;
    }

    public void setName(String name) {
        mName = name;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public String getSourceDir() {
        return mSourceDir;
    }

    public void setSourceDir(String sourceDir) {
        mSourceDir = sourceDir;
    }
}
