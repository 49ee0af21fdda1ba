package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * errorOccurred is true on failure, the inverse of a success flag.
 */
public interface ReadMessageCallback {
  void onCompleted(boolean errorOccurred, HttpStatusCode statusCode);
}
