/*
 * Wraps the template of a details call, filled by the Gson set up in BaseResponse; when parsing
 * fails, fromJson returns an instance whose template is null, so callers must check it.
 */
package com.selbetia.passconnect.api;

import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;

/**
 * One pass template with its field templates.
 */
final class GetPassTemplateDetailsResponse extends BaseResponse {
    private PMSearchPassTemplate mPassTemplate;

    public PMSearchPassTemplate getPassTemplate() {
        return mPassTemplate;
    }

    public static GetPassTemplateDetailsResponse fromJson(String jsonString) {
        return parse(jsonString, GetPassTemplateDetailsResponse.class, new GetPassTemplateDetailsResponse());
    }
}
