package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.domainobjects.PMMenu;

/**
 * Carries whether attribution is required, the attribution image URL, the menus and a PMStatus.
 */
public interface GetMenuCallback {
  void onCompleted(boolean requiresAttribution, String attributionImageUrl, PMMenu[] menus, PMStatus status);
}
