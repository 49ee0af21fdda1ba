/*
 * Single-method listener receiving a PMPassDetails object together with the HTTP status code of
 * the request.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMPassDetails;
import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface PassDetailsCallback {
  void onCompleted(PMPassDetails passDetails, HttpStatusCode httpStatusCode);
}
