package com.selbetia.passconnect.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.ui.LoginVerifyActivity;
import com.selbetia.passconnect.ui.WalletListActivity;
import com.selbetia.toolkit.utils.iM3IntentHelper;

/**
 * Links to passes: the wallet site's download and create URLs (the site is the
 * passconnect.wallet.url setting), the app's own passmarket:// pass URI, and the screens that
 * open them.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    public static String getWalletUrl() {
        return System.getProperty("passconnect.wallet.url", "https://www.walletshop.example");
    }

    /** The site's download URL of an issued pass. */
    public static String getPassUrl(String passId) {
        return getWalletUrl() + "/download/" + Uri.encode(passId);
    }

    /** The site's URL that makes a pass from the template, or gives the pass with passId if it has one. */
    public static String getPassTemplateUrl(String templateId, String passId) {
        return getWalletUrl() + "/create/" + Uri.encode(templateId) + (TextUtils.isEmpty(passId) ? "" : "?passId=" + Uri.encode(passId));
    }

    /** The URI that opens the pass in the wallet. */
    public static String getPassUri(String passId) {
        return "passmarket://pass?passId=" + Uri.encode(passId);
    }

    /** A download URL on the site, for the consumer a link names, if it names one. */
    public static Uri getDownloadUri(Context context, Uri uri, String consumerId) {
        return TextUtils.isEmpty(consumerId) ? uri : uri.buildUpon().appendQueryParameter("consumerId", consumerId).build();
    }

    /** Opens the pass's download link in the wallet app the user picks. */
    public static void sharePass(Context context, PMConsumerPass pass) {
        context.startActivity(iM3IntentHelper.getBrowserIntent(getPassUrl(pass.getPassId())));
    }

    /** Downloads and installs the pass at the URL in the wallet. */
    public static void downloadPass(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, WalletListActivity.class));
    }

    /** Starts verifying the phone number; the password chosen comes back to the activity. */
    public static void startVerification(Activity activity, String phoneNumber) {
        activity.startActivityForResult(new Intent(activity, LoginVerifyActivity.class).putExtra("phone_number", phoneNumber), 1);
    }
}
