/*
 * Single-method listener receiving one PMConsumer together with the HTTP status code of the
 * request.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;

public interface GetConsumerCallback {
  void onCompleted(PMConsumer consumer, HttpStatusCode statusCode);
}
