package com.selbetia.passconnect.api.constants;

import com.selbetia.toolkit.network.iM3HttpResponse;

/**
 * The HTTP statuses the API reports to its callers. Each constant stands for the iM3HttpStatus of
 * the same name; any other status is UNKNOWN.
 */
public enum HttpStatusCode {
    OK,
    CREATED,
    BAD_REQUEST,
    UNAUTHORIZED,
    FORBIDDEN,
    CONNECTION_ERROR,
    UNKNOWN;

    /** Never null, because callers switch on the result. */
    public static HttpStatusCode getByStatusCode(iM3HttpResponse.iM3HttpStatus status) {
        for (HttpStatusCode code : values()) {
            if (code.name().equals(status.name())) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
