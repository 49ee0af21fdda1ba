/*
 * Single-method listener receiving a PMGiftPassTemplateResponse wrapper together with the HTTP
 * status code of the request.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.constants.HttpStatusCode;

public interface GetGiftPassTemplateCallback {
  void onCompleted(PMGiftPassTemplateResponse response, HttpStatusCode statusCode);
}
