/*
 * Turns geofence transitions into pass notifications. Each triggering geofence id is parsed into
 * two lookup keys and a coordinate. The pass found by those keys is searched for a location at
 * exactly that coordinate. Entering it shows the location's text, and leaving cancels the
 * notification.
 */
package com.selbetia.passconnect.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.domainobjects.PassLocation;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.toolkit.utils.iM3Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeofenceIntentService extends IntentService {

    public GeofenceIntentService() {
        super(GeofenceIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // On error the event is not read further; only the error code is logged.
            if (event.hasError()) {
                iM3Logger.error("Geofence event error: " + event.getErrorCode());
            } else {
                int transition = event.getGeofenceTransition();
                // geofence id: "<group 1>;<group 2>;<latitude>,<longitude>"
                final Pattern geofenceIdPattern = Pattern.compile("^(.*?);(.*?);([\\-\\d\\.]+),([\\-\\d\\.]+)$");
                for (Geofence geofence : event.getTriggeringGeofences()) {
                    iM3Logger.debug("Geofence triggered: " + geofence.getRequestId());

                    Matcher matcher = geofenceIdPattern.matcher(geofence.getRequestId());
                    if (matcher.matches()) {
                        // Note the argument order: group 2 is passed before group 1.
                        Pass pass = Pass.findPass(this, matcher.group(2), matcher.group(1));
                        if (pass != null) {
                            double latitude = Double.parseDouble(matcher.group(3));
                            double longitude = Double.parseDouble(matcher.group(4));
                            for (PassLocation location : pass.getLocations()) {
                                // Exact double comparison, so the coordinate text in the id must
                                // parse to the very values stored on the location.
                                if ((location.getLatitude() == latitude) && (location.getLongitude() == longitude)) {
                                    // Entering shows the location text and leaving cancels it. Any
                                    // other transition is ignored.
                                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                        // Notification id 2 is used for both showing and
                                        // cancelling, so the two calls must keep agreeing on it.
                                        NotificationHelper.showPassNotification(this, 2, pass, null, location.getText(), pass.getName(), location.getText());
                                    } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                                        NotificationHelper.cancelPassNotification(this, 2, pass);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
