/*
 * Part of the stand-in for the maker's HTTP services (see ReplacementServer): what a logged-in
 * consumer has (/api/consumer/...): passes, gift cards, referrals, messages, favorite accounts, the
 * profile and check-ins; and the site's redeem page.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import stubserver.ReplacementServer.Call;
import stubserver.ReplacementServer.Reply;

import static stubserver.ReplacementServer.error;
import static stubserver.ReplacementServer.notFound;
import static stubserver.ReplacementServer.ok;

final class ConsumerAccount {

    private final Store mStore;

    ConsumerAccount(Store store) {
        mStore = store;
    }

    Reply handle(Call call, Store.Consumer consumer) {
        boolean ourAgency = call.query("agencyId") == null || call.query("agencyId").equals(mStore.agencyId);
        Set<String> favorites = ourAgency ? consumer.favorites : Collections.<String>emptySet();
        if (call.is("GET", "/api/consumer/passes")) {
            return ok(wrap("Passes", ourAgency ? list(consumer.passes) : new JsonArray()));
        }
        if (call.is("POST", "/api/consumer/pass/*")) {
            return ok(wrap("Pass", createPass(consumer, mStore.template(call.arg(0)))));
        }
        if (call.is("GET", "/api/consumer/gift/*")) {
            for (JsonObject template : mStore.templatesOf(Store.str(mStore.account(call.arg(0)), "AccountId"))) {
                if (Store.integer(template, "PassTemplateTypeId") == Store.PASS_TYPE_GIFT) {
                    JsonObject body = wrap("PassTemplate", mStore.templateJson(template, true));
                    body.addProperty("IssuanceAvailable", Store.bool(template, "IssuanceAvailable"));
                    body.addProperty("CVVAvailable", Store.bool(template, "CVVAvailable"));
                    return ok(body);
                }
            }
            throw notFound();
        }
        if (call.is("POST", "/api/consumer/gift/*")) {
            return ok(wrap("Pass", createGift(consumer, mStore.template(call.arg(0)), call.json())));
        }
        if (call.is("GET", "/api/consumer/referralinfo/*")) {
            JsonObject template = mStore.template(Store.str(ownPass(consumer, call.arg(0)), "PassTemplateId"));
            JsonObject info = new JsonObject();
            info.addProperty("JoinReferralEnabled", Store.bool(template, "JoinReferralEnabled"));
            info.addProperty("TransactionReferralEnabled", Store.bool(template, "TransactionReferralEnabled"));
            // No referral comes back to this stand-in, so the counts stay at 0.
            info.addProperty("ReferralJoinCount", 0);
            info.addProperty("ReferralTransactionCount", 0);
            info.add("ReferralMaxAllowed", template.get("ReferralMaxAllowed"));
            return ok(wrap("ReferralInfo", info));
        }
        if (call.is("GET", "/api/consumer/referrallink/*")) {
            JsonObject body = new JsonObject();
            body.addProperty("Url", mStore.rootUrl + "/r/" + Store.str(ownPass(consumer, call.arg(0)), "PassId"));
            return ok(body);
        }
        if (call.is("GET", "/api/consumer/messages")) {
            return ok(wrap("Messages", ourAgency ? list(consumer.messages) : new JsonArray()));
        }
        if (call.is("PUT", "/api/consumer/messages/*/read")) {
            JsonObject message = message(consumer, call.arg(0));
            if (Store.str(message, "ReadDateTime") == null) {
                message.addProperty("ReadDateTime", ReplacementServer.date(System.currentTimeMillis()));
            }
            return ok(new JsonObject());
        }
        if (call.is("DELETE", "/api/consumer/messages/*")) {
            consumer.messages.remove(message(consumer, call.arg(0)));
            return ok(new JsonObject());
        }
        if (call.is("GET", "/api/consumer/accounts")) {
            JsonArray ids = new JsonArray();
            for (String id : favorites) {
                ids.add(id);
            }
            return ok(wrap("AccountIds", ids));
        }
        if (call.is("GET", "/api/consumer/accounts/details")) {
            JsonArray accounts = new JsonArray();
            for (String id : favorites) {
                accounts.add(mStore.accountJson(mStore.account(id)));
            }
            return ok(wrap("Accounts", accounts));
        }
        if (call.is("POST", "/api/consumer/accounts")) {
            String accountId;
            try {
                accountId = JsonParser.parseString(call.body()).getAsString();
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                throw error(400, ReplacementServer.INVALID_REQUEST_BODY, "The body is not an account id.");
            }
            boolean added = consumer.favorites.add(Store.str(mStore.account(accountId), "AccountId"));
            return added ? ReplacementServer.created(new JsonObject()) : ok(new JsonObject());
        }
        if (call.is("DELETE", "/api/consumer/accounts/*")) {
            consumer.favorites.remove(call.arg(0));
            return ok(new JsonObject());
        }
        if (call.is("GET", "/api/consumer/profile")) {
            return ok(wrap("Consumer", consumer.profile));
        }
        if (call.is("PUT", "/api/consumer/profile")) {
            JsonObject profile = call.json();
            if (!profile.has("Info") || !profile.get("Info").isJsonArray()) {
                throw error(400, ReplacementServer.INVALID_REQUEST_BODY, "The profile has no Info list.");
            }
            consumer.profile.add("EmailAddress", profile.get("EmailAddress"));
            consumer.profile.add("Info", profile.get("Info"));
            return ok(new JsonObject());
        }
        if (call.is("POST", "/api/consumer/checkin/*")) {
            consumer.checkIns.add(call.arg(0) + " " + ReplacementServer.date(System.currentTimeMillis()));
            return ReplacementServer.created(new JsonObject());
        }
        throw notFound();
    }

    /** A loyalty pass is made once per consumer and template; a second request returns it. */
    private JsonObject createPass(Store.Consumer consumer, JsonObject template) {
        boolean loyalty = Store.integer(template, "PassTemplateTypeId") == Store.PASS_TYPE_LOYALTY;
        for (JsonObject pass : consumer.passes) {
            if (loyalty && Store.str(pass, "PassTemplateId").equals(Store.str(template, "PassTemplateId"))) {
                return pass;
            }
        }
        return mStore.createPass(consumer, template,
                loyalty ? Store.str(consumer.profile, "PrimaryPhone") : Store.digits(12));
    }

    /**
     * Adds an existing gift card (issuance false), which must be a card of the template with its
     * CVV where the template asks for one; or buys a new one (issuance true), charged to the
     * sender's payment card. The pass's first header field shows the balance.
     */
    private JsonObject createGift(Store.Consumer consumer, JsonObject template, JsonObject request) {
        if (Store.integer(template, "PassTemplateTypeId") != Store.PASS_TYPE_GIFT) {
            throw notFound();
        }
        String cardNumber = Store.str(request, "CardNumber");
        JsonObject card = null;
        if (Store.bool(request, "Issuance")) {
            if (!Store.bool(template, "IssuanceAvailable") || cardNumber == null || !request.has("Sender")) {
                throw error(400, ReplacementServer.INVALID_REQUEST_BODY, "This gift card can't be bought.");
            }
            BigDecimal amount = template.get("IssuanceAmount").getAsBigDecimal();
            if (!GiftBilling.charge(cardNumber, amount)) {
                throw error(400, ReplacementServer.UNSPECIFIED, "The payment card was declined.");
            }
            card = new JsonObject();
            card.add("PassTemplateId", template.get("PassTemplateId"));
            card.addProperty("CardNumber", Store.digits(16));
            card.addProperty("Cvv", Integer.parseInt("1" + Store.digits(2)));
            card.addProperty("Balance", amount);
            mStore.giftCards.add(card);
        } else {
            for (JsonElement element : mStore.giftCards) {
                JsonObject known = element.getAsJsonObject();
                if (Store.str(known, "PassTemplateId").equals(Store.str(template, "PassTemplateId"))
                        && Store.str(known, "CardNumber").equals(cardNumber)
                        && (!Store.bool(template, "CVVAvailable") || Store.integer(known, "Cvv") == Store.integer(request, "Cvv"))) {
                    card = known;
                }
            }
            if (card == null) {
                throw error(400, ReplacementServer.UNSPECIFIED, "The gift card number or CVV is not correct.");
            }
        }
        JsonObject pass = mStore.createPass(consumer, template, Store.str(card, "CardNumber"));
        Store.setHeaderValue(pass, NumberFormat.getCurrencyInstance(Locale.US).format(card.get("Balance").getAsBigDecimal()));
        return pass;
    }

    /** The site's redeem page: 200 redeems the pass, 302 says that it was redeemed before. */
    Reply redeem(String passId) {
        JsonObject pass = mStore.passes.get(passId);
        if (pass == null || !Store.bool(pass, "AllowRedeem")) {
            throw notFound();
        }
        if (Store.integer(pass, "PassStatusTypeId") == Store.PASS_STATUS_REDEEMED) {
            return new Reply(302, null);
        }
        pass.addProperty("PassStatusTypeId", Store.PASS_STATUS_REDEEMED);
        pass.addProperty("RevisionDateTime", ReplacementServer.date(System.currentTimeMillis()));
        return ok(new JsonObject());
    }

    private JsonObject ownPass(Store.Consumer consumer, String passId) {
        JsonObject pass = mStore.passes.get(passId);
        if (pass == null || mStore.passOwners.get(passId) != consumer) {
            throw notFound();
        }
        return pass;
    }

    private static JsonObject message(Store.Consumer consumer, String messageId) {
        for (JsonObject message : consumer.messages) {
            if (Store.str(message, "ConsumerMessageId").equals(messageId)) {
                return message;
            }
        }
        throw notFound();
    }

    private static JsonArray list(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject body = new JsonObject();
        body.add(key, value);
        return body;
    }
}
