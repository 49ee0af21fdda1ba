package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Wearable API of Google Play Services (no registry serves it): keeps the data
 * items in memory, by path, and hands each change, on the main looper, to the
 * WearableListenerServices that are running, which asked for changes when they were created.
 */
final class DataLayer implements DataApi {
    static final List<WearableListenerService> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, DataItem> items = new ConcurrentHashMap<>();

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(new Uri.Builder().scheme("wear").authority("local").path(request.path).build(), request.dataMap);
        items.put(request.path, item);
        dispatch(new DataEvent(DataEvent.TYPE_CHANGED, item));
        return new PendingResult<DataItemResult>(new DataItemResult() {
        });
    }

    /** Deletes the item at the uri's path, whatever node the uri names. */
    @Override
    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        DataItem item = items.remove(uri.getPath());
        if (item != null) dispatch(new DataEvent(DataEvent.TYPE_DELETED, item));
        return new PendingResult<DeleteDataItemsResult>(new DeleteDataItemsResult() {
        });
    }

    /** As Play Services does, tells the listeners later, not within the call that made the change. */
    private void dispatch(final DataEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WearableListenerService listener : listeners) listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
            }
        });
    }
}
