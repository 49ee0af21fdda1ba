package com.selbetia.toolkit.network;

/**
 * Media type of a request body, sent as Content-Type with a body and as Accept on every request.
 */
public enum ContentType {
    JSON("application/json");

    private final String mMimeType;

    ContentType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
