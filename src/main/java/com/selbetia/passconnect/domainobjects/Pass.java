package com.selbetia.passconnect.domainobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.utils.NetHelper;
import com.selbetia.toolkit.network.ContentType;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse;
import com.selbetia.toolkit.utils.iM3Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A wallet pass in the .pkpass form: a zip of pass.json, its images, manifest.json (the SHA-1 of
 * each other file) and signature (a detached PKCS#7 signature of manifest.json). An installed pass
 * is kept as its .pkpass file in the passes directory, named by type identifier and serial number.
 * A pass with a webServiceURL and an authenticationToken is kept up to date through that web
 * service: this device registers for its updates and fetches its latest version.
 */
public class Pass {
    private Context context;
    private File file;
    private byte[] data;
    private Map<String, byte[]> files;
    private JSONObject json;
    private int state;

    private Pass(Context context, byte[] data) throws IOException, JSONException {
        this.context = context == null ? null : context.getApplicationContext();
        read(data);
    }

    /** A zip without a readable pass.json is not a pass. */
    private void read(byte[] data) throws IOException, JSONException {
        Map<String, byte[]> files = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (!entry.isDirectory()) {
                files.put(entry.getName(), readAll(zip));
            }
        }
        if (!files.containsKey("pass.json")) {
            throw new IOException("No pass.json");
        }
        this.json = new JSONObject(new String(files.get("pass.json"), "UTF-8"));
        this.files = files;
        this.data = data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Null when the stream does not hold a pass. */
    public static Pass fromStream(Context context, InputStream stream) {
        try {
            return new Pass(context, readAll(stream));
        } catch (IOException | JSONException e) {
            iM3Logger.error(e);
            return null;
        }
    }

    public static Pass fromFile(Context context, File file) {
        try (InputStream stream = new FileInputStream(file)) {
            return fromStream(context, stream);
        } catch (IOException e) {
            iM3Logger.error(e);
            return null;
        }
    }

    public static File getPassesDirectory(Context context) {
        return new File(context.getFilesDir(), "passes");
    }

    /** Null when the file is not a pass. */
    public static Pass loadInstalled(File file) {
        return loadInstalled(null, file);
    }

    private static Pass loadInstalled(Context context, File file) {
        Pass pass = file.isFile() ? fromFile(context, file) : null;
        if (pass != null) {
            pass.file = file;
        }
        return pass;
    }

    private static File getInstallFile(Context context, String serialNumber, String passTypeId) {
        return new File(getPassesDirectory(context), Uri.encode(passTypeId) + "+" + Uri.encode(serialNumber) + ".pkpass");
    }

    public static Pass getInstalledPass(Context context, String serialNumber, String passTypeId) {
        return loadInstalled(context, getInstallFile(context, serialNumber, passTypeId));
    }

    public static Pass findPass(Context context, String serialNumber, String passTypeId) {
        return getInstalledPass(context, serialNumber, passTypeId);
    }

    /** The installed pass with this id, whatever its type; null if there is none. */
    public static Pass findPass(Context context, String passId) {
        File[] installed = getPassesDirectory(context).listFiles();
        if (installed != null) {
            for (File file : installed) {
                Pass pass = loadInstalled(context, file);
                if (pass != null && pass.getPassId().equals(passId)) {
                    return pass;
                }
            }
        }
        return null;
    }

    public static boolean isPassInstalled(Context context, String passId) {
        return findPass(context, passId) != null;
    }

    public String getSerialNumber() {
        return json.optString("serialNumber");
    }

    public String getPassTypeIdentifier() {
        return json.optString("passTypeIdentifier");
    }

    /** The id the pass has on the server that issued it, which is its serial number. */
    public String getPassId() {
        return getSerialNumber();
    }

    public String getName() {
        return json.optString("description");
    }

    public String getOrganizationName() {
        return json.optString("organizationName");
    }

    /** The logo image, or null when the pass has none. */
    public Bitmap getLogo(Context context) {
        byte[] logo = files.get("logo.png");
        return logo == null ? null : BitmapFactory.decodeByteArray(logo, 0, logo.length);
    }

    public PassBarcode getBarcode() {
        JSONObject barcode = json.optJSONObject("barcode");
        return barcode == null ? null : new PassBarcode(barcode);
    }

    /** The W3C date in "relevantDate", with or without seconds; null if there is none. */
    public Date getRelevantDate() {
        String date = json.optString("relevantDate", null);
        if (date == null) {
            return null;
        }
        date = date.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException e) {
                // Try the form without seconds.
            }
        }
        return null;
    }

    public List<PassLocation> getLocations() {
        List<PassLocation> locations = new ArrayList<>();
        JSONArray array = json.optJSONArray("locations");
        for (int i = 0; array != null && i < array.length(); i++) {
            locations.add(new PassLocation(array.optJSONObject(i)));
        }
        return locations;
    }

    public List<PassBeacon> getBeacons() {
        List<PassBeacon> beacons = new ArrayList<>();
        JSONArray array = json.optJSONArray("beacons");
        for (int i = 0; array != null && i < array.length(); i++) {
            beacons.add(new PassBeacon(array.optJSONObject(i)));
        }
        return beacons;
    }

    /** The label and value of each field of the pass's style: header, primary, secondary, auxiliary, then back. */
    public List<Pair<String, String>> getFields() {
        List<Pair<String, String>> fields = new ArrayList<>();
        for (String style : new String[]{"boardingPass", "coupon", "eventTicket", "generic", "storeCard"}) {
            for (String group : new String[]{"headerFields", "primaryFields", "secondaryFields", "auxiliaryFields", "backFields"}) {
                JSONArray array = json.has(style) ? json.optJSONObject(style).optJSONArray(group) : null;
                for (int i = 0; array != null && i < array.length(); i++) {
                    fields.add(new Pair<>(array.optJSONObject(i).optString("label"), array.optJSONObject(i).optString("value")));
                }
            }
        }
        return fields;
    }

    public boolean hasRelevanceInfo() {
        return getRelevantDate() != null || !getLocations().isEmpty() || !getBeacons().isEmpty();
    }

    /** Boarding passes and event tickets are relevant in a wide radius around their locations. */
    public boolean usesWideGeofence() {
        return json.has("boardingPass") || json.has("eventTicket");
    }

    /** A pass may widen its radius beyond the default 100 metres with "maxDistance". */
    public boolean usesExtendedGeofence() {
        return json.optDouble("maxDistance", 0) > 100;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Whether every file is listed in the manifest with its SHA-1, and the signature is a valid
     * signature of the manifest by the certificate it carries.
     */
    public boolean verifySignature(Context context) {
        try {
            JSONObject manifest = new JSONObject(new String(files.get("manifest.json"), "UTF-8"));
            if (manifest.length() != files.size() - 2 || !files.containsKey("signature")) {
                return false;
            }
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                String name = entry.getKey();
                if (!name.equals("manifest.json") && !name.equals("signature") && !sha1(entry.getValue()).equalsIgnoreCase(manifest.optString(name))) {
                    return false;
                }
            }
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(files.get("manifest.json")), files.get("signature"));
            Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
            for (SignerInformation signer : signers) {
                Collection<X509CertificateHolder> certificates = signed.getCertificates().getMatches(signer.getSID());
                if (certificates.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificates.iterator().next()))) {
                    return false;
                }
            }
            return !signers.isEmpty();
        } catch (Exception e) {
            iM3Logger.error(e);
            return false;
        }
    }

    private static String sha1(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public boolean isInstalled() {
        return file != null && file.exists();
    }

    /** Saves the pass in the passes directory, in place of an earlier version of it. */
    public boolean install(Context context) {
        this.context = context.getApplicationContext();
        File file = getInstallFile(context, getSerialNumber(), getPassTypeIdentifier());
        file.getParentFile().mkdirs();
        try {
            save(file);
        } catch (IOException e) {
            iM3Logger.error(e);
            return false;
        }
        this.file = file;
        return true;
    }

    private void save(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Removes the pass from the passes directory and from its web service. */
    public void uninstall(Context context) {
        if (file != null && file.delete()) {
            file = null;
        }
        unregisterFromServer();
    }

    public boolean hasWebService() {
        return json.optString("webServiceURL", null) != null && json.optString("authenticationToken", null) != null;
    }

    private Map<String, String> getAuthorization() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "ApplePass " + json.optString("authenticationToken"));
        return headers;
    }

    private String getRegistrationUrl() {
        return json.optString("webServiceURL") + "/v1/devices/" + PassMarketConsumerAPI.getDeviceId() + "/registrations/"
                + Uri.encode(getPassTypeIdentifier()) + "/" + Uri.encode(getSerialNumber());
    }

    /** Registers this device, with its push registration id, for the pass's updates. */
    public void registerWithServer() {
        final String url = getRegistrationUrl();
        final String body = "{\"pushToken\":" + JSONObject.quote(PreferenceManager.getDefaultSharedPreferences(context).getString("gcm_reg_id", null)) + "}";
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                iM3HttpResponse response = iM3HttpClient.post(url, body, ContentType.JSON, getAuthorization());
                iM3Logger.debug("Pass registration: " + response.getStatusCode());
            }
        });
    }

    /** Ends this device's registration for the pass's updates; a pass with no web service has none. */
    public void unregisterFromServer() {
        if (hasWebService()) {
            final String url = getRegistrationUrl();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    iM3HttpResponse response = iM3HttpClient.delete(url, getAuthorization());
                    iM3Logger.debug("Pass unregistration: " + response.getStatusCode());
                }
            });
        }
    }

    /**
     * Fetches the latest version of the installed pass from its web service and installs it, if
     * it is signed. Unless forced, only a version changed since the installed one is fetched. A
     * failed connection or a server error is tried again, up to attempts times in all.
     */
    public void refresh(boolean force, int attempts) {
        if (!hasWebService() || !isInstalled()) {
            return;
        }
        Map<String, String> headers = getAuthorization();
        if (!force) {
            headers.put("If-Modified-Since", DateUtils.formatDate(new Date(file.lastModified())));
        }
        String url = json.optString("webServiceURL") + "/v1/passes/" + Uri.encode(getPassTypeIdentifier()) + "/" + Uri.encode(getSerialNumber());
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                HttpResponse response = NetHelper.executeGet(headers, null, url);
                int status = response.getStatusLine().getStatusCode();
                if (status == 200) {
                    byte[] latest = EntityUtils.toByteArray(response.getEntity());
                    if (new Pass(context, latest).verifySignature(context)) {
                        read(latest);
                        save(file);
                    }
                    return;
                }
                EntityUtils.consume(response.getEntity());
                if (status < 500) {
                    return;
                }
            } catch (IOException | JSONException e) {
                iM3Logger.error(e);
            }
            if (attempt < attempts) {
                SystemClock.sleep(1000L * attempt);
            }
        }
    }
}
