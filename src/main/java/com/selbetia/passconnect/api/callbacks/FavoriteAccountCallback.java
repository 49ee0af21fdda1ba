package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * Same shape as DeleteMessageCallback: an error flag, not a success flag.
 */
public interface FavoriteAccountCallback {
  void onCompleted(boolean errorOccurred, HttpStatusCode statusCode);
}
