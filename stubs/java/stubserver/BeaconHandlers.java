// Replacement for the app's cards_ws web service, written for this project: beacons (getBeacons) and beacon statistics (beaconStatistics).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Beacons of stubs/seed-beacons.json, each at a store (location_id) of a seed supplier. getBeacons
 * takes a raw JSON body {uuid, major, minor} (a ranged beacon) or {fence_id} (a store's geofence)
 * and answers the bare object the app reads into VCBeaconResponse: every beacon of that store, and
 * the suppliers of those beacons. beaconStatistics takes the app's CSV rows and keeps them per user.
 */
public final class BeaconHandlers {
    /** Action names as utils.Constants sends them (WS_BEACONS_GET, WS_BEACON_STATISTICS_POST). */
    public static final String GET = "getBeacons";
    public static final String STATISTICS = "beaconStatistics";

    private static final Map<Store, BeaconHandlers> AREAS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Store store;
    private final JsonObject seed;
    /** Statistics rows received, "userId;eventType;entityId;enterTime;exitTime", by server user id. */
    private final Map<Integer, List<String>> statistics = new java.util.HashMap<>();

    private BeaconHandlers(Store store, JsonObject seed) {
        this.store = store;
        this.seed = seed;
    }

    static void register(WsServer server) {
        JsonObject seed;
        try {
            seed = JsonParser.parseString(new String(Files.readAllBytes(
                    server.store.seedFile.resolveSibling("seed-beacons.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BeaconHandlers area = new BeaconHandlers(server.store, seed);
        AREAS.put(server.store, area);
        server.register(GET, area::beacons);
        server.register(STATISTICS, area::statistics);
    }

    /** The statistics rows this server holds for a user (a copy). */
    public static List<String> statistics(Store store, int userId) {
        BeaconHandlers area = AREAS.get(store);
        synchronized (area.statistics) {
            List<String> rows = area.statistics.get(userId);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        }
    }

    /** The distinct UUIDs of the seed's beacons: the sync reply's monitorUUIDs. */
    static JsonArray uuids(Store store) {
        JsonArray out = new JsonArray();
        for (JsonElement e : AREAS.get(store).seed.getAsJsonArray("beacons"))
            if (!out.contains(e.getAsJsonObject().get("uuid")))
                out.add(e.getAsJsonObject().get("uuid"));
        return out;
    }

    private Object beacons(WsServer.Request req) {
        if (req.user() == null)
            return Envelopes.error(401, "Invalid token");
        Set<Integer> locations = new LinkedHashSet<>();
        String fence = req.param("fence_id");
        if (fence != null) {
            locations.add(Integer.parseInt(fence.trim()));
        } else {
            String uuid = req.param("uuid");
            String major = req.param("major");
            String minor = req.param("minor");
            for (JsonElement e : seed.getAsJsonArray("beacons")) {
                JsonObject b = e.getAsJsonObject();
                if (b.get("uuid").getAsString().equalsIgnoreCase(String.valueOf(uuid))
                        && b.get("major").getAsString().equals(major) && b.get("minor").getAsString().equals(minor))
                    locations.add(b.get("location_id").getAsInt());
            }
        }
        Set<Integer> supplierIds = new LinkedHashSet<>();
        for (JsonElement s : store.seedArray("suppliers"))
            supplierIds.add(s.getAsJsonObject().get("id").getAsInt());

        JsonArray beacons = new JsonArray();
        Set<Integer> used = new LinkedHashSet<>();
        for (JsonElement e : seed.getAsJsonArray("beacons")) {
            JsonObject b = e.getAsJsonObject();
            int supplier = b.get("supplier_id").getAsInt();
            if (!locations.contains(b.get("location_id").getAsInt()) || !supplierIds.contains(supplier))
                continue;
            JsonObject out = b.deepCopy();
            out.remove("location_id");
            JsonArray notifications = new JsonArray();
            for (JsonElement n : b.getAsJsonArray("notifications")) {
                JsonObject o = n.getAsJsonObject().deepCopy();
                o.addProperty("beacon_id", b.get("id").getAsInt());
                // The app reads notification_data as a JSON string.
                o.addProperty("notification_data", o.get("notification_data").toString());
                notifications.add(o);
            }
            out.add("notifications", notifications);
            beacons.add(out);
            used.add(supplier);
        }
        JsonArray suppliers = new JsonArray();
        for (JsonElement s : seed.getAsJsonArray("suppliers"))
            if (used.contains(s.getAsJsonObject().get("id").getAsInt()))
                suppliers.add(s);
        JsonObject reply = new JsonObject();
        reply.add("suppliers", suppliers);
        reply.add("beacons", beacons);
        return reply;
    }

    /** Raw text body: a header line, then one row per event; rows of another user are refused. */
    private Object statistics(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid token");
        String[] lines = new String(req.body, StandardCharsets.UTF_8).split("\n");
        int saved = 0;
        synchronized (statistics) {
            List<String> rows = statistics.computeIfAbsent(u.id, k -> new ArrayList<>());
            for (int i = 1; i < lines.length; i++) {
                String[] f = lines[i].trim().split(";");
                if (f.length == 5 && f[0].equals(String.valueOf(u.id))) {
                    rows.add(lines[i].trim());
                    saved++;
                }
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("saved", saved);
        return Envelopes.response(r);
    }
}
