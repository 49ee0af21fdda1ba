package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMAccount;

/**
 * Container class for account search result data.
 * See {@link PMAccount} for details of the result fields.
 */
public final class PMSearchAccountResponse extends BaseResponse {

    /** The result page ID */
    private int mPage;
    public int getPage(){ return mPage; }
    
    /** The total count of hits */
    private int mTotalResultCount;
    public int getTotalResultCount(){ return mTotalResultCount; }
    
    /** search Bounding box top left latitude */
    private double mTopLeftLatitude;
    public double getTopLeftLatitude(){ return mTopLeftLatitude; }
    
    /** search Bounding box top left longitude */
    private double mTopLeftLongitude;
    public double getTopLeftLongitude(){ return mTopLeftLongitude; }
    
    /** search Bounding box bottom right latitude */
    private double mBottomRightLatitude;
    public double getBottomRightLatitude(){ return mBottomRightLatitude; }
    
    /** search Bounding box bottom right longitude */
    private double mBottomRightLongitude;
    public double getBottomRightLongitude(){ return mBottomRightLongitude; }
    
    /** The search result array */
    private PMAccount[] mResults;
    public PMAccount[] getResults(){ return mResults; }
    
    private boolean mIsExpandedSearch;
    public boolean isExpandedSearch(){ return mIsExpandedSearch; }
    
    /**
     * Parses the object form carrying paging, bounding box and results. Malformed or null JSON
     * yields an empty response with zero counts, zero coordinates and null results.
     */
    public static PMSearchAccountResponse fromJson(String jsonString){
        PMSearchAccountResponse response = null;
        try {
            response = getGson().fromJson(jsonString, PMSearchAccountResponse.class);
        } catch (JsonSyntaxException e) {}
        
        if(response == null){
            response = new PMSearchAccountResponse();
        }
        return response;
    }
    
    /**
     * Parses a bare JSON array of accounts. Page, counts and bounds stay 0 and isExpandedSearch
     * stays false. Results stay null if parsing fails.
     */
    public static PMSearchAccountResponse fromResultArrayJson(String jsonString){
        PMSearchAccountResponse response = new PMSearchAccountResponse(); 
        try{
            response.mResults = getGson().fromJson(jsonString, PMAccount[].class);
        }
        catch (JsonSyntaxException e) {
        }
        return response;
    }
}
