package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services (no registry serves it): the result of a call. The stand-in
 * services finish each call before returning, so the callback hears the result at once.
 */
public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
