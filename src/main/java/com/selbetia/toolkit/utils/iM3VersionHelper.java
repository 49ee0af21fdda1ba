/*
 * Reads the platform's API level from Build and the app's version from its own package info.
 */
package com.selbetia.toolkit.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The platform's API level and the app's own version.
 */
public final class iM3VersionHelper {
    public static boolean isAtLeastApiLevel(int apiLevel) {
        // For example, isAtLeastApiLevel(21) is true on level 21 and on every later level.
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static String getVersionName(Context context) {
        // The package info is fetched anew on each call.
        return getPackageInfo(context).versionName;
    }

    public static int getAppVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for no extra data, because only the version name and code are read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
