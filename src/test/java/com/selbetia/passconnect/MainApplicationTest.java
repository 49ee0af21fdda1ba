/*
 * Tests the application object against the replacement server. One test covers push registration,
 * whose retry delay doubles on each failure, and device unregistering on log-out. The other covers
 * the request ids of geofences built from registered passes. Each test starts the app with
 * TestServer.startApp, drives the paused main looper by hand, and uses waitFor to let background
 * work reach a state before reading the looper.
 */
package com.selbetia.passconnect;

import static com.selbetia.passconnect.testing.BackgroundJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainApplicationTest {

    /** The delay until the next task on the main looper, once the app has scheduled one. */
    private static long nextTaskDelay() {
        // Waits until a task is scheduled later than now, so the difference returned next is a
        // real delay and not zero or negative for a task already due.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void aFailedPushRegistrationIsRetriedWithADoublingDelay() {
        MainApplication app = TestServer.startApp();
        ReplacementServer server = TestServer.start();
        // The app registers with push when it starts, before anyone is signed in.
        waitFor(() -> app.getGcmRegistrationId() != null);
        // Keeps the devices URL so it can be restored afterwards, then points it at an unreachable
        // port so every registration attempt fails to connect.
        String devices = System.getProperty("passconnect.devices.url");
        System.setProperty("passconnect.devices.url", "http://127.0.0.1:1/");
        try {
            String consumer = TestServer.logInNewConsumer().getConsumerId();
            app.registerGcm();
            // The first failed registration schedules its retry 5000 ms out. Idling that long runs
            // the retry, which fails again and schedules the next one at 10000 ms.
            assertEquals(5000, nextTaskDelay());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            assertEquals(10000, nextTaskDelay());
            // Restoring the URL before the second retry lets that retry reach the server, which
            // then maps the device to the signed-in consumer. By then the stored delay has doubled
            // again, to 20000 ms.
            System.setProperty("passconnect.devices.url", devices);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
            String device = PassMarketConsumerAPI.getDeviceId().toString();
            waitFor(() -> consumer.equals(server.pushDeviceConsumer(device)));
            assertEquals(20000, app.retryDelayMs);

            // Logging out unregisters the device, though the unregistering runs after the session is cleared.
            List<Runnable> held = new ArrayList<>();
            // Holding the async task runnables lets logOut clear the session first. Running them
            // afterwards shows that unregistering still removes the device's consumer.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            app.logOut();
            held.forEach(Runnable::run);
            assertNull(server.pushDeviceConsumer(device));
        } finally {
            System.setProperty("passconnect.devices.url", devices);
        }
    }

    /** A pass of this type and serial number that is relevant at one place. */
    private static Pass pass(MainApplication app, String type, String serialNumber) throws IOException {
        // Builds a minimal pass archive in memory: a zip holding only pass.json, with the type,
        // the serial number and one location, which Pass.fromStream then reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pass.json"));
            zip.write(("{\"passTypeIdentifier\":\"" + type + "\",\"serialNumber\":\"" + serialNumber
                    + "\",\"locations\":[{\"latitude\":45.5,\"longitude\":-122.6}]}").getBytes(StandardCharsets.UTF_8));
        }
        return Pass.fromStream(app, new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void aGeofenceIdKeepsToOneHundredCharactersByCuttingTheTypeThenTheSerialNumber() throws Exception {
        MainApplication app = TestServer.startApp();
        app.startBeaconScanning();
        // The long type is 17 + 50 = 67 characters. Each id ends in ";45.5,-122.6", which is 12
        // characters.
        String longType = "pass.com.example." + "t".repeat(50);
        app.registerPass(pass(app, "pass.a", "1"));
        app.registerPass(pass(app, longType, "s".repeat(30)));
        app.registerPass(pass(app, longType, "n".repeat(80) + "0123456789"));

        // A location at the point all three passes share triggers their geofences, and the event
        // arrives as the next service the app starts.
        Location there = new Location("fused");
        there.setLatitude(45.5);
        there.setLongitude(-122.6);
        LocationServices.GeofencingApi.reportLocation(app, there);
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : GeofencingEvent.fromIntent(shadowOf(app).getNextStartedService()).getTriggeringGeofences()) {
            ids.add(geofence.getRequestId());
        }
        // A short id is kept whole: type, serial number and "latitude,longitude", joined by
        // semicolons.
        assertTrue(ids.contains("pass.a;1;45.5,-122.6"));
        // 67 + 1 + 30 + 12 = 110, so the type is cut from its front to its last 57 characters: 57
        // + 1 + 30 + 12 = 100.
        assertTrue(ids.contains(longType.substring(longType.length() - 57) + ";" + "s".repeat(30) + ";45.5,-122.6"));
        // Even with the type cut to nothing, 1 + 90 + 12 = 103, so the serial number is cut from
        // its front to 87 characters (77 n's and the digits), giving 100.
        assertTrue(ids.contains(";" + "n".repeat(77) + "0123456789;45.5,-122.6"));
    }
}
