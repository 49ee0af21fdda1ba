/*
 * Single-method listener receiving a PMConsumer together with a PMStatus when login completes.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;

public interface ConsumerLoginCallback {
  void onCompleted(PMConsumer consumer, PMStatus status);
}
