/*
 * Runs the cards sync the way the system would and checks that the card list already on screen
 * picks up a card that exists only on the server. The test seeds a server card and the user's
 * prefs, resets LocalBroadcastManager's singleton and reruns onCreate as a fresh process start,
 * then opens MainActivity with an empty grid. It then creates the sync account, requests a cards
 * sync, binds SyncServiceCards and calls its adapter's onPerformSync directly.
 */
package ro.daldalio.virtualcard.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;

import ro.daldalio.virtualcard.AppTestBase;
import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.utils.Sync;
import stubserver.Store;

/** The cards sync adapter, run as the system runs it, refreshes the card list that is showing. */
public class CardsSyncAdapterTest extends AppTestBase {

    @Test
    public void requestedCardSyncBringsServerCardIntoShownList() throws Exception {
        Store.User u = server.store.addUser("Ana", "sync" + System.nanoTime() + "@example.com", "secret1", false, 0);
        // The card JSON is stored server-side as the user's card. Its "id" and its key in u.cards
        // both come from newCardId.
        JsonObject card = new JsonObject();
        card.addProperty("card_id", 0);
        card.addProperty("supplier", "0");
        card.addProperty("name", "Gym");
        card.addProperty("code", "ABC123");
        card.addProperty("encoding", "128");
        card.addProperty("has_barcode", true);
        card.addProperty("points", 0);
        card.addProperty("instant", -1);
        card.addProperty("terms_accepted", -1);
        card.addProperty("image_notes", "");
        card.addProperty("last_update_timestamp", "1700000000");
        int id = server.store.newCardId();
        card.addProperty("id", id);
        u.cards.put(id, card);
        String token = server.store.issueToken(u);
        // Both tutorial flags are set so no tutorial covers the card screen. activeSections
        // switches the cards section on.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().putString("token", token)
                .putInt("userId", u.id).putString("name", u.name).putBoolean("tutorialShown", true)
                .putBoolean("cardsTutorialShown", true).putString("activeSections", "{\"cards\":1}").commit();
        userRow(u, token);
        // A returning user's process start: a fresh LocalBroadcastManager, statics loaded from prefs.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        // Emptying userCards guarantees the grid starts at zero, so the one card can only come
        // from the sync.
        SerifulStelar.userCards.clear();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.recyclerView) != null, 5000);
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        assertEquals(0, grid.getAdapter().getItemCount());

        // The login's account set-up, then a card screen asking for a sync.
        Sync.CreateSyncAccount(main);
        Account account = AuthenticatorService.GetAccount();
        assertEquals(1, AccountManager.get(main).getAccountsByType(AuthenticatorService.ACCOUNT_TYPE).length);
        Sync.TriggerRefreshCards(true);
        // Robolectric records the request in syncRequests without running it, so the adapter is
        // run by hand below.
        assertTrue(ShadowContentResolver.getStatus(account, Sync.AUTHORITY_CARDS).syncRequests > 0);

        // The system's part: it binds the sync service and runs its adapter.
        SyncServiceCards service = Robolectric.buildService(SyncServiceCards.class, new Intent("android.content.SyncAdapter")).create().get();
        assertTrue(service.onBind(new Intent()) != null);
        // The adapter is a static field of the service, populated once the service has been
        // created.
        Field f = SyncServiceCards.class.getDeclaredField("sSyncAdapterCards");
        f.setAccessible(true);
        ((AbstractThreadedSyncAdapter) f.get(null)).onPerformSync(account, new Bundle(), Sync.AUTHORITY_CARDS, null, new SyncResult());
        waitUntil(() -> grid.getAdapter().getItemCount() == 1, 5000);
    }
}
