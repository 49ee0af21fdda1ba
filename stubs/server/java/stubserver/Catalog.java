/*
 * Part of the stand-in for the maker's HTTP services (see ReplacementServer): the search for
 * accounts and pass templates, the categories and the menus (/api/search/..., /api/menu/...).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import stubserver.ReplacementServer.Call;
import stubserver.ReplacementServer.Reply;

import static stubserver.ReplacementServer.ok;

final class Catalog {
    private final Store mStore;

    Catalog(Store store) {
        mStore = store;
    }

    Reply handle(Call call) {
        if (call.is("GET", "/api/search/categories") || call.is("GET", "/api/search/categories/*")) {
            boolean ours = call.mArgs.isEmpty() || call.arg(0).equals(mStore.agencyId);
            return ok(ours ? mStore.categories : new JsonArray());
        }
        if (call.is("GET", "/api/search/t/account/*")) {
            JsonArray list = new JsonArray();
            for (JsonObject template : mStore.templatesOf(Store.str(mStore.account(call.arg(0)), "AccountId"))) {
                list.add(mStore.templateJson(template, true));
            }
            return ok(list);
        }
        if (call.is("GET", "/api/search/t/template/*/details")) {
            JsonObject body = new JsonObject();
            body.add("PassTemplate", mStore.templateJson(mStore.template(call.arg(0)), true));
            return ok(body);
        }
        if (call.is("GET", "/api/search/a/**")) {
            JsonArray results = new JsonArray();
            for (JsonObject account : find(call)) {
                results.add(mStore.accountJson(account));
            }
            return ok(page(call, results));
        }
        if (call.is("GET", "/api/search/t/**")) {
            JsonArray results = new JsonArray();
            for (JsonObject account : find(call)) {
                for (JsonObject template : mStore.templatesOf(Store.str(account, "AccountId"))) {
                    results.add(mStore.templateJson(template, true));
                }
            }
            return ok(page(call, results));
        }
        if (call.is("GET", "/api/menu/*")) {
            JsonObject menu = mStore.menus.get(Store.str(mStore.account(call.arg(0)), "AccountId"));
            if (menu == null) {
                throw ReplacementServer.notFound();
            }
            return ok(menu);
        }
        throw ReplacementServer.notFound();
    }

    /**
     * The accounts that a search path's shape selects: p/{keyword}, c/{lat}/{lng},
     * pc/{keyword}/{lat}/{lng}, r/{top}/{left}/{bottom}/{right} or pr/{keyword}/{top}/{left}/{bottom}/{right},
     * narrowed by the query's agency and template filters. Point searches come nearest first.
     */
    private List<JsonObject> find(Call call) {
        String shape = call.mArgs.isEmpty() ? "" : call.arg(0);
        boolean keyword = shape.startsWith("p");
        int numbers = call.mArgs.size() - 1 - (keyword ? 1 : 0);
        boolean point = shape.equals("c") || shape.equals("pc");
        if (!shape.matches("p|c|pc|r|pr") || numbers != (shape.endsWith("c") ? 2 : shape.endsWith("r") ? 4 : 0)) {
            throw ReplacementServer.notFound();
        }
        double[] coordinates = new double[numbers];
        try {
            for (int i = 0; i < numbers; i++) {
                coordinates[i] = Double.parseDouble(call.arg(call.mArgs.size() - numbers + i));
            }
        } catch (NumberFormatException e) {
            throw ReplacementServer.error(400, ReplacementServer.INVALID_REQUEST_PARAMETERS, "The coordinates are not numbers.");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject account : mStore.accounts.values()) {
            double lat = account.get("Latitude").getAsDouble();
            double lng = account.get("Longitude").getAsDouble();
            if ((call.query("agencyId") == null || call.query("agencyId").equals(mStore.agencyId))
                    && (!keyword || matches(account, call.arg(1)))
                    && (!shape.endsWith("r") || (lat <= coordinates[0] && lng >= coordinates[1] && lat >= coordinates[2] && lng <= coordinates[3]))
                    && (call.query("orderingEnabled") == null || Store.bool(account, "OrderingEnabled"))
                    && (call.query("hasLoyaltyTemplate") == null || hasTemplate(account, Store.PASS_TYPE_LOYALTY))
                    && (call.query("hasCouponTemplate") == null || hasTemplate(account, 100003))
                    && (call.query("hasGiftTemplate") == null || hasTemplate(account, Store.PASS_TYPE_GIFT))) {
                found.add(account);
            }
        }
        if (point) {
            found.sort(Comparator.comparingDouble(a -> Math.hypot(a.get("Latitude").getAsDouble() - coordinates[0],
                    (a.get("Longitude").getAsDouble() - coordinates[1]) * Math.cos(Math.toRadians(coordinates[0])))));
        }
        return found;
    }

    /** Every word of the keyword is in the account's name, its categories' names or its templates. */
    private boolean matches(JsonObject account, String keyword) {
        StringBuilder text = new StringBuilder(Store.str(account, "AccountName"));
        for (JsonElement id : account.getAsJsonArray("Categories")) {
            int parentId = parentOf(id.getAsInt());
            for (JsonElement category : mStore.categories) {
                int categoryId = category.getAsJsonObject().get("Id").getAsInt();
                if (categoryId == id.getAsInt() || categoryId == parentId) {
                    text.append(' ').append(Store.str(category.getAsJsonObject(), "Name"));
                }
            }
        }
        for (JsonObject template : mStore.templatesOf(Store.str(account, "AccountId"))) {
            text.append(' ').append(Store.str(template, "Description"));
        }
        String haystack = text.toString().toLowerCase(Locale.US);
        for (String word : keyword.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private int parentOf(int categoryId) {
        for (JsonElement category : mStore.categories) {
            JsonObject c = category.getAsJsonObject();
            if (c.get("Id").getAsInt() == categoryId && !c.get("ParentId").isJsonNull()) {
                return c.get("ParentId").getAsInt();
            }
        }
        return -1;
    }

    private boolean hasTemplate(JsonObject account, int passType) {
        for (JsonObject template : mStore.templatesOf(Store.str(account, "AccountId"))) {
            if (Store.integer(template, "PassTemplateTypeId") == passType) {
                return true;
            }
        }
        return false;
    }

    /** One 1-based page of the results, in the search envelope. */
    private JsonObject page(Call call, JsonArray results) {
        int page = call.query("page") == null ? 1 : Integer.parseInt(call.query("page"));
        int size = call.query("pageSize") == null ? 20 : Integer.parseInt(call.query("pageSize"));
        JsonArray slice = new JsonArray();
        double top = -90, left = 180, bottom = 90, right = -180;
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(results.size(), page * size); i++) {
            JsonObject item = results.get(i).getAsJsonObject();
            slice.add(item);
            JsonObject place = item.has("Account") ? item.getAsJsonObject("Account") : item;
            top = Math.max(top, place.get("Latitude").getAsDouble());
            bottom = Math.min(bottom, place.get("Latitude").getAsDouble());
            left = Math.min(left, place.get("Longitude").getAsDouble());
            right = Math.max(right, place.get("Longitude").getAsDouble());
        }
        JsonObject body = new JsonObject();
        body.addProperty("Page", page);
        body.addProperty("TotalResultCount", results.size());
        if (slice.size() > 0) {
            body.addProperty("TopLeftLatitude", top);
            body.addProperty("TopLeftLongitude", left);
            body.addProperty("BottomRightLatitude", bottom);
            body.addProperty("BottomRightLongitude", right);
        }
        body.addProperty("IsExpandedSearch", false);
        body.add("Results", slice);
        return body;
    }
}
