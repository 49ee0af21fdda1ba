package com.selbetia.passconnect.api.domainobjects;

/**
 * Registration request of a consumer, by phone number.
 */
public final class PMConsumerRegisterRequest extends BaseRequest {
    private String mPrimaryPhone;

    public PMConsumerRegisterRequest setPrimaryPhone(String primaryPhone) {
        mPrimaryPhone = primaryPhone;
        return this;
    }
}
