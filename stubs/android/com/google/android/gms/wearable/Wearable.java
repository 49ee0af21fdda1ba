package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for the Wearable API of Google Play Services (no registry serves it): the data layer
 * shared with paired wearables, here kept in this process's memory.
 */
public final class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataLayer();
}
