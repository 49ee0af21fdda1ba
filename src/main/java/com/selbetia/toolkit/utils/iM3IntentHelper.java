package com.selbetia.toolkit.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents that hand a task to another app: e-mail, dialler, browser and sharing.
 */
public final class iM3IntentHelper {
    public static Intent getEmailIntent(String address, String subject, String body) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
    }

    public static Intent getDialIntent(String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
    }

    public static Intent getBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Lets the user choose the app that shares the text. */
    public static Intent createShareIntent(String text, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        return Intent.createChooser(intent, chooserTitle);
    }
}
