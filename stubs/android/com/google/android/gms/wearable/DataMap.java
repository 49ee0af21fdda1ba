package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Wearable API of Google Play Services (no registry serves it): the named values
 * of a data item.
 */
public final class DataMap {
    private final Map<String, String> strings = new HashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getString(String key) {
        return strings.get(key);
    }
}
