package ro.daldalio.virtualcard;

import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import ro.daldalio.virtualcard.fragments.MyCardsFragment;
import ro.daldalio.virtualcard.sync.SyncAdapterCards;
import stubserver.Store;

public class I4MyCardsTest extends AppTestBase {

    static int n;

    /** A user signed in as the app keeps one, with the given cards on the server, after the app's own sync. */
    static Store.User signedInAndSynced(JsonObject... cards) {
        Store.User u = server.store.addUser("Ana", "i4-" + (++n) + "-" + System.nanoTime() + "@x.example", "secret", false, 0);
        for (JsonObject c : cards) {
            int id = server.store.newCardId();
            c.addProperty("id", id);
            u.cards.put(id, c);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", 0).edit()
                .putString("token", server.store.issueToken(u)).putInt("userId", u.id).putString("name", u.name)
                .putString("countryId", "1").putString("lang", "ro").commit();
        SerifulStelar.token = RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", 0).getString("token", "");
        SerifulStelar.userId = u.id;
        SerifulStelar.name = u.name;
        SerifulStelar.countryId = "1";
        new SyncAdapterCards(RuntimeEnvironment.getApplication(), false).onPerformSync(null, null, null, null, null);
        return u;
    }

    static JsonObject card(int catalogueId, int supplier, String name, String code, String encoding) {
        JsonObject c = new JsonObject();
        c.addProperty("card_id", catalogueId);
        c.addProperty("supplier", String.valueOf(supplier));
        c.addProperty("name", name);
        c.addProperty("code", code);
        c.addProperty("encoding", encoding);
        c.addProperty("has_barcode", true);
        c.addProperty("points", 0);
        c.addProperty("instant", -1);
        c.addProperty("terms_accepted", 1);
        c.addProperty("image_notes", "");
        c.addProperty("last_update_timestamp", "1700000000");
        return c;
    }

    @Test
    public void gridShowsSyncedCards() {
        signedInAndSynced(card(101, 1, "Green Basket Club", "5901234123457", "ean"), card(0, 0, "Gym", "ABC123", "128"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.recyclerView) != null, 3000);
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
    }
}
