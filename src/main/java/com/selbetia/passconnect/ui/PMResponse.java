package com.selbetia.passconnect.ui;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * An API call's result as a WeakCompletionHandler hands it on: the HTTP status code and the payload.
 */
public class PMResponse<T> {

    private final HttpStatusCode statusCode;
    private final T payload;

    PMResponse(HttpStatusCode statusCode, T payload) {
        this.statusCode = statusCode;
        this.payload = payload;
    }

    /**
     * The HTTP code, such as 200; 0 when the server could not be reached or the code is not one the
     * API names.
     */
    public int getHttpCode() {
        switch (statusCode) {
            case OK:
                return 200;
            case CREATED:
                return 201;
            case BAD_REQUEST:
                return 400;
            case UNAUTHORIZED:
                return 401;
            case FORBIDDEN:
                return 403;
            default:
                return 0;
        }
    }

    public T getPayload() {
        return payload;
    }
}
