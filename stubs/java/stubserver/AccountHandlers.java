// Replacement for the app's cards_ws web service, written for this project: account settings and deletion, Facebook and Huawei sign-in, password reset and feedback.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server can't ask Facebook or Huawei who a token belongs to, so it takes the token the app
 * hands on as that user's identity there.
 */
public final class AccountHandlers {
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicInteger nextFeedbackId = new AtomicInteger(1);

    private AccountHandlers() {}

    static void register(WsServer server) {
        Store store = server.store;
        server.register("accountSettings", req -> settings(store, req));
        server.register("deleteAccount", req -> delete(store, req));
        server.register("fbLogin", req -> facebook(store, req, false));
        server.register("fbRegister", req -> facebook(store, req, true));
        server.register("huaweiRegister", req -> huawei(store, req));
        server.register("resetPassword", req -> resetPassword(store, req));
        server.register("sendFeedback", req -> sendFeedback(store, req));
        server.register("getFeedback", req -> listFeedback(req));
        server.register("getFeedbackDetails", req -> feedbackDetails(req));
        server.register("delFeedback", req -> deleteFeedback(req));
    }

    /** The login payload, with a new session token. */
    static JsonObject signIn(Store store, Store.User u) {
        JsonObject p = new JsonObject();
        p.addProperty("token", store.issueToken(u));
        p.addProperty("userId", u.id);
        p.addProperty("guest", u.guest ? 1 : 0);
        p.addProperty("name", u.name);
        p.addProperty("email", u.email);
        p.addProperty("password", u.passwordMd5);
        p.addProperty("abonat_newsletter", u.newsletter);
        p.addProperty("vc_no_more_offers", u.noMoreOffers);
        return Envelopes.legacyOk(p);
    }

    private static String secret() {
        return new BigInteger(60, random).toString(32);
    }

    /** Body {name, email, password, cfm_password, vc_no_more_offers, abonat_newsletter}; a guest who gives a password becomes registered. */
    static JsonObject settings(Store store, WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.legacyError("Your session has expired, please log in again");
        String name = String.valueOf(req.param("name")).trim();
        String email = String.valueOf(req.param("email")).trim();
        String password = req.param("password") == null ? "" : req.param("password");
        if (name.isEmpty())
            return Envelopes.legacyError("Missing field: name");
        if (!email.contains("@"))
            return Envelopes.legacyError("Invalid email address");
        if (!password.equals(String.valueOf(req.param("cfm_password"))))
            return Envelopes.legacyError("The passwords do not match");
        if (u.guest && password.isEmpty())
            return Envelopes.legacyError("Choose a password for your account");
        synchronized (store) {
            Store.User other = store.userByEmail(email);
            if (other != null && other != u)
                return Envelopes.legacyError("An account with this email already exists");
            u.name = name;
            u.email = email;
            if (!password.isEmpty()) {
                u.passwordMd5 = Store.md5(password);
                u.guest = false;
            }
            u.noMoreOffers = "1".equals(req.param("vc_no_more_offers")) ? "1" : "0";
            u.newsletter = "1".equals(req.param("abonat_newsletter")) ? 1 : 0;
        }
        JsonObject p = new JsonObject();
        p.addProperty("name", u.name);
        p.addProperty("email", u.email);
        p.addProperty("password", u.passwordMd5);
        p.addProperty("guest", u.guest ? 1 : 0);
        p.addProperty("vc_no_more_offers", u.noMoreOffers);
        p.addProperty("abonat_newsletter", u.newsletter);
        return Envelopes.legacyOk(p);
    }

    static JsonObject delete(Store store, WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.legacyError("Your session has expired, please log in again");
        store.removeUser(u);
        return Envelopes.legacyOk(null);
    }

    /** &fb_token=<token>: login signs in the account of that Facebook user; register (body {tos, add_subscription}) makes it first. */
    static JsonObject facebook(Store store, WsServer.Request req, boolean register) {
        String fb = req.query.get("fb_token");
        if (fb == null || fb.trim().isEmpty())
            return Envelopes.legacyError("Missing Facebook token");
        synchronized (store) {
            for (Store.User u : store.users())
                if (fb.equals(u.facebookId))
                    return signIn(store, u);
            if (!register)
                return Envelopes.legacyError("No account uses this Facebook user yet, please register");
            if (!Boolean.parseBoolean(req.param("tos")))
                return Envelopes.legacyError("The terms of service must be accepted");
            Store.User u = store.addUser("Facebook user", "fb_" + Store.md5(fb).substring(0, 12) + "@facebook.example",
                    secret(), false, Boolean.parseBoolean(req.param("add_subscription")) ? 1 : 0);
            u.facebookId = fb;
            return signIn(store, u);
        }
    }

    /** Body {htoken}: signs in the account of that Huawei ID, making it on the first sign-in. */
    static JsonObject huawei(Store store, WsServer.Request req) {
        String id = req.param("htoken");
        if (id == null || id.trim().isEmpty())
            return Envelopes.legacyError("Missing Huawei ID token");
        synchronized (store) {
            for (Store.User u : store.users())
                if (id.equals(u.huaweiId))
                    return signIn(store, u);
            Store.User u = store.addUser("Huawei user", "hw_" + Store.md5(id).substring(0, 12) + "@huawei.example",
                    secret(), false, 0);
            u.huaweiId = id;
            return signIn(store, u);
        }
    }

    /** Body {email}: gives the registered account a new password and mails it. */
    static JsonObject resetPassword(Store store, WsServer.Request req) {
        String email = String.valueOf(req.param("email")).trim();
        Store.User u = store.userByEmail(email);
        if (u == null || u.guest)
            return Envelopes.legacyError("No account uses this email address");
        String password = secret();
        u.passwordMd5 = Store.md5(password);
        store.sentMail.put(u.email, "Your new password: " + password);
        return Envelopes.legacyOk(null);
    }

    /** Body {subject, message, email, build, server_card_id, supplier_id}. */
    static JsonObject sendFeedback(Store store, WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.legacyError("Your session has expired, please log in again");
        String message = req.param("message");
        if (message == null || message.trim().isEmpty())
            return Envelopes.legacyError("The message is empty");
        JsonObject f = new JsonObject();
        f.addProperty("id", nextFeedbackId.getAndIncrement());
        f.addProperty("subject", req.param("subject"));
        f.addProperty("message", message);
        f.addProperty("email", req.param("email"));
        f.addProperty("server_card_id", String.valueOf(req.param("server_card_id")));
        String supplier = req.param("supplier_id");
        f.add("supplier_id", JsonNull.INSTANCE);
        if (supplier != null && !supplier.isEmpty()) {
            for (JsonElement s : store.seedArray("suppliers"))
                if (s.getAsJsonObject().get("id").getAsString().equals(supplier)) {
                    f.addProperty("supplier_id", Integer.parseInt(supplier));
                    f.addProperty("supplier_name", s.getAsJsonObject().get("name").getAsString());
                }
        }
        f.addProperty("post_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
        f.addProperty("reply_date", "");
        f.addProperty("reply_content", "");
        f.addProperty("user_status", 1);
        synchronized (u) {
            u.feedback.add(f);
        }
        return Envelopes.legacyOk(null);
    }

    /** The user's feedback, newest first, optionally only about &supplier= or &server_card_id=. */
    public static JsonObject listFeedback(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid session");
        String supplier = req.query.get("supplier");
        String card = req.query.get("server_card_id");
        JsonArray list = new JsonArray();
        synchronized (u) {
            for (int i = u.feedback.size() - 1; i >= 0; i--) {
                JsonObject f = u.feedback.get(i);
                if (supplier != null && !supplier.equals(f.get("supplier_id").isJsonNull() ? null : f.get("supplier_id").getAsString()))
                    continue;
                if (card != null && !card.equals(f.get("server_card_id").getAsString()))
                    continue;
                list.add(f);
            }
        }
        JsonObject r = new JsonObject();
        r.add("feedback", list);
        return Envelopes.response(r);
    }

    /** One feedback (&id=) as a feedback push's tap reads it: id, message, reply, supplier, supplier_id, user_status. */
    static JsonObject feedbackDetails(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid session");
        String id = req.query.get("id");
        synchronized (u) {
            for (JsonObject f : u.feedback)
                if (f.get("id").getAsString().equals(id)) {
                    JsonObject r = f.deepCopy();
                    r.add("reply", r.remove("reply_content"));
                    if (r.has("supplier_name"))
                        r.add("supplier", r.remove("supplier_name"));
                    return Envelopes.response(r);
                }
        }
        return Envelopes.error(404, "No such feedback");
    }

    static JsonObject deleteFeedback(WsServer.Request req) {
        Store.User u = req.user();
        if (u == null)
            return Envelopes.error(401, "Invalid session");
        String id = req.query.get("id");
        synchronized (u) {
            if (!u.feedback.removeIf(f -> f.get("id").getAsString().equals(id)))
                return Envelopes.error(404, "No such feedback");
        }
        JsonObject r = new JsonObject();
        r.addProperty("deleted", id);
        return Envelopes.response(r);
    }
}
