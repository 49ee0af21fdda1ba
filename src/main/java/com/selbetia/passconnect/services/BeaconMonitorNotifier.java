/*
 * Reacts to iBeacon region events for BeaconService, using its two static maps keyed by region
 * unique id: one holds check-in messages, the other the pass for that region. Entering a region
 * that has a message triggers a rate-limited server check-in and, on success, a check-in
 * notification. When the state of a region with a pass is determined, that pass's notification is
 * shown or cancelled. This happens only if one of the pass's beacons matches the region's uuid,
 * major and minor.
 */
package com.selbetia.passconnect.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.ConsumerCheckinCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.domainobjects.PassBeacon;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.toolkit.utils.iM3Logger;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Date;

class BeaconMonitorNotifier implements MonitorNotifier {

    /**
     * Serves as the Context for preferences and notifications.
     */
    final BeaconService service;

    BeaconMonitorNotifier(BeaconService service) {
        this.service = service;
    }

    /**
     * Checks in for a seen region that has a configured message. The timestamp is stored per
     * region.getProximityUuid() key.
     */
    @Override
    public void didEnterRegion(final Region region) {
        iM3Logger.debug("See beacon: " + region);
        if (BeaconService.beaconMessages.containsKey(region.getUniqueId())) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
            // Keyed by proximity uuid rather than unique id, so regions sharing a uuid share one
            // timer. A missing key reads as 0, so the first sighting always checks in.
            long lastCheckInTimestamp = sharedPreferences.getLong("last_check_in_timestamp" + region.getProximityUuid(), 0);
            // Captured before the request, so the stored time is when the check-in started.
            final long now = new Date().getTime();
            // check in at most once every two hours per beacon
            if ((now - lastCheckInTimestamp) >= 7200000L) {
                PassMarketConsumerAPI.checkIn(region.getProximityUuid(), new ConsumerCheckinCallback() {
                    @Override
                    public void onCompleted(boolean success, HttpStatusCode statusCode) {
                        if (success) {
                            // The timestamp is written only on success, so a failed check-in is
                            // tried again the next time the region is entered.
                            sharedPreferences.edit().putLong("last_check_in_timestamp" + region.getProximityUuid(), now).apply();
                            NotificationHelper.showCheckInNotification(service, region.getProximityUuid(), BeaconService.beaconMessages.get(region.getUniqueId()));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void didExitRegion(Region region) {
        iM3Logger.debug("No longer see beacon: " + region);
    }

    @Override
    public void didDetermineStateForRegion(int transition, Region region) {
        if (BeaconService.beaconPasses.containsKey(region.getUniqueId())) {
            Pass pass = BeaconService.beaconPasses.get(region.getUniqueId());
            for (PassBeacon beacon : pass.getBeacons()) {
                // Major and minor each match when both sides are the same object, including both
                // null, or when the beacon's non-null value equals the region's. Example: a beacon
                // with null major and minor matches only regions whose major and minor are null
                // too.
                if (beacon.getUuid().equals(region.getProximityUuid()) && ((beacon.getMajor() == region.getMajor()) || ((beacon.getMajor() != null) && beacon.getMajor().equals(region.getMajor()))) && ((beacon.getMinor() == region.getMinor()) || ((beacon.getMinor() != null) && beacon.getMinor().equals(region.getMinor())))) {
                    // Inside shows the pass notification and outside cancels it. Other values do
                    // nothing.
                    if (transition == MonitorNotifier.INSIDE) {
                        String contentTitle, alertText;
                        // Without a beacon message, the pass name becomes the title and the alert
                        // text is empty.
                        if (TextUtils.isEmpty(beacon.getMessage())) {
                            contentTitle = pass.getName();
                            alertText = "";
                        } else {
                            contentTitle = beacon.getMessage();
                            alertText = beacon.getMessage();
                        }
                        // The same 3 is passed when cancelling below, so show and cancel must keep
                        // agreeing on it.
                        NotificationHelper.showPassNotification(service, 3, pass, null, contentTitle, pass.getName(), alertText);
                    } else if (transition == MonitorNotifier.OUTSIDE) {
                        NotificationHelper.cancelPassNotification(service, 3, pass);
                    }
                }
            }
        }
    }
}
