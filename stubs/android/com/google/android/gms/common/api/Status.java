package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Services (no registry serves it): the status that a call answers with.
 */
public final class Status implements Result {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    public String getStatusMessage() {
        return message;
    }
}
