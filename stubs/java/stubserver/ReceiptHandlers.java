// Replacement for the app's cards_ws web service, written for this project: receipts actions (details, deletion, list, multipart images and the stored images).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Answers in the {content:...} envelope ReceiptsSyncHelper reads; failures in {error:{...}}. */
public final class ReceiptHandlers {
    /** Action names as ReceiptsSyncHelper builds them from BASE_URL. */
    public static final String SET_DETAILS = "setReceiptDetails";
    public static final String DELETE = "delReceipt";
    public static final String LIST = "getReceipts";
    public static final String SET_IMAGE = "setReceiptImage";
    /** Serves a stored image: &file=<name>. */
    public static final String IMAGE = "receiptImage";

    /** One stored receipt of a user. */
    public static class Receipt {
        public final int id;
        public int cardId;
        public String lang, data, details;
        public boolean deleted;
        public long updated;
        /** Image file names by position. */
        public final Map<Integer, String> images = new TreeMap<>();

        Receipt(int id) {
            this.id = id;
        }
    }

    private static final Map<Store, ReceiptHandlers> AREAS = new HashMap<>();

    /** Receipts by user id, then by receipt id. */
    public final Map<Integer, Map<Integer, Receipt>> byUser = new HashMap<>();
    /** Image bytes by file name. */
    public final Map<String, byte[]> files = new HashMap<>();
    private final String base;
    private int nextId = 1;

    private ReceiptHandlers(String base) {
        this.base = base;
    }

    /** The receipts a server holds. */
    public static synchronized ReceiptHandlers of(WsServer server) {
        return AREAS.get(server.store);
    }

    static void register(WsServer server) {
        ReceiptHandlers r = new ReceiptHandlers(server.baseUrl());
        synchronized (ReceiptHandlers.class) {
            AREAS.put(server.store, r);
        }
        server.register(SET_DETAILS, req -> r.setDetails(req.user(), req::param));
        server.register(DELETE, req -> r.delete(req.user(), req::param));
        server.register(LIST, req -> r.list(req.user(), req::param));
        server.register(SET_IMAGE, req -> {
            Map<String, byte[]> parts = multipart(req);
            Store.User u = server.store.userByToken(text(parts.get("token")));
            return r.setImage(u, name -> text(parts.get(name)), parts.get("image"));
        });
        server.register(IMAGE, req -> r.files.get(req.param("file")));
    }

    /** A request's parameters by name. */
    public interface Params {
        String get(String name);
    }

    /** token, lang, card_id (the user's server card id), data, details, [id]: {content:{id}}. */
    public synchronized Object setDetails(Store.User u, Params p) {
        if (u == null)
            return Envelopes.error(401, "Invalid token");
        int cardId = toInt(p.get("card_id"));
        if (!u.cards.containsKey(cardId))
            return Envelopes.error(400, "Unknown card_id");
        Map<Integer, Receipt> mine = byUser.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        Receipt r = p.get("id") == null ? null : mine.get(toInt(p.get("id")));
        if (r == null) {
            r = new Receipt(nextId++);
            mine.put(r.id, r);
        }
        r.cardId = cardId;
        r.lang = p.get("lang");
        r.data = p.get("data");
        r.details = p.get("details") == null ? "" : p.get("details");
        r.deleted = false;
        r.updated = System.currentTimeMillis() / 1000;
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        return Envelopes.content(o);
    }

    /** token, lang, card_id, id: flags the receipt deleted and drops its images. */
    synchronized Object delete(Store.User u, Params p) {
        Receipt r = u == null ? null : byUser.getOrDefault(u.id, new HashMap<>()).get(toInt(p.get("id")));
        if (r == null || r.cardId != toInt(p.get("card_id")))
            return Envelopes.error(404, "Unknown receipt");
        r.deleted = true;
        r.updated = System.currentTimeMillis() / 1000;
        for (String f : r.images.values())
            files.remove(f);
        r.images.clear();
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        return Envelopes.content(o);
    }

    /** token, lang, last_update (epoch seconds): the user's receipts changed since then. */
    synchronized Object list(Store.User u, Params p) {
        if (u == null)
            return Envelopes.error(401, "Invalid token");
        long since = toInt(p.get("last_update"));
        JsonArray out = new JsonArray();
        for (Receipt r : byUser.getOrDefault(u.id, new HashMap<>()).values()) {
            if (r.updated <= since)
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("card_id", r.cardId);
            o.addProperty("data", r.data);
            o.addProperty("details", r.details);
            o.addProperty("deleted", r.deleted);
            JsonArray images = new JsonArray();
            for (Map.Entry<Integer, String> e : r.images.entrySet()) {
                JsonObject i = new JsonObject();
                i.addProperty("url", url(e.getValue()));
                i.addProperty("position", e.getKey());
                images.add(i);
            }
            o.add("images", images);
            out.add(o);
        }
        JsonObject c = new JsonObject();
        c.add("receipts", out);
        return Envelopes.content(c);
    }

    /** Multipart token, card_id, id, position and the file part image: {content:{image:{url}}}. */
    public synchronized Object setImage(Store.User u, Params p, byte[] image) {
        Receipt r = u == null ? null : byUser.getOrDefault(u.id, new HashMap<>()).get(toInt(p.get("id")));
        if (r == null || r.deleted || r.cardId != toInt(p.get("card_id")))
            return Envelopes.error(404, "Unknown receipt");
        if (image == null || image.length == 0)
            return Envelopes.error(400, "Missing image");
        String name = UUID.randomUUID() + ".png";
        String old = r.images.put(toInt(p.get("position")), name);
        if (old != null)
            files.remove(old);
        files.put(name, image);
        r.updated = System.currentTimeMillis() / 1000;
        JsonObject i = new JsonObject();
        i.addProperty("url", url(name));
        JsonObject c = new JsonObject();
        c.add("image", i);
        return Envelopes.content(c);
    }

    private String url(String file) {
        return base + "index.php?module=cards_ws&action=" + IMAGE + "&file=" + file;
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(WsServer.Request req) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(req.headers.get("content-type"));
        int b = type.indexOf("boundary=");
        if (b < 0)
            return parts;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body.
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        int at = body.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            if (body.startsWith("--", start)) {
                // a closing boundary; CardImages writes one after each file part and goes on
                at = body.indexOf(boundary, start);
                continue;
            }
            int headersEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = body.substring(start, headersEnd);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            at = next + 2;
        }
        return parts;
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static int toInt(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
