// Replacement for the app's cards_ws web service, written for this project: cards data actions (sync of the user's cards and the catalogue, store locations).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** SYNC answers the bare object WebServiceActivity.updateUserCards parses (or -1); LOCATIONS a bare array. */
public final class CardHandlers {
    /** Action names as utils.Constants sends them (SYNC_WEBSERVICE, LOCATIONS_WEBSERVICE). */
    public static final String SYNC = "sync";
    public static final String LOCATIONS = "getLocations";

    /** mobile_status values of UserCardsTable (CARD_ACTION_DELETED, CARD_ACTION_NOTMODIFIED). */
    static final int DELETED = -1;
    static final int NOT_MODIFIED = 11;

    private CardHandlers() {}

    static void register(WsServer server) {
        Store store = server.store;
        server.register(SYNC, req -> sync(store, req));
        server.register(LOCATIONS, req -> locations(store, req));
    }

    /**
     * Body as UserCardsTable.fetchWebServiceData builds it: cards keyed by local id (or ""),
     * lastSyncTimestampGeneral, ... Stores what the app sends and replies with the cards keyed by
     * local id (new ones with their server id, deleted ones flagged), the user's other cards under
     * new_server_cards, each card's offers/coupons counts, and the catalogue when the app's copy is older than the server's.
     * Beacon search is on for the UUIDs of stubs/seed-beacons.json; terms_version and privacy_version are those of
     * stubs/seed-legal.json in the request's language.
     */
    static Object sync(Store store, WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return "-1";
        long now = System.currentTimeMillis() / 1000;
        JsonObject reply = new JsonObject();
        JsonElement sections = store.seed.get("active_sections");
        reply.add("active_sections", sections != null ? sections : new JsonObject());
        reply.addProperty("last_sync_timestamp", now);
        reply.addProperty("userStatus", 1);
        reply.addProperty("shouldSearchForBeacons", true);
        reply.add("monitorUUIDs", BeaconHandlers.uuids(store));
        JsonObject legal = LegalPushHandlers.legal(store);
        LegalPushHandlers.addVersion(legal, "terms", req.query.get("lang"), reply);
        LegalPushHandlers.addVersion(legal, "privacy", req.query.get("lang"), reply);

        JsonObject cards = new JsonObject();
        JsonObject newServerCards = new JsonObject();
        synchronized (u) {
            Set<Integer> seen = new HashSet<>();
            JsonElement sent = req.json.get("cards");
            if (sent != null && sent.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject().entrySet()) {
                    JsonObject c = e.getValue().getAsJsonObject();
                    int serverId = c.has("id") ? c.get("id").getAsInt() : 0;
                    int status = c.has("mobile_status") ? c.get("mobile_status").getAsInt() : NOT_MODIFIED;
                    JsonObject stored = u.cards.get(serverId);
                    if (status == DELETED || (status == NOT_MODIFIED && stored == null)) {
                        u.cards.remove(serverId);
                        JsonObject gone = new JsonObject();
                        gone.addProperty("id", serverId);
                        gone.addProperty("deleted", true);
                        cards.add(e.getKey(), gone);
                        continue;
                    }
                    if (stored == null) {
                        serverId = store.newCardId();
                        stored = new JsonObject();
                        stored.addProperty("points", 0);
                        stored.addProperty("image_notes", "");
                        u.cards.put(serverId, stored);
                    }
                    if (status != NOT_MODIFIED) {
                        for (Map.Entry<String, JsonElement> f : c.entrySet())
                            if (!f.getKey().equals("mobile_status"))
                                stored.add(f.getKey(), f.getValue());
                        CardRequestHandlers.issue(store, stored, serverId);
                        stored.addProperty("last_update_timestamp", String.valueOf(now));
                    } else if (c.has("image_notes")) {
                        stored.add("image_notes", c.get("image_notes"));
                    }
                    stored.addProperty("id", serverId);
                    seen.add(serverId);
                    cards.add(e.getKey(), stored);
                }
            }
            for (Map.Entry<Integer, JsonObject> e : u.cards.entrySet())
                if (!seen.contains(e.getKey()))
                    newServerCards.add(String.valueOf(e.getKey()), e.getValue());
            reply.add("cards", cards.deepCopy());
            reply.add("new_server_cards", newServerCards.deepCopy());
            reply.add("counts", OfferHandlers.counts(store, u.cards));
        }

        long general = 0;
        try {
            general = Long.parseLong(String.valueOf(req.param("lastSyncTimestampGeneral")));
        } catch (NumberFormatException ignored) {
        }
        if (general < store.catalogueTimestamp)
            addCatalogue(store, req, reply);
        return reply;
    }

    /** suppliers, suppliers_cards, locations, categories and cities, limited to the &country= ids when given. */
    static void addCatalogue(Store store, WsServer.Request req, JsonObject reply) {
        List<String> countries = new ArrayList<>();
        String country = req.query.get("country");
        if (country != null && !country.trim().isEmpty())
            for (String c : country.split(","))
                countries.add(c.trim());
        Set<Integer> supplierIds = new HashSet<>();
        JsonArray suppliers = new JsonArray();
        for (JsonElement s : store.seedArray("suppliers"))
            if (inCountries(s.getAsJsonObject(), countries)) {
                suppliers.add(s);
                supplierIds.add(s.getAsJsonObject().get("id").getAsInt());
            }
        reply.add("suppliers", suppliers);
        reply.add("suppliers_cards", ofSuppliers(store.seedArray("suppliers_cards"), supplierIds));
        reply.add("locations", ofSuppliers(store.seedArray("locations"), supplierIds));
        reply.add("categories", store.seedArray("categories"));
        JsonArray cities = new JsonArray();
        for (JsonElement c : store.seedArray("cities"))
            if (inCountries(c.getAsJsonObject(), countries))
                cities.add(c);
        reply.add("cities", cities);
    }

    private static boolean inCountries(JsonObject o, List<String> countries) {
        return countries.isEmpty() || !o.has("country_id") || countries.contains(o.get("country_id").getAsString());
    }

    private static JsonArray ofSuppliers(JsonArray items, Set<Integer> supplierIds) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items)
            if (supplierIds.contains(e.getAsJsonObject().get("supplier_id").getAsInt()))
                out.add(e);
        return out;
    }

    /** Form fields sid (supplier id) and/or id (location id): [{name, address, latitude, longitude}]. */
    static JsonArray locations(Store store, WsServer.Request req) {
        String sid = req.param("sid");
        String id = req.param("id");
        JsonArray out = new JsonArray();
        for (JsonElement e : store.seedArray("locations")) {
            JsonObject l = e.getAsJsonObject();
            if (l.has("status") && l.get("status").getAsInt() <= 0)
                continue;
            if (sid != null && !sid.equals(l.get("supplier_id").getAsString()))
                continue;
            if (id != null && !id.equals(l.get("id").getAsString()))
                continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"name", "address", "latitude", "longitude"})
                o.add(k, l.get(k));
            out.add(o);
        }
        return out;
    }
}
