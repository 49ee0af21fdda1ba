package com.selbetia.passconnect.webservices;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.selbetia.passconnect.domainobjects.WebServiceRequest;
import com.selbetia.passconnect.domainobjects.WebServiceResponse;
import com.selbetia.toolkit.network.ContentType;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The push device web service, called synchronously. A device is registered by POSTing the request
 * as JSON to "register" under the request's URL, and removed by POSTing it to "unregister", with
 * the user's token when there is one. A request that gets no answer returns null.
 */
public final class WebServices {

    private WebServices() {
    }

    public static WebServiceResponse registerDevice(WebServiceRequest request) {
        return post(request, "register");
    }

    public static WebServiceResponse unregisterDevice(WebServiceRequest request) {
        return post(request, "unregister");
    }

    private static WebServiceResponse post(WebServiceRequest request, String action) {
        Map<String, String> headers = new HashMap<>();
        if (request.getAuthorizationToken() != null) {
            headers.put("X-Pass-UserAuthorizationToken", request.getAuthorizationToken());
        }
        String body = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().toJson(request);
        iM3HttpResponse response = iM3HttpClient.post(request.getUrl() + action, body, ContentType.JSON, headers);
        if (response.getStatusCode() == iM3HttpResponse.iM3HttpStatus.CONNECTION_ERROR) {
            return null;
        }
        return new WebServiceResponse(response.getStatusCode().getCode());
    }
}
