package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Services (no registry serves it): the geofence transition that
 * GeofencingApi.reportLocation sends, read back from the intent that delivers it.
 */
public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.REQUEST_IDS";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /** An intent without a transition holds no event of the stand-in service. */
    public boolean hasError() {
        return !intent.hasExtra(EXTRA_TRANSITION);
    }

    /** What went wrong: the stand-in has no error codes, so this is the intent that holds no event. */
    public String getErrorCode() {
        return String.valueOf(intent);
    }

    /** The transition, Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT. */
    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) geofences.add(new Geofence.Builder().setRequestId(requestId).build());
        }
        return geofences;
    }
}
