/*
 * Single-method listener receiving an array of PMConsumerMessage items together with the HTTP
 * status code of the request.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;

public interface GetMessagesCallback {
  void onCompleted(PMConsumerMessage[] messages, HttpStatusCode statusCode);
}
