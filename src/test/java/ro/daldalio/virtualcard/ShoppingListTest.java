/*
 * Drives the shopping-list tab of MainActivity as a returning user. It covers adding items from
 * multi-line input, checking, deleting, resetting and clearing them, switching tabs, sharing,
 * syncing with the stub server, and the supplier filter that opens offers. openList enables the
 * sections and marks the tutorial as shown, both in statics and in prefs. It then opens
 * MainActivity on section 2 and finds the visible ShoppingListFragment. The other helpers read the
 * list through its adapter and the local table, type input, select menu items and press dialog
 * buttons.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import ro.daldalio.virtualcard.activities.ActivityShoppingListPromos;
import ro.daldalio.virtualcard.data.ShoppingListItem;
import ro.daldalio.virtualcard.database.ShoppingListItemsTable;
import ro.daldalio.virtualcard.fragments.ShoppingListFragment;
import stubserver.ShoppingHandlers;
import stubserver.Store;

public class ShoppingListTest extends AppTestBase {

    /**
     * Set by openList and shared by the helpers, so every test must call openList first.
     */
    private Store.User user;
    private MainActivity main;
    private ShoppingListFragment list;

    /** A returning user on the main screen's shopping-list tab (the second of "cards, shopping list"). */
    private void openList() throws Exception {
        user = BannersTest.signIn("list");
        // Enabling shopping_list and shopping_list_extra next to cards gives the pager its
        // shopping-list tab; the same JSON goes into prefs so that saved state agrees with the
        // statics.
        SerifulStelar.activeSections = new org.json.JSONObject("{\"cards\":1,\"shopping_list\":1,\"shopping_list_extra\":1}");
        SerifulStelar.shoppingListTutorialShown = true;
        RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit()
                .putString("activeSections", SerifulStelar.activeSections.toString())
                .putBoolean("shoppingListTutorialShown", true).commit();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.ARG_SECTION_NUMBER, 2)).setup().get();
        // The fragment may be nested inside child managers and is usable only once its view
        // exists, so find is polled; the assignment inside the lambda fills the list field.
        waitUntil(() -> (list = find(main.getSupportFragmentManager().getFragments())) != null, 5000);
        while (shadowOf(main).getNextStartedActivity() != null) ;   // the main screen's own tutorial
    }

    /**
     * Searches depth-first through the fragments and every child manager, returning the first
     * ShoppingListFragment that has a view, or null.
     */
    private static ShoppingListFragment find(java.util.List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof ShoppingListFragment && f.getView() != null) return (ShoppingListFragment) f;
            ShoppingListFragment inner = find(f.getChildFragmentManager().getFragments());
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Each non-empty line becomes one item: "milk\nfresh fruit\n\nbread" gives three items, with
     * the blank line dropped.
     */
    private void type(String text) {
        ((EditText) main.findViewById(R.id.itemNameInput)).setText(text);
        main.findViewById(R.id.btnFinished2).performClick();
    }

    /**
     * Builds a fresh row view from the adapter on each call, so it shows the current state and can
     * be passed to performItemClick.
     */
    private View row(int pos) {
        ListView lv = list.getListView();
        return lv.getAdapter().getView(pos, null, lv);
    }

    /**
     * Encodes each item as its name, then "+" if checked, then ";", so "milk;fresh fruit+;" means
     * milk is unchecked and the fruit is checked.
     */
    private String names() {
        ListAdapter a = list.getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++)
            sb.append(((ShoppingListItem) a.getItem(i)).name).append(((ShoppingListItem) a.getItem(i)).isChecked ? "+" : "").append(";");
        return sb.toString();
    }

    /**
     * Reads what is saved in the local table for this fragment's listId argument, as opposed to
     * what the screen shows.
     */
    private ArrayList<ShoppingListItem> stored() {
        ShoppingListItemsTable t = new ShoppingListItemsTable(main);
        t.open();
        return t.fetchListItems(list.getArguments().getString("listId"));
    }

    /**
     * Idles the main looper after the click so the button's handler runs before the next
     * assertion.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Calls the fragment's menu handler directly with a fake item, without going through the
     * action bar.
     */
    private void menu(int id) {
        list.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void addCheckDeleteResetAndClearTheList() throws Exception {
        openList();
        type("milk\nfresh fruit\n\nbread");
        assertEquals("milk;fresh fruit;bread;", names());

        ListView lv = list.getListView();
        // Clicking rows 1 and 2 checks them, and clicking row 2 again unchecks it, so a click
        // toggles the item.
        lv.performItemClick(row(1), 1, 1);
        lv.performItemClick(row(2), 2, 2);
        assertEquals("milk;fresh fruit+;bread+;", names());
        lv.performItemClick(row(2), 2, 2);
        assertEquals("milk;fresh fruit+;bread;", names());

        // Deleting row 0 removes it from the view and from the table, which leaves two stored
        // items.
        row(0).findViewById(R.id.delete).performClick();
        assertEquals("fresh fruit+;bread;", names());
        assertEquals(2, stored().size());

        // Reset unchecks every item, both on screen and in storage, without removing any.
        menu(R.id.resetList);
        assertEquals("fresh fruit;bread;", names());
        for (ShoppingListItem i : stored()) assertFalse(i.isChecked);

        // The negative button cancels the delete; only the positive one empties the list and shows
        // the empty view.
        menu(R.id.deleteList);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, lv.getAdapter().getCount());
        menu(R.id.deleteList);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lv.getAdapter().getCount());
        assertTrue(list.getView().findViewById(R.id.emptyList1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eachTabOpensItsOwnSectionWhenSomeAreOff() throws Exception {
        openList();
        android.view.ViewGroup tabs = main.findViewById(R.id.tab);
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.pager);
        // There must be one tab per page, and clicking each tab must select a page whose
        // uppercased title matches the tab's text.
        assertEquals(pager.getAdapter().getCount(), tabs.getChildCount());
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            assertEquals(((TextView) tabs.getChildAt(i).findViewById(R.id.txt)).getText().toString(),
                    pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString().toUpperCase());
        }
    }

    @Test
    public void shareRefusesAnEmptyListAndSendsTheItems() throws Exception {
        openList();
        // With an empty list, an alert explains why and no share intent is started.
        menu(R.id.shareList);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.pentru_a_distribui_lista_de_cumparaturi_trebuie_sa_adaugi_cel_putin_un_produs_),
                shadowOf(alert).getMessage().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        type("milk\nbread");
        menu(R.id.shareList);
        // With items present, a chooser wraps a text intent that names the user and lists each
        // item followed by a comma and a newline.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(user.name) && text.contains("milk,\n") && text.contains("bread,\n"));
    }

    @Test
    public void syncSavesTheListAndAnEmptyListGetsItBack() throws Exception {
        openList();
        type("olive oil");   // one item: still sent as a list
        menu(R.id.syncList);
        // Gets the stub server's shopping state for this user, then waits until it holds the one
        // item and the fragment's request has ended.
        ShoppingHandlers.State st = ShoppingHandlers.state(server.store, user);
        waitUntil(() -> st.listItems.size() == 1 && !list.requestInProgress, 10000);
        assertEquals("olive oil", st.listItems.get(0).getAsJsonObject().get("item_name").getAsString());
        assertEquals("olive oil;", names());   // nothing doubled by the reply

        // After the list is cleared locally, a second sync restores the saved item from the
        // server, both on screen and in the table.
        menu(R.id.deleteList);
        press(DialogInterface.BUTTON_POSITIVE);
        menu(R.id.syncList);
        waitUntil(() -> list.getListView().getAdapter().getCount() == 1, 10000);
        assertEquals("olive oil;", names());
        assertEquals(1, stored().size());
    }

    @Test
    public void supplierFilterShowsTheOffersMatchingTheList() throws Exception {
        openList();
        type("fresh fruit\nwool gloves");
        // The filter button queries the server, so the wait skips past the progress dialog to the
        // supplier choice dialog.
        main.findViewById(R.id.btnSuppliersFilter).performClick();
        // The filters reply lists the suppliers matching the list: Green Basket is ticked and applied.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Confirming the ticked supplier opens the promos screen.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        ActivityShoppingListPromos promos = next(main, ActivityShoppingListPromos.class);
        assertEquals(main.getString(R.string.comercianti), promos.getSupportActionBar().getTitle().toString());
        ListAdapter rows = ((ListView) promos.findViewById(R.id.list)).getAdapter();
        // Green Basket's header, its fruit offer and coupon, then the item nothing matched.
        assertEquals(5, rows.getCount());
        // The item no offer matched comes last, as row 4.
        assertEquals("wool gloves", ((ro.daldalio.virtualcard.data.DummyShoppingListItem) rows.getItem(4)).name);
    }
}
