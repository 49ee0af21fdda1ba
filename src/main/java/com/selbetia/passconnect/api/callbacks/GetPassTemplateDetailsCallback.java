/*
 * Single-method listener receiving one PMSearchPassTemplate with its details, plus the HTTP status
 * code of the call.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;

public interface GetPassTemplateDetailsCallback {
	void onCompleted(PMSearchPassTemplate searchPassTemplate, HttpStatusCode statusCode);
}
