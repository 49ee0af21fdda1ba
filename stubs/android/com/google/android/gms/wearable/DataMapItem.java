package com.google.android.gms.wearable;

/**
 * Stand-in for the Wearable API of Google Play Services (no registry serves it): reads a data
 * item's DataMap.
 */
public final class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item.dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
