package com.selbetia.passconnect.api;

/**
 * Response of the calls that answer with a status only.
 */
final class StatusResponse extends BaseResponse {
    public static StatusResponse fromJson(String jsonString) {
        return parse(jsonString, StatusResponse.class, new StatusResponse());
    }
}
