/*
 * Holds the session token, its expiry time and the consumer from a log-in reply, all filled by the
 * shared Gson built in BaseResponse.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMConsumer;

import java.util.Date;

/**
 * Session and consumer returned by a consumer log-in.
 */
final class ConsumerLoginResponse extends BaseResponse {
    private String mAuthorizationToken;
    private Date mAuthorizationTokenExpirationDateTime;
    private PMConsumer mConsumer;

    public String getAuthorizationToken() {
        return mAuthorizationToken;
    }

    public Date getAuthorizationTokenExpirationDateTime() {
        return mAuthorizationTokenExpirationDateTime;
    }

    public PMConsumer getConsumer() {
        return mConsumer;
    }

    /**
     * Never returns null: JSON that is unreadable, empty or null yields a fresh instance whose
     * token, expiry and consumer are all null.
     */
    public static ConsumerLoginResponse fromJson(String jsonString) {
        return parse(jsonString, ConsumerLoginResponse.class, new ConsumerLoginResponse());
    }
}
