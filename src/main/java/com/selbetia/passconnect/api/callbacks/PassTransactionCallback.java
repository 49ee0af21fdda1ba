package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;

/**
 * A success flag plus HTTP code.
 */
public interface PassTransactionCallback {
  void onCompleted(boolean success, HttpStatusCode statusCode);
}
