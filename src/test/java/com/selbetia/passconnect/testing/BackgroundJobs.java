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
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.ui.WalletListActivity;
import com.selbetia.passconnect.ui.WalletPassActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the system does for the app's background parts: runs its tasks and the services it starts,
 * shows its notifications, and waits for them.
 */
public final class BackgroundJobs {
    /** The app's AsyncTasks not done yet. */
    private static final AtomicInteger sTasks = new AtomicInteger();

    private BackgroundJobs() {
    }

    /**
     * Runs the app's AsyncTasks one at a time, as a device does, and counts those not done yet.
     * Robolectric drops this after each test: TestServer.startApp sets it again.
     */
    public static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            sTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    sTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * Lets the app work: waits for its AsyncTasks, then runs the main looper for 100 ms of its
     * time. Returns whether the app is then at rest, with no task left to run.
     */
    public static boolean work() {
        waitFor(() -> sTasks.get() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return sTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Runs the main looper until the condition holds, for twenty seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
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
