package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps Android API (no registry serves it): turns places into screen
 * points and back for one camera, in the Web Mercator projection of 256-pixel tiles. The camera's
 * target lies at the centre of the map's area inside its padding.
 */
public final class Projection {
    private final double scale, targetX, targetY;
    private final int width, height, centerX, centerY;

    Projection(LatLng target, double zoom, int width, int height, int[] padding) {
        scale = 256 * Math.pow(2, zoom);
        targetX = x(target.longitude) * scale;
        targetY = y(target.latitude) * scale;
        this.width = width;
        this.height = height;
        centerX = padding[0] + (width - padding[0] - padding[2]) / 2;
        centerY = padding[1] + (height - padding[1] - padding[3]) / 2;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * scale - targetX + centerX),
                (int) Math.round(y(location.latitude) * scale - targetY + centerY));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(0, height), fromScreenLocation(width, 0)));
    }

    private LatLng fromScreenLocation(int screenX, int screenY) {
        return new LatLng(latitude((targetY + screenY - centerY) / scale), (targetX + screenX - centerX) / scale * 360 - 180);
    }

    /** Share of the world's width west of a longitude. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Share of the world's height north of a latitude. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
