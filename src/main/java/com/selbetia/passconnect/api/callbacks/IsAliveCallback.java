/*
 * Listener reporting whether the API service is up, plus the HTTP status code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface IsAliveCallback {
  void onCompleted(boolean apiServiceUp, HttpStatusCode statusCode);
}
