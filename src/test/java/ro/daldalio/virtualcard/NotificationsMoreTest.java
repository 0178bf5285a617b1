/*
 * Covers pushes that name cards or commands, and the notification settings, for a user signed in
 * against the stub server. signIn adds a user with one card per supplier id given and signs the
 * app in as them, and cardOf maps a supplier back to the card id the store gave it. The tests
 * start screens from the intents a push would bring, call Utils.processPushNotification directly
 * and listen for the local broadcasts it sends, or read NotificationHandlers' per-user state to
 * see what the app told the server.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.adapters.CardsListAdapter;
import ro.daldalio.virtualcard.fragments.NotificationSettingsListFragment;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.Utils;
import stubserver.NotificationHandlers;
import stubserver.Store;

public class NotificationsMoreTest extends AppTestBase {

    /**
     * Static and pre-incremented in signIn, so every user made in a run gets a distinct email.
     */
    private static int users;

    /** A returning user holding cards of the given suppliers, as the app keeps them after a login. */
    private Store.User signIn(int... suppliers) {
        Store.User u = server.store.addUser("More User", "more" + (++users) + "@i9b.test", "secret1", false, 0);
        for (int s : suppliers) {
            JsonObject card = new JsonObject();
            card.addProperty("supplier", s);
            card.addProperty("name", "Card of " + s);
            // Each card takes a fresh store id, which cardOf later finds again by supplier.
            u.cards.put(server.store.newCardId(), card);
        }
        signedInAs(u);
        return u;
    }

    /**
     * Returns the first card id whose supplier field matches and fails the test if none does;
     * every card signIn makes carries that field.
     */
    private static int cardOf(Store.User u, int supplier) {
        for (java.util.Map.Entry<Integer, JsonObject> e : u.cards.entrySet())
            if (e.getValue().get("supplier").getAsInt() == supplier)
                return e.getKey();
        throw new AssertionError("no card of supplier " + supplier);
    }

    @Test
    public void tappedCardPushOpensTheOffersOfTheUsersCard() {
        Store.User u = signIn(1, 3);
        // A tap on the system's push notification hands the launcher the message's notificationId.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("notificationId", "11");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        // The launcher goes on to the main screen, which then starts the offers of that card.
        MainActivity main = next(login, MainActivity.class);
        // Notification 11 names supplier 1 only: the one card opens its offers.
        assertEquals(cardOf(u, 1), started(main, ActivityCardOffers.class).getIntExtra("cardId", 0));
    }

    @Test
    public void pushCommandsAskForTheirOwnTarget() throws Exception {
        signIn();
        Activity screen = Robolectric.buildActivity(ActivityNotification.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivityNotification.class).putExtra("fragment", "list")).setup().get();
        List<String> asked = new ArrayList<>();
        IntentFilter f = new IntentFilter();
        // All five command actions are listened for, though only three are expected back.
        for (String cmd : new String[]{"cmd_offer_pn", "cmd_coupon_pn", "cmd_feedback", "cmd_notif_feed", "cmd_notif_cards"})
            f.addAction(cmd);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                asked.add(i.getAction());
            }
        }, f);
        // The code has requests for offer, coupon and feedback; supplier_offers and add_card have none.
        for (String type : new String[]{"offer", "coupon", "feedback", "supplier_offers", "add_card"}) {
            Bundle extras = new Bundle();
            // Every payload uses id 5; the body wraps it as a string under payload, next to an
            // empty alert.
            String payload = new JSONObject().put("type", type).put("id", 5).toString();
            extras.putString("body", new JSONObject().put("alert", "").put("payload", payload).toString());
            Utils.processPushNotification(screen, extras);
        }
        // Waits for the three expected commands, then one more second so any late, unexpected
        // broadcast would also be recorded before the check.
        waitUntil(() -> asked.size() >= 3, 10000);
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end, 3000);
        // Sorted so the order of arrival does not matter.
        assertEquals(Arrays.asList("cmd_coupon_pn", "cmd_feedback", "cmd_offer_pn"), sorted(asked));
    }

    @Test
    public void notificationCardsListShowsTheNamedCardsAndOpensTheChosenOne() throws Exception {
        Store.User u = signIn(1, 2, 4);
        // The notification_cards_v3 reply for notification 13 (suppliers 1-3), as the main screen's receiver hands it on.
        String reply = GetDataService.getContents(Constants.MAIN_URL + "&action=notification_cards_v3&notification_id=13&token="
                + SerifulStelar.token, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNotification.class).putExtra("fragment", "cards_list")
                .putExtra("notificationCommand", new JSONObject(reply).getJSONObject("response").toString());
        ActivityNotification screen = Robolectric.buildActivity(ActivityNotification.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        CardsListAdapter adapter = (CardsListAdapter) list.getAdapter();
        // Of the user's suppliers 1, 2 and 4, notification 13 names 1 to 3, so the cards of 1 and
        // 2 show, with Card of 2 at row 1.
        assertEquals(2, adapter.getCount());
        assertEquals("Card of 2", adapter.getItem(1).getCardName());
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Row 1 opens the offers of the supplier 2 card.
        assertEquals(cardOf(u, 2), started(screen, ActivityCardOffers.class).getIntExtra("cardId", 0));
    }

    @Test
    public void settingsAreSentAtStartSavedFromTheScreenAndShownFromTheServer() {
        Store.User u = signIn();
        // The handler's record of this user's settings, which the app's requests change.
        NotificationHandlers.State st = NotificationHandlers.state(server.store, u);
        // The start sends the phone's choices (none made yet: both off) to the server.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Both choices left off arrive at the server as -1.
        waitUntil(() -> st.generalStatus == -1 && st.zoneStatus == -1, 10000);
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), ActivityNotification.class).putExtra("fragment", "settings");
        // Tapping t2 turns the zone setting on, which the server records as 1.
        Robolectric.buildActivity(ActivityNotification.class, settings).setup().get().findViewById(R.id.t2).performClick();
        waitUntil(() -> st.zoneStatus == 1, 10000);
        // Opened again, the screen ticks what the server holds.
        CheckBox zone = Robolectric.buildActivity(ActivityNotification.class, settings).setup().get().findViewById(R.id.check2);
        waitUntil(zone::isChecked, 10000);
    }

    @Test
    public void supplierListReadsTheServersSettingsAndSavesTheUnchecked() {
        Store.User u = signIn();
        // The server starts with supplier 3 unchecked for offers.
        NotificationHandlers.state(server.store, u).unchecked.get("offer").add(3);
        ActivityController<ActivityNotification> c = Robolectric.buildActivity(ActivityNotification.class, new Intent(
                RuntimeEnvironment.getApplication(), ActivityNotification.class).putExtra("fragment", "settings")).setup();
        // Opened as the settings' "favorite" preference opens it.
        NotificationSettingsListFragment suppliers = new NotificationSettingsListFragment();
        Bundle args = new Bundle();
        args.putString("fragment", "offer");
        suppliers.setArguments(args);
        c.get().getFragmentManager().beginTransaction().replace(R.id.container, suppliers).addToBackStack(null).commit();
        // Runs the transaction at once so the supplier list view exists before it is looked up.
        c.get().getFragmentManager().executePendingTransactions();
        ListView list = c.get().findViewById(R.id.listView);
        int count = server.store.seedArray("suppliers").size();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 10000);
        for (int i = 0; i < count; i++) {
            ro.daldalio.virtualcard.data.NotificationSuppliers s = (ro.daldalio.virtualcard.data.NotificationSuppliers) list.getAdapter().getItem(i);
            // Every supplier shows checked except id 3.
            assertTrue(s.checked == (s.id != 3));
        }

        // Unchecks row 0; popping the back stack leaves the list, and the unchecked set is saved.
        list.performItemClick(list.getChildAt(0), 0, 0);
        c.get().getFragmentManager().popBackStackImmediate();
        waitUntil(() -> NotificationHandlers.state(server.store, u).unchecked.get("offer").size() == 2, 10000);
        // With row 0 being supplier 1, the saved set becomes 1 and 3.
        assertTrue(NotificationHandlers.state(server.store, u).unchecked.get("offer").containsAll(Arrays.asList(1, 3)));
    }

    private static List<String> sorted(List<String> l) {
        // Copies before sorting so the receiver's list is left as it is.
        List<String> s = new ArrayList<>(l);
        java.util.Collections.sort(s);
        return s;
    }
}
