/*
 * Listener receiving a push-registration success flag plus the HTTP status code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface PushRegistrationCallback {
  void onCompleted(boolean success, HttpStatusCode statusCode);
}
