package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics in Google Play Services (no registry serves it): records nothing.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /** Sets up a tracker from an XML configuration; does nothing here, and the app keeps no tracker. */
    public void newTracker(int configResId) {
    }
}
