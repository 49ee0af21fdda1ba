package com.radiusnetworks.ibeacon;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the Radius Networks iBeacon library (no registry serves it), over a stand-in for the
 * Bluetooth radio. It monitors regions: when a beacon comes into range or goes out of range, each
 * monitored region that it enters or leaves is told to the MonitorNotifier. There is no radio
 * here: a run or a test reports a beacon with beaconInRange and beaconOutOfRange.
 */
public final class IBeaconManager {
    private static IBeaconManager instance;

    private final Set<Region> regions = new LinkedHashSet<>();
    private final Set<String> beaconsInRange = new HashSet<>();
    private final Set<Region> inside = new HashSet<>();
    private MonitorNotifier notifier;

    private IBeaconManager() {
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) instance = new IBeaconManager();
        return instance;
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        this.notifier = notifier;
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) {
        regions.remove(region);
        regions.add(region);
        update();
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) {
        regions.remove(region);
        inside.remove(region);
    }

    public synchronized void beaconInRange(String proximityUuid, int major, int minor) {
        beaconsInRange.add(proximityUuid.toLowerCase(Locale.US) + "/" + major + "/" + minor);
        update();
    }

    public synchronized void beaconOutOfRange(String proximityUuid, int major, int minor) {
        beaconsInRange.remove(proximityUuid.toLowerCase(Locale.US) + "/" + major + "/" + minor);
        update();
    }

    /** Tells the notifier of each region whose state the beacons in range have changed. */
    private void update() {
        for (Region region : regions) {
            boolean in = false;
            for (String beacon : beaconsInRange) {
                String[] parts = beacon.split("/");
                in |= region.matches(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
            if (in ? !inside.add(region) : !inside.remove(region)) continue;
            if (notifier == null) continue;
            if (in) notifier.didEnterRegion(region);
            else notifier.didExitRegion(region);
            notifier.didDetermineStateForRegion(in ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
        }
    }
}
