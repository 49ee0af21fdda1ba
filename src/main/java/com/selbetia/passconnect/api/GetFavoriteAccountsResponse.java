/*
 * Carries the favorite accounts as an array; fromJson relies on BaseResponse.parse, so callers
 * always get an instance, and after bad JSON getAccounts returns null rather than an empty array.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMAccount;

/**
 * The consumer's favorite accounts.
 */
final class GetFavoriteAccountsResponse extends BaseResponse {
    private PMAccount[] mAccounts;

    public PMAccount[] getAccounts() {
        return mAccounts;
    }

    public static GetFavoriteAccountsResponse fromJson(String jsonString) {
        return parse(jsonString, GetFavoriteAccountsResponse.class, new GetFavoriteAccountsResponse());
    }
}
