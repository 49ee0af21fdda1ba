package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services (no registry serves it): names a service that a
 * GoogleApiClient is built with. Every stand-in service is always at hand, so it holds nothing.
 */
public final class Api {
}
