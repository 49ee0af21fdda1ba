package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * Three separate flags: whether the request itself succeeded, validity and verification.
 */
public interface ValidateUsernameCallback {
  void onCompleted(boolean success, boolean isValid, boolean isVerified, HttpStatusCode statusCode);
}
