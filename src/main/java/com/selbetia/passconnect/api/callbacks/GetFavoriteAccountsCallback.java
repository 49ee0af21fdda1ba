/*
 * Single-method listener receiving favourite accounts as full PMAccount objects plus the HTTP
 * status code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMAccount;

public interface GetFavoriteAccountsCallback {
  void onCompleted(PMAccount[] accounts, HttpStatusCode statusCode);
}
