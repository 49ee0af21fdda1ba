package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * success is true when the message was deleted.
 */
public interface DeleteMessageCallback {
  void onCompleted(boolean success, HttpStatusCode statusCode);
}
