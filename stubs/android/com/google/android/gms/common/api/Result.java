package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services (no registry serves it): the result of a call, handed to a
 * ResultCallback.
 */
public interface Result {
}
