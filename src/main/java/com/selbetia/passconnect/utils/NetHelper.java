package com.selbetia.passconnect.utils;

import com.selbetia.toolkit.network.iM3HttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.util.Map;

/**
 * Downloads on Apache's HttpClient, made on the caller's thread. Redirects are followed. Each download
 * has a client of its own, so a response whose entity is left unread holds up no other.
 */
public final class NetHelper {
    private NetHelper() {
    }

    /** GETs the URL with the headers, if any, in the context, if any. */
    public static HttpResponse executeGet(Map<String, String> headers, HttpContext context, String url) throws IOException {
        HttpGet request = new HttpGet(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        return HttpClientBuilder.create().setSSLSocketFactory(new iM3HttpClient.PlatformTlsSocketFactory()).build().execute(request, context);
    }
}
