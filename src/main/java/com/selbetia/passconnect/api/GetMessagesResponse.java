/*
 * Carries the consumer's messages in the order the JSON lists them; on unreadable or empty JSON,
 * fromJson yields an instance whose getMessages returns null.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;

/**
 * The consumer's messages, newest first.
 */
final class GetMessagesResponse extends BaseResponse {
    private PMConsumerMessage[] mMessages;

    public PMConsumerMessage[] getMessages() {
        return mMessages;
    }

    public static GetMessagesResponse fromJson(String jsonString) {
        return parse(jsonString, GetMessagesResponse.class, new GetMessagesResponse());
    }
}
