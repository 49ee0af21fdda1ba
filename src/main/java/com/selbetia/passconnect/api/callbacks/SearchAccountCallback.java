/*
 * Single-method listener receiving a PMSearchAccountResponse wrapper together with the HTTP status
 * code of the search.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMSearchAccountResponse;
import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface SearchAccountCallback {
  void onCompleted(PMSearchAccountResponse response, HttpStatusCode statusCode);
}
