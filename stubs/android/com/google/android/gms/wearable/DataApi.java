package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for the Wearable API of Google Play Services (no registry serves it): writes and
 * deletes data items.
 */
public interface DataApi {
    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri);

    interface DataItemResult extends Result {
    }

    interface DeleteDataItemsResult extends Result {
    }
}
