// Replacement for the app's cards_ws web service, written for this project: terms and privacy texts (getTerms, getPrivacy) and the push-token subscription (pushSubscriber).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Texts per language with a version from stubs/seed-legal.json (read on each call); push tokens kept per user. */
public final class LegalPushHandlers {
    /** Action names as utils.Constants sends them (WS_APP_TERMS_AND_COND, WS_APP_PRIVACY, PN_WEBSERVICE). */
    public static final String TERMS = "getTerms";
    public static final String PRIVACY = "getPrivacy";
    public static final String PUSH = "pushSubscriber";

    private LegalPushHandlers() {}

    static void register(WsServer server) {
        server.register(TERMS, req -> texts(legal(server.store), "terms", req));
        server.register(PRIVACY, req -> texts(legal(server.store), "privacy", req));
        server.register(PUSH, req -> subscribe(server.store, req));
    }

    /** stubs/seed-legal.json as it is at the call, so a version raised there is served at once; empty when absent. */
    static JsonObject legal(Store store) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(
                    store.seedFile.resolveSibling("seed-legal.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            return new JsonObject();
        }
    }

    /** The sync reply's <kind>_version: the version of the text in lang (the first text's when lang is empty). */
    static void addVersion(JsonObject legal, String kind, String lang, JsonObject reply) {
        JsonElement all = legal.get(kind);
        if (all != null && all.isJsonArray())
            for (JsonElement e : all.getAsJsonArray())
                if (lang == null || lang.isEmpty() || lang.equalsIgnoreCase(e.getAsJsonObject().get("lang").getAsString())) {
                    reply.add(kind + "_version", e.getAsJsonObject().get("version"));
                    return;
                }
    }

    /** {response:{<kind>:[{lang, content, version}]}} for every language, or only &lang= when given. */
    static JsonObject texts(JsonObject legal, String kind, WsServer.Request req) {
        String lang = req.query.get("lang");
        JsonArray out = new JsonArray();
        JsonElement all = legal.get(kind);
        if (all != null && all.isJsonArray())
            for (JsonElement e : all.getAsJsonArray())
                if (lang == null || lang.isEmpty() || lang.equalsIgnoreCase(e.getAsJsonObject().get("lang").getAsString()))
                    out.add(e);
        if (out.size() == 0)
            return Envelopes.error(404, "No " + kind + " text for this language");
        JsonObject r = new JsonObject();
        r.add(kind, out);
        return Envelopes.response(r);
    }

    /** JSON-RPC 2.0 updateSubscriber: keeps params.params.vendorToken as the token's user's push token. */
    static JsonObject subscribe(Store store, WsServer.Request req) {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", req.json.get("id"));
        Store.User u = req.user();
        JsonElement params = req.json.get("params");
        JsonElement device = params != null && params.isJsonObject() ? params.getAsJsonObject().get("params") : null;
        JsonElement vendorToken = device != null && device.isJsonObject() ? device.getAsJsonObject().get("vendorToken") : null;
        String error = !"updateSubscriber".equals(req.param("method")) ? "Method not found"
                : u == null ? "Invalid session"
                : vendorToken == null || vendorToken.getAsString().isEmpty() ? "Missing vendorToken" : null;
        if (error != null) {
            JsonObject e = new JsonObject();
            e.addProperty("code", error.startsWith("Method") ? -32601 : -32602);
            e.addProperty("message", error);
            reply.add("error", e);
            return reply;
        }
        synchronized (u) {
            u.pushToken = vendorToken.getAsString();
        }
        JsonObject result = new JsonObject();
        result.addProperty("subscribed", true);
        reply.add("result", result);
        return reply;
    }
}
