/*
 * Holds the consumer's passes as an array; fromJson delegates to BaseResponse.parse, so unreadable
 * JSON gives an instance whose getPasses returns null.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

/**
 * The consumer's passes.
 */
final class GetPassesResponse extends BaseResponse {
    private PMConsumerPass[] mPasses;

    public PMConsumerPass[] getPasses() {
        return mPasses;
    }

    public static GetPassesResponse fromJson(String jsonString) {
        return parse(jsonString, GetPassesResponse.class, new GetPassesResponse());
    }
}
