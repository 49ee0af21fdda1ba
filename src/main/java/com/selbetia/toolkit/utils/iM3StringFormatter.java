package com.selbetia.toolkit.utils;

import android.text.TextUtils;

/**
 * Formats text for display.
 */
public final class iM3StringFormatter {
    /** "City, ST 12345", leaving out the parts that are empty. */
    public static String formatCityStateZip(String city, String state, String zip) {
        return join(city, ", ", join(state, " ", zip));
    }

    private static String join(String first, String separator, String second) {
        if (TextUtils.isEmpty(first)) return second == null ? "" : second;
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }
}
