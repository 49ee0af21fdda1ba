package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the Radius Networks iBeacon library (no registry serves it): hears a monitored
 * region being entered and left, and the state it is in.
 */
public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    /** The region was entered. */
    void didEnterRegion(Region region);

    /** The region was left. */
    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
