// Replacement for the app's cards_ws web service, written for this project: the reply envelopes the app's code reads.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Envelopes {
    private Envelopes() {}

    /** Legacy user envelope {error:false, errorMessages:"", payload}. */
    public static JsonObject legacyOk(JsonObject payload) {
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        o.addProperty("errorMessages", "");
        o.add("payload", payload == null ? new JsonObject() : payload);
        return o;
    }

    /** Legacy user envelope {error:true, errorMessages:message}. */
    public static JsonObject legacyError(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("errorMessages", message);
        return o;
    }

    /** cards_ws v3 success {response:...}. */
    public static JsonObject response(JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("response", value);
        return o;
    }

    /** cards_ws v3 failure {error:{code, cod, message}}; both code forms are read by the app. */
    public static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("cod", String.valueOf(code));
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    /** Receipts and banners envelope {content:...}. */
    public static JsonObject content(JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("content", value);
        return o;
    }
}
