package com.selbetia.passconnect.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.selbetia.passconnect.services.GcmIntentService;

/**
 * Receives GCM pushes and hands each to GcmIntentService, holding a wake lock until the service
 * releases it with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
    }
}
