/*
 * Wraps the referral data of one pass; fromJson goes through BaseResponse.parse, so empty or
 * malformed JSON leaves getReferralInfo returning null.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;

/**
 * Referral settings and counts of one pass.
 */
final class GetReferralInfoResponse extends BaseResponse {
    private PMReferralInfo mReferralInfo;

    public PMReferralInfo getReferralInfo() {
        return mReferralInfo;
    }

    public static GetReferralInfoResponse fromJson(String jsonString) {
        return parse(jsonString, GetReferralInfoResponse.class, new GetReferralInfoResponse());
    }
}
