package com.google.android.gms.wearable;

/**
 * Stand-in for the Wearable API of Google Play Services (no registry serves it): a data item that
 * was written or deleted.
 */
public final class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final DataItem item;

    DataEvent(int type, DataItem item) {
        this.type = type;
        this.item = item;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return item;
    }
}
