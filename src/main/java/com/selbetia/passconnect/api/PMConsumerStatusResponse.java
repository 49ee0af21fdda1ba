/*
 * Holds the consumer status result: pass details, reward passes, transactions and the consumer,
 * all set by Gson through reflection from JSON. Nothing else assigns the fields, so any getter
 * returns null when its key was absent or parsing failed.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMPassTransaction;

/**
 * Container class for consumer status result data.
 */
public final class PMConsumerStatusResponse extends BaseResponse {

    private PMPassDetails mPassDetails;
    public PMPassDetails getPassDetails(){ return mPassDetails; }

    private PMPassDetails[] mRewardPasses;
    public PMPassDetails[] getRewardPasses(){ return mRewardPasses; }

    private PMPassTransaction[] mTransactions;
    public PMPassTransaction[] getTransactions(){ return mTransactions; }

    private PMConsumer mConsumer;
    public PMConsumer getConsumer(){ return mConsumer; }

    /**
     * Construct from JSON
     *
     * @param jsonString
     * @return the parsed response, or an empty response if parsing failed
     */
    public static PMConsumerStatusResponse fromJson(String jsonString){
        // Starting from null lets one check cover both a thrown JsonSyntaxException and a null
        // parse result, so the caller always gets an instance.
        PMConsumerStatusResponse response = null;
        try {
            response = getGson().fromJson(jsonString, PMConsumerStatusResponse.class);
        } catch (JsonSyntaxException e) {}

        if(response == null){
            response = new PMConsumerStatusResponse();
        }

        return response;
    }
}
