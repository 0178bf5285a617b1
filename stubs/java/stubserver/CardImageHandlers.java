// Replacement for the app's cards_ws web service, written for this project: card pictures (setCardImages, delCardImage, getCardImages, getAllCardImages, and cardImage serving one).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Each user's card pictures as utils.CardImages sends them: per server card id, a front and a back
 * with the date (epoch seconds) the phone gave. A deleted side is kept without its picture, so that
 * getAllCardImages tells the other phones. Replies are {response:{...}} as CardImages reads them; a
 * side whose held picture is newer than the phone's answers error 302 with that picture.
 */
public final class CardImageHandlers {
    /** Action names as utils.Constants sends them (WS_USER_CARD_IMAGE_SAVE, _DEL, _GET, WS_USER_CARDS_IMAGES_GET). */
    public static final String SAVE = "setCardImages";
    public static final String DEL = "delCardImage";
    public static final String GET = "getCardImages";
    public static final String ALL = "getAllCardImages";
    /** A held picture, &id=<server card id>&type=front|back, as the attachment SerifulStelar.copyImageToPhone reads. */
    public static final String IMAGE = "cardImage";
    static final String[] SIDES = {"front", "back"};

    /** One side of a card: the phone's date and the picture (null once deleted). */
    public static class Picture {
        public final long date;
        public final byte[] bytes;

        Picture(long date, byte[] bytes) {
            this.date = date;
            this.bytes = bytes;
        }
    }

    private static final Map<Store, Map<Integer, Map<String, Picture>>> servers = new IdentityHashMap<>();

    private CardImageHandlers() {}

    /** The user's pictures on that server by "<server card id>/<side>"; lock it to use it. */
    public static Map<String, Picture> of(Store store, Store.User u) {
        synchronized (servers) {
            return servers.get(store).computeIfAbsent(u.id, k -> new HashMap<>());
        }
    }

    static void register(WsServer s) {
        Store store = s.store;
        String url = s.baseUrl() + "index.php?module=cards_ws&action=" + IMAGE;
        synchronized (servers) {
            servers.put(store, new HashMap<>());
        }
        // multipart: date {"front":sec,"back":sec}, curr, and a file part per side in date.
        s.register(SAVE, req -> {
            Store.User u = req.user();
            String id = req.param("id");
            if (!owns(u, id))
                return Envelopes.error(404, "Card not found");
            Map<String, byte[]> parts = ReceiptHandlers.multipart(req);
            JsonObject dates = JsonParser.parseString(new String(parts.get("date"), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Picture> held = of(store, u);
            JsonObject r = new JsonObject();
            synchronized (held) {
                for (String side : dates.keySet()) {
                    Picture p = held.get(id + "/" + side);
                    boolean newer = p != null && p.bytes != null && p.date > dates.get(side).getAsLong();
                    if (!newer && parts.get(side) != null)
                        held.put(id + "/" + side, p = new Picture(dates.get(side).getAsLong(), parts.get(side)));
                    if (p != null)
                        r.add(side, message(url + "&id=" + id + "&type=" + side, p, newer));
                }
            }
            return Envelopes.response(r);
        });
        // &type, &id, &date (the phone's deletion) and &curr: {ok:1, date}, or 302 when the held picture is newer.
        s.register(DEL, req -> {
            Store.User u = req.user();
            String id = req.param("id");
            if (!owns(u, id))
                return Envelopes.error(404, "Card not found");
            String key = id + "/" + req.param("type");
            long date = Long.parseLong(req.param("date"));
            Map<String, Picture> held = of(store, u);
            synchronized (held) {
                Picture p = held.get(key);
                if (p != null && p.bytes != null && p.date > date)
                    return Envelopes.response(message(url + "&id=" + id + "&type=" + req.param("type"), p, true));
                held.put(key, new Picture(date, null));
            }
            JsonObject r = new JsonObject();
            r.addProperty("ok", 1);
            r.addProperty("date", date);
            return Envelopes.response(r);
        });
        // &id: {front:{message}, back:{message}} for the sides held, else error 4 (nothing to sync).
        s.register(GET, req -> {
            Store.User u = req.user();
            String id = req.param("id");
            if (!owns(u, id))
                return Envelopes.error(404, "Card not found");
            Map<String, Picture> held = of(store, u);
            JsonObject r = new JsonObject();
            synchronized (held) {
                for (String side : SIDES) {
                    Picture p = held.get(id + "/" + side);
                    if (p != null && p.bytes != null)
                        r.add(side, message(url + "&id=" + id + "&type=" + side, p, false));
                }
            }
            if (r.size() == 0)
                r.add("error", Envelopes.error(4, "No pictures for this card").get("error"));
            return Envelopes.response(r);
        });
        // &date, &curr: {images:[{id, type, date, image}]} changed after date; image "" for a deleted side.
        s.register(ALL, req -> {
            Store.User u = req.user();
            if (u == null)
                return Envelopes.error(1, "Session expired");
            long since = Long.parseLong(req.param("date"));
            Map<String, Picture> held = of(store, u);
            JsonArray images = new JsonArray();
            synchronized (held) {
                for (Map.Entry<String, Picture> e : held.entrySet()) {
                    if (e.getValue().date <= since)
                        continue;
                    String[] key = e.getKey().split("/");
                    JsonObject i = new JsonObject();
                    i.addProperty("id", Integer.parseInt(key[0]));
                    i.addProperty("type", key[1]);
                    i.addProperty("date", e.getValue().date);
                    i.addProperty("image", e.getValue().bytes == null ? "" : url + "&id=" + key[0] + "&type=" + key[1]);
                    images.add(i);
                }
            }
            JsonObject r = new JsonObject();
            r.add("images", images);
            return Envelopes.response(r);
        });
        s.register(IMAGE, req -> {
            Store.User u = req.user();
            if (u == null)
                return Envelopes.error(1, "Session expired");
            Map<String, Picture> held = of(store, u);
            synchronized (held) {
                Picture p = held.get(req.param("id") + "/" + req.param("type"));
                return p == null || p.bytes == null ? Envelopes.error(404, "No picture") : p.bytes;
            }
        });
    }

    private static boolean owns(Store.User u, String id) {
        if (u == null)
            return false;
        synchronized (u) {
            return u.cards.containsKey(Integer.valueOf(id));
        }
    }

    /** {message:{image, date}}, with error 302 when the held picture wins over the phone's. */
    private static JsonObject message(String image, Picture p, boolean newer) {
        JsonObject m = new JsonObject();
        m.addProperty("image", image);
        m.addProperty("date", p.date);
        JsonObject o = new JsonObject();
        if (newer)
            o.add("error", Envelopes.error(302, "The server's picture is newer").get("error"));
        o.add("message", m);
        return o;
    }
}
