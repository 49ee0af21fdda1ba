package com.selbetia.passconnect.domainobjects;

/**
 * The HTTP status a push device web service answered with.
 */
public class WebServiceResponse {
    private final int statusCode;

    public WebServiceResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
