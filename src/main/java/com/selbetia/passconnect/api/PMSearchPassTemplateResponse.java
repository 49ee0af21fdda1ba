package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;

/**
 * Container class for pass template search result data, in the envelope of
 * {@link PMSearchAccountResponse} or as a bare array.
 */
public final class PMSearchPassTemplateResponse extends BaseResponse {

    /** The search result array */
    private PMSearchPassTemplate[] mResults;
    public PMSearchPassTemplate[] getResults(){ return mResults; }

    public static PMSearchPassTemplateResponse fromJson(String jsonString){
        return parse(jsonString, PMSearchPassTemplateResponse.class, new PMSearchPassTemplateResponse());
    }

    /**
     * Parses a bare JSON array of templates. Results stay null if parsing fails.
     */
    public static PMSearchPassTemplateResponse fromResultArrayJson(String jsonString){
        PMSearchPassTemplateResponse response = new PMSearchPassTemplateResponse();
        try{
            response.mResults = getGson().fromJson(jsonString, PMSearchPassTemplate[].class);
        }
        catch (JsonSyntaxException e) {
        }
        return response;
    }
}
