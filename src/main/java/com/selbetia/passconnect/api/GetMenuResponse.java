package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMMenu;

/**
 * Deserialises a menu response with Gson and falls back to an empty instance, so callers never
 * receive null; syntax errors are dropped without logging.
 */
final class GetMenuResponse extends BaseResponse {
    private boolean mRequiresAttribution;
    private String mAttributionImageUrl;
    private PMMenu[] mMenus;

    public boolean requiresAttribution() {
        return mRequiresAttribution;
    }

    public String getAttributionImageUrl() {
        return mAttributionImageUrl;
    }

    public PMMenu[] getMenus() {
        return mMenus;
    }

    public static GetMenuResponse fromJson(String jsonString){
        GetMenuResponse response = null;
        try {
            response = getGson().fromJson(jsonString, GetMenuResponse.class);
        } catch (JsonSyntaxException e) {
        }

        // Both a caught JsonSyntaxException and a null parse result end here, giving menus null
        // and the attribution flag false.
        if(response == null){
            response = new GetMenuResponse();
        }

        return response;
    }
}
