/*
 * Single-method listener receiving a whole PMConsumerStatusResponse object together with the HTTP
 * status code of the call.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMConsumerStatusResponse;
import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface GetConsumerStatusCallback {
  void onCompleted(PMConsumerStatusResponse statusResponse, HttpStatusCode statusCode);
}
