package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Services (no registry serves it): keeps the geofences that it is given
 * (a geofence replaces an earlier one with the same request id) and answers with a success Status.
 * reportLocation, which the real service does not have, is how a run or a test moves the device:
 * each geofence that the move enters or leaves, for the transitions it asked for, is sent to the
 * PendingIntent of the last addGeofences call as a GeofencingEvent.
 */
public final class GeofencingApi {
    private final Map<String, CircularGeofence> geofences = new LinkedHashMap<>();
    private final Set<String> inside = new HashSet<>();
    private PendingIntent pendingIntent;

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) geofences.put(geofence.getRequestId(), (CircularGeofence) geofence);
        this.pendingIntent = pendingIntent;
        return new PendingResult<>(new Status("Geofences added"));
    }

    /** The device is now at location: reports the geofences entered and left since the last report. */
    public synchronized void reportLocation(Context context, Location location) throws PendingIntent.CanceledException {
        ArrayList<String> entered = new ArrayList<>();
        ArrayList<String> exited = new ArrayList<>();
        float[] distance = new float[1];
        for (CircularGeofence geofence : geofences.values()) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean in = distance[0] <= geofence.radius;
            if (in ? !inside.add(geofence.requestId) : !inside.remove(geofence.requestId)) continue;
            int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((geofence.transitionTypes & transition) != 0) (in ? entered : exited).add(geofence.requestId);
        }
        send(context, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        send(context, Geofence.GEOFENCE_TRANSITION_EXIT, exited);
    }

    private void send(Context context, int transition, ArrayList<String> requestIds) throws PendingIntent.CanceledException {
        if (requestIds.isEmpty() || pendingIntent == null) return;
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds);
        pendingIntent.send(context, 0, event);
    }
}
