// Replacement for the app's cards_ws web service, written for this project: session and user actions (register, login, views).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Answers in the legacy envelope {error, errorMessages, payload} that WebServiceActivity.ResponseHandler reads. */
public final class UserHandlers {
    /** Action names as utils.Constants sends them (REGISTER_WEBSERVICE, LOGIN_WEBSERVICE, VIEWS_WEBSERVICE). */
    public static final String REGISTER = "register";
    public static final String LOGIN = "login";
    public static final String VIEWS = "cardViews";

    private UserHandlers() {}

    static void register(WsServer server) {
        Store store = server.store;
        server.register(REGISTER, req -> register(store, req));
        server.register(LOGIN, req -> login(store, req));
        server.register(VIEWS, req -> views(req));
    }

    /** Body {name, email, password, cfm_password, tos, add_subscription[, guest]}. */
    static JsonObject register(Store store, WsServer.Request req) {
        boolean guest = Boolean.parseBoolean(req.param("guest"));
        for (String field : new String[]{"name", "email", "password", "cfm_password", "tos"}) {
            String v = req.param(field);
            if (v == null || (v.trim().isEmpty() && !(guest && field.equals("name"))))
                return Envelopes.legacyError("Missing field: " + field);
        }
        String email = req.param("email").trim();
        if (!email.contains("@"))
            return Envelopes.legacyError("Invalid email address");
        if (!req.param("password").equals(req.param("cfm_password")))
            return Envelopes.legacyError("The passwords do not match");
        if (!Boolean.parseBoolean(req.param("tos")))
            return Envelopes.legacyError("The terms of service must be accepted");
        synchronized (store) {
            if (store.userByEmail(email) != null)
                return Envelopes.legacyError("An account with this email already exists");
            // Kept as sent: a guest's name is the single space the app reads as "signed in".
            store.addUser(guest ? req.param("name") : req.param("name").trim(), email, req.param("password"), guest,
                    Boolean.parseBoolean(req.param("add_subscription")) ? 1 : 0);
        }
        return Envelopes.legacyOk(null);
    }

    /** Body {username, password}; or {} with &token= of an earlier session (re-login). */
    static JsonObject login(Store store, WsServer.Request req) {
        String username = req.param("username");
        Store.User u;
        if (username != null && !username.trim().isEmpty()) {
            u = store.userByEmail(username.trim());
            String password = req.param("password");
            if (u == null || password == null || !Store.md5(password).equals(u.passwordMd5))
                return Envelopes.legacyError("Wrong email or password");
        } else {
            u = req.user();
            if (u == null)
                return Envelopes.legacyError("Your session has expired, please log in again");
        }
        return AccountHandlers.signIn(store, u);
    }

    /** Body {cards:[{id, supplier_id, supplier_card_id, views}]}: adds the views to the user's cards. */
    static JsonObject views(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.legacyError("Invalid session");
        JsonElement cards = req.json.get("cards");
        if (cards != null && cards.isJsonArray()) {
            synchronized (u) {
                for (JsonElement e : (JsonArray) cards) {
                    JsonObject v = e.getAsJsonObject();
                    JsonObject card = u.cards.get(v.get("id").getAsInt());
                    if (card != null) {
                        int views = card.has("views") ? card.get("views").getAsInt() : 0;
                        card.addProperty("views", views + v.get("views").getAsInt());
                    }
                }
            }
        }
        return Envelopes.legacyOk(null);
    }
}
