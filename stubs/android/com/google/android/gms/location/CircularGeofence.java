package com.google.android.gms.location;

/**
 * Stand-in for Google Play Services (no registry serves it): what Geofence.Builder builds.
 */
final class CircularGeofence implements Geofence {
    String requestId;
    double latitude, longitude;
    float radius;
    int transitionTypes;

    @Override
    public String getRequestId() {
        return requestId;
    }
}
