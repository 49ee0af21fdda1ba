/*
 * Single-method listener receiving a gift as a PMConsumerPass together with the HTTP status code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

public interface CreateGiftCallback {
  void onCompleted(PMConsumerPass gift, HttpStatusCode statusCode);
}
