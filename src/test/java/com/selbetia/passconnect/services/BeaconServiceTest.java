package com.selbetia.passconnect.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.radiusnetworks.ibeacon.IBeaconManager;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconServiceTest {

    @Test
    public void aRegisteredStoreChecksInWhenItsBeaconComesIntoRange() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.initConsumerApi(app);
        TestServer.logInNewConsumer();
        BeaconService.registerProfileBeacon(app, "1001", "Pearl Pizza");
        BeaconService.registerProfileBeacon(app, "1002", "East Bank Bikes");
        BeaconService.unregisterBeacon(app, "1002");
        Robolectric.buildService(BeaconService.class).create();

        IBeaconManager beacons = IBeaconManager.getInstanceForApplication(app);
        beacons.beaconInRange("1002", 1, 1);
        beacons.beaconInRange("1001", 1, 1);
        // Both check-ins, if both were made, would have answered well within these two seconds.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertTrue(String.valueOf(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Pearl Pizza"));
    }
}
