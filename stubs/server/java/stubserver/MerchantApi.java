/*
 * Part of the stand-in for the maker's HTTP services (see ReplacementServer): the merchant's point
 * of sale API (/merchant/api/...). A merchant user logs in for a key pair that signs each later
 * request; the requests then reach only the passes of that user's account.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubserver.ReplacementServer.Call;
import stubserver.ReplacementServer.Reply;

import static stubserver.ReplacementServer.error;
import static stubserver.ReplacementServer.notFound;
import static stubserver.ReplacementServer.ok;

final class MerchantApi {
    private static final int PUNCHES = 100000;
    private static final int POINTS = 100001;

    private final Store mStore;
    /** Logged-in users by API key: the secret and the account. */
    private final Map<String, String[]> mSessions = new HashMap<>();
    private final List<JsonObject> mTransactions = new ArrayList<>();
    private final Set<String> mAppTokens = new HashSet<>();

    MerchantApi(Store store) {
        mStore = store;
    }

    Reply handle(Call call) {
        if (call.is("GET", "/merchant/api/alive")) {
            return ok(new JsonObject());
        }
        if (call.is("POST", "/merchant/api/login")) {
            return logIn(call.json());
        }
        if (call.is("GET", "/merchant/api/pass/details/ext/*")) {
            return ok(details(pass(signed(call, "externalIdentifier"), "ExternalIdentifier", call.arg(0), 0)));
        }
        if (call.is("GET", "/merchant/api/pass/details/*")) {
            return ok(details(pass(signed(call, "passId"), "PassId", call.arg(0), 0)));
        }
        if (call.is("GET", "/merchant/api/pos/*")) {
            return ok(consumerStatus(pass(signed(call, "externalIdentifier"), "ExternalIdentifier", call.arg(0), Store.PASS_TYPE_LOYALTY)));
        }
        if (call.is("POST", "/merchant/api/pos/*/points")) {
            JsonObject pass = pass(signed(call, "externalIdentifier"), "ExternalIdentifier", call.arg(0), Store.PASS_TYPE_LOYALTY);
            JsonObject request = call.json();
            transaction(pass, request);
            for (JsonElement reward : optionalArray(request, "RedeemedRewardExternalIdentifiers")) {
                redeem(pass(Store.str(pass, "AccountId"), "ExternalIdentifier", reward.getAsString(), Store.PASS_TYPE_REWARD));
            }
            return ReplacementServer.created(new JsonObject());
        }
        if (call.is("POST", "/merchant/api/pass/ext/*/tx")) {
            transaction(pass(signed(call, "externalIdentifier"), "ExternalIdentifier", call.arg(0), 0), call.json());
            return ReplacementServer.created(new JsonObject());
        }
        if (call.is("POST", "/merchant/api/pass/*/tx")) {
            transaction(pass(signed(call, "passId"), "PassId", call.arg(0), 0), call.json());
            return ReplacementServer.created(new JsonObject());
        }
        if (call.is("PUT", "/merchant/api/pass/ext/*/redeem")) {
            return redeem(pass(signed(call, "externalIdentifier"), "ExternalIdentifier", call.arg(0), 0));
        }
        if (call.is("PUT", "/merchant/api/pass/*/redeem")) {
            return redeem(pass(signed(call, "passId"), "PassId", call.arg(0), 0));
        }
        if (call.is("GET", "/merchant/api/report/tx/*") || call.is("GET", "/merchant/api/report/tx/*/*")) {
            return ok(report(call));
        }
        if (call.is("PUT", "/merchant/api/account/apptoken/android/*")) {
            boolean added = mAppTokens.add(signed(call, "token") + " " + call.arg(0));
            return added ? ReplacementServer.created(new JsonObject()) : ok(new JsonObject());
        }
        if (call.is("DELETE", "/merchant/api/account/apptoken/android/*")) {
            mAppTokens.remove(signed(call, "token") + " " + call.arg(0));
            return ok(new JsonObject());
        }
        throw notFound();
    }

    private Reply logIn(JsonObject request) {
        for (JsonElement element : mStore.merchantUsers) {
            JsonObject user = element.getAsJsonObject();
            if (Store.str(user, "Username").equals(Store.str(request, "Username"))
                    && Store.str(user, "Password").equals(Store.str(request, "Password"))) {
                String key = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                String secret = UUID.randomUUID().toString().replace("-", "");
                mSessions.put(key, new String[] {secret, Store.str(user, "AccountId")});
                JsonObject body = new JsonObject();
                body.addProperty("APIKey", key);
                body.addProperty("APISecretKey", secret);
                body.add("AccountId", user.get("AccountId"));
                body.add("IsAdmin", user.get("IsAdmin"));
                body.add("TimeZoneOffsetSeconds", mStore.account(Store.str(user, "AccountId")).get("TimeZoneOffsetSeconds"));
                return ok(body);
            }
        }
        throw error(401, ReplacementServer.USER_NOT_AUTHORIZED, "The user name or password is not correct.");
    }

    /**
     * Checks "Authorization: Pass key:hash", where the hash signs "name=value&...&timestamp=.." with
     * the secret of the key's session; the values are the path arguments in order. Returns the
     * session's account id.
     */
    private String signed(Call call, String... names) {
        String[] keyAndHash = ReplacementServer.authorization(call);
        String[] session = mSessions.get(keyAndHash[0]);
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            payload.append(names[i]).append('=').append(call.arg(i)).append('&');
        }
        payload.append("timestamp=").append(call.header("X-Pass-Timestamp"));
        if (session == null || !ReplacementServer.sameHash(keyAndHash[1], ReplacementServer.hmac(session[0], payload.toString()))) {
            throw error(401, ReplacementServer.INVALID_REQUEST_SECURITY, "The request signature is not valid.");
        }
        return session[1];
    }

    /** The account's pass whose key has the value, of the pass type unless that is 0; a 404 if none. */
    private JsonObject pass(String accountId, String key, String value, int passType) {
        for (JsonObject pass : mStore.passes.values()) {
            if (accountId.equals(Store.str(pass, "AccountId")) && value.equals(Store.str(pass, key))
                    && (passType == 0 || Store.integer(pass, "PassTemplateTypeId") == passType)
                    && !(passType == Store.PASS_TYPE_REWARD && Store.integer(pass, "PassStatusTypeId") == Store.PASS_STATUS_REDEEMED)) {
                return pass;
            }
        }
        throw error(404, ReplacementServer.CONSUMER_NOT_FOUND, "No pass of this account has that identifier.");
    }

    private JsonObject details(JsonObject pass) {
        Store.Consumer owner = mStore.passOwners.get(Store.str(pass, "PassId"));
        JsonObject merchantPass = new JsonObject();
        for (String key : new String[] {"PassId", "PassTemplateId", "AccountId", "PassStatusTypeId", "ExternalIdentifier",
                "AuthenticationToken", "Description", "CreationDateTime", "RevisionDateTime"}) {
            merchantPass.add(key, pass.get(key));
        }
        merchantPass.add("UserId", owner.profile.get("ConsumerId"));
        merchantPass.add("Barcode", pass.get("ExternalIdentifier"));
        merchantPass.add("PassFields", new JsonArray());
        merchantPass.add("PassRelevantLocations", new JsonArray());
        JsonObject additional = new JsonObject();
        additional.add("TemplateTypeId", pass.get("PassTemplateTypeId"));
        additional.addProperty("TransactionCount", transactionsOf(pass).size());
        additional.add("LoyaltyTransactionTypeId", pass.get("LoyaltyTransactionTypeId"));
        additional.add("RewardThreshold", pass.get("RewardThreshold"));
        additional.add("CurrentStripImageUrl", pass.get("CurrentStripImageUrl"));
        additional.addProperty("LoyaltyTypeId", Store.integer(pass, "PassTemplateTypeId") == Store.PASS_TYPE_REWARD ? 100001 : 100000);
        additional.add("AccountBalance", pass.get("CurrentCount"));
        JsonObject body = new JsonObject();
        body.add("Pass", merchantPass);
        body.add("AdditionalDetails", additional);
        return body;
    }

    /** A loyalty pass with the owner's unused rewards at the account, the pass's transactions and the owner. */
    private JsonObject consumerStatus(JsonObject pass) {
        Store.Consumer owner = mStore.passOwners.get(Store.str(pass, "PassId"));
        JsonArray rewards = new JsonArray();
        for (JsonObject other : owner.passes) {
            if (Store.integer(other, "PassTemplateTypeId") == Store.PASS_TYPE_REWARD
                    && Store.integer(other, "PassStatusTypeId") == Store.PASS_STATUS_NONE
                    && Store.str(other, "AccountId").equals(Store.str(pass, "AccountId"))) {
                rewards.add(details(other));
            }
        }
        JsonObject body = new JsonObject();
        body.add("PassDetails", details(pass));
        body.add("RewardPasses", rewards);
        body.add("Transactions", transactionsOf(pass));
        body.add("Consumer", owner.profile);
        return body;
    }

    /**
     * Records the transaction. On a loyalty pass it adds the punches, points or amount (as the pass
     * counts) and turns each full reward threshold into a reward pass.
     */
    private void transaction(JsonObject pass, JsonObject request) {
        String now = ReplacementServer.date(System.currentTimeMillis());
        if (Store.integer(pass, "PassTemplateTypeId") == Store.PASS_TYPE_LOYALTY) {
            int countType = Store.integer(pass, "LoyaltyTransactionTypeId");
            BigDecimal added = number(request, countType == PUNCHES ? "Punches" : countType == POINTS ? "Points" : "Amount");
            BigDecimal current = pass.get("CurrentCount").getAsBigDecimal().add(added);
            pass.addProperty("TotalCount", pass.get("TotalCount").getAsBigDecimal().add(added));
            JsonObject template = mStore.template(Store.str(pass, "PassTemplateId"));
            BigDecimal threshold = number(pass, "RewardThreshold");
            while (template.has("RewardTemplateId") && threshold.signum() > 0 && current.compareTo(threshold) >= 0) {
                current = current.subtract(threshold);
                Store.Consumer owner = mStore.passOwners.get(Store.str(pass, "PassId"));
                JsonObject reward = mStore.createPass(owner,
                        mStore.template(Store.str(template, "RewardTemplateId")), Store.digits(12));
                // The owner is told of the reward by a message that names the reward pass.
                JsonObject account = mStore.account(Store.str(pass, "AccountId"));
                JsonObject message = new JsonObject();
                message.addProperty("ConsumerMessageId", mStore.nextMessageId++);
                message.addProperty("CreationDateTime", now);
                message.add("MessageHeader", account.get("AccountName"));
                message.addProperty("MessageBody", "You earned: " + Store.str(reward, "Description")
                        + ". More at http://" + Store.str(account, "Website"));
                message.add("RelevantPassId", reward.get("PassId"));
                owner.messages.add(0, message);
            }
            pass.addProperty("CurrentCount", current);
            // The pass's header field (its points or punches) shows the count, in the wallet too.
            Store.setHeaderValue(pass, current.toPlainString());
        }
        pass.addProperty("RevisionDateTime", now);
        JsonObject record = request.deepCopy();
        record.remove("LineItems");
        record.remove("RedeemedRewardExternalIdentifiers");
        record.add("PassId", pass.get("PassId"));
        record.add("ExternalIdentifier", pass.get("ExternalIdentifier"));
        record.add("AccountId", pass.get("AccountId"));
        record.addProperty("TransactionDateTime", now);
        mTransactions.add(0, record);
    }

    private Reply redeem(JsonObject pass) {
        if (Store.integer(pass, "PassStatusTypeId") == Store.PASS_STATUS_REDEEMED) {
            throw error(400, ReplacementServer.UNSPECIFIED, "The pass was redeemed before.");
        }
        pass.addProperty("PassStatusTypeId", Store.PASS_STATUS_REDEEMED);
        pass.addProperty("RevisionDateTime", ReplacementServer.date(System.currentTimeMillis()));
        return ok(new JsonObject());
    }

    /** The account's latest transactions, newest first, before the given time if there is one. */
    private JsonObject report(Call call) {
        String accountId = call.mArgs.size() == 1 ? signed(call, "count") : signed(call, "count", "beforeDate");
        String before = call.mArgs.size() == 1 ? null : ReplacementServer.date(Long.parseLong(call.arg(1)));
        JsonArray list = new JsonArray();
        for (JsonObject record : mTransactions) {
            if (list.size() < Integer.parseInt(call.arg(0)) && accountId.equals(Store.str(record, "AccountId"))
                    && (before == null || Store.str(record, "TransactionDateTime").compareTo(before) < 0)) {
                list.add(record);
            }
        }
        JsonObject body = new JsonObject();
        body.add("RecentTransactionDetails", list);
        return body;
    }

    private JsonArray transactionsOf(JsonObject pass) {
        JsonArray list = new JsonArray();
        for (JsonObject record : mTransactions) {
            if (Store.str(record, "PassId").equals(Store.str(pass, "PassId"))) {
                list.add(record);
            }
        }
        return list;
    }

    private static BigDecimal number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? BigDecimal.ZERO : value.getAsBigDecimal();
    }

    private static JsonArray optionalArray(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonArray() ? new JsonArray() : value.getAsJsonArray();
    }
}
