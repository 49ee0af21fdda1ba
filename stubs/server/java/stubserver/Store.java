/*
 * Part of the stand-in for the maker's HTTP services (see ReplacementServer): the data it holds in
 * memory, seeded from replacement-seed.json, and the passes it makes from templates.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    static final int PASS_STATUS_NONE = 100000;
    static final int PASS_STATUS_REDEEMED = 100001;
    static final int PASS_TYPE_LOYALTY = 100005;
    static final int PASS_TYPE_REWARD = 100007;
    static final int PASS_TYPE_GIFT = 100008;
    static final int FIELD_HEADER = 100000;
    static final long TOKEN_LIFETIME_MILLIS = 30L * 24 * 3600 * 1000;

    /** Template keys that a pass made from the template takes over. */
    private static final String[] PASS_KEYS_FROM_TEMPLATE = {"Description", "ExpirationDateTime", "AllowRedeem",
            "LoyaltyTransactionTypeId", "RewardThreshold", "PassName", "PassTitle", "LearnMoreUrl", "LearnMoreTypeId"};

    static final SecureRandom RANDOM = new SecureRandom();

    final String agencyId;
    final String apiKey;
    final String apiSecret;
    final String rootUrl;
    final String beaconUuid;
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    final Map<String, JsonObject> templates = new LinkedHashMap<>();
    final Map<String, JsonObject> menus = new HashMap<>();
    final JsonArray categories;
    final JsonArray merchantUsers;
    final JsonArray welcomeMessages;
    final JsonArray giftCards;

    final Map<String, Consumer> consumers = new HashMap<>();
    final Map<String, Consumer> tokens = new HashMap<>();
    final Map<String, Long> tokenExpiry = new HashMap<>();
    final Map<String, JsonObject> passes = new HashMap<>();
    final Map<String, Consumer> passOwners = new HashMap<>();
    int nextMessageId = 1;

    /** A registered consumer: the profile the API shows and what only the server knows. */
    static final class Consumer {
        final JsonObject profile = new JsonObject();
        String password;
        boolean verified;
        String code;
        final List<Long> codeTimes = new ArrayList<>();
        final List<JsonObject> passes = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final List<String> checkIns = new ArrayList<>();
    }

    Store(String rootUrl) {
        this.rootUrl = rootUrl;
        JsonObject seed;
        try (InputStream in = Store.class.getResourceAsStream("/replacement-seed.json")) {
            seed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{root}", rootUrl)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("replacement-seed.json can't be read", e);
        }
        agencyId = seed.get("AgencyId").getAsString();
        apiKey = seed.get("ApiKey").getAsString();
        apiSecret = seed.get("ApiSecret").getAsString();
        beaconUuid = seed.get("BeaconUuid").getAsString();
        for (JsonElement account : seed.getAsJsonArray("Accounts")) {
            accounts.put(str(account.getAsJsonObject(), "AccountId"), account.getAsJsonObject());
        }
        for (JsonElement template : seed.getAsJsonArray("Templates")) {
            templates.put(str(template.getAsJsonObject(), "PassTemplateId"), template.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> menu : seed.getAsJsonObject("Menus").entrySet()) {
            menus.put(menu.getKey(), menu.getValue().getAsJsonObject());
        }
        categories = seed.getAsJsonArray("Categories");
        merchantUsers = seed.getAsJsonArray("MerchantUsers");
        welcomeMessages = seed.getAsJsonArray("WelcomeMessages");
        giftCards = seed.getAsJsonArray("GiftCards");
    }

    /** The consumer holding this unexpired token; a 401 otherwise. */
    Consumer consumerOfToken(String token) {
        Long expiry = token == null ? null : tokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw ReplacementServer.error(401, ReplacementServer.CONSUMER_NOT_AUTHORIZED, "The session has ended. Log in again.");
        }
        return tokens.get(token);
    }

    JsonObject account(String accountId) {
        JsonObject account = accounts.get(accountId);
        if (account == null) {
            throw ReplacementServer.notFound();
        }
        return account;
    }

    JsonObject template(String templateId) {
        JsonObject template = templates.get(templateId);
        if (template == null) {
            throw ReplacementServer.notFound();
        }
        return template;
    }

    List<JsonObject> templatesOf(String accountId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject template : templates.values()) {
            if (accountId.equals(str(template, "AccountId"))) {
                list.add(template);
            }
        }
        return list;
    }

    /** An account as the API shows it, with its templates. */
    JsonObject accountJson(JsonObject account) {
        JsonObject json = account.deepCopy();
        JsonArray list = new JsonArray();
        for (JsonObject template : templatesOf(str(account, "AccountId"))) {
            list.add(templateJson(template, false));
        }
        json.add("Templates", list);
        json.add("RelevantLocations", new JsonArray());
        return json;
    }

    /** A template as the API shows it, with its account (without the account's templates) if asked. */
    JsonObject templateJson(JsonObject template, boolean withAccount) {
        JsonObject json = template.deepCopy();
        if (withAccount) {
            JsonObject account = accounts.get(str(template, "AccountId")).deepCopy();
            account.add("Templates", new JsonArray());
            account.add("RelevantLocations", new JsonArray());
            json.add("Account", account);
        }
        return json;
    }

    /** Makes a pass from the template for the consumer, with its fields at their default values. */
    JsonObject createPass(Consumer consumer, JsonObject template, String externalIdentifier) {
        JsonObject account = accounts.get(str(template, "AccountId"));
        String now = ReplacementServer.date(System.currentTimeMillis());
        JsonObject pass = new JsonObject();
        pass.addProperty("PassId", UUID.randomUUID().toString());
        pass.addProperty("PassTemplateId", str(template, "PassTemplateId"));
        pass.addProperty("AccountId", str(account, "AccountId"));
        pass.addProperty("AccountName", str(account, "AccountName"));
        pass.addProperty("PassStatusTypeId", PASS_STATUS_NONE);
        pass.addProperty("ExternalIdentifier", externalIdentifier);
        pass.add("PassTemplateTypeId", template.get("PassTemplateTypeId"));
        pass.addProperty("CreationDateTime", now);
        pass.addProperty("RevisionDateTime", now);
        pass.add("CurrentStripImageUrl", template.get("StripImageUrl"));
        for (String key : PASS_KEYS_FROM_TEMPLATE) {
            if (template.has(key)) {
                pass.add(key, template.get(key));
            }
        }
        pass.addProperty("CurrentCount", 0);
        pass.addProperty("TotalCount", 0);
        pass.addProperty("AuthenticationToken", UUID.randomUUID().toString().replace("-", ""));
        JsonArray fields = new JsonArray();
        for (JsonElement element : template.getAsJsonArray("FieldTemplates")) {
            JsonObject fieldTemplate = element.getAsJsonObject();
            JsonObject field = new JsonObject();
            field.add("Label", fieldTemplate.get("Label"));
            field.add("Value", fieldTemplate.get("DefaultValue"));
            field.add("PassFieldTemplateTypeId", fieldTemplate.get("PassFieldTemplateTypeId"));
            fields.add(field);
        }
        pass.add("Fields", fields);
        consumer.passes.add(pass);
        passes.put(str(pass, "PassId"), pass);
        passOwners.put(str(pass, "PassId"), consumer);
        return pass;
    }

    /** Sets the value of the pass's header field: a gift card's balance, a loyalty pass's count. */
    static void setHeaderValue(JsonObject pass, String value) {
        for (JsonElement field : pass.getAsJsonArray("Fields")) {
            if (integer(field.getAsJsonObject(), "PassFieldTemplateTypeId") == FIELD_HEADER) {
                field.getAsJsonObject().addProperty("Value", value);
                return;
            }
        }
    }

    /** A random string of decimal digits. */
    static String digits(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(RANDOM.nextInt(10));
        }
        return text.toString();
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static int integer(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }
}
