/*
 * Carries the pass built from a template; fromJson goes through BaseResponse.parse, so a failed
 * parse gives an instance whose pass is null.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

/**
 * The pass created from a template.
 */
final class CreatePassResponse extends BaseResponse {
    private PMConsumerPass mPass;

    public PMConsumerPass getPass() {
        return mPass;
    }

    public static CreatePassResponse fromJson(String jsonString) {
        return parse(jsonString, CreatePassResponse.class, new CreatePassResponse());
    }
}
