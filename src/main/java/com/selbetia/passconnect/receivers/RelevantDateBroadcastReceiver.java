package com.selbetia.passconnect.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.utils.NotificationHelper;

/**
 * Target of the alarms that MainApplication.registerPass sets for a pass's relevant date and two
 * hours before it: reminds of the pass with a notification that tells the date and time.
 */
public class RelevantDateBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_PREFIX = "com.selbetia.passconnect.RELEVANT_DATE.";

    @Override
    public void onReceive(Context context, Intent intent) {
        Pass pass = Pass.findPass(context, intent.getStringExtra("pass_serialnumber"), intent.getStringExtra("pass_type_identifier"));
        if (pass != null) {
            String when = DateUtils.formatDateTime(context, intent.getLongExtra("pass_relevance_time", 0),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            NotificationHelper.showPassNotification(context, 0, pass, null, pass.getName(), pass.getName(), when);
        }
    }
}
