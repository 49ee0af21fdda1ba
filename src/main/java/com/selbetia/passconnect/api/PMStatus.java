package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;

/**
 * Outcome of a call: the HTTP status with the error code and message from the response body.
 */
public final class PMStatus {
    private final HttpStatusCode mStatusCode;
    private final PMTypes.ErrorType mErrorCode;
    private final String mMessage;

    public PMStatus(HttpStatusCode statusCode, PMTypes.ErrorType errorCode, String message) {
        mStatusCode = statusCode;
        mErrorCode = errorCode;
        mMessage = message;
    }

    public HttpStatusCode getStatusCode() {
        return mStatusCode;
    }

    public PMTypes.ErrorType getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
