package com.selbetia.passconnect.domainobjects;

import org.json.JSONObject;

/**
 * One entry of a pass's "beacons": the beacon near which the pass is relevant. Major and minor are
 * null when the pass leaves them out, so that any value matches.
 */
public class PassBeacon {
    private final String uuid;
    private final Integer major;
    private final Integer minor;
    private final String message;

    public PassBeacon(JSONObject data) {
        uuid = data.optString("proximityUUID");
        major = data.has("major") ? data.optInt("major") : null;
        minor = data.has("minor") ? data.optInt("minor") : null;
        message = data.optString("relevantText", null);
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getMessage() {
        return message;
    }
}
