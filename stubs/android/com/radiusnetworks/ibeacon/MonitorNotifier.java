package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the Radius Networks iBeacon library (no registry serves it): hears a monitored
 * region being entered and left. The state is 1 inside the region and 0 outside.
 */
public interface MonitorNotifier {
    /** The region was entered. */
    void didEnterRegion(Region region);

    /** The region was left. */
    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
