/*
 * Wraps the consumer profile sent back by the server; fromJson uses BaseResponse.parse, so bad or
 * empty JSON yields an instance with a null consumer.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMConsumer;

/**
 * The consumer's profile.
 */
final class GetConsumerResponse extends BaseResponse {
    private PMConsumer mConsumer;

    public PMConsumer getConsumer() {
        return mConsumer;
    }

    public static GetConsumerResponse fromJson(String jsonString) {
        return parse(jsonString, GetConsumerResponse.class, new GetConsumerResponse());
    }
}
