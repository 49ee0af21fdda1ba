/*
 * Part of the stand-in for the maker's HTTP services (see ReplacementServer): consumer registration
 * by phone, verification codes, passwords and log-in tokens (/api/login/consumer...). A code is
 * printed and kept in SENT_CODES in place of the SMS that would carry it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.ReplacementServer.Call;
import stubserver.ReplacementServer.Reply;

import static stubserver.ReplacementServer.error;
import static stubserver.ReplacementServer.ok;

final class ConsumerLogin {
    /** The last code sent to each phone: the outbox of the SMS stand-in. */
    static final Map<String, String> SENT_CODES = new ConcurrentHashMap<>();

    private static final int CODES_PER_HOUR = 5;

    private final Store mStore;

    ConsumerLogin(Store store) {
        mStore = store;
    }

    Reply handle(Call call) {
        if (call.is("POST", "/api/login/consumer")) {
            return logIn(call.json());
        }
        if (call.is("POST", "/api/login/consumerexternal")) {
            // Outside sign-in providers are not part of this stand-in.
            throw error(401, ReplacementServer.UNSPECIFIED, "Sign-in through another service is not available.");
        }
        if (call.is("POST", "/api/login/consumer/register")) {
            return register(Store.str(call.json(), "PrimaryPhone"));
        }
        if (call.is("GET", "/api/login/consumer/validateusername/*")) {
            Store.Consumer consumer = mStore.consumers.get(call.arg(0));
            JsonObject body = new JsonObject();
            body.addProperty("Valid", consumer != null);
            body.addProperty("Verified", consumer != null && consumer.verified);
            return ok(body);
        }
        if (call.is("POST", "/api/login/consumer/verifyresend/*") || call.is("POST", "/api/login/consumer/forgotpassword/*")) {
            sendCode(consumer(call.arg(0)), call.arg(0));
            return ok(new JsonObject());
        }
        if (call.is("POST", "/api/login/consumer/verify/*") || call.is("POST", "/api/login/consumer/resetpassword/*")) {
            return setPassword(consumer(call.arg(0)), call.json());
        }
        throw ReplacementServer.notFound();
    }

    private Reply register(String phone) {
        if (phone == null || !phone.matches("\\d{10}")) {
            throw error(400, ReplacementServer.UNSPECIFIED, "Enter a phone number of 10 digits.");
        }
        if (mStore.consumers.containsKey(phone)) {
            throw error(400, ReplacementServer.USER_ALREADY_EXISTS, "An account with this phone number already exists. Log in instead.");
        }
        Store.Consumer consumer = new Store.Consumer();
        consumer.profile.addProperty("ConsumerId", UUID.randomUUID().toString());
        consumer.profile.addProperty("PrimaryPhone", phone);
        consumer.profile.add("Info", new JsonArray());
        mStore.consumers.put(phone, consumer);
        sendCode(consumer, phone);
        return ReplacementServer.created(new JsonObject());
    }

    /** Makes a new six-digit code; at most CODES_PER_HOUR per phone. */
    private void sendCode(Store.Consumer consumer, String phone) {
        long now = System.currentTimeMillis();
        for (Iterator<Long> it = consumer.codeTimes.iterator(); it.hasNext(); ) {
            if (it.next() < now - 3600 * 1000) {
                it.remove();
            }
        }
        if (consumer.codeTimes.size() >= CODES_PER_HOUR) {
            throw error(429, ReplacementServer.RATE_LIMIT_EXCEEDED, "Too many codes were sent. Try again later.");
        }
        consumer.codeTimes.add(now);
        consumer.code = Store.digits(6);
        SENT_CODES.put(phone, consumer.code);
        System.out.println("Verification code for " + phone + ": " + consumer.code);
    }

    /** Verify and reset: the code proves the phone, and the password is set. */
    private Reply setPassword(Store.Consumer consumer, JsonObject request) {
        String code = Store.str(request, "Code");
        String password = Store.str(request, "Password");
        if (consumer.code == null || !consumer.code.equals(code)) {
            throw error(400, ReplacementServer.UNSPECIFIED, "The verification code is not correct.");
        }
        if (password == null || password.length() < 6) {
            throw error(400, ReplacementServer.UNSPECIFIED, "The password needs at least 6 characters.");
        }
        consumer.code = null;
        consumer.password = password;
        if (!consumer.verified) {
            consumer.verified = true;
            for (JsonElement welcome : mStore.welcomeMessages) {
                JsonObject message = welcome.getAsJsonObject().deepCopy();
                message.addProperty("ConsumerMessageId", mStore.nextMessageId++);
                message.addProperty("CreationDateTime", ReplacementServer.date(System.currentTimeMillis()));
                consumer.messages.add(0, message);
            }
        }
        return ok(new JsonObject());
    }

    private Reply logIn(JsonObject request) {
        Store.Consumer consumer = consumer(Store.str(request, "PrimaryPhone"));
        if (!consumer.verified) {
            throw error(403, ReplacementServer.CONSUMER_NOT_VERIFIED, "The phone number is not verified yet.");
        }
        if (!consumer.password.equals(Store.str(request, "Password"))) {
            throw error(401, ReplacementServer.UNSPECIFIED, "The phone number or password is not correct.");
        }
        String token = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + Store.TOKEN_LIFETIME_MILLIS;
        mStore.tokens.put(token, consumer);
        mStore.tokenExpiry.put(token, expiry);
        JsonObject body = new JsonObject();
        body.add("Consumer", consumer.profile);
        body.addProperty("AuthorizationToken", token);
        body.addProperty("AuthorizationTokenExpirationDateTime", ReplacementServer.date(expiry));
        return ok(body);
    }

    private Store.Consumer consumer(String phone) {
        Store.Consumer consumer = phone == null ? null : mStore.consumers.get(phone);
        if (consumer == null) {
            throw error(404, ReplacementServer.CONSUMER_NOT_FOUND, "No account uses this phone number.");
        }
        return consumer;
    }
}
