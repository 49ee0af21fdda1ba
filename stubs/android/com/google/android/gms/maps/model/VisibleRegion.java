package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (no registry serves it): the part of the world that
 * the map shows.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
