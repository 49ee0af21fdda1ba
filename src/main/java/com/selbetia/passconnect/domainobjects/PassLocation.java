package com.selbetia.passconnect.domainobjects;

import org.json.JSONObject;

/**
 * One entry of a pass's "locations": where the pass is relevant, and the text shown there.
 */
public class PassLocation {
    private final double latitude;
    private final double longitude;
    private final String text;

    public PassLocation(JSONObject data) {
        latitude = data.optDouble("latitude");
        longitude = data.optDouble("longitude");
        text = data.optString("relevantText", null);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getText() {
        return text;
    }
}
