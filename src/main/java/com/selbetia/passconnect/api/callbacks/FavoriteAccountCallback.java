package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * Same shape as DeleteMessageCallback: a success flag plus the HTTP status code.
 */
public interface FavoriteAccountCallback {
  void onCompleted(boolean success, HttpStatusCode statusCode);
}
