package com.selbetia.passconnect.ui;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

import java.net.HttpURLConnection;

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
                return HttpURLConnection.HTTP_OK;
            case CREATED:
                return HttpURLConnection.HTTP_CREATED;
            case BAD_REQUEST:
                return HttpURLConnection.HTTP_BAD_REQUEST;
            case UNAUTHORIZED:
                return HttpURLConnection.HTTP_UNAUTHORIZED;
            case FORBIDDEN:
                return HttpURLConnection.HTTP_FORBIDDEN;
            default:
                return 0;
        }
    }

    public T getPayload() {
        return payload;
    }
}
