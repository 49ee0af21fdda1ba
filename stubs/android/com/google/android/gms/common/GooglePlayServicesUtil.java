package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for Google Play Services (no registry serves it): the stand-in services come with the
 * app, so they are always available and no error ever needs the user's help.
 */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static String getErrorString(int errorCode) {
        return "Google Play services error " + errorCode;
    }

    public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
        return null;
    }
}
