/*
 * Processes a push message handed over by GcmBroadcastReceiver. For a regular message, the wallet
 * build refreshes the referenced pass. If no pass was refreshed, the message is shown as a
 * notification instead. When the user is signed in, passes and messages are also reloaded into the
 * application singleton, using the agency id of the current server. The wakeful intent is
 * completed at the end of every call.
 */
package com.selbetia.passconnect.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetMessagesCallback;
import com.selbetia.passconnect.api.callbacks.GetPassesCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.receivers.GcmBroadcastReceiver;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.toolkit.utils.iM3Logger;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without extras carry no payload and go straight to completion.
        if ((intent != null) && (intent.getExtras() != null) && !intent.getExtras().isEmpty()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            // Only regular messages are processed; other message types fall through to completion.
            if ("gcm".equals(messageType)) {
                String passId = intent.getStringExtra("passId");
                String messageId = intent.getStringExtra("messageId");

                String agencyId;
                if (PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION) {
                    agencyId = getString(R.string.agency_id_production);
                } else {
                    agencyId = getString(R.string.agency_id_stage);
                }

                boolean refreshPass = false;
                // Passes are looked up only in the wallet app type, and only when the payload
                // names a pass.
                if ((BuildConfig.APP_TYPE == AppType.WALLET) && !TextUtils.isEmpty(passId)) {
                    Pass pass = Pass.findPass(this, passId);
                    if (pass != null) {
                        pass.refresh(true, 5);
                        refreshPass = true;
                    } else {
                        iM3Logger.info("Pass not found: " + passId);
                    }
                }

                // the message notification is only shown when no pass was refreshed
                if (!refreshPass) {
                    String message = intent.getStringExtra("message");
                    if (!TextUtils.isEmpty(message) && (messageId != null)) {
                        // The messageId extra is read as a base-10 string and becomes the integer
                        // id passed to the notification helper.
                        NotificationHelper.showMessageNotification(this, Integer.valueOf(messageId, 10), message);
                    }
                }

                // Both fetches run asynchronously and independently. Each callback stores its
                // result only when non-null, so the previous list is kept when a fetch returns
                // nothing.
                if (PassMarketConsumerAPI.isAuthenticated()) {
                    PassMarketConsumerAPI.getPasses(agencyId, new GetPassesCallback() {
                        @Override
                        public void onCompleted(PMConsumerPass[] consumerPasses, HttpStatusCode statusCode) {
                            if (consumerPasses != null) {
                                MainApplication.getInstance().setConsumerPasses(consumerPasses);
                            }
                        }
                    });

                    PassMarketConsumerAPI.getMessages(agencyId, new GetMessagesCallback() {
                        @Override
                        public void onCompleted(PMConsumerMessage[] newMessages, HttpStatusCode statusCode) {
                            if (newMessages != null) {
                                MainApplication.getInstance().setMessages(newMessages);
                            }
                        }
                    });
                }
            }
        }
        // Runs on every path, including null intents and ignored message types, so each wakeful
        // start from GcmBroadcastReceiver is matched by this completion.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
