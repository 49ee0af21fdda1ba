package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * Reports completion with success true when the check-in was created, plus the HTTP status code.
 */
public interface ConsumerCheckinCallback {
  void onCompleted(boolean success, HttpStatusCode statusCode);
}
