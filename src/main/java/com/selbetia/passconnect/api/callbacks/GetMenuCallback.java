package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.domainobjects.PMMenu;

/**
 * Carries an explicit success flag, the menu name, the menus and a PMStatus.
 */
public interface GetMenuCallback {
  void onCompleted(boolean success, String menuName, PMMenu[] menus, PMStatus status);
}
