// Replacement for the app's cards_ws web service, written for this project: offers and coupons (lists with filters, details, save, delete, activation, call request).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Offers and coupons from stubs/seed-offers.json (beside the main seed), tied to the seed's
 * suppliers and supplier cards; saved offers and saved or activated coupons are kept per user.
 * Replies are {response:{...}} or {error:{cod,message}}, as the offers and coupons screens read them.
 */
public final class OfferHandlers {
    static final int PAGE = 10;
    /** Error codes the coupon screens tell apart: >900 shows the message, 903 the location/call panel. */
    static final int ERR_GUEST = 901, ERR_PASSWORD = 902, ERR_LOCATION = 903, ERR_NOT_FOUND = 904;

    /** The handlers of each store, for the counts the card sync sends. */
    private static final Map<Store, OfferHandlers> BY_STORE = new java.util.WeakHashMap<>();

    private final Store store;
    private final JsonObject seed;
    private final AtomicInteger nextUserCoupon = new AtomicInteger(1);

    private OfferHandlers(Store store, JsonObject seed) {
        this.store = store;
        this.seed = seed;
    }

    static void register(WsServer s) {
        JsonObject seed;
        try {
            seed = JsonParser.parseString(new String(Files.readAllBytes(
                    s.store.seedFile.resolveSibling("seed-offers.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            seed = new JsonObject();
        }
        OfferHandlers h = new OfferHandlers(s.store, seed);
        synchronized (BY_STORE) {
            BY_STORE.put(s.store, h);
        }
        s.register("getOffers", h::offers);
        s.register("getOffer", h::offer);
        s.register("toggleSaveOffer", h::toggleOffer);
        s.register("getCoupons", h::coupons);
        s.register("getCoupon", h::coupon);
        s.register("saveCoupon", h::saveCoupon);
        s.register("delCoupon", h::deleteCoupon);
        s.register("activateCoupon", h::activateCoupon);
        s.register("couponCall", h::couponCall);
    }

    /**
     * counts:[{id, offers, coupons}] for these cards (keyed by server card id), as the lists give them:
     * offers of the card's catalogue id (card_id), coupons of its supplier; cards with none are left out.
     */
    static JsonArray counts(Store store, Map<Integer, JsonObject> cards) {
        OfferHandlers h;
        synchronized (BY_STORE) {
            h = BY_STORE.get(store);
        }
        JsonArray out = new JsonArray();
        if (h == null)
            return out;
        for (Map.Entry<Integer, JsonObject> e : cards.entrySet()) {
            JsonObject c = e.getValue();
            int offers = 0, coupons = 0;
            for (JsonElement o : h.array("offers"))
                if (c.has("card_id") && o.getAsJsonObject().get("card_id").getAsString().equals(c.get("card_id").getAsString()))
                    offers++;
            for (JsonElement o : h.array("coupons"))
                if (c.has("supplier") && o.getAsJsonObject().get("supplier_id").getAsString().equals(c.get("supplier").getAsString()))
                    coupons++;
            if (offers + coupons == 0)
                continue;
            JsonObject n = new JsonObject();
            n.addProperty("id", e.getKey());
            n.addProperty("offers", offers);
            n.addProperty("coupons", coupons);
            out.add(n);
        }
        return out;
    }

    // ---- offers ----

    Object offers(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid token");
        String card = req.param("card");
        List<JsonObject> pool = new ArrayList<>();
        for (JsonElement e : array("offers")) {
            JsonObject o = e.getAsJsonObject();
            if (card != null && !card.isEmpty() && !card.equals(o.get("card_id").getAsString()))
                continue;
            if (inTypeAndZone(req, o, u.savedOffers.contains(o.get("id").getAsInt())))
                pool.add(o);
        }
        JsonArray items = new JsonArray();
        List<JsonObject> matched = filtered(req, pool, "text", "name");
        for (JsonObject o : page(req, matched)) {
            JsonObject item = new JsonObject();
            for (String k : new String[]{"id", "name", "image_id", "real_width", "real_height"})
                item.add(k, o.get(k));
            addOfferState(u, o, item);
            items.add(item);
        }
        JsonObject r = filters(pool);
        r.add("offers", items);
        r.addProperty("total", matched.size());
        return Envelopes.response(r);
    }

    Object offer(WsServer.Request req) {
        Store.User u = req.user();
        JsonObject o = byId("offers", req.param("id"));
        if (u == null || o == null)
            return Envelopes.error(ERR_NOT_FOUND, "Offer not found");
        JsonObject r = new JsonObject();
        for (String k : new String[]{"id", "name", "description", "image_id", "real_width", "real_height",
                "tel", "fb_url", "offer_url", "link"})
            r.add(k, o.get(k));
        r.add("cards_supplier_id", o.get("supplier_id"));
        r.addProperty("supplier_image_id", supplier(o).get("icon_id").getAsString());
        addOfferState(u, o, r);
        return Envelopes.response(r);
    }

    /** Saves the offer, or removes it when saved; with filter=1 the saved list's filters come along. */
    Object toggleOffer(WsServer.Request req) {
        Store.User u = req.user();
        JsonObject o = byId("offers", req.param("id"));
        if (u == null || o == null)
            return Envelopes.error(ERR_NOT_FOUND, "Offer not found");
        int id = o.get("id").getAsInt();
        boolean saved;
        synchronized (u) {
            saved = u.savedOffers.add(id);
            if (!saved)
                u.savedOffers.remove(id);
        }
        JsonObject r = "1".equals(req.param("filter")) ? filters(savedOffers(u)) : new JsonObject();
        r.addProperty("result", saved ? 1 : -1);
        return Envelopes.response(r);
    }

    private List<JsonObject> savedOffers(Store.User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array("offers"))
            if (u.savedOffers.contains(e.getAsJsonObject().get("id").getAsInt()))
                out.add(e.getAsJsonObject());
        return out;
    }

    /** supplier_name, saved, cards_number (the user's cards of the offer's card) and can_apply_for_cards (that card, or -1). */
    private void addOfferState(Store.User u, JsonObject o, JsonObject out) {
        int cardId = o.get("card_id").getAsInt();
        int held = 0;
        synchronized (u) {
            for (JsonObject c : u.cards.values())
                if (c.has("card_id") && c.get("card_id").getAsInt() == cardId)
                    held++;
        }
        out.addProperty("supplier_name", supplier(o).get("name").getAsString());
        out.addProperty("saved", u.savedOffers.contains(o.get("id").getAsInt()) ? 1 : 0);
        out.addProperty("cards_number", held);
        out.addProperty("can_apply_for_cards", cardId);
    }

    // ---- coupons ----

    Object coupons(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid token");
        List<JsonObject> pool = new ArrayList<>();
        for (JsonElement e : array("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (inTypeAndZone(req, c, userCoupon(u, c.get("id").getAsInt()) != null))
                pool.add(c);
        }
        List<JsonObject> matched = filtered(req, pool, "title", "title");
        JsonArray items = new JsonArray();
        for (JsonObject c : page(req, matched)) {
            JsonObject item = new JsonObject();
            for (String k : new String[]{"id", "title", "icon_id", "coupon_type_id", "final_price", "price_initial_money_sign"})
                item.add(k, c.get(k));
            item.addProperty("status", 1);
            item.addProperty("supplier", supplier(c).get("name").getAsString());
            JsonObject uc = userCoupon(u, c.get("id").getAsInt());
            item.addProperty("user_coupon_id", uc == null ? -1 : uc.get("id").getAsInt());
            items.add(item);
        }
        JsonObject r = filters(pool);
        r.add("coupons", items);
        r.addProperty("total", matched.size());
        return Envelopes.response(r);
    }

    Object coupon(WsServer.Request req) {
        Store.User u = req.user();
        JsonObject c = byId("coupons", req.param("id"));
        if (u == null || c == null)
            return Envelopes.error(ERR_NOT_FOUND, "Coupon not found");
        JsonObject r = new JsonObject();
        for (String k : new String[]{"id", "title", "image", "price_initial_value", "final_price", "price_initial_money_sign",
                "date_start", "date_end", "description", "contact_phone", "website", "fb_url", "terms",
                "always_activate", "with_password"})
            r.add(k, c.get(k));
        r.add("card_supplier_id", c.get("supplier_id"));
        r.addProperty("supplier_name", supplier(c).get("name").getAsString());
        JsonObject uc = userCoupon(u, c.get("id").getAsInt());
        if (uc != null) {
            r.add("user_coupon_id", uc.get("id"));
            r.add("user_coupon_status", uc.get("status"));
            if (uc.has("cod"))
                r.add("coupon_cod", uc.get("cod"));
        }
        return Envelopes.response(r);
    }

    Object saveCoupon(WsServer.Request req) {
        Store.User u = req.user();
        JsonObject c = byId("coupons", req.param("id"));
        if (u == null || c == null)
            return Envelopes.error(ERR_NOT_FOUND, "Coupon not found");
        if (u.guest)
            return Envelopes.error(ERR_GUEST, "Register to use coupons");
        JsonObject r = new JsonObject();
        r.add("user_coupon_id", userCouponOrNew(u, c.get("id").getAsInt()).get("id"));
        return Envelopes.response(r);
    }

    /** id = the user-coupon id; with filter=1 the saved list's filters come along. */
    Object deleteCoupon(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid token");
        JsonObject removed;
        synchronized (u) {
            removed = u.coupons.remove(toInt(req.param("id")));
        }
        if (removed == null)
            return Envelopes.error(ERR_NOT_FOUND, "Coupon not found");
        List<JsonObject> saved = new ArrayList<>();
        for (JsonElement e : array("coupons"))
            if (userCoupon(u, e.getAsJsonObject().get("id").getAsInt()) != null)
                saved.add(e.getAsJsonObject());
        JsonObject r = "1".equals(req.param("filter")) ? filters(saved) : new JsonObject();
        r.addProperty("result", 1);
        return Envelopes.response(r);
    }

    /**
     * Checks the coupon's rules: the password (cod = MD5 of it) when it has one, and for
     * always_activate -1 a position (lat, long) within 1 km of one of the supplier's stores.
     * Success gives the barcode code and the user-coupon id, spelled user_cupon_id as the details
     * screen reads it.
     */
    Object activateCoupon(WsServer.Request req) {
        Store.User u = req.user();
        JsonObject c = byId("coupons", req.param("id"));
        if (u == null || c == null)
            return Envelopes.error(ERR_NOT_FOUND, "Coupon not found");
        if (u.guest)
            return Envelopes.error(ERR_GUEST, "Register to use coupons");
        if (c.get("with_password").getAsInt() == 1
                && !Store.md5(c.get("password").getAsString()).equalsIgnoreCase(String.valueOf(req.param("cod"))))
            return Envelopes.error(ERR_PASSWORD, "Wrong password");
        if (c.get("always_activate").getAsInt() == -1) {
            Double km = nearestStoreKm(c, req.param("lat"), req.param("long"));
            if (km == null || km > 1)
                return Envelopes.error(ERR_LOCATION, "You are not at the store");
        }
        JsonObject uc = userCouponOrNew(u, c.get("id").getAsInt());
        synchronized (u) {
            uc.addProperty("status", 1);
            uc.addProperty("cod", String.format(Locale.ROOT, "%04d%08d", c.get("id").getAsInt(), uc.get("id").getAsInt()));
        }
        JsonObject r = new JsonObject();
        r.add("cod", uc.get("cod"));
        r.add("user_cupon_id", uc.get("id"));
        return Envelopes.response(r);
    }

    /** The user asks to be called about a coupon that would not activate; the request is kept. */
    Object couponCall(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid token");
        synchronized (u) {
            u.couponCalls.add(toInt(req.param("id")));
        }
        JsonObject r = new JsonObject();
        r.addProperty("result", 1);
        return Envelopes.response(r);
    }

    private JsonObject userCoupon(Store.User u, int couponId) {
        synchronized (u) {
            for (JsonObject uc : u.coupons.values())
                if (uc.get("coupon_id").getAsInt() == couponId)
                    return uc;
        }
        return null;
    }

    private JsonObject userCouponOrNew(Store.User u, int couponId) {
        synchronized (u) {
            JsonObject uc = userCoupon(u, couponId);
            if (uc == null) {
                uc = new JsonObject();
                uc.addProperty("id", nextUserCoupon.getAndIncrement());
                uc.addProperty("coupon_id", couponId);
                uc.addProperty("status", 0);
                u.coupons.put(uc.get("id").getAsInt(), uc);
            }
            return uc;
        }
    }

    // ---- shared: type, zone, filters, paging ----

    /** type all, saved or zone (lat, lon and a distance key; without a key the largest distance). */
    private boolean inTypeAndZone(WsServer.Request req, JsonObject item, boolean saved) {
        String type = String.valueOf(req.param("type"));
        if (type.equals("saved"))
            return saved;
        if (!type.equals("zone"))
            return true;
        Double km = nearestStoreKm(item, req.param("lat"), req.param("lon"));
        return km != null && km <= radiusKm(req.param("distance"));
    }

    private double radiusKm(String distanceKey) {
        double max = 0;
        for (JsonElement e : array("available_distances")) {
            JsonObject d = e.getAsJsonObject();
            double km = d.get("value").getAsDouble();
            if (d.get("key").getAsString().equals(distanceKey))
                return km;
            max = Math.max(max, km);
        }
        return max;
    }

    /** suppliers (a comma list of supplier ids), categories (of the suppliers) and the text search. */
    private List<JsonObject> filtered(WsServer.Request req, List<JsonObject> pool, String textParam, String textField) {
        List<String> suppliers = list(req.param("suppliers"));
        List<String> categories = list(req.param("categories"));
        String text = req.param(textParam) == null ? "" : req.param(textParam).trim().toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : pool) {
            if (!suppliers.isEmpty() && !suppliers.contains(o.get("supplier_id").getAsString()))
                continue;
            if (!categories.isEmpty() && !categories.contains(supplier(o).get("category_id").getAsString()))
                continue;
            if (!text.isEmpty() && !(o.get(textField).getAsString() + " " + o.get("description").getAsString())
                    .toLowerCase(Locale.ROOT).contains(text))
                continue;
            out.add(o);
        }
        return out;
    }

    /** The filter lists the screens build from a first page: suppliers and categories present, and the distances. */
    private JsonObject filters(List<JsonObject> pool) {
        Map<Integer, String> suppliers = new LinkedHashMap<>();
        Map<Integer, String> categories = new LinkedHashMap<>();
        for (JsonObject o : pool) {
            JsonObject s = supplier(o);
            suppliers.put(s.get("id").getAsInt(), s.get("name").getAsString());
            int cat = s.get("category_id").getAsInt();
            for (JsonElement e : store.seedArray("categories"))
                if (e.getAsJsonObject().get("id").getAsInt() == cat)
                    categories.put(cat, e.getAsJsonObject().get("name").getAsString());
        }
        JsonObject r = new JsonObject();
        r.add("suppliers", keyed(suppliers));
        r.add("categories", keyed(categories));
        r.add("available_distances", array("available_distances"));
        return r;
    }

    private static JsonArray keyed(Map<Integer, String> m) {
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, String> e : m.entrySet()) {
            JsonObject f = new JsonObject();
            f.addProperty("key", e.getKey());
            f.addProperty("name", e.getValue());
            f.addProperty("value", String.valueOf(e.getKey()));
            a.add(f);
        }
        return a;
    }

    private static List<JsonObject> page(WsServer.Request req, List<JsonObject> all) {
        int pag = Math.max(1, toInt(req.param("pag")));
        int from = Math.min(all.size(), (pag - 1) * PAGE);
        return all.subList(from, Math.min(all.size(), from + PAGE));
    }

    /** Distance in km from (lat, lon) to the nearest active store of the item's supplier; null without a position or store. */
    private Double nearestStoreKm(JsonObject item, String lat, String lon) {
        double la, lo;
        try {
            la = Double.parseDouble(lat);
            lo = Double.parseDouble(lon);
        } catch (RuntimeException e) {
            return null;
        }
        Double best = null;
        for (JsonElement e : store.seedArray("locations")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("supplier_id").getAsInt() != item.get("supplier_id").getAsInt()
                    || (l.has("status") && l.get("status").getAsInt() <= 0))
                continue;
            double km = haversineKm(la, lo, l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble());
            if (best == null || km < best)
                best = km;
        }
        return best;
    }

    static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonObject supplier(JsonObject item) {
        for (JsonElement e : store.seedArray("suppliers"))
            if (e.getAsJsonObject().get("id").getAsInt() == item.get("supplier_id").getAsInt())
                return e.getAsJsonObject();
        throw new IllegalStateException("seed-offers.json names an unknown supplier " + item.get("supplier_id"));
    }

    private JsonObject byId(String section, String id) {
        for (JsonElement e : array(section))
            if (e.getAsJsonObject().get("id").getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    private JsonArray array(String key) {
        JsonElement e = seed.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null)
            for (String s : Arrays.asList(csv.split(",")))
                if (!s.trim().isEmpty())
                    out.add(s.trim());
        return out;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
