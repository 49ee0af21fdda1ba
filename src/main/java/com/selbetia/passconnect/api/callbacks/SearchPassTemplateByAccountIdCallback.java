/*
 * Single-method listener receiving an array of PMSearchPassTemplate results for an account, plus
 * the HTTP status code of the search.
 */
package com.selbetia.passconnect.api.callbacks;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;

public interface SearchPassTemplateByAccountIdCallback {
	void onCompleted(PMSearchPassTemplate[] searchPassTemplates, HttpStatusCode statusCode);
}
