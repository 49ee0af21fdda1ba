package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play Services (no registry serves it): hears location updates.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
