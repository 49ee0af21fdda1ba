package com.selbetia.toolkit.utils;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Settings that keep a screen working alike on older devices.
 */
public final class iM3CompatibilityHelper {
    /**
     * Call after setContentView. A translucent window keeps a map's surface from flashing black as
     * other views slide over it on older devices.
     */
    public static void configure(Activity activity) {
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }
}
