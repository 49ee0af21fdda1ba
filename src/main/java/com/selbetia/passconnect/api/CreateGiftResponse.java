package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

/**
 * The gift card pass that was added or bought.
 */
final class CreateGiftResponse extends BaseResponse {
    private PMConsumerPass mPass;

    public PMConsumerPass getPass() {
        return mPass;
    }

    public static CreateGiftResponse fromJson(String jsonString) {
        return parse(jsonString, CreateGiftResponse.class, new CreateGiftResponse());
    }
}
