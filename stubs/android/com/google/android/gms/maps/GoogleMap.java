package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps Android API (no registry serves it): a map that draws nothing but
 * keeps its markers, camera and listeners. The camera moves at once, with no animation; each move
 * tells the camera change listener. The map reports itself loaded once its view is on screen.
 * A run or a test drives it as a user would: a pan is moveCamera, and clickMarker and
 * clickInfoWindow, which the real map does not have, are taps on a marker and on its info window.
 */
public class GoogleMap {
    private final MapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final int[] padding = new int[4];
    private LatLng target = new LatLng(0, 0);
    private double zoom = 2;
    private Marker infoWindowMarker;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, size(true), size(false), padding);
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        } else {
            // The zoom at which the bounds fill the padded map, less the update's own padding.
            LatLngBounds bounds = update.bounds;
            double width = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
            if (width < 0) width += 1;
            double top = Projection.y(bounds.northeast.latitude), bottom = Projection.y(bounds.southwest.latitude);
            double pixelsX = size(true) - padding[0] - padding[2] - 2 * update.padding;
            double pixelsY = size(false) - padding[1] - padding[3] - 2 * update.padding;
            double fit = Math.min(pixelsX / (256 * width), pixelsY / (256 * (bottom - top)));
            zoom = Math.max(2, Math.min(21, Math.log(fit) / Math.log(2)));
            target = new LatLng(Projection.latitude((top + bottom) / 2), bounds.southwest.longitude + width * 180);
        }
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(new CameraPosition(target, (float) zoom));
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Called by Marker.remove(). */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) infoWindowMarker = null;
    }

    /** Called by Marker.showInfoWindow(): the adapter makes the window's view. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) infoWindowAdapter.getInfoContents(marker);
    }

    /** A tap on a marker: unless the listener takes it, the camera centres on it and its info window opens. */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) return;
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            showInfoWindow(marker);
        }
    }

    /** A tap on the open info window. */
    public void clickInfoWindow() {
        if (infoWindowMarker != null && infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        fragment.getView().post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The map view's width or height, or the screen's before the view is laid out. */
    private int size(boolean width) {
        View view = fragment.getView();
        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
        if (view == null || view.getWidth() == 0) return width ? metrics.widthPixels : metrics.heightPixels;
        return width ? view.getWidth() : view.getHeight();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
