/*
 * Single-method listener receiving a PMReferralInfo object together with a PMStatus, not an HTTP
 * code.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;

public interface GetReferralInfoCallback {
  void onCompleted(PMReferralInfo referralInfo, PMStatus status);
}
