/*
 * Holds the id strings of favorite accounts; on missing or unreadable JSON, fromJson returns an
 * empty instance whose getAccountIds gives null, not an empty array.
 */
package com.selbetia.passconnect.api;

/**
 * Ids of the consumer's favorite accounts.
 */
final class GetFavoriteAccountIdsResponse extends BaseResponse {
    private String[] mAccountIds;

    public String[] getAccountIds() {
        return mAccountIds;
    }

    public static GetFavoriteAccountIdsResponse fromJson(String jsonString) {
        return parse(jsonString, GetFavoriteAccountIdsResponse.class, new GetFavoriteAccountIdsResponse());
    }
}
