/*
 * Holds the merchant's latest transactions, filled through BaseResponse.parse; for JSON that is
 * empty or unreadable, fromJson returns an instance whose array, error code and message are all
 * null.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMRecentTransactionDetails;

/**
 * The merchant's latest transactions.
 */
final class RecentTransactionDetailsResponse extends BaseResponse {
    private PMRecentTransactionDetails[] mRecentTransactionDetails;

    public PMRecentTransactionDetails[] getRecentTransactionDetails() {
        return mRecentTransactionDetails;
    }

    public static RecentTransactionDetailsResponse fromJson(String jsonString) {
        return parse(jsonString, RecentTransactionDetailsResponse.class, new RecentTransactionDetailsResponse());
    }
}
