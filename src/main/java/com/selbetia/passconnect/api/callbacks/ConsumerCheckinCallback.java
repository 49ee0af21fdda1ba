package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * Reports completion with errorOccurred true on failure, plus the HTTP status code.
 */
public interface ConsumerCheckinCallback {
  void onCompleted(boolean errorOccurred, HttpStatusCode statusCode);
}
