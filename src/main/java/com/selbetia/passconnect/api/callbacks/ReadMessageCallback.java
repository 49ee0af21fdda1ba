package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * success is true when the message was marked read.
 */
public interface ReadMessageCallback {
  void onCompleted(boolean success, HttpStatusCode statusCode);
}
