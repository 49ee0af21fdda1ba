package com.selbetia.passconnect.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.ui.WalletListActivity;
import com.selbetia.passconnect.ui.WalletPassActivity;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What the system does for the app's background parts: runs the services it starts, shows its notifications. */
public final class BackgroundJobs {

    private BackgroundJobs() {
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("Timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs each service that the app has started, as Android does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runStartedServices(Application app) throws ClassNotFoundException {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            Class service = Class.forName(app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
    }

    public static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Adds a new pass of the template to the wallet through its link, as a browser hands it on. */
    public static Pass installPass(Application app, String templateId) {
        // The wallet was opened before: a first one also looks for a pass link in the browser's history.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_launch", false).apply();
        Uri link = Uri.parse(System.getProperty("passconnect.wallet.url") + "/create/" + templateId);
        Activity shown = AppStart.follow(new Intent(Intent.ACTION_VIEW, link, app, WalletListActivity.class));
        assertTrue(shown instanceof WalletPassActivity);
        return Pass.getInstalledPass(app, shown.getIntent().getStringExtra("pass_serialnumber"), shown.getIntent().getStringExtra("pass_type_identifier"));
    }
}
