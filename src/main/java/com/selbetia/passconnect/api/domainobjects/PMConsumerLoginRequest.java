package com.selbetia.passconnect.api.domainobjects;

/**
 * Log-in request of a consumer: the phone number that is the user name, and the password.
 */
public final class PMConsumerLoginRequest extends BaseRequest {
    private String mPrimaryPhone;
    private String mPassword;

    public PMConsumerLoginRequest setPrimaryPhone(String primaryPhone) {
        mPrimaryPhone = primaryPhone;
        return this;
    }

    public PMConsumerLoginRequest setPassword(String password) {
        mPassword = password;
        return this;
    }
}
