/*
 * Listener receiving favourite account ids as strings plus the HTTP status code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface GetFavoriteAccountIdsCallback {
  void onCompleted(String[] favoriteAccountIds, HttpStatusCode statusCode);
}
