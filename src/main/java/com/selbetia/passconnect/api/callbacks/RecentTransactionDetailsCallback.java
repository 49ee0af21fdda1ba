/*
 * Single-method listener receiving an array of PMRecentTransactionDetails records together with
 * the HTTP status code of the request.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMRecentTransactionDetails;

public interface RecentTransactionDetailsCallback {
  void onCompleted(PMRecentTransactionDetails[] transactionDetails, HttpStatusCode statusCode);
}
