package com.selbetia.passconnect.api;

/**
 * A merchant log-in: the API key pair that signs later requests, the account and its time zone.
 */
final class MerchantLoginResponse extends BaseResponse {
    private String mAPIKey;
    private String mAPISecretKey;
    private String mAccountId;
    private boolean mIsAdmin;
    private int mTimeZoneOffsetSeconds;

    public String getAPIKey() {
        return mAPIKey;
    }

    public String getAPISecretKey() {
        return mAPISecretKey;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public boolean isAdmin() {
        return mIsAdmin;
    }

    public int getTimeZoneOffsetSeconds() {
        return mTimeZoneOffsetSeconds;
    }

    public static MerchantLoginResponse fromJson(String jsonString) {
        return parse(jsonString, MerchantLoginResponse.class, new MerchantLoginResponse());
    }
}
