/*
 * Carries one referral URL; if the JSON cannot be parsed, fromJson returns an instance whose
 * getUrl is null.
 */
package com.selbetia.passconnect.api;

/**
 * The referral link of one pass.
 */
final class GetReferralLinkResponse extends BaseResponse {
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }

    public static GetReferralLinkResponse fromJson(String jsonString) {
        return parse(jsonString, GetReferralLinkResponse.class, new GetReferralLinkResponse());
    }
}
