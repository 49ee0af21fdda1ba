/*
 * Single-method listener receiving an array of PMConsumerPass objects together with the HTTP
 * status code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

public interface GetPassesCallback {
  void onCompleted(PMConsumerPass[] passes, HttpStatusCode statusCode);
}
