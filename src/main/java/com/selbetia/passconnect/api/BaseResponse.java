package com.selbetia.passconnect.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.toolkit.network.iM3HttpResponse;

/**
 * Base of every response. An error body carries "ErrorCode" and "Message" at its top level; the
 * HTTP status is set by the caller and is never part of the JSON.
 */
public abstract class BaseResponse {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new PMTypeAdapterFactory())
            .setFieldNamingStrategy(new PMFieldNamingStrategy())
            .create();

    private PMTypes.ErrorType mErrorCode;
    private String mMessage;
    private transient HttpStatusCode mHttpStatusCode;

    protected static Gson getGson() {
        return GSON;
    }

    /**
     * Parses a response of the given type. Malformed, empty or null JSON yields the empty
     * response passed in, so the result is never null.
     */
    static <T extends BaseResponse> T parse(String jsonString, Class<T> type, T empty) {
        T response = null;
        try {
            response = GSON.fromJson(jsonString, type);
        } catch (JsonSyntaxException e) {
        }
        return response == null ? empty : response;
    }

    void setHttpStatusCode(iM3HttpResponse.iM3HttpStatus status) {
        mHttpStatusCode = HttpStatusCode.getByStatusCode(status);
    }

    public HttpStatusCode getStatusCode() {
        return mHttpStatusCode;
    }

    public PMTypes.ErrorType getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public PMStatus getStatus() {
        return new PMStatus(mHttpStatusCode, mErrorCode, mMessage);
    }
}
