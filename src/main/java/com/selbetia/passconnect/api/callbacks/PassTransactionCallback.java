package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * A success flag, the inverse sense of the errorOccurred callbacks, plus HTTP code.
 */
public interface PassTransactionCallback {
  void onCompleted(boolean success, HttpStatusCode statusCode);
}
