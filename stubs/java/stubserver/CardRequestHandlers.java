// Replacement for the app's cards_ws web service, written for this project: issuing the card a user requested through a catalogue card's form.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Called by the sync for each card the app sends as new or changed. */
public final class CardRequestHandlers {
    private CardRequestHandlers() {}

    /**
     * A card sent without a code, with the form answers (user_data) of a catalogue card that has a
     * form, is a request: the server keeps the answers and issues the card, a code in the
     * catalogue card's encoding, which the sync reply carries back.
     */
    static void issue(Store store, JsonObject card, int serverId) {
        String code = card.has("code") && !card.get("code").isJsonNull() ? card.get("code").getAsString() : "";
        if (!code.isEmpty() || !card.has("user_data") || !card.get("user_data").isJsonObject() || !card.has("card_id"))
            return;
        for (JsonElement e : store.seedArray("suppliers_cards")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("id").getAsString().equals(card.get("card_id").getAsString()) || !hasForm(c))
                continue;
            card.addProperty("code", String.format("%d%08d", c.get("id").getAsInt(), serverId));
            card.add("encoding", c.get("card_encoding"));
            card.addProperty("has_barcode", true);
        }
    }

    private static boolean hasForm(JsonObject catalogueCard) {
        try {
            return JsonParser.parseString(catalogueCard.get("form_data").getAsString()).getAsJsonObject().has("formFields");
        } catch (RuntimeException e) {
            return false;
        }
    }
}
