package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.AdditionalDetails;
import com.selbetia.passconnect.api.domainobjects.PMPass;

/**
 * Container class for pass details result data.
 * See {@link PMPass} for details of data fields.
 */
public final class PMPassDetails extends BaseResponse {

    private PMPass mPass;
    public PMPass getPass(){ return mPass; }
    
    private AdditionalDetails mAdditionalDetails;

    public AdditionalDetails getAdditionalDetails(){ return mAdditionalDetails; }

    /**
     * Construct from JSON
     *
     * @param jsonString
     * @return the parsed details, or an empty object if parsing failed
     */
    public static PMPassDetails fromJson(String jsonString){
        // Malformed, empty or null JSON yields an empty instance whose getPass and
        // getAdditionalDetails return null. Callers never receive a null PMPassDetails, and syntax
        // errors are not logged.
        PMPassDetails response = null;
        try {
            response = getGson().fromJson(jsonString, PMPassDetails.class);
        } catch (JsonSyntaxException e) {}

        if(response == null){
            response = new PMPassDetails();
        }
        return response;
    }

}
