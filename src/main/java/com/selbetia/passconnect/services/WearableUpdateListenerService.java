package com.selbetia.passconnect.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.common.services.WearableDeleteListenerService;
import com.selbetia.passconnect.ui.BarcodeActivity;

import java.util.List;
import java.util.Locale;

/**
 * Extend of the Delete Listener that will look for a particular PUT call and present that
 * information to the user.
 */
public class WearableUpdateListenerService extends WearableDeleteListenerService
{
    /**
     * Handles changed items on notification paths first, then always hands the whole buffer to the
     * parent service.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {

        // Iterate through all of the events.
        for (DataEvent dataEvent : dataEvents) {

            // Only focus on updated items.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataMap dataMap = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
                Uri dataItemUri = dataEvent.getDataItem().getUri();
                List<String> segments = dataItemUri.getPathSegments();
                // Any other path is skipped before these reads.
                if (!canBeNotificationPath(segments)) continue;
                int id = Integer.valueOf(segments.get(1));
                String tag = segments.get(2);

                // Check that the path is a notification path.
                if (String.format(Locale.US, "/notification/%d/%s", id, tag).equals(dataItemUri.getPath())) {

                    // Read the text and barcode from the update.
                    String title = dataMap.getString("title");
                    String text = dataMap.getString("message");
                    String barcode = dataMap.getString("barcode");

                    // Build the notification.
                    Notification.Builder builder = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                            .setContentTitle(title)
                            .setContentText(text);

                    // Build the single-color background for the wearable.
                    Bitmap background = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                    // A 1x1 bitmap filled with the brand color serves as a single-color wearable
                    // background.
                    background.eraseColor(getResources().getColor(R.color.brand));

                    // Setup the intent.
                    Intent intent = new Intent(this, BarcodeActivity.class);
                    intent.putExtra("barcode", barcode);
                    // The time-based request code makes each display PendingIntent distinct.
                    // Extras don't count toward PendingIntent matching, so a shared code with
                    // flags 0 would return an older intent carrying an earlier barcode.
                    Notification.Builder barcodeBuilder = new Notification.Builder(this)
                            .extend(new Notification.WearableExtender()
                                    .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN)
                                    .setDisplayIntent(PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0)));

                    // Build the notification and extend it to include the barcode page.
                    builder.extend(new Notification.WearableExtender()
                            .setBackground(background)
                            .addPage(barcodeBuilder.build()));

                    // Setup the dismiss for the notification on wear.
                    Intent dismissIntent = new Intent("com.selbetia.passconnect.wear.DISMISS").setPackage(getPackageName());
                    // Carries this item's URI so the dismiss intent refers to the data item behind
                    // the notification.
                    dismissIntent.putExtra("uri", dataEvent.getDataItem().getUri());
                    // A request code for each item's URI gives each notification its own dismiss
                    // PendingIntent; FLAG_UPDATE_CURRENT only refreshes that of the same item.
                    PendingIntent dismissPendingIntent = PendingIntent.getService(this, dataItemUri.hashCode(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setDeleteIntent(dismissPendingIntent);

                    // Display the notification.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Tag and id together key the notification, so a later change on the same path
                    // replaces it.
                    notificationManager.notify(tag, id, builder.build());
                }
            }
        }

        // Pass the handling to its inherited class.
        super.onDataChanged(dataEvents);
    }
}
