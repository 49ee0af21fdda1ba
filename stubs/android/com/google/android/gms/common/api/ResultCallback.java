package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services (no registry serves it): hears the result of a call.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
