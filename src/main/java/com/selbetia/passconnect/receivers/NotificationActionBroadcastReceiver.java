/*
 * Handles the mark-read and delete actions of a message notification. It reads the message id,
 * dismisses that notification and calls the matching server API. Once the call completes, it
 * reloads the message list into the application before ending the broadcast. goAsync keeps the
 * broadcast alive across these callbacks, so every path that obtains the PendingResult ends with
 * result.finish().
 */
package com.selbetia.passconnect.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.DeleteMessageCallback;
import com.selbetia.passconnect.api.callbacks.GetMessagesCallback;
import com.selbetia.passconnect.api.callbacks.ReadMessageCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.utils.NotificationHelper;

public class NotificationActionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            final int messageId;

            // -1 marks a missing extra. Such intents are dropped before goAsync is called, so no
            // finish is owed for them.
            messageId = intent.getIntExtra("message_id", -1);
            if (messageId != -1) {
                NotificationHelper.cancelMessageNotification(context, messageId);

                final PendingResult result = goAsync();

                if ("com.selbetia.passconnect.MESSAGE_MARK_READ".equals(intent.getAction())) {
                    PassMarketConsumerAPI.readMessage(messageId, new ReadMessageCallback() {
                        @Override
                        public void onCompleted(boolean success, HttpStatusCode statusCode) {
                            // The list is refreshed whatever success reports, so local messages
                            // follow the server either way.
                            refreshMessages(context, result);
                        }
                    });
                } else if ("com.selbetia.passconnect.MESSAGE_DELETE".equals(intent.getAction())) {
                    PassMarketConsumerAPI.deleteMessage(messageId, new DeleteMessageCallback() {
                        @Override
                        public void onCompleted(boolean success, HttpStatusCode statusCode) {
                            refreshMessages(context, result);
                        }
                    });
                } else {
                    // Unknown action: there is nothing to send, so the broadcast ends at once.
                    result.finish();
                }
            }
        }
    }

    /**
     * Picks the production or stage agency id to match the current server. The callback stores the
     * fetched messages only when they are non-null, and always finishes the pending result.
     */
    final void refreshMessages(final Context context, final PendingResult result) {
        String agency = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ?
                context.getString(R.string.agency_id_production) : context.getString(R.string.agency_id_stage);
        PassMarketConsumerAPI.getMessages(agency, new GetMessagesCallback() {
            @Override
            public void onCompleted(PMConsumerMessage[] newMessages, HttpStatusCode statusCode) {
                if (newMessages != null) {
                    MainApplication.getInstance().setMessages(newMessages);
                }
                result.finish();
            }
        });
    }
}
