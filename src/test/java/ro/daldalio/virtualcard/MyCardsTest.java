/*
 * Tests the home screen's cards tab: the grid of synced cards, the switch to a list, syncs that
 * add or delete cards, the empty state, the search box and the coupons tab. Each test first seeds
 * the stub server's user with cards from card(...), signs in and syncs, then opens MainActivity
 * through home(). Results are checked through the views, the local vc_user_cards table read with
 * column(...), the SerifulStelar statics and the server's card map.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import android.app.AlertDialog;
import android.os.Looper;
import ro.daldalio.virtualcard.adapters.CardsRecyclerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.Store;
import org.robolectric.Robolectric;

import ro.daldalio.virtualcard.activities.ActivityAddCard;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.fragments.CouponsListFragment;

public class MyCardsTest extends CardsTestBase {

    /**
     * The cards view appears after the activity starts, so this waits until either the grid or the
     * list exists.
     */
    private MainActivity home() {
        MainActivity main = start(MainActivity.class, null);
        waitUntil(() -> main.findViewById(R.id.recyclerView) != null || main.findViewById(R.id.listView) != null, 5000);
        return main;
    }

    @Test
    public void gridShowsSyncedCardsAsTilesAndSwitchesToList() {
        signedInAndSynced(card(101, 1, "Green Basket Club", "5901234123457", "ean"), card(0, 0, "Gym", "ABC123", "128"));
        MainActivity main = home();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        waitUntil(() -> grid.getChildCount() == 2, 5000);
        // An own card has no logo: its tile shows the name on the card's colour.
        waitUntil(() -> ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString().equals("GYM"), 5000);
        // An own card still gets a colour stored locally, which its tile is drawn in.
        assertNotNull(column("SELECT color FROM vc_user_cards WHERE name = 'Gym'"));

        // The switch is saved as list_view1 in the frewfw prefs, checked just below.
        shadowOf(main).clickMenuItem(R.id.action_change);
        waitUntil(() -> main.findViewById(R.id.listView) != null, 5000);
        ListView list = main.findViewById(R.id.listView);
        assertTrue(main.getSharedPreferences("frewfw", Context.MODE_PRIVATE).getBoolean("list_view1", false));
        // Only a lower bound on the rows is checked.
        assertTrue(list.getAdapter().getCount() >= 2);
    }

    @Test
    public void aSyncWhileTheGridShowsBringsInNewCards() {
        Store.User u = signedInAndSynced(card(0, 0, "Gym", "ABC123", "128"));
        MainActivity main = home();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // A fresh id from the store, so the added card cannot clash with the synced one.
        int id = server.store.newCardId(); // added from another device
        JsonObject pool = card(0, 0, "Pool", "POOL-9", "128");
        pool.addProperty("id", id);
        u.cards.put(id, pool);
        // The open grid must take in the new card without the screen being rebuilt.
        sync();
        waitUntil(() -> grid.getAdapter().getItemCount() == 2, 5000);
    }

    @Test
    public void deletingFromTheGridMenuRemovesTheTileAndTheSyncedCard() {
        Store.User u = signedInAndSynced(card(0, 0, "Gym", "ABC123", "128"), card(0, 0, "Pool", "POOL-9", "128"));
        MainActivity main = home();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        waitUntil(() -> grid.getChildCount() == 2, 5000);
        grid.getChildAt(0).performLongClick(); // the card's menu: edit, delete
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the edit, delete menu is delete.
        menu.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the deletion in the follow-up dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        // The card is gone from the in-memory map while its local row is still there, since its id
        // is read from the table.
        assertFalse(SerifulStelar.userCards.containsKey(Integer.parseInt(column("SELECT id FROM vc_user_cards WHERE name = 'Gym'"))));
        ((CardsRecyclerAdapter) grid.getAdapter()).getFilter().filter("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        // Only after a sync does the server drop to one card and the local row disappear.
        sync();
        assertEquals(1, u.cards.size());
        assertNull(column("SELECT id FROM vc_user_cards WHERE name = 'Gym'"));
    }

    @Test
    public void emptyGridOffersToAddACard() {
        signedInAndSynced();
        MainActivity main = home();
        View blank = main.findViewById(R.id.blank);
        assertEquals(View.VISIBLE, blank.getVisibility());
        blank.performClick();
        next(main, ActivityAddCard.class);
    }

    @Test
    public void searchFromTenCardsFiltersByName() {
        JsonObject[] cards = new JsonObject[10];
        // Ten cards make the search item show; only card 3 is named Library 3, so the query libr
        // matches one.
        for (int i = 0; i < 10; i++)
            cards[i] = card(0, 0, (i == 3 ? "Library " : "Club ") + i, "CODE" + i, "128");
        signedInAndSynced(cards);
        MainActivity main = home();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        SearchView sv = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // false filters as typed, without submitting the query.
        sv.setQuery("libr", false);
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        waitUntil(() -> grid.getAdapter().getItemCount() == 1, 5000);
    }

    @Test
    public void searchIsHiddenBelowTenCards() {
        signedInAndSynced(card(0, 0, "Gym", "ABC123", "128"));
        MainActivity main = home();
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());
    }

    @Test
    public void aCardAddedWhileTheGridIsOpenShowsWhenTheUserComesBack() {
        signedInAndSynced(card(0, 0, "Gym", "ABC123", "128"));
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = home.get().findViewById(R.id.recyclerView);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1, 5000);
        // The card is added while the grid is paused and no sync runs, so the grid must pick it up
        // on resume alone.
        home.pause();
        ActivityScanCard plain = Robolectric.buildActivity(ActivityScanCard.class).setup().get(); // no sync runs
        ((TextView) plain.findViewById(R.id.supplierTV)).setText("Library");
        plain.findViewById(R.id.withoutBarcode).performClick();
        ((TextView) plain.findViewById(R.id.barcodeET)).setText("L 42");
        // Saves an own card with a typed code and no scanned barcode.
        plain.findViewById(R.id.saveButton).performClick();
        home.resume();
        assertEquals(2, grid.getAdapter().getItemCount());
        // Takes the controller through the rest of its lifecycle so the activity is torn down.
        home.pause().stop().destroy();
    }

    @Test
    public void oneTapOnACouponOfTheCouponsTabOpensOneScreen() {
        signedInAndSynced();
        SerifulStelar.offersTutorialShown = SerifulStelar.couponsTutorialShown = true;
        MainActivity main = home();
        ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CouponsListFragment tab = null;
        // The coupons page sits in a child fragment manager of one of the activity's fragments, so
        // both levels are searched.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            for (Fragment page : f.getChildFragmentManager().getFragments())
                if (page instanceof CouponsListFragment) tab = (CouponsListFragment) page;
        RecyclerView coupons = tab.getView().findViewById(R.id.recyclerView);
        waitUntil(() -> CouponsTest.row(coupons, "10% off fruit") != null, 5000);
        CouponsTest.row(coupons, "10% off fruit").performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        OffersTest.settle();
        next(main, ActivityCuponView.class);
        // After the one start is taken, a second queued start would mean the tap opened the coupon
        // screen twice.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
