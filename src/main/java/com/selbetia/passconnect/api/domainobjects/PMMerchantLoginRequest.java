/*
 * Collects a merchant user name and password through setters that each return this, so calls can
 * chain; the class has no getters.
 */
package com.selbetia.passconnect.api.domainobjects;

/**
 * Log-in request of a merchant user.
 */
public final class PMMerchantLoginRequest extends BaseRequest {
    private String mUsername;
    private String mPassword;

    public PMMerchantLoginRequest setUsername(String username) {
        mUsername = username;
        return this;
    }

    public PMMerchantLoginRequest setPassword(String password) {
        mPassword = password;
        return this;
    }
}
