package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services (no registry serves it): the status that a call answers with.
 */
public final class Status implements Result {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    /** The status message (called c() by the app). */
    public String c() {
        return message;
    }
}
