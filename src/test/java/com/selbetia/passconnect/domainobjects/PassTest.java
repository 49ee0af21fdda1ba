/*
 * Tests reading, signature checking and server registration of passes against a running test
 * server, with a new consumer logged in before each test. Passes either come from the wallet site
 * through downloadNewPass or are built in memory by zip from named files, and unzip takes a
 * downloaded pass apart so that one file can be edited and the archive rebuilt. Pass.fromStream
 * parses the bytes. The tests then check the parsed fields and verifySignature, and what the
 * server holds after install, register, refresh and unregister.
 */
package com.selbetia.passconnect.domainobjects;

import static com.selbetia.passconnect.testing.BackgroundJobs.waitFor;
import static com.selbetia.passconnect.testing.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.testing.TestServer;
import com.selbetia.passconnect.utils.NetHelper;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse.iM3HttpStatus;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The consumer API is set up before a consumer logs in, so these two calls keep this
        // order.
        TestServer.initConsumerApi(context);
        TestServer.logInNewConsumer();
    }

    /** Makes a pass of the template for the consumer and downloads it from the wallet site. */
    private static byte[] downloadNewPass(String templateId) throws Exception {
        // call returns the values handed to the callback's done; the first is the created pass,
        // whose id forms the download path.
        String passId = ((PMConsumerPass) call(d -> PassMarketConsumerAPI.createPass(templateId, d::done))[0]).getPassId();
        // The base URL is read from the system property passconnect.wallet.url, so that property
        // must be set for these tests.
        HttpResponse response = NetHelper.executeGet(null, null, System.getProperty("passconnect.wallet.url") + "/download/" + passId);
        assertEquals(200, response.getStatusLine().getStatusCode());
        return EntityUtils.toByteArray(response.getEntity());
    }

    private Pass pass(byte[] pkpass) {
        return Pass.fromStream(context, new ByteArrayInputStream(pkpass));
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        // LinkedHashMap keeps entries in archive order, so zip writes them back in the same order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // readAllBytes stops at the end of the current entry; a repeated entry name
                // overwrites the earlier bytes.
                files.put(entry.getName(), in.readAllBytes());
            }
        }
        return files;
    }

    private static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, which is why the bytes are taken
        // only after the try block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void readsASignedPassFromTheWalletSite() throws Exception {
        Pass pass = pass(downloadNewPass("2002"));

        assertTrue(pass.verifySignature(context));
        assertEquals("pass.com.selbetia.passconnect", pass.getPassTypeIdentifier());
        assertEquals("Rose City Coffee", pass.getOrganizationName());
        assertEquals("Free pastry with any drink", pass.getName());
        assertNotNull(pass.getLogo(context));
        assertEquals(PassBarcode.Format.QR, pass.getBarcode().getFormat());
        // Only the message length of 12 is checked, not its contents.
        assertEquals(12, pass.getBarcode().getMessage().length());
        assertEquals(Instant.parse("2030-12-31T23:59:59Z").toEpochMilli(), pass.getRelevantDate().getTime());
        PassLocation location = pass.getLocations().get(0);
        // A delta of 0 requires the coordinates to parse exactly.
        assertEquals(45.5203, location.getLatitude(), 0);
        assertEquals(-122.6793, location.getLongitude(), 0);
        assertEquals("Rose City Coffee is nearby", location.getText());
        PassBeacon beacon = pass.getBeacons().get(0);
        assertEquals("6f2c1a9e-3b4d-4e5f-8a7b-0c1d2e3f4a5b", beacon.getUuid());
        assertEquals(Integer.valueOf(1001), beacon.getMajor());
        // The pass gives a major but no minor, and the getter returns null rather than a default.
        assertNull(beacon.getMinor());
        assertEquals("Welcome to Rose City Coffee", beacon.getMessage());
        assertTrue(pass.hasRelevanceInfo());
        assertTrue(pass.hasWebService());
    }

    @Test
    public void relevantDatesMayHaveAnOffsetAndNoSeconds() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // A zip holding only pass.json is enough to read the date fields.
        files.put("pass.json", "{\"relevantDate\":\"2012-07-22T14:25-08:00\"}".getBytes(StandardCharsets.UTF_8));
        // 14:25 at offset -08:00 plus eight hours is 22:25 UTC, and the missing seconds count as
        // zero.
        assertEquals(Instant.parse("2012-07-22T22:25:00Z").toEpochMilli(), pass(zip(files)).getRelevantDate().getTime());
        files.put("pass.json", "{}".getBytes(StandardCharsets.UTF_8));
        assertNull(pass(zip(files)).getRelevantDate());
        // With no date, locations or beacons, hasRelevanceInfo is false.
        assertFalse(pass(zip(files)).hasRelevanceInfo());
    }

    @Test
    public void refusesAPassChangedAfterSigningAndOneThatIsNoPass() throws Exception {
        Map<String, byte[]> files = unzip(downloadNewPass("2002"));
        // Unzipping and zipping again without edits keeps the signature valid, so the failures
        // below come from the edits alone.
        assertTrue(pass(zip(files)).verifySignature(context));

        byte[] changed = new String(files.get("pass.json"), StandardCharsets.UTF_8)
                .replace("Free pastry", "Free breakfast").getBytes(StandardCharsets.UTF_8);
        files.put("pass.json", changed);
        // The edited pass.json no longer matches its hash in manifest.json.
        assertFalse(pass(zip(files)).verifySignature(context));

        // The manifest now lists the changed file, but the signature is still the old manifest's.
        JSONObject manifest = new JSONObject(new String(files.get("manifest.json"), StandardCharsets.UTF_8));
        StringBuilder sha1 = new StringBuilder();
        // Two lower-case hex digits per byte, 40 characters for the 20-byte SHA-1.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(changed)) {
            sha1.append(String.format("%02x", b));
        }
        files.put("manifest.json", manifest.put("pass.json", sha1.toString()).toString().getBytes(StandardCharsets.UTF_8));
        // The manifest now matches the files, but its signature was made over the old manifest
        // bytes, so verification still fails.
        assertFalse(pass(zip(files)).verifySignature(context));

        // Bytes that are no zip make fromStream return null rather than throw.
        assertNull(pass("not a pass".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void registersForUpdatesAndARefreshBringsTheChangedPass() throws Exception {
        // The push token is stored before registering, and the server is expected to hold exactly
        // this value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gcm_reg_id", "gcm-7").commit();
        Pass pass = pass(downloadNewPass("2002"));
        String serial = pass.getSerialNumber();
        String type = pass.getPassTypeIdentifier();
        String device = PassMarketConsumerAPI.getDeviceId().toString();
        ReplacementServer server = TestServer.start();
        pass.install(context);

        pass.registerWithServer();
        // Registration completes in the background, so the test runs the looper until the server
        // holds the token for this device, pass type and serial.
        waitFor(() -> "gcm-7".equals(server.passPushToken(device, type, serial)));

        // Redeeming the coupon voids it; a push naming the pass makes the app refresh it.
        assertEquals(iM3HttpStatus.OK, iM3HttpClient.get(System.getProperty("passconnect.site.url") + "/pass/redeem/" + serial).getStatusCode());
        // After the redemption on the site, the refresh must fetch the changed pass and replace
        // the installed file.
        Pass.findPass(context, serial).refresh(true, 5);
        // Only one pass is installed, so the first file in the passes directory is the refreshed
        // one.
        File file = Pass.getPassesDirectory(context).listFiles()[0];
        Pass refreshed = Pass.loadInstalled(file);
        assertTrue(refreshed.verifySignature(context));
        // The refreshed file carries voided set to true, and the check above shows that it is
        // still validly signed.
        assertTrue(new JSONObject(new String(unzip(Files.readAllBytes(file.toPath())).get("pass.json"), StandardCharsets.UTF_8)).getBoolean("voided"));

        refreshed.unregisterFromServer();
        // The wait ends once the server returns no token for this pass.
        waitFor(() -> server.passPushToken(device, type, serial) == null);
    }
}
