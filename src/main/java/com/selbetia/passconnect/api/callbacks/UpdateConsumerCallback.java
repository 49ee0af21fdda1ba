/*
 * Listener receiving a consumer-update success flag plus the HTTP status code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface UpdateConsumerCallback {
  void onCompleted(boolean success, HttpStatusCode statusCode);
}
