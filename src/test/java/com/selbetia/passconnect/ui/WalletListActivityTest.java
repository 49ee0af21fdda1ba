/*
 * Drives the wallet screens end to end under Robolectric. Each test starts a fresh app against the
 * test server and hands the wallet some input: a link, a file, a content stream, a scanned QR
 * code, browser history or a message. It then asserts which screen stays, which toast or dialog
 * appears and whether the pass ends up installed. Passes are fetched as raw archive bytes from
 * template links and parsed with Pass to learn their serial numbers, then opened through
 * ACTION_VIEW intents that AppStart follows. Most tests call ranBefore first; the first-run tests
 * leave first_launch unset so the browser history check runs. The nested provider serves browser
 * history from an in-memory table.
 */
package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.testing.BackgroundJobs.waitFor;
import static com.selbetia.passconnect.ui.Steps.text;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.testing.TestServer;
import com.selbetia.passconnect.utils.IntentHelper;
import com.selbetia.passconnect.utils.NetHelper;
import com.selbetia.toolkit.views.iM3BarcodeScannerView;

import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WalletListActivityTest {
    /**
     * Side length in pixels of both the generated QR code and the camera preview frame that
     * carries it, so each pixel of the code maps to one luma byte.
     */
    private static final int FRAME = 240;

    private MainApplication app;

    @Before
    public void setUp() {
        // Runs before every test, so no installed pass, preference or alarm carries over from one
        // test to the next.
        app = TestServer.startApp();
    }

    /** The app has run before: the tutorial was seen and the first run's look at the browser history made. */
    private void ranBefore() {
        // Setting both flags skips the tutorial and the first-run browser history check, so
        // launches go straight to the screen under test; commit writes them synchronously before
        // the app reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorial_shown", true).putBoolean("first_launch", false).commit();
    }

    /** A new pass of the template, as the wallet site issues it to no one. */
    private static byte[] pkpass(String templateId) throws IOException {
        // Passing null for the consumer asks for a pass issued to no one, and each call yields a
        // new pass, so calling it twice with one template gives two distinct serial numbers.
        return EntityUtils.toByteArray(NetHelper.executeGet(null, null, IntentHelper.getPassTemplateUrl(templateId, null)).getEntity());
    }

    private Pass pass(byte[] pkpass) {
        // Parses the archive only to read fields such as the serial number; it does not install
        // the pass.
        return Pass.fromStream(app, new ByteArrayInputStream(pkpass));
    }

    private Uri file(String name, byte[] content) throws IOException {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /** Opens a link with the wallet, as the system hands it on. */
    private Activity open(Uri link) {
        // The explicit component sends the link to the wallet list even when another activity
        // could match it; follow returns the screen the app ends on.
        return AppStart.follow(new Intent(Intent.ACTION_VIEW, link, app, WalletListActivity.class));
    }

    private String latestDialogMessage() {
        // Reads the newest alert dialog, so it must be called after the step that shows the dialog
        // and before anything else opens one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aPassLinkIsInstalledRegisteredAndOpenedAndOpensAgainWithoutDownload() throws Exception {
        ranBefore();
        // The site's own links reach the wallet; in tests the site is the replacement server.
        Intent siteLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.walletshop.example/download/1")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest's intent filter routes browsable site links to the wallet list
        // without an explicit component.
        assertEquals(WalletListActivity.class.getName(), app.getPackageManager().resolveActivity(siteLink, 0).activityInfo.name);
        Pass issued = pass(pkpass("2002"));
        String passId = issued.getSerialNumber();

        Activity screen = open(Uri.parse(IntentHelper.getPassUrl(passId)));

        assertTrue(screen instanceof WalletPassActivity);
        assertEquals("Free pastry with any drink", screen.getTitle());
        assertEquals(app.getString(R.string.wallet_pass_installed_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(Pass.isPassInstalled(app, passId));
        ReplacementServer server = TestServer.start();
        String device = PassMarketConsumerAPI.getDeviceId().toString();
        // Registration with the server runs in the background, so the test polls until the server
        // holds a push token for this device, pass type and serial.
        waitFor(() -> server.passPushToken(device, issued.getPassTypeIdentifier(), passId) != null);
        // MainApplication.registerPass: the earliest reminder is two hours before the relevant date.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Worked example: a relevant date of 10:00 yields an expected alarm at 08:00, that is
        // 7,200,000 ms earlier.
        assertEquals(issued.getRelevantDate().getTime() - 2 * 3600 * 1000, alarms.getNextScheduledAlarm().triggerAtTime);

        // Resets the toast record so that the count below sees only toasts from the second open;
        // zero toasts shows the pass was not installed again.
        ShadowToast.reset();
        assertTrue(open(Uri.parse(IntentHelper.getPassUrl(passId))) instanceof WalletPassActivity);
        assertEquals(0, ShadowToast.shownToastCount());

        // A passmarket link may name a template and the consumer that the new pass is made for.
        PMConsumer consumer = TestServer.logInNewConsumer();
        WalletPassActivity made = (WalletPassActivity) open(Uri.parse("passmarket://pass?passTemplateId=2005&consumerId=" + consumer.getConsumerId()));
        // The call collects the handler's arguments into an array, and its first element is the
        // consumer's passes; the newest is expected last and must be the one the wallet opened.
        PMConsumerPass[] held = (PMConsumerPass[]) TestServer.call(d -> PassMarketConsumerAPI.getPasses(TestServer.AGENCY_ID, d::done))[0];
        assertEquals(held[held.length - 1].getPassId(), made.pass.getSerialNumber());
    }

    @Test
    public void aPassFileOrContentIsInstalledAndOpened() throws Exception {
        ranBefore();
        byte[] pizza = pkpass("2005");
        assertTrue(open(file("pizza.pkpass", pizza)) instanceof WalletPassActivity);
        assertTrue(Pass.isPassInstalled(app, pass(pizza).getSerialNumber()));

        byte[] bikes = pkpass("2008");
        Uri content = Uri.parse("content://downloads/my_downloads/7");
        // The shadow resolver answers this content Uri with the archive bytes, just as a download
        // provider would.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bikes));
        assertTrue(open(content) instanceof WalletPassActivity);
        assertTrue(Pass.isPassInstalled(app, pass(bikes).getSerialNumber()));
    }

    @Test
    public void aFailedDownloadOffersRetryAndATamperedPassIsRefused() throws Exception {
        ranBefore();
        // This serial number is not expected to exist on the server, so the download fails.
        open(Uri.parse(IntentHelper.getPassUrl("999999999999")));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wallet_problem_downloading_pass), latestDialogMessage());
        assertEquals(app.getString(R.string.retry), failed.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        // A different dialog instance with the same message shows that the retry ran and failed
        // again, rather than leaving the first dialog on screen.
        assertNotSame(failed, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.wallet_problem_downloading_pass), latestDialogMessage());

        byte[] signed = pkpass("2002");
        ByteArrayOutputStream tampered = new ByteArrayOutputStream();
        // Every entry is copied under its own name with the text replaced. ISO-8859-1 maps each
        // byte to one char and back, so bytes outside the replaced text stay the same, while the
        // changed entry no longer matches what was signed.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(signed)); ZipOutputStream out = new ZipOutputStream(tampered)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(new String(in.readAllBytes(), ISO_8859_1).replace("Free pastry", "Free dinner").getBytes(ISO_8859_1));
            }
        }
        // The refused archive leaves the wallet list on screen with an error dialog instead of
        // opening a pass screen.
        assertTrue(open(file("tampered.pkpass", tampered.toByteArray())) instanceof WalletListActivity);
        assertEquals(app.getString(R.string.wallet_problem_opening_pass), latestDialogMessage());
        assertFalse(Pass.isPassInstalled(app, pass(signed).getSerialNumber()));
    }

    /** The wallet opened from the drawer, on a device with a back camera. */
    private Activity walletWithCamera() {
        // Declaring the camera feature and one back camera at index 0 lets the scanner open a
        // camera, and lets Camera.open(0) in scan succeed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        return AppStart.follow(new Intent(app, WalletListActivity.class));
    }

    /** Scans a QR code of the text with the menu's scan; returns the screen that the wallet opens then, if any. */
    private Activity scan(Activity wallet, String text) throws Exception {
        // Builds the options menu without a toolbar so the scan item can be selected directly; the
        // wallet then starts the scanner, and the shadow records that intent.
        Menu menu = new MenuBuilder(wallet);
        assertTrue(wallet.onCreateOptionsMenu(menu));
        assertTrue(wallet.onOptionsItemSelected(menu.findItem(R.id.action_scan)));
        Intent request = shadowOf(app).getNextStartedActivity();
        // Building the scanner from the recorded intent keeps the request intact, so its result
        // can be handed back below.
        Activity scanner = Robolectric.buildActivity(ScanActivity.class, request).setup().get();
        // The camera hands the scanner a preview frame (NV21) that shows the code.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, FRAME, FRAME);
        // NV21 holds a full-size luma plane followed by interleaved chroma at half that size: 240
        // × 240 = 57,600 luma bytes plus 28,800 chroma bytes, 86,400 in all.
        byte[] frame = new byte[FRAME * FRAME * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Luma bytes are black (0) for a dark module at column i % FRAME and row i / FRAME and
            // white (255) otherwise; every chroma byte is 128, the neutral value, so the frame is
            // grey-scale.
            frame[i] = (byte) (i >= FRAME * FRAME ? 128 : code.get(i % FRAME, i / FRAME) ? 0 : 255);
        }
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size the camera reports must match the buffer's dimensions so the scanner
        // reads the bytes as a 240 by 240 image.
        parameters.setPreviewSize(FRAME, FRAME);
        camera.setParameters(parameters);
        ((iM3BarcodeScannerView) scanner.findViewById(R.id.camera_view)).onPreviewFrame(frame, camera);

        // Decoding happens within onPreviewFrame, so the scanner has already set its result and is
        // finishing by this point.
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result code and intent back to the wallet, just as the system would
        // on return.
        shadowOf(wallet).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent next = AppStart.settle();
        // A null intent means the wallet started no further screen, for example after it showed an
        // error dialog.
        return next == null ? null : AppStart.follow(next);
    }

    @Test
    public void scanningAPassLinksQrCodeInstallsAndOpensThePass() throws Exception {
        ranBefore();
        String passId = pass(pkpass("2009")).getSerialNumber();

        Activity screen = scan(walletWithCamera(), IntentHelper.getPassUrl(passId));

        assertTrue(screen instanceof WalletPassActivity);
        assertTrue(Pass.isPassInstalled(app, passId));
    }

    @Test
    public void aScannedCodeThatIsNoPassLinkAndACameraThatFailsAreTold() throws Exception {
        ranBefore();
        // The address is served by the test server but is not a pass link, so the wallet opens
        // nothing and shows a dialog.
        assertEquals(null, scan(walletWithCamera(), TestServer.start().getRootUrl() + "/about"));
        assertEquals(app.getString(R.string.wallet_problem_non_pass_url), latestDialogMessage());

        // With no camera left, a new scanner cannot open one and shows the camera error on setup.
        ShadowCamera.clearCameraInfo();
        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class).setup();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.scan_camera_error_message), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog clicks post their work to the main looper, so the looper is idled before the next
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(error, again);
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.get().isFinishing());
    }

    @Test
    public void theWalletGroupsPassesByOrganizationAndAPassRemovedIsGone() throws Exception {
        ranBefore();
        // Two passes of one template and one of another, installed straight from the parsed
        // archives without going through the screens.
        for (String templateId : new String[]{"2002", "2002", "2005"}) {
            assertTrue(pass(pkpass(templateId)).install(app));
        }
        ActivityController<WalletListActivity> wallet = Robolectric.buildActivity(WalletListActivity.class,
                new Intent(app, WalletListActivity.class).putExtra("from_launcher", true)).setup();
        AppStart.settle();
        ListView accounts = (ListView) wallet.get().findViewById(R.id.list);
        assertEquals(2 + 1, accounts.getCount());
        int coffee = shadowOf(accounts).findIndexOfItemContainingText("Rose City Coffee");
        // The row holding the organization's name must also be the row showing a count of two, so
        // both passes of that template are grouped under it.
        assertEquals(shadowOf(accounts).findIndexOfItemContainingText("2 passes"), coffee);
        assertNotNull(((ImageView) shadowOf(accounts).findItemContainingText("Pearl District Pizza").findViewById(R.id.img_logo)).getDrawable());

        shadowOf(accounts).performItemClick(coffee);
        // Pausing and stopping the wallet as a real navigation would lets restart and resume later
        // bring it back to the foreground.
        wallet.pause().stop();
        // Each tap starts the next screen only as a recorded intent, so the test builds that
        // activity itself.
        ActivityController<WalletStripListActivity> strip = Robolectric.buildActivity(WalletStripListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ListView passes = (ListView) strip.get().findViewById(R.id.list);
        assertEquals("Rose City Coffee", strip.get().getTitle());
        assertEquals(2, passes.getCount());
        shadowOf(passes).performItemClick(0);
        strip.pause().stop();
        Activity pass = Robolectric.buildActivity(WalletPassActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Free pastry with any drink", pass.getTitle());
        assertTrue(((ListView) pass.findViewById(R.id.list)).getCount() > 0);
        assertNotNull(((ImageView) pass.findViewById(R.id.img_barcode)).getDrawable());

        pass.findViewById(R.id.btn_remove).performClick();
        assertTrue(pass.isFinishing());
        // Bringing the earlier screens back to the foreground is expected to reload them from the
        // installed passes, so the strip now holds one pass instead of two.
        strip.restart().resume();
        assertEquals(1, passes.getCount());
        wallet.restart().resume();
        // The accounts stand in the order of the pass files, and the other one has one pass too.
        coffee = shadowOf(accounts).findIndexOfItemContainingText("Rose City Coffee");
        // The row index is looked up again because the list was rebuilt after the removal.
        assertEquals("1 pass", text(accounts.getAdapter().getView(coffee, null, accounts), R.id.text_subtitle));
    }

    /** The browser's history, kept as the platform's browser provider keeps it. */
    public static class BrowserHistory extends ContentProvider {
        /**
         * An in-memory database created in onCreate, so the recorded history lasts only as long as
         * this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names match the platform's bookmark columns used by visit, so rows the
            // app queries through those names resolve.
            db.execSQL("CREATE TABLE bookmarks (url TEXT, date INTEGER, bookmark INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The Uri is ignored; every query reads the one table with the caller's projection,
            // filter and order.
            return db.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores the row and echoes the given Uri back rather than a per-row Uri.
            db.insert("bookmarks", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is deleted or updated here; both methods report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void visit(String url, long minutesAgo) {
        ContentValues visit = new ContentValues();
        visit.put(Browser.BookmarkColumns.URL, url);
        // Worked example: 20 minutes ago gives a timestamp 1,200,000 ms before now.
        visit.put(Browser.BookmarkColumns.DATE, new Date().getTime() - minutesAgo * 60 * 1000);
        // A bookmark flag of 0 marks the row as a visit in the history, not a saved bookmark.
        visit.put(Browser.BookmarkColumns.BOOKMARK, 0);
        app.getContentResolver().insert(Browser.BOOKMARKS_URI, visit);
    }

    @Test
    public void aFirstRunInstallsThePassLinkVisitedInTheBrowserInTheLastFifteenMinutes() throws Exception {
        // Only the tutorial is marked as seen; first_launch keeps its default so this launch
        // counts as the first run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorial_shown", true).commit();
        // Registers the provider under the authority of the bookmarks Uri, so the app's history
        // queries reach its table.
        Robolectric.setupContentProvider(BrowserHistory.class, Browser.BOOKMARKS_URI.getAuthority());
        String recent = pass(pkpass("2002")).getSerialNumber();
        String old = pass(pkpass("2005")).getSerialNumber();
        visit(IntentHelper.getPassUrl(old), 20);
        visit(IntentHelper.getPassUrl(recent), 1);

        assertTrue(AppStart.launch() instanceof WalletPassActivity);
        assertTrue(Pass.isPassInstalled(app, recent));
        // Only the link visited one minute ago is installed; the one visited 20 minutes ago is
        // left alone.
        assertFalse(Pass.isPassInstalled(app, old));
    }

    @Test
    public void signedInAFirstRunWithoutAPassLinkAndAnEmptyWalletGoOnToTheLoyaltyList() {
        TestServer.signIn();

        assertTrue(AppStart.launch() instanceof LoyaltyListActivity);
        // The first run clears first_launch, so the second launch below skips the history check
        // and still lands on the loyalty list.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_launch", true));
        assertTrue(AppStart.launch() instanceof LoyaltyListActivity);
    }

    @Test
    public void aMessagesPassTargetOpensThePassThroughTheWallet() {
        ranBefore();
        TestServer.logInNewConsumer();
        Activity messages = AppStart.follow(new Intent(app, MessagesActivity.class));

        shadowOf((ListView) messages.findViewById(R.id.list)).clickFirstItemContainingText("A pastry on us");
        // Tapping the message starts an intent that settle returns; following it goes through the
        // wallet and ends on the pass screen.
        Activity screen = AppStart.follow(AppStart.settle());

        assertTrue(screen instanceof WalletPassActivity);
        assertEquals("Free pastry with any drink", screen.getTitle());
    }
}
