// Replacement for the app's cards_ws web service, written for this project: each user's notifications and notification settings.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers in the cards_ws envelope {response} / {error}. Every user starts with the notifications of
 * stubs/seed-notifications.json (user_status 1 = unread, 2 = read); reads and deletes change only
 * that user's copy.
 */
public final class NotificationHandlers {

    /** One user's notification state. */
    public static class State {
        public final List<JsonObject> notifications = new ArrayList<>();
        public int generalStatus = 1;
        /** The zone (location-based) notifications switch, 1 or -1 as the app sends it. */
        public int zoneStatus = 1;
        /** Unchecked supplier ids per settings type ("offer", "zone"). */
        public final Map<String, Set<Integer>> unchecked = new HashMap<>();
        /** The last push subscription (JSON-RPC params) sent by the user's device. */
    }

    /** Per server (its Store): each user's state by user id. */
    private static final Map<Store, Map<Integer, State>> servers = new java.util.IdentityHashMap<>();
    private static JsonObject seed;

    private NotificationHandlers() {}

    static void register(WsServer s) {
        Store store = s.store;
        seed = readSeed();
        synchronized (servers) {
            servers.put(store, new HashMap<>());
        }
        s.register("getNotifications", req -> withUser(store, req, st -> {
            JsonArray list = new JsonArray();
            for (JsonObject n : st.notifications)
                list.add(forList(store, n));
            return Envelopes.response(list);
        }));
        s.register("readNotification", req -> withUser(store, req, st -> {
            JsonObject n = find(st, req.param("id"));
            if (n == null)
                return Envelopes.error(404, "No such notification");
            n.addProperty("user_status", 2);
            JsonObject r = new JsonObject();
            r.addProperty("unread", unread(st));
            return Envelopes.response(r);
        }));
        s.register("delNotification", req -> withUser(store, req, st -> {
            JsonObject n = find(st, req.param("id"));
            if (n == null)
                return Envelopes.error(404, "No such notification");
            st.notifications.remove(n);
            return Envelopes.response(counts(st));
        }));
        s.register("delAllNotifications", req -> withUser(store, req, st -> {
            st.notifications.clear();
            return Envelopes.response(counts(st));
        }));
        s.register("getNotification", req -> withUser(store, req, st -> {
            JsonObject n = find(st, req.param("id"));
            if (n == null)
                return Envelopes.error(404, "No such notification");
            n.addProperty("user_status", 2);
            return Envelopes.response(forList(store, n));
        }));
        s.register("notification_cards_v3", req -> withUser(store, req, st -> {
            JsonObject n = find(st, req.param("notification_id"));
            if (n == null)
                return Envelopes.error(404, "No such notification");
            Set<Integer> suppliers = new HashSet<>();
            for (JsonElement e : n.getAsJsonArray("suppliers"))
                suppliers.add(e.getAsInt());
            JsonArray cards = new JsonArray();
            Store.User u = req.user();
            synchronized (u) {
                for (Map.Entry<Integer, JsonObject> e : u.cards.entrySet()) {
                    JsonObject c = e.getValue();
                    int supplier = c.has("supplier") ? c.get("supplier").getAsInt() : 0;
                    if (!suppliers.contains(supplier))
                        continue;
                    JsonObject card = new JsonObject();
                    card.addProperty("card", e.getKey());
                    card.addProperty("name", c.has("name") ? c.get("name").getAsString() : "");
                    card.addProperty("supplier", supplier);
                    JsonObject sup = supplier(store, supplier);
                    card.addProperty("icon_id", sup != null ? sup.get("icon_id").getAsString() : "");
                    cards.add(card);
                }
            }
            JsonObject r = new JsonObject();
            r.add("cards", cards);
            return Envelopes.response(r);
        }));
        s.register("getGeneralNotificationSettings", req -> withUser(store, req, st -> status(st.generalStatus)));
        s.register("setGeneralNotificationSettings", req -> withUser(store, req, st -> {
            String status = req.param("status");
            if (!"1".equals(status) && !"-1".equals(status))
                return Envelopes.error(400, "status must be 1 or -1");
            st.generalStatus = Integer.parseInt(status);
            return status(st.generalStatus);
        }));
        s.register("getZoneNotificationSettings", req -> withUser(store, req, st -> status(st.zoneStatus)));
        s.register("setZoneNotificationSettings", req -> withUser(store, req, st -> {
            String status = req.param("status");
            if (!"1".equals(status) && !"-1".equals(status))
                return Envelopes.error(400, "status must be 1 or -1");
            st.zoneStatus = Integer.parseInt(status);
            return status(st.zoneStatus);
        }));
        s.register("getNotificationSettings", req -> withUser(store, req, st -> {
            Set<Integer> off = unchecked(st, req.param("type"));
            if (off == null)
                return Envelopes.error(400, "Unknown settings type");
            JsonArray list = new JsonArray();
            for (JsonElement e : store.seedArray("suppliers")) {
                JsonObject sup = e.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("id", sup.get("id"));
                item.add("name", sup.get("name"));
                item.addProperty("checked", off.contains(sup.get("id").getAsInt()) ? 0 : 1);
                list.add(item);
            }
            JsonObject r = new JsonObject();
            r.add("list", list);
            return Envelopes.response(r);
        }));
        // The supplier lists' host sends the unchecked ids as &ids=1,2 (empty: all checked).
        s.register("setNotificationSettings", req -> withUser(store, req, st -> {
            Set<Integer> off = unchecked(st, req.param("type"));
            if (off == null)
                return Envelopes.error(400, "Unknown settings type");
            off.clear();
            String ids = req.param("ids");
            for (String id : ids == null ? new String[0] : ids.split(","))
                if (!id.trim().isEmpty())
                    off.add(Integer.parseInt(id.trim()));
            JsonObject r = new JsonObject();
            r.addProperty("unchecked", off.size());
            return Envelopes.response(r);
        }));
    }

    /** The user's state on that server, made from the seed on first use. */
    public static State state(Store store, Store.User u) {
        Map<Integer, State> states;
        synchronized (servers) {
            states = servers.get(store);
        }
        synchronized (states) {
            State st = states.get(u.id);
            if (st == null) {
                st = new State();
                for (JsonElement e : seed.getAsJsonArray("notifications")) {
                    JsonObject n = e.getAsJsonObject().deepCopy();
                    n.addProperty("user_status", 1);
                    st.notifications.add(n);
                }
                for (JsonElement t : seed.getAsJsonArray("notification_setting_types"))
                    st.unchecked.put(t.getAsString(), new HashSet<>());
                states.put(u.id, st);
            }
            return st;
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

    private static JsonObject readSeed() {
        Path main = Paths.get(System.getProperty("stubserver.seed", "stubs/seed.json"));
        Path file = main.resolveSibling("seed-notifications.json");
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static JsonObject find(State st, String id) {
        for (JsonObject n : st.notifications)
            if (n.get("id").getAsString().equals(id))
                return n;
        return null;
    }

    private static int unread(State st) {
        int count = 0;
        for (JsonObject n : st.notifications)
            if (n.get("user_status").getAsInt() != 2)
                count++;
        return count;
    }

    private static JsonObject counts(State st) {
        JsonObject r = new JsonObject();
        r.addProperty("total", st.notifications.size());
        r.addProperty("unread", unread(st));
        return r;
    }

    private static Set<Integer> unchecked(State st, String type) {
        return type == null ? null : st.unchecked.get(type);
    }

    private static JsonObject status(int status) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        return Envelopes.response(r);
    }

    private static JsonObject supplier(Store store, int id) {
        for (JsonElement e : store.seedArray("suppliers"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    /** The notification as the list reads it: supplier_name added, the supplier list left out. */
    private static JsonObject forList(Store store, JsonObject n) {
        JsonObject o = n.deepCopy();
        o.remove("suppliers");
        JsonElement sid = o.get("supplier_id");
        JsonObject sup = sid == null || sid.isJsonNull() ? null : supplier(store, sid.getAsInt());
        o.addProperty("supplier_name", sup != null ? sup.get("name").getAsString() : "");
        return o;
    }
}
