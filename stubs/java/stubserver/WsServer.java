// Replacement for the app's cards_ws web service (index.php?module=cards_ws&action=...), written for this project: HTTP, request parsing and routing by action.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves {@code <base>/index.php?module=cards_ws&action=<name>&...} on 127.0.0.1. Each area
 * (users, cards, ...) registers its handlers by action name in its own class; see
 * {@link #registerAreas}.
 */
public class WsServer {

    /** One action. The result is written as the reply body: a JsonElement, a String, null for "", or a byte[] sent as an attachment. */
    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    /** A parsed call: query, form fields and the JSON body (unwrapped from JSONdata). */
    public static class Request {
        public final String method;
        public final String action;
        public final Map<String, String> query;
        public final Map<String, String> form;
        /** The JSON object sent as form field JSONdata or as raw body; empty when none. */
        public final JsonObject json;
        public final byte[] body;
        public final Map<String, String> headers;
        private final Store store;

        Request(String method, Map<String, String> query, Map<String, String> form, JsonObject json,
                byte[] body, Map<String, String> headers, Store store) {
            this.method = method;
            this.query = query;
            this.form = form;
            this.json = json;
            this.body = body;
            this.headers = headers;
            this.store = store;
            this.action = query.get("action");
        }

        /** A parameter from the JSON body, else the form, else the query; null when absent. */
        public String param(String name) {
            JsonElement e = json.get(name);
            if (e != null && !e.isJsonNull())
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            if (form.containsKey(name))
                return form.get(name);
            return query.get(name);
        }

        /** The session token: query {@code token}, else a {@code token} field in the body. */
        public String token() {
            String t = query.get("token");
            if (t == null || t.isEmpty())
                t = param("token");
            return t;
        }

        /** The user the token belongs to, or null. */
        public Store.User user() {
            return store.userByToken(token());
        }
    }

    private final HttpServer http;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Users, tokens, cards and the seed catalogue; tests may seed or inspect it. */
    public final Store store;

    private WsServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the catalogue from stubs/seed.json. */
    public static WsServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stubserver.seed", "stubs/seed.json")));
    }

    public static WsServer start(int port, Path seed) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WsServer server = new WsServer(http, new Store(seed));
        registerAreas(server);
        http.createContext("/", server::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    /** One line per area; an area adds its actions with {@link #register}. */
    static void registerAreas(WsServer server) {
        UserHandlers.register(server);
        CardHandlers.register(server);
        BeaconHandlers.register(server);
        LegalPushHandlers.register(server);
        AccountHandlers.register(server);
        NotificationHandlers.register(server);
        ReceiptHandlers.register(server);
        LoyaltyHandlers.register(server);
        OfferHandlers.register(server);
        ShoppingHandlers.register(server);
        CardImageHandlers.register(server);
    }

    public void register(String action, Handler handler) {
        handlers.put(action, handler);
    }

    /** "http://127.0.0.1:<port>/", the value for the system property virtualcard.base_url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        int status = 200;
        Object result = null;
        try {
            Request req = parse(ex);
            Handler h = req.action == null ? null : handlers.get(req.action);
            result = h == null
                    ? Envelopes.error(404, "Unknown action: " + req.action)
                    : h.handle(req);
            out = result instanceof byte[] ? (byte[]) result
                    : (result == null ? "" : result.toString()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (result instanceof byte[])
            ex.getResponseHeaders().set("Content-Disposition", "attachment");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Request parse(HttpExchange ex) throws IOException {
        Map<String, String> query = decodeForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String text = new String(body, StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = Collections.emptyMap();
        JsonObject json = null;
        if (text.startsWith("{")) {
            json = parseObject(text);
        } else if (!text.isEmpty() && !type.startsWith("multipart/")) {
            form = decodeForm(text);
            if (form.containsKey("JSONdata"))
                json = parseObject(form.get("JSONdata"));
        }
        if (json != null && json.has("JSONdata")) {
            JsonElement inner = json.get("JSONdata");
            json = inner.isJsonObject() ? inner.getAsJsonObject()
                    : parseObject(inner.isJsonPrimitive() ? inner.getAsString() : "");
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet())
            headers.put(h.getKey().toLowerCase(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
        return new Request(ex.getRequestMethod(), query, form, json == null ? new JsonObject() : json,
                body, headers, store);
    }

    private static JsonObject parseObject(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                map.put(k, v);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Standalone run: {@code java stubserver.WsServer [port] [seed.json]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WsServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("cards_ws replacement listening on " + server.baseUrl());
    }
}
