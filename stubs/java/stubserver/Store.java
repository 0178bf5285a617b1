// Replacement for the app's cards_ws web service, written for this project: the data it holds (users, tokens, cards, seed catalogue).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** In-memory state; every method is synchronized so handlers may run on any thread. */
public class Store {

    public static class User {
        public final int id;
        public String name;
        public String email;
        /** Lower-case MD5 hex of the clear password, as the app keeps it for offline login. */
        public String passwordMd5;
        public boolean guest;
        public int newsletter;
        public String noMoreOffers = "0";
        /** The device's push token as the app's updateSubscriber call last sent it. */
        public String pushToken;
        /** The Facebook and Huawei identities (the tokens the app hands on) this account signs in with. */
        public String facebookId, huaweiId;
        /** The user's feedback messages, as getFeedback lists them. */
        public final List<JsonObject> feedback = new ArrayList<>();
        /** The user's cards by server id; each is the card object as the app's sync reply reads it. */
        public final Map<Integer, JsonObject> cards = new LinkedHashMap<>();
        /** Ids of the offers the user saved. */
        public final java.util.Set<Integer> savedOffers = new java.util.LinkedHashSet<>();
        /** The user's saved or activated coupons by user-coupon id: {id, coupon_id, status, cod}. */
        public final Map<Integer, JsonObject> coupons = new LinkedHashMap<>();
        /** User-coupon ids the user asked to be called about (couponCall). */
        public final List<Integer> couponCalls = new ArrayList<>();

        User(int id) {
            this.id = id;
        }
    }

    /** The catalogue and other area data read from the seed file (suppliers, suppliers_cards, ...). */
    public final JsonObject seed;
    /** The seed file; an area's own seed file (seed-<area>.json) lies beside it. */
    public final Path seedFile;
    /** Epoch seconds at which the catalogue was loaded; a sync from before this gets it. */
    public final long catalogueTimestamp = System.currentTimeMillis() / 1000;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;
    private int nextCardId = 1;

    public Store(Path seedFile) throws IOException {
        this.seedFile = seedFile;
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** A seed section as an array (empty when absent). */
    public synchronized JsonArray seedArray(String key) {
        JsonElement e = seed.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public synchronized User addUser(String name, String email, String password, boolean guest, int newsletter) {
        User u = new User(nextUserId++);
        u.name = name;
        u.email = email;
        u.passwordMd5 = md5(password);
        u.guest = guest;
        u.newsletter = newsletter;
        users.put(u.id, u);
        return u;
    }

    /** Deletes the user and the sessions it had. */
    public synchronized void removeUser(User u) {
        users.remove(u.id);
        tokens.values().removeIf(id -> id == u.id);
    }

    /** Mail the server sent, by address: the last message to each. */
    public final Map<String, String> sentMail = new java.util.concurrent.ConcurrentHashMap<>();

    public synchronized User userByEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** Issues a new session token for the user; earlier tokens stay valid. */
    public synchronized String issueToken(User u) {
        String t = new BigInteger(130, random).toString(32);
        tokens.put(t, u.id);
        return t;
    }

    public synchronized User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized int newCardId() {
        return nextCardId++;
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
