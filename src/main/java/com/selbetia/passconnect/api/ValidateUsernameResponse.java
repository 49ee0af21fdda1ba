package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;

final class ValidateUsernameResponse extends BaseResponse {
	private boolean mValid;
	private boolean mVerified;
	
	public boolean getValid(){ return mValid; }
	public boolean getVerified(){ return mVerified; }
	
    /**
     * Construct from JSON
     * 
     * @param jsonString
     * @return the parsed response, or an empty response if parsing failed
     */
    public static ValidateUsernameResponse fromJson(String jsonString){
        // Malformed, empty or null JSON yields an empty response, so getValid and getVerified both
        // read false. Syntax errors are not logged.
        ValidateUsernameResponse response = null;
        try {
            response = getGson().fromJson(jsonString, ValidateUsernameResponse.class);
        } catch (JsonSyntaxException e) {}
        
        if(response == null){
            response = new ValidateUsernameResponse();
        }
        return response;
    }
}
