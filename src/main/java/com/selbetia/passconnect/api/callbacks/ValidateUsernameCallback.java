package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * Three separate flags: validity, availability, and whether the request itself succeeded.
 */
public interface ValidateUsernameCallback {
  void onCompleted(boolean isValid, boolean isAvailable, boolean success, HttpStatusCode statusCode);
}
