/*
 * Robolectric tests of the offers screens against the stub server. signedIn puts a user in the
 * server store, sets the session statics and a three-supplier catalogue, and saves that state.
 * cardOffers then opens ActivityCardOffers filtered by card or by supplier. The helpers find the
 * list fragment through nested fragment managers, read offer titles out of the RecyclerView
 * adapter, and lay the list out so tiles exist to click. Each step waits with waitUntil for the
 * asynchronous load before it asserts.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityOffer;
import ro.daldalio.virtualcard.activities.ActivityRequestCard;
import ro.daldalio.virtualcard.adapters.OffersRecyclerAdapter;
import ro.daldalio.virtualcard.data.Offer;
import ro.daldalio.virtualcard.fragments.OffersListFragment;
import ro.daldalio.virtualcard.utils.Constants;
import stubserver.Store;

/** Offers (browse, filters, search, save, details, share links). */
public class OffersTest extends AppTestBase {

    /** A signed-in user, with the session the app's login saves, and the catalogue in memory. */
    static Store.User signedIn(String email) {
        // The user lives in the stub server's store, and the app sends the token issued for it, so
        // u.savedOffers shows exactly what the app's calls changed.
        Store.User u = server.store.addUser("Ana", email, "pw123456", false, 0);
        Context ctx = RuntimeEnvironment.getApplication();
        SerifulStelar.token = server.store.issueToken(u);
        SerifulStelar.userId = u.id;
        SerifulStelar.guest = 0;
        // Cleared so no test starts with a location fix; the nearby step sets its own.
        SerifulStelar.lastLocation = null;
        // The catalogue as the app holds it after a sync (suppliers and their store counts).
        for (int id = 1; id <= 3; id++) {
            // Suppliers 1 to 3, each with one store location, are put straight into the static map
            // the offers screens read.
            ro.daldalio.virtualcard.data.Supplier s = new ro.daldalio.virtualcard.data.Supplier(id, "Supplier " + id, "", 1, id, -1);
            s.locationsNumber = 1;
            SerifulStelar.suppliers.put(id, s);
        }
        ((SerifulStelar) ctx).saveState();
        Constants.setWSConstants();
        return u;
    }

    /**
     * Builds a fix stamped with the current time and 20 m accuracy, so it looks fresh and precise
     * to code that reads lastLocation.
     */
    static Location at(double lat, double lon) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The fragment of that class in the activity, nested ones included (the home tabs hold theirs). */
    static <T extends Fragment> T find(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        // Depth-first search that returns the first match. Child managers are searched only for
        // added fragments, because getChildFragmentManager throws on a fragment that is not
        // attached.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Rows whose item is null or whose id is 0 or below are left out, so the size counts real
     * offers only.
     */
    static List<String> titles(RecyclerView rv) {
        OffersRecyclerAdapter ad = (OffersRecyclerAdapter) rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getItemCount(); i++) {
            Offer o = ad.getItem(i);
            if (o != null && o.id > 0) out.add(o.title);
        }
        return out;
    }

    /**
     * Runs what is queued, then advances the main looper in 50 ms steps for about 600 ms of wall
     * time so delayed posts also run.
     */
    static void settle() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The extra's key, "cardId" or
     * "supplierId", picks which filter the screen opens with.
     */
    static org.robolectric.android.controller.ActivityController<ActivityCardOffers> cardOffers(String key, int value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityCardOffers.class).putExtra(key, value);
        return Robolectric.buildActivity(ActivityCardOffers.class, i).setup();
    }

    @Test
    public void browseFilterSearchAndSaveOffers() {
        Store.User u = signedIn("i6-browse@example.test");
        org.robolectric.android.controller.ActivityController<ActivityCardOffers> byCard = cardOffers("cardId", 201);
        RecyclerView rv2 = byCard.get().findViewById(R.id.recyclerView);
        // The card-201 list is complete once it shows two offers.
        waitUntil(() -> titles(rv2).size() == 2, 5000);
        assertEquals("Winter coats sale", titles(rv2).get(0));
        // Destroyed before the supplier screen opens, so only one ActivityCardOffers is alive and
        // findViewById on the next one cannot reach stale views.
        byCard.pause().stop().destroy();

        ActivityCardOffers a = cardOffers("supplierId", 1).get();
        OffersListFragment f = find(a.getSupportFragmentManager(), OffersListFragment.class);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(rv).size() == 2, 5000);

        // Save "Bakery two for one" (no card needed) from its tile.
        int pos = titles(rv).indexOf("Bakery two for one");
        // Without a measured and laid-out RecyclerView no tiles are bound, and findViewByPosition
        // returns null. 4000 px is tall enough for both tiles.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000);
        View tile = rv.getLayoutManager().findViewByPosition(pos);
        tile.findViewById(R.id.actionButton).performClick();
        // 12 is the id of "Bakery two for one" in the stub catalogue.
        waitUntil(() -> u.savedOffers.contains(12), 5000);

        f.getView().findViewById(R.id.btnSavedOffers).performClick();
        waitUntil(() -> titles(rv).size() == 1, 5000);
        assertEquals("Bakery two for one", titles(rv).get(0));

        // A search keeps the supplier (one &suppliers= only).
        f.getView().findViewById(R.id.btnAllOffers).performClick();
        waitUntil(() -> titles(rv).size() == 2, 5000);
        // Called directly instead of typing into a SearchView; the list drops from two offers to
        // the one that matches.
        f.onQueryTextChange("fruit");
        waitUntil(() -> titles(rv).size() == 1, 5000);
        assertEquals("Fresh fruit week", titles(rv).get(0));

        // Nearby from a fix the location service handed in: far from every Green Basket store.
        SerifulStelar.lastLocation = at(45.01, 27.2);
        f.getView().findViewById(R.id.btnNearbyOffers).performClick();
        waitUntil(() -> f.getView().findViewById(R.id.noOffers).getVisibility() == View.VISIBLE, 5000);
    }

    /**
     * If the title is missing, indexOf gives -1 and findViewByPosition returns null.
     */
    static View tile(RecyclerView rv, String title) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        return rv.getLayoutManager().findViewByPosition(indexOf(rv, title));
    }

    static int indexOf(RecyclerView rv, String title) {
        OffersRecyclerAdapter ad = (OffersRecyclerAdapter) rv.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++)
            if (title.equals(ad.getItem(i).title)) return i;
        return -1;
    }

    /**
     * Clicks the tile, waits until the offer screen's start has been recorded, then hands it to
     * next with the expected class.
     */
    static ActivityOffer openOffer(ActivityCardOffers a, RecyclerView rv, String title) {
        tile(rv, title).performClick();
        waitUntil(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null, 5000);
        return next(a, ActivityOffer.class);
    }

    @Test
    public void offerDetailsGetTheCardShareAndSave() {
        Store.User u = signedIn("i6-details@example.test");
        ActivityCardOffers a = cardOffers("supplierId", 1).get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        waitUntil(() -> titles(rv).size() == 2, 5000);

        ActivityOffer fruit = openOffer(a, rv, "Fresh fruit week");
        assertEquals("Fresh fruit week", ((android.widget.TextView) fruit.findViewById(R.id.offerTitle)).getText().toString());
        // The catalogue as the app holds it after a sync: Green Basket Club takes requests.
        ro.daldalio.virtualcard.data.Card club = new ro.daldalio.virtualcard.data.Card(0, 101, 1, "Green Basket Club", "", "ean", 0, 1);
        // An empty formFields list plus a barcode.
        club.setFormData("{\"formFields\":\"[]\",\"barcode\":\"1\"}");
        // Must be in the map before rl_b_1 is clicked, so the offer screen finds card 101 and
        // starts the request flow instead of another action.
        SerifulStelar.supplierCards.put(101, club);
        fruit.findViewById(R.id.rl_b_1).performClick();
        // getNextStartedActivity removes the intent it returns, so the share check below sees the
        // next start.
        Intent request = Shadows.shadowOf(fruit).getNextStartedActivity();
        assertEquals(ActivityRequestCard.class.getName(), request.getComponent().getClassName());
        assertEquals(101, request.getIntExtra("id", 0));
        fruit.findViewById(R.id.share).performClick();
        // The share goes through a chooser; the actual send intent is the chooser's EXTRA_INTENT,
        // and its text ends with offer id 11.
        Intent share = Shadows.shadowOf(fruit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("11"));

        // Save from the details, then remove it with the menu: the save button comes back.
        ActivityOffer bread = openOffer(a, rv, "Bakery two for one");
        bread.findViewById(R.id.rl_b_1).performClick();
        // The save button hides once the server has confirmed the save.
        waitUntil(() -> bread.findViewById(R.id.rl_b_1).getVisibility() == View.GONE, 5000);
        assertTrue(u.savedOffers.contains(12));
        bread.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.delete));
        // Confirms removal in the dialog the delete menu item opened.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> bread.findViewById(R.id.rl_b_1).getVisibility() == View.VISIBLE, 5000);
        assertFalse(u.savedOffers.contains(12));
    }
}
