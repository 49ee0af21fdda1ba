package com.google.android.gms.wearable;

/**
 * Stand-in for the Wearable API of Google Play Services (no registry serves it): a data item to
 * write with DataApi.putDataItem.
 */
public final class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
