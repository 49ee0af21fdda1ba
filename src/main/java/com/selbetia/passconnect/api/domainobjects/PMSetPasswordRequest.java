package com.selbetia.passconnect.api.domainobjects;

/**
 * The password to set and the verification code sent to the phone, for verify and reset.
 */
public final class PMSetPasswordRequest extends BaseRequest {
    private String mPassword;
    private String mCode;

    public PMSetPasswordRequest setPassword(String password) {
        mPassword = password;
        return this;
    }

    public PMSetPasswordRequest setCode(String code) {
        mCode = code;
        return this;
    }
}
