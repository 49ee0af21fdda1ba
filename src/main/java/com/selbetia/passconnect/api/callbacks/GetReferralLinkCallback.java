/*
 * Listener receiving the referral link as a string plus a PMStatus.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMStatus;

public interface GetReferralLinkCallback {
  void onCompleted(String referralLink, PMStatus status);
}
