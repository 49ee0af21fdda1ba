package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for the Wearable API of Google Play Services (no registry serves it): a data item, a
 * DataMap at a wear:// uri.
 */
public final class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
