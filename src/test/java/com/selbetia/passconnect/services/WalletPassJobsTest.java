/*
 * Tests the background work around an installed pass: alarms at and before its relevant date,
 * notifications while the device is at its location or near its beacon, the barcode page shown on
 * a watch and dismissed from both devices, and pushes that refresh a pass or show a message. Each
 * test starts the app through TestServer.startApp and installs a pass of template 2002. Where
 * scanning or geofencing matters, it opens the wallet list afterwards. Robolectric shadows stand
 * in for the system: alarms are fired by hand, started services run through runStartedServices,
 * and the main looper is idled so posted work finishes before each assertion.
 */
package com.selbetia.passconnect.services;

import static com.selbetia.passconnect.testing.BackgroundJobs.installPass;
import static com.selbetia.passconnect.testing.BackgroundJobs.notifications;
import static com.selbetia.passconnect.testing.BackgroundJobs.runStartedServices;
import static com.selbetia.passconnect.testing.BackgroundJobs.waitFor;
import static com.selbetia.passconnect.testing.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.common.services.WearableDeleteListenerService;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.testing.TestServer;
import com.selbetia.passconnect.ui.BarcodeActivity;
import com.selbetia.passconnect.ui.WalletListActivity;
import com.selbetia.passconnect.ui.WalletPassActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WalletPassJobsTest {
    /**
     * The beacon identifier found in passes of template 2002, as PassTest reads it from such a
     * pass.
     */
    private static final String SEED_BEACON_UUID = "6f2c1a9e-3b4d-4e5f-8a7b-0c1d2e3f4a5b";

    private static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Installs a coupon of Rose City Coffee, then opens the wallet, which starts scanning. */
    private static Pass installCouponAndOpenTheWallet(MainApplication app) {
        Pass pass = installPass(app, "2002");
        AppStart.follow(new Intent(app, WalletListActivity.class));
        return pass;
    }

    @Test
    public void aPassWithARelevantDateRemindsOfItAtTheDateAndTwoHoursBefore() throws Exception {
        MainApplication app = TestServer.startApp();
        Pass pass = installPass(app, "2002");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Installing alone, with no wallet opened, schedules both alarms.
        assertEquals(2, scheduled.size());
        long date = pass.getRelevantDate().getTime();
        // Expected in this order: 7,200,000 ms before the date, then the date itself.
        assertEquals(Arrays.asList(date - 2 * 3600 * 1000, date), Arrays.asList(scheduled.get(0).getTriggerAtMs(), scheduled.get(1).getTriggerAtMs()));
        // The looper is idled after firing so that the notification the alarm leads to is posted.
        alarms.fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = notifications(app);
        assertEquals(1, shown.size());
        assertEquals(pass.getName(), shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent starts an activity, which must be the pass view opened on
        // this pass's serial.
        shown.get(0).contentIntent.send();
        Activity opened = AppStart.follow(shadowOf(app).getNextStartedActivity());
        assertTrue(opened instanceof WalletPassActivity);
        assertEquals(pass.getSerialNumber(), opened.getIntent().getStringExtra("pass_serialnumber"));
    }

    @Test
    public void aPassesPlaceShowsItsTextWhileTheDeviceIsThere() throws Exception {
        MainApplication app = TestServer.startApp();
        Pass pass = installCouponAndOpenTheWallet(app);

        // The pass's own location, so the device is inside its geofence.
        LocationServices.GeofencingApi.reportLocation(app, location(45.5203, -122.6793));
        runStartedServices(app);
        List<Notification> shown = notifications(app);
        assertEquals(1, shown.size());
        assertEquals(pass.getName(), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rose City Coffee is nearby", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // About 0.69 km north and 0.30 km west, roughly 0.75 km away, which the test expects to be
        // outside the geofence, so the notification goes.
        LocationServices.GeofencingApi.reportLocation(app, location(45.5265, -122.6831));
        runStartedServices(app);
        assertEquals(0, notifications(app).size());
    }

    @Test
    public void aPassesBeaconShowsItsTextWhileItIsNear() throws Exception {
        MainApplication app = TestServer.startApp();
        // Beacon scanning needs the Bluetooth LE feature reported before the wallet opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Pass pass = installCouponAndOpenTheWallet(app);
        runStartedServices(app);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Beacon notifications are posted under the tag made of the pass type id, a hyphen and the
        // serial, with id 3.
        String tag = pass.getPassTypeIdentifier() + "-" + pass.getSerialNumber();
        // Major 1001 matches the pass, which sets no minor, so minor 7 still matches.
        IBeaconManager.getInstanceForApplication(app).beaconInRange(SEED_BEACON_UUID, 1001, 7);
        assertEquals("Welcome to Rose City Coffee", shadowOf(manager).getNotification(tag, 3).extras.getString(Notification.EXTRA_TEXT));
        IBeaconManager.getInstanceForApplication(app).beaconOutOfRange(SEED_BEACON_UUID, 1001, 7);
        // Going out of range cancels that notification.
        assertNull(shadowOf(manager).getNotification(tag, 3));
    }

    @Test
    public void aPassBarcodeShowsOnTheWatchUntilItIsDismissed() throws Exception {
        MainApplication app = TestServer.startApp();
        Pass pass = installCouponAndOpenTheWallet(app);
        // Play Services runs the data listeners of the phone and of the watch.
        ServiceController<WearableDeleteListenerService> phone = Robolectric.buildService(WearableDeleteListenerService.class).create();
        ServiceController<WearableUpdateListenerService> watch = Robolectric.buildService(WearableUpdateListenerService.class).create();

        LocationServices.GeofencingApi.reportLocation(app, location(45.5203, -122.6793));
        runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();
        Notification onWatch = notifications(app).get(0);
        // The notification's first wearable page carries a display intent that opens
        // BarcodeActivity.
        Notification page = new Notification.WearableExtender(onWatch).getPages().get(0);
        Intent display = shadowOf(new Notification.WearableExtender(page).getDisplayIntent()).getSavedIntent();
        BarcodeActivity barcode = Robolectric.buildActivity(BarcodeActivity.class, display).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The image view holds a BitmapDrawable with the rendered QR code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) barcode.findViewById(R.id.img_barcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // PURE_BARCODE tells the reader that the image holds only the code, with no search for it
        // in a larger scene; the decoded text must equal the pass's barcode message.
        assertEquals(pass.getBarcode().getMessage(), new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());

        // Dismissed on the watch, it goes from the phone too.
        onWatch.deleteIntent.send();
        runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications(app).size());

        // Items on other paths are no notification, and each dismiss deletes its own item.
        for (String path : new String[] {"/settings", "/notification/2/older", "/notification/2/newer"}) {
            // null is passed as the API client. The two /notification/2 paths each become a
            // notification with id 2, tagged older and newer, while /settings becomes none, as the
            // later count of one shows.
            Wearable.DataApi.putDataItem(null, PutDataMapRequest.create(path).asPutDataRequest());
        }
        Wearable.DataApi.deleteDataItems(null, Uri.parse("wear://local/settings"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismissing the notification tagged older deletes only its own data item.
        shadowOf(manager).getNotification("older", 2).deleteIntent.send();
        runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification("older", 2));
        // The newer notification remains, and none came from /settings.
        assertEquals(1, notifications(app).size());
        phone.destroy();
        watch.destroy();
    }

    @Test
    public void aPushRefreshesTheNamedPassOrShowsTheMessageAndReloadsPassesAndMessages() throws Exception {
        MainApplication app = TestServer.startApp();
        TestServer.logInNewConsumer();
        Pass pass = installPass(app, "2002");
        File installed = Pass.getPassesDirectory(app).listFiles()[0];
        // Zeroing the modification time lets the refresh below show up as a later time.
        assertTrue(installed.setLastModified(0));
        // A second pass is created on the server for this consumer but not installed; a push
        // should make the app reload the list that holds it.
        PMConsumerPass joined = (PMConsumerPass) call(d -> PassMarketConsumerAPI.createPass("2001", d::done))[0];

        // A push receive intent addressed to the app's package; each broadcast copies it before
        // adding its extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        app.sendBroadcast(new Intent(push).putExtra("passId", pass.getPassId()));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices(app);
        // The named pass's file was rewritten, and no notification shows for that push.
        assertTrue(installed.lastModified() > 0);
        assertEquals(0, notifications(app).size());
        // The consumer's passes are reloaded in the background until the created pass is among
        // them.
        waitFor(() -> Arrays.stream(app.getConsumerPasses()).anyMatch(p -> p.getPassId().equals(joined.getPassId())));

        app.sendBroadcast(new Intent(push).putExtra("messageId", "7").putExtra("message", "Two slices for five dollars"));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices(app);
        // A push with a message id and text shows that text as a notification.
        assertEquals("Two slices for five dollars", notifications(app).get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
