// Replacement for the app's cards_ws web service, written for this project: banners and shopping lists (getBanners, save/getShoppingList, shoppingListFilters, shoppingListPromos).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Banners come from stubs/seed-banners.json; a sync with last_update older than the server's start
 * gets them all, a later one none. The statistics each sync carries are kept per user. Each user has
 * one stored shopping list. Filters and promos match the list's items against the offers and coupons
 * of stubs/seed-offers.json (the offers area's seed).
 */
public final class ShoppingHandlers {
    private ShoppingHandlers() {}

    /** What the server holds for one user. */
    public static class State {
        /** The stored list: [{item_name, is_checked}]. */
        public final JsonArray listItems = new JsonArray();
        /** Every banner action the app reported: {id, action ("view"/"click"), type, time}. */
        public final List<JsonObject> bannerActions = new ArrayList<>();
        public int bannerSyncs;
    }

    private static final Map<Store, Map<Integer, State>> servers = new IdentityHashMap<>();

    static void register(WsServer s) {
        final Store store = s.store;
        synchronized (servers) {
            servers.put(store, new HashMap<>());
        }
        final JsonObject banners = readSeed("seed-banners.json");
        final JsonObject offers = readSeed("seed-offers.json");

        s.register("getBanners", req -> withUser(store, req, st -> {
            st.bannerSyncs++;
            JsonElement stats = req.json.get("statistics");
            if (stats != null && stats.isJsonObject()) {
                for (Map.Entry<String, JsonElement> b : stats.getAsJsonObject().entrySet()) {
                    JsonObject one = b.getValue().getAsJsonObject();
                    for (String kind : new String[]{"views", "clicks"}) {
                        if (!one.has(kind))
                            continue;
                        for (JsonElement a : one.getAsJsonArray(kind)) {
                            JsonObject row = new JsonObject();
                            row.addProperty("id", Integer.parseInt(b.getKey()));
                            row.addProperty("action", kind.substring(0, kind.length() - 1));
                            row.add("type", a.getAsJsonObject().get("type"));
                            row.add("time", a.getAsJsonObject().get("time"));
                            st.bannerActions.add(row);
                        }
                    }
                }
            }
            long since = parseLong(req.param("last_update"));
            JsonObject content = new JsonObject();
            content.add("banners", since < store.catalogueTimestamp
                    ? banners.getAsJsonArray("banners").deepCopy() : new JsonArray());
            content.addProperty("last_update", Math.max(since, store.catalogueTimestamp));
            return Envelopes.content(content);
        }));

        s.register("saveShoppingList", req -> withUser(store, req, st -> {
            JsonElement items = req.json.get("items");
            if (items != null && !items.isJsonArray())
                return Envelopes.legacyError("items must be a list");
            JsonArray stored = new JsonArray();
            if (items != null) {
                for (JsonElement e : items.getAsJsonArray()) {
                    JsonObject row = new JsonObject();
                    row.addProperty("item_name", e.getAsJsonObject().get("name").getAsString());
                    row.addProperty("is_checked", "0");
                    stored.add(row);
                }
            }
            while (st.listItems.size() > 0)
                st.listItems.remove(0);
            st.listItems.addAll(stored);
            // The app already holds what it sent: nothing new to add on its side.
            return listReply(new JsonArray());
        }));

        s.register("getShoppingList", req -> withUser(store, req, st -> listReply(st.listItems.deepCopy())));

        s.register("shoppingListFilters", req -> withUser(store, req, st -> {
            Map<Integer, JsonArray> bySupplier = matches(store, offers, req, null);
            JsonArray suppliers = new JsonArray();
            for (Integer sid : bySupplier.keySet()) {
                JsonObject f = new JsonObject();
                f.addProperty("key", sid);
                f.addProperty("name", supplierName(store, sid));
                f.addProperty("value", String.valueOf(sid));
                suppliers.add(f);
            }
            JsonArray zones = new JsonArray();
            for (JsonElement d : offers.getAsJsonArray("available_distances"))
                if (!matches(store, offers, req, d.getAsJsonObject().get("key").getAsString()).isEmpty())
                    zones.add(d);
            JsonObject reply = new JsonObject();
            reply.add("suppliers", suppliers);
            reply.add("zones", zones);
            return reply;
        }));

        s.register("shoppingListPromos", req -> withUser(store, req, st -> {
            Map<Integer, JsonArray> bySupplier = matches(store, offers, req, req.param("distance"));
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, JsonArray> e : bySupplier.entrySet()) {
                JsonObject header = new JsonObject();
                header.addProperty("id", 0);
                header.addProperty("cards_supplier_id", e.getKey());
                header.addProperty("name", supplierName(store, e.getKey()));
                header.addProperty("icon_id", "");
                header.addProperty("type", "header");
                list.add(header);
                list.addAll(e.getValue());
            }
            JsonArray shoplist = new JsonArray();
            for (Map.Entry<String, JsonElement> item : req.json.entrySet()) {
                int offersN = 0, couponsN = 0;
                for (JsonArray rows : bySupplier.values())
                    for (JsonElement r : rows)
                        if (matchesItem(item.getValue().getAsString(), r.getAsJsonObject().get("name").getAsString())) {
                            if ("offer".equals(r.getAsJsonObject().get("type").getAsString()))
                                offersN++;
                            else
                                couponsN++;
                        }
                JsonObject row = new JsonObject();
                row.addProperty("id", (int) parseLong(item.getKey()));
                row.addProperty("text", item.getValue().getAsString());
                row.addProperty("offers", offersN);
                row.addProperty("coupons", couponsN);
                shoplist.add(row);
            }
            JsonObject response = new JsonObject();
            response.add("list", list);
            response.add("shoplist", shoplist);
            return Envelopes.response(response);
        }));
    }

    /** The user's state on that server. */
    public static State state(Store store, Store.User u) {
        Map<Integer, State> states;
        synchronized (servers) {
            states = servers.get(store);
        }
        synchronized (states) {
            return states.computeIfAbsent(u.id, k -> new State());
        }
    }

    private interface Action {
        Object run(State st);
    }

    private static Object withUser(Store store, WsServer.Request req, Action action) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid session");
        State st = state(store, u);
        synchronized (st) {
            return action.run(st);
        }
    }

    private static JsonObject listReply(JsonArray items) {
        JsonObject payload = new JsonObject();
        payload.add("listItems", items);
        return Envelopes.legacyOk(payload);
    }

    /**
     * Offers and coupons (as promo rows) whose name shares a word with one of the list's items (the
     * JSON body {itemId: name}), grouped by supplier; limited to the &suppliers= ids when given, and
     * to suppliers with a location within the distance key's km of &lat/&lon when both are given.
     */
    private static Map<Integer, JsonArray> matches(Store store, JsonObject offers, WsServer.Request req, String distanceKey) {
        List<Integer> only = new ArrayList<>();
        String sup = req.param("suppliers");
        if (sup != null)
            for (String id : sup.split(","))
                if (!id.trim().isEmpty())
                    only.add(Integer.parseInt(id.trim()));
        Double km = null;
        if (distanceKey != null && req.param("lat") != null && req.param("lon") != null)
            for (JsonElement d : offers.getAsJsonArray("available_distances"))
                if (d.getAsJsonObject().get("key").getAsString().equals(distanceKey))
                    km = Double.parseDouble(d.getAsJsonObject().get("value").getAsString());
        Map<Integer, JsonArray> out = new LinkedHashMap<>();
        String[][] kinds = {{"offers", "name", "image_id", "offer"}, {"coupons", "title", "icon_id", "coupon"}};
        for (String[] k : kinds) {
            for (JsonElement e : offers.getAsJsonArray(k[0])) {
                JsonObject o = e.getAsJsonObject();
                int sid = o.get("supplier_id").getAsInt();
                String name = o.get(k[1]).getAsString();
                if (!only.isEmpty() && !only.contains(sid))
                    continue;
                if (km != null && !near(store, sid, Double.parseDouble(req.param("lat")), Double.parseDouble(req.param("lon")), km))
                    continue;
                boolean hit = false;
                for (Map.Entry<String, JsonElement> item : req.json.entrySet())
                    hit |= matchesItem(item.getValue().getAsString(), name);
                if (!hit)
                    continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", o.get("id").getAsInt());
                row.addProperty("cards_supplier_id", sid);
                row.addProperty("name", name);
                row.addProperty("icon_id", o.has(k[2]) ? o.get(k[2]).getAsString() : "");
                row.addProperty("type", k[3]);
                out.computeIfAbsent(sid, x -> new JsonArray()).add(row);
            }
        }
        return out;
    }

    /** True when a word of three or more letters of the item appears in the name. */
    private static boolean matchesItem(String item, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String w : item.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (w.length() >= 3 && n.contains(w))
                return true;
        return false;
    }

    private static boolean near(Store store, int sid, double lat, double lon, double km) {
        for (JsonElement e : store.seedArray("locations")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("supplier_id").getAsInt() != sid)
                continue;
            double dLat = Math.toRadians(l.get("latitude").getAsDouble() - lat);
            double dLon = Math.toRadians(l.get("longitude").getAsDouble() - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(l.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
            if (6371 * 2 * Math.asin(Math.sqrt(a)) <= km)
                return true;
        }
        return false;
    }

    private static String supplierName(Store store, int sid) {
        for (JsonElement e : store.seedArray("suppliers"))
            if (e.getAsJsonObject().get("id").getAsInt() == sid)
                return e.getAsJsonObject().get("name").getAsString();
        return "";
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject readSeed(String name) {
        Path file = Paths.get(System.getProperty("stubserver.seed", "stubs/seed.json")).resolveSibling(name);
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
