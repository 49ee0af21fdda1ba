/*
 * Stand-in for the maker's HTTP services, which can't be had: the consumer API (under /api), the
 * merchant API (under /merchant/api), the site's redeem page (/pass/redeem/{passId}), the wallet
 * site's signed passes and their web service (WalletPasses) and the push device service
 * (/devices/...), served on a 127.0.0.1 port from data held in memory. It starts from
 * replacement-seed.json. The seed's images (/images/{name}.png) are plain placeholders, one
 * colour for each merchant and template.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ReplacementServer {
    // Error codes of the ErrorType enum that the client knows.
    static final int UNSPECIFIED = 100000;
    static final int INVALID_REQUEST_HEADERS = 100001;
    static final int INVALID_REQUEST_SECURITY = 100002;
    static final int INVALID_REQUEST_PARAMETERS = 100003;
    static final int INVALID_REQUEST_BODY = 100004;
    static final int CONSUMER_NOT_FOUND = 100005;
    static final int CONSUMER_NOT_VERIFIED = 100006;
    static final int CONSUMER_NOT_AUTHORIZED = 100007;
    static final int USER_NOT_AUTHORIZED = 100008;
    static final int USER_ALREADY_EXISTS = 100009;
    static final int RATE_LIMIT_EXCEEDED = 100011;

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer mServer;
    private final String mRootUrl;
    private final Store mStore;
    private final ConsumerLogin mLogin;
    private final Catalog mCatalog;
    private final ConsumerAccount mAccount;
    private final MerchantApi mMerchant;
    private final WalletPasses mWallet;
    private final PushDevices mDevices;

    private ReplacementServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mRootUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mStore = new Store(mRootUrl);
        mLogin = new ConsumerLogin(mStore);
        mCatalog = new Catalog(mStore);
        mAccount = new ConsumerAccount(mStore);
        mMerchant = new MerchantApi(mStore);
        mWallet = new WalletPasses(mStore);
        mDevices = new PushDevices(mStore);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server on " + server.getRootUrl() + ". Point the app at it with:");
        System.out.println("  -Dpassconnect.api.url=" + server.getRootUrl() + "/api"
                + " -Dpassconnect.site.url=" + server.getRootUrl()
                + " -Dpassconnect.merchant.api.url=" + server.getRootUrl() + "/merchant/api"
                + " -Dpassconnect.devices.url=" + server.getRootUrl() + "/devices/api/androidmobileapp/"
                + " -Dpassconnect.wallet.url=" + server.getRootUrl());
    }

    public String getRootUrl() {
        return mRootUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The last verification code sent to the phone, in place of the SMS; null if none. */
    public static String verificationCode(String phone) {
        return ConsumerLogin.SENT_CODES.get(phone);
    }

    /** The push token this device registered for the pass's updates; null if it is not registered. */
    public String passPushToken(String deviceId, String passTypeId, String serialNumber) {
        synchronized (mStore) {
            return mWallet.mRegistrations.get(deviceId + "/" + passTypeId + "/" + serialNumber);
        }
    }

    /** The id of the consumer that the device is registered for push for; null if it is not registered. */
    public String pushDeviceConsumer(String deviceId) {
        synchronized (mStore) {
            JsonObject device = mDevices.mDevices.get(deviceId);
            return device == null ? null : Store.str(device, "ConsumerId");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            synchronized (mStore) {
                reply = route(call);
            }
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, UNSPECIFIED, "The server failed: " + e);
        }
        byte[] body = reply.mBytes != null ? reply.mBytes
                : reply.mBody == null ? new byte[0] : new Gson().toJson(reply.mBody).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.mType != null ? reply.mType : "application/json; charset=utf-8");
        for (Map.Entry<String, String> header : reply.mHeaders.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.mStatus, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(Call call) throws IOException {
        if (call.under("/api")) {
            if (call.under("/api/login")) {
                call.header("X-Pass-DeviceIdentifier");
                return mLogin.handle(call);
            }
            checkAppSignature(call);
            if (call.is("GET", "/api/alive")) {
                return ok(new JsonObject());
            }
            if (call.under("/api/consumer")) {
                return mAccount.handle(call, mStore.consumerOfToken(call.headerOrNull("X-Pass-UserAuthorizationToken")));
            }
            return mCatalog.handle(call);
        }
        if (call.under("/merchant/api")) {
            return mMerchant.handle(call);
        }
        if (call.is("GET", "/pass/redeem/*")) {
            return mAccount.redeem(call.arg(0));
        }
        if (call.under("/download") || call.under("/create") || call.under("/wallet")) {
            return mWallet.handle(call);
        }
        if (call.under("/devices")) {
            return mDevices.handle(call);
        }
        if (call.is("GET", "/images/*") && call.arg(0).endsWith(".png")) {
            try (InputStream image = ReplacementServer.class.getResourceAsStream("/images/" + call.arg(0))) {
                if (image != null) {
                    Reply reply = new Reply(200, null);
                    reply.mBytes = image.readAllBytes();
                    reply.mType = "image/png";
                    return reply;
                }
            }
        }
        throw notFound();
    }

    /**
     * The app signature: "Authorization: Pass key:hex(HMAC-SHA256(secret,
     * "deviceIdentifier=..&timestamp=.."))" with the device and timestamp headers it signs.
     */
    private void checkAppSignature(Call call) {
        String[] keyAndHash = authorization(call);
        String payload = "deviceIdentifier=" + call.header("X-Pass-DeviceIdentifier")
                + "&timestamp=" + call.header("X-Pass-Timestamp");
        if (!keyAndHash[0].equals(mStore.apiKey) || !sameHash(keyAndHash[1], hmac(mStore.apiSecret, payload))) {
            throw error(401, INVALID_REQUEST_SECURITY, "The request signature is not valid.");
        }
    }

    /** The key and the hash of an "Authorization: Pass key:hash" header. */
    static String[] authorization(Call call) {
        String value = call.header("Authorization");
        int colon = value.lastIndexOf(':');
        if (!value.startsWith("Pass ") || colon < 0) {
            throw error(401, INVALID_REQUEST_SECURITY, "The request signature is not valid.");
        }
        return new String[] {value.substring(5, colon), value.substring(colon + 1)};
    }

    static boolean sameHash(String given, String expected) {
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    static String hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Dates in the one form the client reads: UTC with three millisecond digits and a literal Z. */
    static String date(long millis) {
        return DATE_FORMAT.format(Instant.ofEpochMilli(millis));
    }

    static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    static Reply created(JsonElement body) {
        return new Reply(201, body);
    }

    static Reply error(int status, int errorCode, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("ErrorCode", errorCode);
        body.addProperty("Message", message);
        return new Reply(status, body);
    }

    static Reply notFound() {
        return error(404, UNSPECIFIED, "Not found.");
    }

    /** An answer; thrown, it ends the request at once. A body that is not JSON is mBytes, of mType. */
    static final class Reply extends RuntimeException {
        final int mStatus;
        final JsonElement mBody;
        byte[] mBytes;
        String mType;
        final Map<String, String> mHeaders = new HashMap<>();

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            mStatus = status;
            mBody = body;
        }
    }

    /** One request: method, decoded path segments, query parameters, headers and body. */
    static final class Call {
        final String mMethod;
        final String mPath;
        final Map<String, String> mQuery = new HashMap<>();
        final List<String> mArgs = new ArrayList<>();
        private final HttpExchange mExchange;
        private final String mBody;

        Call(HttpExchange exchange) throws IOException {
            mExchange = exchange;
            mMethod = exchange.getRequestMethod();
            mPath = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    mQuery.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                mBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        boolean under(String prefix) {
            return mPath.equals(prefix) || mPath.startsWith(prefix + "/");
        }

        /**
         * Whether the method and path match the pattern, where "*" stands for one segment and a
         * trailing "**" for the rest; the segments they stand for become the arguments.
         */
        boolean is(String method, String pattern) {
            if (!mMethod.equals(method)) {
                return false;
            }
            String[] want = pattern.split("/");
            String[] have = mPath.split("/");
            mArgs.clear();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("**")) {
                    for (int j = i; j < have.length; j++) {
                        mArgs.add(decode(have[j]));
                    }
                    return true;
                }
                if (i >= have.length || !(want[i].equals("*") || want[i].equals(have[i]))) {
                    return false;
                }
                if (want[i].equals("*")) {
                    mArgs.add(decode(have[i]));
                }
            }
            return want.length == have.length;
        }

        String arg(int index) {
            return mArgs.get(index);
        }

        String query(String name) {
            return mQuery.get(name);
        }

        String headerOrNull(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        String header(String name) {
            String value = headerOrNull(name);
            if (value == null) {
                throw error(400, INVALID_REQUEST_HEADERS, "The header " + name + " is missing.");
            }
            return value;
        }

        String body() {
            return mBody;
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(mBody).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw error(400, INVALID_REQUEST_BODY, "The request body is not a JSON object.");
            }
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }
    }
}
