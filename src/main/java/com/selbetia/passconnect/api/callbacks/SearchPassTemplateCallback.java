/*
 * Single-method listener receiving a PMSearchPassTemplateResponse wrapper together with the HTTP
 * status code of the search.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMSearchPassTemplateResponse;
import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface SearchPassTemplateCallback {
  void onCompleted(PMSearchPassTemplateResponse response, HttpStatusCode statusCode);
}
