/*
 * General listener pairing a success flag with a PMStatus instead of an HTTP code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMStatus;

public interface StatusCallback {
  void onCompleted(boolean success, PMStatus status);
}
