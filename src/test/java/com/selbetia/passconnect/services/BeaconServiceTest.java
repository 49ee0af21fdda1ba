/*
 * Tests automatic check-in at stores whose beacons come into range. startScanningWithPassesOf
 * signs in with passes of the given templates, reports Bluetooth LE, installs a coupon and opens
 * the wallet, then runs the services started by that. enter clears all notifications before moving
 * a beacon into range, so checkedIn and noCheckIn see only what that visit caused, and leave moves
 * the beacon out again. Check-ins are limited by a per-store timestamp in shared preferences, and
 * can be turned off per store and overall from the profile's check-in settings.
 */
package com.selbetia.passconnect.services;

import static com.selbetia.passconnect.testing.BackgroundJobs.installPass;
import static com.selbetia.passconnect.testing.BackgroundJobs.notifications;
import static com.selbetia.passconnect.testing.BackgroundJobs.runStartedServices;
import static com.selbetia.passconnect.testing.BackgroundJobs.waitFor;
import static com.selbetia.passconnect.testing.BackgroundJobs.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.radiusnetworks.ibeacon.IBeaconManager;
import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.testing.TestServer;
import com.selbetia.passconnect.ui.ProfileEditActivity;
import com.selbetia.passconnect.ui.WalletListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BeaconServiceTest {

    /**
     * A signed-in consumer with passes of these templates adds a coupon to the wallet, whose
     * opening starts the scanning of the stores' beacons.
     */
    private static MainApplication startScanningWithPassesOf(String... templateIds) throws ClassNotFoundException {
        TestServer.signIn(templateIds);
        MainApplication app = MainApplication.getInstance();
        // The shadow package manager reports the Bluetooth LE feature so the app's feature check
        // finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        installPass(app, "2002");
        AppStart.follow(new Intent(app, WalletListActivity.class));
        // Opening the wallet only queues services; they run here.
        runStartedServices(app);
        return app;
    }

    /** Moves a store's beacon into range, with no notification showing. */
    private static void enter(Context context, String storeId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The store id is given as the beacon's first identifier, followed by 1 and 1, the same
        // values leave uses, so the two calls name one beacon.
        IBeaconManager.getInstanceForApplication(context).beaconInRange(storeId, 1, 1);
    }

    /** The text of the check-in notification, once it shows. */
    private static String checkedIn(Context context) {
        // Runs the looper for up to twenty seconds until a notification shows, then reads the
        // first one's text.
        waitFor(() -> !notifications(context).isEmpty());
        return notifications(context).get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    /** Whether no check-in shows once the app has done its work. */
    private static boolean noCheckIn(Context context) {
        // work first lets queued tasks and the looper run, so the empty check is not made before
        // the app could post anything.
        work();
        return notifications(context).isEmpty();
    }

    private static void leave(Context context, String storeId) {
        IBeaconManager.getInstanceForApplication(context).beaconOutOfRange(storeId, 1, 1);
    }

    @Test
    public void theStoreOfAPassChecksInWhenItsBeaconIsNearAtMostEveryTwoHours() throws Exception {
        MainApplication app = startScanningWithPassesOf("2001");
        enter(app, "1001");
        assertEquals("You checked in at Rose City Coffee.", checkedIn(app));
        leave(app, "1001");
        enter(app, "1001");
        // A second entry right after a check-in shows nothing, so the limit holds across leaving
        // and re-entering.
        assertTrue(noCheckIn(app));
        leave(app, "1001");

        // 2 * 3600 * 1000 is 7,200,000 ms; the preference key is last_check_in_timestamp followed
        // by the store id.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000;
        // The last check-in is set one minute short of two hours ago, so another is still refused.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_check_in_timestamp1001", twoHoursAgo + 60000).apply();
        enter(app, "1001");
        assertTrue(noCheckIn(app));
        leave(app, "1001");
        // Exactly two hours ago is enough: the next entry checks in again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_check_in_timestamp1001", twoHoursAgo).apply();
        enter(app, "1001");
        assertEquals("You checked in at Rose City Coffee.", checkedIn(app));
        leave(app, "1001");
    }

    @Test
    public void checkInSettingsTurnAutomaticCheckInOffPerStoreAndOverall() throws Exception {
        MainApplication app = startScanningWithPassesOf("2006", "2008");
        Activity profile = AppStart.follow(new Intent(app, ProfileEditActivity.class));
        profile.findViewById(R.id.text_check_in_settings).performClick();
        Activity settings = AppStart.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.edit_profile_check_in_settings), settings.getTitle().toString());

        ListView stores = (ListView) settings.findViewById(R.id.list);
        // One row for each of the two stores of the passes.
        assertEquals(2, stores.getChildCount());
        for (int i = 0; i < stores.getChildCount(); i++) {
            View row = stores.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_label)).getText().toString().equals("Hawthorne Books")) {
                row.findViewById(R.id.switch_enable_auto_check_in).performClick();
                // Its row, scrolled onto the other store, changes neither.
                stores.getAdapter().getView(1 - i, row, stores);
            }
        }
        enter(app, "1003");
        // Store 1003 was switched off above, so its beacon gives no check-in.
        assertTrue(noCheckIn(app));

        // The settings screen's own switch turns automatic check-in off for all stores.
        settings.findViewById(R.id.switch_enable_auto_check_in).performClick();
        enter(app, "1004");
        assertTrue(noCheckIn(app));
        // Turned on again, it checks in at the store that is still on, whose beacon is near.
        settings.findViewById(R.id.switch_enable_auto_check_in).performClick();
        // Both beacons are still in range; turning the overall switch back on checks in at once,
        // at the enabled store only, without a new entry.
        assertEquals("You checked in at Eastbank Bikes.", checkedIn(app));
        leave(app, "1003");
        leave(app, "1004");
    }
}
