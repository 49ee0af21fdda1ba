package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (no registry serves it): a box of latitudes and
 * longitudes. It may cross the 180th meridian, when its west edge lies east of its east edge.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        boolean inLongitude = southwest.longitude <= northeast.longitude
                ? point.longitude >= southwest.longitude && point.longitude <= northeast.longitude
                : point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
        return inLongitude && point.latitude >= southwest.latitude && point.latitude <= northeast.latitude;
    }

    public LatLng getCenter() {
        double width = northeast.longitude - southwest.longitude;
        if (width < 0) width += 360;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, southwest.longitude + width / 2);
    }
}
