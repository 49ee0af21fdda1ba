/*
 * Listener receiving a success flag with a PMStatus, not an HTTP code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMStatus;

public interface MerchantLoginCallback {
  void onCompleted(boolean success, PMStatus status);
}
