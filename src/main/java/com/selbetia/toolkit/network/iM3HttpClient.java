/*
 * Every request overload funnels into execute, which sets the headers, the Accept header and the
 * body, then runs the request on the one shared client that init builds and maps the answer
 * through iM3HttpStatus.getByCode. Because every request goes through that client, init must run
 * before any get, post, put or delete. PlatformTlsSocketFactory is what that client, and any other
 * client given it, uses to open its TLS connections.
 */
package com.selbetia.toolkit.network;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Synchronous HTTP calls, made on the caller's thread. Redirects are not followed, so a 302 reaches
 * the caller as FOUND. Every call returns a response; one that gets no answer is CONNECTION_ERROR.
 */
public final class iM3HttpClient {

    public enum Adapter {
        APACHE
    }

    /**
     * Shared by every call; it stays null until init runs.
     */
    private static HttpClient sClient;

    private iM3HttpClient() {
    }

    public static void init(Adapter adapter) {
        // Only the first call builds the client, and later calls keep the one already built.
        if (sClient == null) {
            // Turning off redirect handling here is what lets a 302 reach the caller as FOUND.
            sClient = HttpClientBuilder.create()
                    .setSSLSocketFactory(new PlatformTlsSocketFactory())
                    .disableRedirectHandling()
                    .build();
        }
    }

    public static iM3HttpResponse get(String url) {
        // Headers are passed as an empty map rather than null, because execute loops over them
        // with no null check, so no overload may be given null headers.
        return execute(new HttpGet(url), null, null, Collections.<String, String>emptyMap());
    }

    public static iM3HttpResponse get(String url, Map<String, String> headers) {
        return execute(new HttpGet(url), null, null, headers);
    }

    public static iM3HttpResponse get(String url, ContentType contentType, Map<String, String> headers) {
        return execute(new HttpGet(url), null, contentType, headers);
    }

    public static iM3HttpResponse post(String url, String body, ContentType contentType) {
        // The content type sets both the Accept header and the body's Content-Type.
        return execute(new HttpPost(url), body, contentType, Collections.<String, String>emptyMap());
    }

    public static iM3HttpResponse post(String url, String body, ContentType contentType, Map<String, String> headers) {
        return execute(new HttpPost(url), body, contentType, headers);
    }

    public static iM3HttpResponse post(String url, String body, Map<String, String> headers) {
        // With no content type, neither the Accept header nor a Content-Type on the body is sent.
        return execute(new HttpPost(url), body, null, headers);
    }

    public static iM3HttpResponse put(String url, String body, ContentType contentType, Map<String, String> headers) {
        return execute(new HttpPut(url), body, contentType, headers);
    }

    public static iM3HttpResponse put(String url, String body, Map<String, String> headers) {
        return execute(new HttpPut(url), body, null, headers);
    }

    public static iM3HttpResponse delete(String url, Map<String, String> headers) {
        // DELETE and GET always pass a null body, so execute never casts these requests to an
        // entity-carrying type.
        return execute(new HttpDelete(url), null, null, headers);
    }

    public static iM3HttpResponse delete(String url, ContentType contentType, Map<String, String> headers) {
        return execute(new HttpDelete(url), null, contentType, headers);
    }

    /**
     * A null body sends no entity. The body is read as UTF-8 text whatever the status.
     */
    private static iM3HttpResponse execute(HttpRequestBase request, String body, ContentType contentType,
            Map<String, String> headers) {
        // Caller headers are set first, so an Accept header from contentType replaces one the
        // caller gave, since setHeader overwrites headers of the same name.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        if (contentType != null) {
            request.setHeader("Accept", contentType.getMimeType());
        }
        // Only the POST and PUT overloads pass a body, and both request types carry an entity,
        // which is what keeps the cast below from failing.
        if (body != null) {
            StringEntity entity = new StringEntity(body, "UTF-8");
            // For JSON this gives "application/json; charset=UTF-8".
            entity.setContentType(contentType == null ? null : contentType.getMimeType() + "; charset=UTF-8");
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        try {
            HttpResponse response = sClient.execute(request);
            // The whole entity is read to a string here, so the caller gets text and no open
            // stream.
            String text = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            // A code with no constant of its own, for example 204, comes back as UNKNOWN, while
            // 302 comes back as FOUND.
            return new iM3HttpResponse(iM3HttpResponse.iM3HttpStatus.getByCode(response.getStatusLine().getStatusCode()), text);
        } catch (IOException e) {
            // Any IOException, including a failed TLS handshake or a host name mismatch from
            // createLayeredSocket, ends up here as CONNECTION_ERROR.
            return new iM3HttpResponse(iM3HttpResponse.iM3HttpStatus.CONNECTION_ERROR, null);
        }
    }

    /**
     * TLS on the platform's socket factory, with the host name checked in the handshake. It stands
     * in for httpclient's own SSL socket factory, which can't load beside the older
     * org.apache.http.conn.ssl classes that Android itself carries.
     */
    public static final class PlatformTlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            // A plain, unconnected socket; TLS is layered on only after connectSocket connects it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The socket the caller hands in is reused when there is one.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            // The timeout is in milliseconds, and 0 waits without limit.
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so the certificate is checked
            // against the name the caller asked for.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // The final true makes closing the TLS socket also close the plain one beneath it.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            // Without an endpoint identification algorithm, the socket checks the certificate
            // chain but not whether the certificate names the host.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            // The handshake is done here, so a bad certificate fails inside connectSocket rather
            // than on the first write.
            tls.startHandshake();
            return tls;
        }
    }
}
