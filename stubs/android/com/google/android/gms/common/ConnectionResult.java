package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services (no registry serves it): the outcome of a connection attempt.
 * The stand-in services are always at hand, so only success is ever reported.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
