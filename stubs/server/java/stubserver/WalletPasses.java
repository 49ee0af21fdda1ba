/*
 * Part of the stand-in for the maker's HTTP services (see ReplacementServer): the wallet site's
 * signed .pkpass downloads of the passes the server issues (/download/{passId}, and
 * /create/{templateId} for a new pass), and the pass web service that installed passes talk to
 * (/wallet/v1/...: a device registers for a pass's updates and fetches its latest version). The
 * signing key and its self-signed certificate are made at start-up.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.ReplacementServer.Call;
import stubserver.ReplacementServer.Reply;

import static stubserver.ReplacementServer.error;
import static stubserver.ReplacementServer.notFound;

final class WalletPasses {
    static final String PASS_TYPE = "pass.com.selbetia.passconnect";
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private final Store mStore;
    private final KeyPair mKeys;
    private final X509CertificateHolder mCertificate;
    private final byte[] mLogo;
    /** The push token of each registration, by "device/passType/serial". */
    final Map<String, String> mRegistrations = new HashMap<>();

    WalletPasses(Store store) {
        mStore = store;
        try (InputStream logo = WalletPasses.class.getResourceAsStream("/pass-logo.png")) {
            mLogo = logo.readAllBytes();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Replacement pass signer");
            long now = System.currentTimeMillis();
            // Passes served by the real wallet site carry a signature from a pass type certificate
            // that Apple issues, chained to Apple's intermediate; this certificate signs itself,
            // so Wallet on a device will not take these passes as validly signed.
            mCertificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - DAY_MILLIS),
                    new Date(now + 3650 * DAY_MILLIS), name, mKeys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(mKeys.getPrivate()));
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("The pass signer can't be made", e);
        }
    }

    Reply handle(Call call) {
        if (call.is("GET", "/download/*")) {
            return pkpass(issued(call.arg(0)));
        }
        if (call.is("GET", "/create/*")) {
            JsonObject template = mStore.template(call.arg(0));
            JsonObject pass = call.query("passId") == null ? null : mStore.passes.get(call.query("passId"));
            return pkpass(pass != null ? pass : mStore.createPass(owner(call.query("consumerId")), template, Store.digits(12)));
        }
        if (call.is("GET", "/wallet/v1/passes/*/*")) {
            JsonObject pass = authorized(call, call.arg(0), call.arg(1));
            String since = call.headerOrNull("If-Modified-Since");
            if (since != null && !revision(pass).isAfter(ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())) {
                return new Reply(304, null);
            }
            return pkpass(pass);
        }
        if (call.is("POST", "/wallet/v1/devices/*/registrations/*/*")) {
            authorized(call, call.arg(1), call.arg(2));
            String token = Store.str(call.json(), "pushToken");
            boolean added = mRegistrations.put(String.join("/", call.mArgs), token == null ? "" : token) == null;
            return new Reply(added ? 201 : 200, null);
        }
        if (call.is("DELETE", "/wallet/v1/devices/*/registrations/*/*")) {
            authorized(call, call.arg(1), call.arg(2));
            mRegistrations.remove(String.join("/", call.mArgs));
            return new Reply(200, null);
        }
        // The Wallet web service protocol also has GET
        // /wallet/v1/devices/{device}/registrations/{passType}, which lists the serial numbers of
        // passes updated since a given tag, and POST /wallet/v1/log, which takes the device's
        // error logs; this stub serves neither, so both end here as a 404.
        throw notFound();
    }

    private JsonObject issued(String passId) {
        JsonObject pass = mStore.passes.get(passId);
        if (pass == null) {
            throw notFound();
        }
        return pass;
    }

    /** The consumer with this id, or a holder of its own for a pass made for no consumer. */
    private Store.Consumer owner(String consumerId) {
        for (Store.Consumer consumer : mStore.consumers.values()) {
            if (Store.str(consumer.profile, "ConsumerId").equals(consumerId)) {
                return consumer;
            }
        }
        return new Store.Consumer();
    }

    /** The pass, when the request's "Authorization: ApplePass {token}" is the pass's own token. */
    private JsonObject authorized(Call call, String passType, String serial) {
        JsonObject pass = PASS_TYPE.equals(passType) ? issued(serial) : null;
        if (pass == null || !("ApplePass " + Store.str(pass, "AuthenticationToken")).equals(call.headerOrNull("Authorization"))) {
            throw error(401, ReplacementServer.INVALID_REQUEST_SECURITY, "The pass's token is not valid.");
        }
        return pass;
    }

    /** Last changed to the whole second, as HTTP dates go. */
    private static Instant revision(JsonObject pass) {
        return Instant.parse(Store.str(pass, "RevisionDateTime")).truncatedTo(ChronoUnit.SECONDS);
    }

    private Reply pkpass(JsonObject pass) {
        try {
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("pass.json", passJson(pass).toString().getBytes(StandardCharsets.UTF_8));
            files.put("logo.png", mLogo);
            JsonObject manifest = new JsonObject();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(file.getValue())) {
                    hex.append(String.format("%02x", b));
                }
                manifest.addProperty(file.getKey(), hex.toString());
            }
            byte[] manifestBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
            files.put("manifest.json", manifestBytes);
            CMSSignedDataGenerator signer = new CMSSignedDataGenerator();
            signer.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(mKeys.getPrivate()), mCertificate));
            signer.addCertificate(mCertificate);
            files.put("signature", signer.generate(new CMSProcessableByteArray(manifestBytes), false).getEncoded());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue());
                    zip.closeEntry();
                }
            }
            Reply reply = new Reply(200, null);
            reply.mBytes = bytes.toByteArray();
            reply.mType = "application/vnd.apple.pkpass";
            reply.mHeaders.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(revision(pass).atZone(ZoneOffset.UTC)));
            return reply;
        } catch (IOException | GeneralSecurityException | OperatorCreationException | CMSException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The pass in the wallet's pass.json form: its merchant's name and place, a beacon of the
     * merchant (the seed's beacon UUID, major = account id), its code as a QR barcode, its fields,
     * its end date as the date it is relevant, void once redeemed, and its web service.
     */
    private JsonObject passJson(JsonObject pass) {
        JsonObject account = mStore.account(Store.str(pass, "AccountId"));
        String code = Store.str(pass, "ExternalIdentifier");
        JsonObject json = new JsonObject();
        json.addProperty("formatVersion", 1);
        json.addProperty("passTypeIdentifier", PASS_TYPE);
        json.addProperty("serialNumber", Store.str(pass, "PassId"));
        json.addProperty("teamIdentifier", "PASSCONNECT");
        json.addProperty("organizationName", Store.str(account, "AccountName"));
        json.addProperty("description", Store.str(pass, "Description"));
        json.addProperty("webServiceURL", mStore.rootUrl + "/wallet");
        json.addProperty("authenticationToken", Store.str(pass, "AuthenticationToken"));
        json.addProperty("voided", Store.integer(pass, "PassStatusTypeId") == Store.PASS_STATUS_REDEEMED);
        if (Store.str(pass, "ExpirationDateTime") != null) {
            json.addProperty("relevantDate", Instant.parse(Store.str(pass, "ExpirationDateTime")).truncatedTo(ChronoUnit.SECONDS).toString());
        }
        JsonObject location = new JsonObject();
        location.add("latitude", account.get("Latitude"));
        location.add("longitude", account.get("Longitude"));
        location.addProperty("relevantText", Store.str(account, "AccountName") + " is nearby");
        json.add("locations", list(location));
        JsonObject beacon = new JsonObject();
        beacon.addProperty("proximityUUID", mStore.beaconUuid);
        beacon.addProperty("major", Integer.parseInt(Store.str(account, "AccountId")));
        beacon.addProperty("relevantText", "Welcome to " + Store.str(account, "AccountName"));
        json.add("beacons", list(beacon));
        JsonObject barcode = new JsonObject();
        barcode.addProperty("format", "PKBarcodeFormatQR");
        barcode.addProperty("message", code);
        barcode.addProperty("messageEncoding", "iso-8859-1");
        barcode.addProperty("altText", code);
        json.add("barcode", barcode);
        JsonArray fields = new JsonArray();
        for (JsonElement element : pass.getAsJsonArray("Fields")) {
            JsonObject field = new JsonObject();
            field.addProperty("key", "field" + fields.size());
            field.add("label", element.getAsJsonObject().get("Label"));
            field.add("value", element.getAsJsonObject().get("Value"));
            fields.add(field);
        }
        JsonObject style = new JsonObject();
        style.add("primaryFields", fields);
        int type = Store.integer(pass, "PassTemplateTypeId");
        json.add(type == Store.PASS_TYPE_LOYALTY || type == Store.PASS_TYPE_GIFT ? "storeCard" : "coupon", style);
        return json;
    }

    private static JsonArray list(JsonElement item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }
}
