package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging in Google Play Services (no registry serves it). A
 * registration id is made from the app's package and the senders, so it stays the same for them.
 * A push is an intent to the app's GCM service with the message's extras; its type is the
 * "message_type" extra, "gcm" (a message) when there is none.
 */
public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String senders = TextUtils.join(",", senderIds);
        if (senders.isEmpty()) throw new IOException("INVALID_SENDER");
        return senders + ":" + UUID.nameUUIDFromBytes((context.getPackageName() + "/" + senders).getBytes("UTF-8"));
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
