package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Services (no registry serves it): geofences to register with
 * GeofencingApi. Transitions are reported only as the device moves, so the initial trigger is
 * not kept.
 */
public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;
    public static final int INITIAL_TRIGGER_DWELL = 4;

    final List<Geofence> geofences = new ArrayList<>();

    public static final class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder addGeofences(List<Geofence> geofences) {
            request.geofences.addAll(geofences);
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public GeofencingRequest build() {
            return request;
        }
    }
}
