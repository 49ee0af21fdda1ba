/*
 * Keeps phone notifications and Wearable data items in step in both directions. A start intent
 * with the dismiss action deletes the data items at the given uri through a Google API client
 * built in onCreate, connecting it on demand and disconnecting once the delete reports back. In
 * the other direction, onDataChanged watches for deleted data items whose path has the form
 * /notification/{id}/{tag} and cancels the local notification posted with that tag and id.
 */
package com.selbetia.passconnect.common.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Service that listens for {@link WearableListenerService#onDataChanged} events
 */
@SuppressWarnings("WeakerAccess")
public class WearableDeleteListenerService extends WearableListenerService
{
    // Attributes //////////////////////////////////////////////////////////////////////////////////

    GoogleApiClient apiClient;

    // Overridden Methods //////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The client is only built here; it is connected for each dismiss request in
        // onStartCommand.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If request to dismiss the notification
        if (intent != null && "com.selbetia.passconnect.wear.DISMISS".equals(intent.getAction()))
        {
            final Uri uri = intent.getParcelableExtra("uri");
            apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnected(Bundle connectionHint)
                {
                    // Issued inside onConnected because the Data API call needs a connected
                    // client.
                    Wearable.DataApi.deleteDataItems(apiClient, uri)
                        .setResultCallback(new ResultCallback<DataApi.DeleteDataItemsResult>()
                        {
                            @Override
                            public void onResult(DataApi.DeleteDataItemsResult result)
                            {
                                // Disconnecting here, after the result arrives, keeps the
                                // connection open just long enough for the delete to finish.
                                apiClient.disconnect();
                            }
                        });
                    // Unregistering this callback stops a later connect from repeating this delete
                    // for an earlier uri.
                    apiClient.unregisterConnectionCallbacks(this);
                }

                @Override
                public void onConnectionSuspended(int cause)
                {
                }
            });

            apiClient.connect();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only a path of at least three segments with a numeric second one can be a notification path,
     * "/notification/{id}/{tag}".
     */
    protected static boolean canBeNotificationPath(List<String> pathSegments)
    {
        // Limiting the id to nine digits keeps Integer.valueOf below its overflow point, since
        // 999999999 is less than 2147483647.
        return pathSegments.size() >= 3 && pathSegments.get(1).matches("\\d{1,9}");
    }

    /**
     * Callback after any data events occur. In this case we are only listening for
     * {@link com.google.android.gms.wearable.DataEvent#TYPE_DELETED}
     * @param dataEvents The data events to synchronize
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        for (Iterator<DataEvent> iterator = dataEvents.iterator(); iterator.hasNext();)
        {
            DataEvent dataEvent = iterator.next();

            // Delete any notifications that were deleted on the Wear
            if (dataEvent.getType() == DataEvent.TYPE_DELETED)
            {
                Uri uri = dataEvent.getDataItem().getUri();
                List<String> pathSegments = uri.getPathSegments();
                // Any other path is skipped before these reads.
                if (!canBeNotificationPath(pathSegments)) continue;
                final int id = Integer.valueOf(pathSegments.get(1));
                final String tag = pathSegments.get(2);

                // Rebuilding the path and comparing it rejects any other first segment, extra
                // segments and ids with leading zeros. For /notification/42/promo the rebuilt
                // string matches and notification 42 with tag promo is cancelled. By contrast,
                // /notification/042/promo rebuilds as /notification/42/promo and is ignored.
                if (String.format(Locale.US, "/notification/%d/%s", id, tag).equals(uri.getPath()))
                {
                    final NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.cancel(tag, id);
                }
            }
        }
    }
}
