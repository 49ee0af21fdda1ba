package com.selbetia.toolkit.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Hands map tasks to a maps app, or to the browser where none is installed.
 */
public final class iM3MapHelper {
    /** Directions from where the user is to a street address. */
    public static Intent getDirectionsIntent(String address) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(address)));
    }
}
