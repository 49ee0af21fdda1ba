package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the Radius Networks iBeacon library (no registry serves it): the beacons that share
 * a proximity UUID and, unless null, a major and a minor. Regions are told apart by their unique
 * id.
 */
public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    /** The major, null for any. */
    public Integer getMajor() {
        return major;
    }

    /** The minor, null for any. */
    public Integer getMinor() {
        return minor;
    }

    /** The proximity UUID. */
    public String getProximityUuid() {
        return proximityUuid;
    }

    /** The unique id. */
    public String getUniqueId() {
        return uniqueId;
    }

    boolean matches(String beaconUuid, int beaconMajor, int beaconMinor) {
        return proximityUuid.equalsIgnoreCase(beaconUuid) && (major == null || major == beaconMajor) && (minor == null || minor == beaconMinor);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id: " + uniqueId + " proximityUuid: " + proximityUuid + " major: " + major + " minor: " + minor;
    }
}
