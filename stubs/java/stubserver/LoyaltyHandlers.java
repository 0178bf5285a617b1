// Replacement for the app's cards_ws web service, written for this project: loyalty programs and stamps (seed-loyalty.json) and the wallet pass of a card.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * loyaltyProgram and loyaltyProgramScan answer {response:{html}} / {response:{points}} for one of
 * the user's cards (&id = server card id); huaweiWallet answers {data:{code}} with the card's pass.
 * Refusals are {error:{code, message}}.
 */
public final class LoyaltyHandlers {
    /** Action names as utils.Constants sends them (WS_LOYALTY_PROGRAM, WS_LOYALTY_PROGRAM_SCAN, HUAWEI_BASE_URL). */
    public static final String PROGRAM = "loyaltyProgram";
    public static final String SCAN = "loyaltyProgramScan";
    public static final String WALLET = "huaweiWallet";

    private LoyaltyHandlers() {}

    static void register(WsServer server) {
        Store store = server.store;
        JsonArray programs;
        try {
            programs = JsonParser.parseString(new String(Files.readAllBytes(
                    store.seedFile.resolveSibling("seed-loyalty.json")), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("programs");
        } catch (IOException e) {
            programs = new JsonArray();
        }
        final JsonArray loyalty = programs;
        server.register(PROGRAM, req -> program(store, loyalty, req));
        server.register(SCAN, req -> scan(store, loyalty, req));
        server.register(WALLET, req -> wallet(store, req));
    }

    static JsonObject program(Store store, JsonArray programs, WsServer.Request req) {
        Store.User u = req.user();
        JsonObject card = card(u, req.param("id"));
        if (card == null)
            return Envelopes.error(u == null ? 1 : 404, u == null ? "Session expired" : "Card not found");
        JsonObject program = programOf(store, programs, card);
        if (program == null)
            return Envelopes.error(2, "This card has no loyalty program");
        JsonObject r = new JsonObject();
        synchronized (u) {
            r.addProperty("html", program.get("html").getAsString() + "<p>Points: " + points(card) + "</p>");
        }
        return Envelopes.response(r);
    }

    /** A stamp QR of the card's program adds its points to the card; any other code is refused. */
    static JsonObject scan(Store store, JsonArray programs, WsServer.Request req) {
        Store.User u = req.user();
        JsonObject card = card(u, req.param("id"));
        if (card == null)
            return Envelopes.error(u == null ? 1 : 404, u == null ? "Session expired" : "Card not found");
        JsonObject program = programOf(store, programs, card);
        String qr = String.valueOf(req.param("qr"));
        if (program != null)
            for (JsonElement s : program.getAsJsonArray("stamps"))
                if (qr.equals(s.getAsJsonObject().get("qr").getAsString())) {
                    JsonObject r = new JsonObject();
                    synchronized (u) {
                        int points = points(card) + s.getAsJsonObject().get("points").getAsInt();
                        card.addProperty("points", points);
                        card.addProperty("last_update_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                        r.addProperty("points", points);
                    }
                    return Envelopes.response(r);
                }
        return Envelopes.error(3, "This code is not a stamp of your card");
    }

    /** Body {method:"card", action:"add_to_huawei", token, lang, id, card_id}: the pass, base64url of the card's JSON. */
    static JsonObject wallet(Store store, WsServer.Request req) {
        Store.User u = req.user();
        JsonObject card = card(u, req.param("id"));
        if (card == null)
            return Envelopes.error(9001, u == null ? "Session expired" : "Card not found");
        JsonObject catalogue = catalogueCard(store, card);
        if (catalogue == null || !String.valueOf(req.param("card_id")).equals(catalogue.get("id").getAsString())
                || !catalogue.has("send_to_huawei_wallet") || catalogue.get("send_to_huawei_wallet").getAsInt() != 1)
            return Envelopes.error(9002, "This card cannot be added to the wallet");
        JsonObject pass = new JsonObject();
        synchronized (u) {
            pass.addProperty("serial", req.param("id"));
            pass.add("name", catalogue.get("card_name"));
            pass.add("barcode", card.get("code"));
            pass.add("encoding", card.get("encoding"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("code", Base64.getUrlEncoder().withoutPadding()
                .encodeToString(pass.toString().getBytes(StandardCharsets.UTF_8)));
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonObject card(Store.User u, String id) {
        if (u == null || id == null)
            return null;
        try {
            synchronized (u) {
                return u.cards.get(Integer.parseInt(id));
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int points(JsonObject card) {
        return card.has("points") ? card.get("points").getAsInt() : 0;
    }

    private static JsonObject catalogueCard(Store store, JsonObject card) {
        if (!card.has("card_id"))
            return null;
        for (JsonElement e : store.seedArray("suppliers_cards"))
            if (e.getAsJsonObject().get("id").getAsString().equals(card.get("card_id").getAsString()))
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject programOf(Store store, JsonArray programs, JsonObject card) {
        JsonObject catalogue = catalogueCard(store, card);
        String supplier = catalogue != null ? catalogue.get("supplier_id").getAsString()
                : card.has("supplier") ? card.get("supplier").getAsString() : "";
        for (JsonElement p : programs)
            if (p.getAsJsonObject().get("supplier_id").getAsString().equals(supplier))
                return p.getAsJsonObject();
        return null;
    }
}
