/*
 * Single-method listener receiving an array of PMAccountCategory entries with a PMStatus rather
 * than an HTTP code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;

public interface GetAccountCategoriesCallback {
  void onCompleted(PMAccountCategory[] categories, PMStatus status);
}
