/*
 * Shows the signed-in user's stored loyalty cards as a list with interleaved banners, and opens a
 * card's details, offers, terms or coupon from taps. The list is built from the user cards table
 * by getListData, wrapped in a CardsListAdapter by setAdapter, and rebuilt on resume or after a
 * sync broadcast when the shared SerifulStelar flags ask for it. The search text typed in the
 * action bar is kept in filterText and reapplied after reloads. The click handlers record the
 * chosen card in selectedItem, which cardClickAction, its terms dialog and goToCard then read. The
 * long-press menu lets a card be edited or deleted, and deletion updates the table, the shared
 * card collection and the adapter together.
 */
package ro.daldalio.virtualcard.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityAddCard;
import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.adapters.CardsListAdapter;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.BannerActionsLogTable;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.offline.TutorialActivity;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.SetActiveFragment;

/**
 * Serves as the list's row-click, view-click, search-text and active-page callback, so the adapter
 * and SearchView call back into this fragment directly.
 */
public class MyCardsFragmentOLD extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, SetActiveFragment, SearchView.OnQueryTextListener {
    private ListView listView;
    private View nocardsTV;
    private CardsListAdapter adapter;
    private Menu optionsMenu;
    /**
     * Current search text; an empty string means no filter, and it is reapplied after a sync
     * reload and passed on when opening the add-card screen.
     */
    private String filterText = "";
    /**
     * Card last tapped in the list; the terms dialog callbacks and goToCard read it later, so it
     * must be set before cardClickAction runs.
     */
    private Card selectedItem;

    /**
     * Tab container that switches to the grid layout; when it is null, the change-layout menu
     * action does nothing.
     */
    public HomeTabsFragment parent = null;

    public static MyCardsFragmentOLD newInstance() {
        return new MyCardsFragmentOLD();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    private void requestLocationPermissions() {
        // Asks only when fine location is not yet granted, showing a toast first if the platform
        // says a rationale should be shown; request code 22 identifies the result.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(getActivity(), "Permission required for beacons", Toast.LENGTH_LONG).show();
            }
            //And finally ask for the permission
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 22);
        }
    }

    /**
     * Popup banner built in onCreateView; it stays null when no popup banners exist, and any
     * scroll dismisses it.
     */
    private Snackbar snackBar;

    RequestQueue requestQueue;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and the empty-state view share the layout, and setAdapter later shows exactly
        // one of them depending on the row count.
        View v = inflater.inflate(R.layout.my_cards_old, container, false);
        nocardsTV = v.findViewById(R.id.blank);
        listView = v.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        nocardsTV.setOnClickListener(this);
        setAdapter();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll movement dismisses the popup banner.
                if (snackBar != null && snackBar.isShown()) {
                    snackBar.dismiss();
                }
                // Child index i on screen maps to adapter position firstVisibleItem + i, which is
                // why the adapter item and the child view are looked up with different indexes.
                for (int i = 0; i < visibleItemCount; i++) {
                    Card toCheck = adapter.getItem(firstVisibleItem + i);
                    // Only rows whose item id is -3 are checked for a Banner tag.
                    if (toCheck != null && toCheck.getId() == -3) {
                        View cell = absListView.getChildAt(i);
                        // A banner counts as seen only once its cell's bottom edge is above the
                        // list's bottom edge, so a partly visible banner is not logged.
                        if (cell != null && cell.getBottom() < absListView.getHeight()) {
                            Object tag = cell.getTag();
                            if (tag instanceof Banner) {
                                Banner banner = (Banner) tag;
                                // The viewed flag on the tag makes the "view" action get logged at
                                // most once per Banner object, however often the list scrolls past
                                // it.
                                if (!banner.getViewed()) {
                                    BannerActionsLogTable bat = new BannerActionsLogTable(getActivity());
                                    bat.open();
                                    bat.updateOrInsert(banner.getId(), banner.getRenderType(), "view");
                                    bat.close();
                                    banner.setViewed(true);
                                    cell.setTag(banner);
                                }
                            }
                        }
                    }
                }
            }
        });

        registerForContextMenu(listView);

        // The shared goToAddCards flag is consumed once here: it opens the add-card screen and is
        // cleared so that a later view creation does not open it again.
        if (SerifulStelar.goToAddCards) {
            goToAddCards();
            SerifulStelar.goToAddCards = false;
        }

        BannersTable bt = new BannersTable(getActivity());
        bt.open();
        // Popup banners are queried with the current row count, so setAdapter must have run before
        // this call.
        ArrayList<Banner> banners = bt.getBannersByType("my_cards_list_popup", adapter.getCount());
        bt.close();
        if (!banners.isEmpty()) {
            // With several popup banners one is picked at random, for example index 0 to 2 when
            // there are three; with one it is used directly.
            snackBar = BannerUtils.createSnackBanner(v, banners.size() > 1 ? banners.get(new Random().nextInt(banners.size())) : banners.get(0), getActivity(), requestQueue);
        }
        return v;
    }

    /**
     * Reloads cards and inline banners, reuses the adapter when one exists, restores the scroll
     * position and toggles the empty-state view.
     */
    void setAdapter() {
        ArrayList<Card> list = getListData();
        BannersTable bt = new BannersTable(getActivity());
        bt.open();
        ArrayList<Banner> banners = bt.getBannersByType("my_cards_list", list.size());
        bt.close();
        // Clearing the sync flag here marks the pending sync as handled, so onResume and the
        // receiver do not reload again until a new sync sets it.
        SerifulStelar.myCardsSync = false;
        if (adapter == null) {
            adapter = new CardsListAdapter(getActivity(), R.layout.cards_list_cell, list, this, banners);
        } else {
            // Reusing the adapter means clearing and refilling it and then placing the banners
            // again, because positionBanners has to run against the new rows.
            adapter.clear();
            adapter.addAll(list);
            adapter.positionBanners();
            adapter.notifyDataSetChanged();
        }
        // The first visible position is read before setAdapter, because setting the adapter resets
        // the scroll.
        int firstVisibleItem = listView.getFirstVisiblePosition();
        listView.setAdapter(adapter);
        int scrollX = listView.getScrollX();
        int scrollY = listView.getScrollY();
        // The position is restored only when the list still has that many rows, for example first
        // visible 5 with 12 rows is restored, with 3 rows it is not.
        if (adapter.getCount() >= firstVisibleItem) {
            listView.scrollTo(scrollX, scrollY);
            listView.setSelection(firstVisibleItem);
        }
        if (adapter.getCount() > 0) {
            AppDelegate.swapViewsVisibility(listView, nocardsTV);
        } else {
            AppDelegate.swapViewsVisibility(nocardsTV, listView);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.my_cards_old, menu);
        optionsMenu = menu;
        ((GeneralActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Search is offered only when the user has at least 10 cards, for example 9 cards hide the
        // search item and 10 show it with this fragment as listener.
        if (SerifulStelar.userCards.size() >= 10) {
            searchView.setOnQueryTextListener(this);
        } else {
            menu.findItem(R.id.action_search).setVisible(false);
        }
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true consumes the submit; filtering already happens on every text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Stored so that a sync reload and the add-card intent can reuse the same filter text.
        filterText = newText;
        adapter.getFilter().filter(newText);
        // Returning false lets the SearchView also run its default handling.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.addCardMenu) {
            goToAddCards();
            return true;
        } else if (i == R.id.action_change) {
            if (parent != null) {
                // The layout switch is delegated to the tab container, and the item counts as
                // handled even when there is no parent.
                parent.changeToGrid();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void goToAddCards() {
        startActivity(new Intent(getActivity(), ActivityAddCard.class));
    }

    /**
     * Posts a 10 ms delayed runnable on a Handler created on the calling thread.
     */
    public void onPageShown() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 10);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // After returning from another screen an active search is cleared and the SearchView
            // collapsed; the try block absorbs failures such as a menu that has not been created
            // yet.
            if (!filterText.equalsIgnoreCase("")) {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(optionsMenu.findItem(R.id.action_search));
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }
        } catch (Exception e) {

        }
        // Listens for sync completion and coupon replies only while resumed, matching the
        // unregister in onPause.
        IntentFilter iff = new IntentFilter();
        iff.addAction("cmd_sync_finished");
        iff.addAction("cmd_coupon");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, iff);

        // Rebuilds the list when a sync or another screen flagged the cards as changed while this
        // fragment was paused.
        if (SerifulStelar.myCardsSync || SerifulStelar.updateMyCardsList) {
            setAdapter();
        }
        try {
            // Any keyboard left open by the search or a previous screen is hidden, and failures
            // are ignored.
            SerifulStelar.hideKeyboard(getActivity());
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the register in onResume, so a paused fragment never
        // reloads its list or opens a coupon.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }


    BroadcastReceiver mMessageReceiver = new MyCardsListDataReceiver();

    /**
     * Handles the two actions registered in onResume: a finished sync reloads the list, and any
     * other action is treated as a server reply for a coupon request.
     */
    class MyCardsListDataReceiver extends BroadcastReceiver {
        public MyCardsListDataReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String requestResult = intent.getStringExtra("message");
            // The sync's finished broadcast carries no "cmd" extra; the action is the command.
            String cmd = intent.getAction();
            if (cmd != null) {
                if (cmd.equalsIgnoreCase("cmd_sync_finished")) {
                    // A sync broadcast reloads the list only if the sync flag marks card changes,
                    // and then reapplies the current search filter to the new rows.
                    if (SerifulStelar.myCardsSync) {
                        setAdapter();
                        adapter.getFilter().filter(filterText);

                    }
                } else {
                    GeneralActionBarActivity gaac = (GeneralActionBarActivity) getActivity();
                    // Replies are skipped when the host activity is gone or finishing, because it
                    // would have no progress dialog or screen left to update.
                    if (gaac != null && !gaac.isFinishing()) {
                        String caller = intent.getStringExtra("caller");
                        // Replies addressed to a different activity, compared by simple class
                        // name, are ignored and leave that activity's progress dialog alone.
                        if (!getActivity().getClass().getSimpleName().equalsIgnoreCase(caller)) {
                            return;
                        }
                        gaac.hideProgressDialog();
                        // result 100 means there is no internet connection
                        if (intent.getIntExtra("result", 0) == GetDataService.RESULT_NO_INTERNET) {
                            SerifulStelar.showError(getActivity(), context.getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_));
                        } else {
                            try {
                                // The message extra is parsed as JSON and only its "response"
                                // object is used; a parse failure is recorded to Crashlytics
                                // instead of crashing.
                                JSONObject json = new JSONObject(requestResult);
                                json = json.optJSONObject("response");
                                if (json != null) {
                                    // Only the shown page opens the coupon: the coupons page answers its own taps.
                                    if (cmd.equalsIgnoreCase("cmd_coupon") && getUserVisibleHint()) {
                                        Intent couponIntent = new Intent(getActivity(), ActivityCuponView.class);
                                        couponIntent.putExtra("cupon", json.toString());
                                        // When nested, the coupon screen is started through the
                                        // parent fragment so that the parent gets the result for
                                        // request code 9564.
                                        if (getParentFragment() != null) {
                                            getParentFragment().startActivityForResult(couponIntent, 9564);
                                        } else {
                                            startActivityForResult(couponIntent, 9564);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the empty-state view opens the add-card screen.
        if (v.getId() == R.id.blank) {
            goToAddCards();
        } else if (v.getId() == R.id.terms) {
            try {
                Intent i = new Intent(getActivity(), ActivityTerms.class);
                // Terms come from selectedItem, so this only works after a card was tapped; an
                // exception here is logged instead of crashing.
                i.putExtra("terms", selectedItem.getTerms());
                startActivity(i);
            } catch (Exception e) {
                Log.e("termsClick exception", e.getMessage(), e);
            }
        } else {
            // A view with the action id and a non-null tag carries a Banner and runs its banner
            // action; with a null tag it falls through to the card handling below.
            if (v.getId() == R.id.action) {
                Object tag = v.getTag();
                if (tag != null) {
                    BannerUtils.bannerProcessAction((Banner) tag, getActivity(), getView().getRootView());
                    return;
                }
            }
            // Other tapped views inside a cell carry their row position as an Integer tag, and a
            // tap on the offers view opens the card's offers instead of its details.
            Integer position = (Integer) v.getTag();
            selectedItem = adapter.getItem(position);
            cardClickAction(v.getId() == R.id.offers);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectedItem = ((CardsListAdapter)(listView.getAdapter())).getItem(position);
        // Id -1 is the extra merchant row added by getListData, which opens the add-card screen
        // and passes along any active search text.
        if (selectedItem.getId() == -1) {
            Intent scanCardIntent = new Intent(getActivity(), ActivityAddCard.class);
            if (!filterText.equalsIgnoreCase("")) {
                scanCardIntent.putExtra("list_filter", filterText);
            }
            startActivity(scanCardIntent);
        } else {
            cardClickAction(view.getId() == R.id.offers);
        }
    }

    private void cardClickAction(final boolean offer_click) {
        // A terms dialog appears only when the card requires acceptance and has not yet been
        // accepted (terms accepted value of 0 or less); otherwise the card opens directly.
        if (selectedItem.getTermsAcceptanceRequired() > 0 && selectedItem.getTermsAccepted() <= 0) {
            View messageView = this.getActivity().getLayoutInflater().inflate(R.layout.terms_login, null, false);
            messageView.setOnClickListener(this);
            // The deadline is parsed as a yyyy-MM-dd date at midnight in the default time zone.
            SimpleDateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String msg = "Dragi utilizatori, pentru a putea folosi cardul digital in magazinele "+selectedItem.getSupplierName()+" va rugam " +
                    "sa va dati acordul pe setul de <font color='#ccc'>termeni si conditii de utilizare a cardului</font>.";

            try {
                Date deadlineDate = inDateFormat.parse(selectedItem.getTermsAcceptanceDeadline());
                long milliseconds = deadlineDate.getTime() - System.currentTimeMillis();

                long seconds = milliseconds / 1000;

                // Whole days are appended only when more than one day remains, for example 3.5
                // days gives 302400 seconds and "3" days, while 20 hours adds nothing.
                if (seconds > 86400L) {
                    msg += "Mai aveti la dispozitie "+(seconds / 86400L)+" zile pentru a va da acordul.";
                }
            } catch (ParseException e) {
                // An unparsable deadline only leaves out the remaining-days sentence; the dialog
                // is still shown.
                e.printStackTrace();
            }
            msg +=" Va multumim!";

            ((TextView)messageView).setText(Html.fromHtml(msg));

            // The message uses Html.fromHtml so that the font-colored terms phrase renders, and
            // the message view's click listener goes through onClick to the terms screen.
            new AlertDialog.Builder(getActivity())
                        .setView(messageView)
                        .setPositiveButton(R.string.da, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Acceptance is stored as 2 both on the in-memory card and in the
                                // table, so the next tap skips the dialog.
                                selectedItem.setTermsAccepted(2);
                                UserCardsTable userCardsTable = new UserCardsTable(getActivity());
                                userCardsTable.open();
                                userCardsTable.setTermsAccepted(selectedItem.getId(), 2);
                                userCardsTable.close();
                                goToCard(offer_click);
                            }
                        })
                        .setNegativeButton(R.string.mai_tarziu, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Choosing later still opens the card while the deadline is in
                                    // the future; once it has passed, or if the date cannot be
                                    // parsed, nothing opens.
                                    SimpleDateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    Date termsDate = inDateFormat.parse(selectedItem.getTermsAcceptanceDeadline());
                                    if (termsDate.getTime() > System.currentTimeMillis()) {
                                        goToCard(offer_click);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        })
                        .create()
                        .show();
        } else {
            goToCard(offer_click);
        }
    }

    private void goToCard(boolean offer_click) {
        if (offer_click) {
            // Offers need the card's getCardId, which comes from the shared userCards collection
            // looked up by the list item's id.
            Card c = SerifulStelar.userCards.get(selectedItem.getId());
            Intent cardIntent = new Intent(getActivity(), ActivityCardOffers.class);
            cardIntent.putExtra("cardId", c.getCardId());
            startActivity(cardIntent);
        } else {
            Intent cardIntent = new Intent(getActivity(), ActivityCardDetailsContainer.class);
            cardIntent.putExtra("card_id", selectedItem.getId());
            cardIntent.putExtra("supplier_id", selectedItem.getSupplierId());
            startActivity(cardIntent);
        }
    }

    /**
     * Builds the rows from the database for the current user, keeping only cards with a positive
     * status and appending one extra merchant row for long lists.
     */
    public ArrayList<Card> getListData() {
        ArrayList<Card> items = new ArrayList<Card>();
        // Clearing this flag marks the reload as done, so onResume will not rebuild the list again
        // for the same change.
        SerifulStelar.updateMyCardsList = false;
        // A user id of -1 returns an empty list, which setAdapter shows as the empty-state view.
        if (SerifulStelar.userId != -1) {
            UserCardsTable userCardsTable = new UserCardsTable(getActivity());
            userCardsTable.open();
            Cursor c = userCardsTable.fetchCards(SerifulStelar.userId);
            if (c != null && c.moveToFirst()) {
                do {
                    int cStatus = c.getInt(c.getColumnIndex("status"));
                    if (cStatus > 0) {
                        Card cItem = new Card(c);
                        // Terms text is loaded only for cards that need acceptance, because only
                        // cardClickAction and the terms screen read it.
                        if (cItem.getTermsAcceptanceRequired() > 0) {
                            cItem.setTerms(c.getString(c.getColumnIndex("terms")));
                        }
                        items.add(cItem);
                    }
                } while (c.moveToNext());
            }
            c.close();
            userCardsTable.close();
            // The merchant row with id -1 is added only above 10 cards, for example 11 cards give
            // 12 rows and 10 cards give 10 rows.
            if (items.size() > 10) {
                items.add(new Card(-1, getString(R.string.alt_comerciant)));
            }
        }
        return items;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu item ids are the array indexes, which onContextItemSelected matches as 0 for
        // edit and 1 for delete.
        if (view.getId() == R.id.listView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Card selectedCard = ((CardsListAdapter)(((ListView) view).getAdapter())).getItem(info.position);
            menu.setHeaderTitle(selectedCard.getCardName());
            String[] menuItems = getResources().getStringArray(R.array.listViewContextMenu);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int menuItemIndex = item.getItemId();

            // The adapter is taken from the long-pressed row's parent list, and a failure anywhere
            // in this method is logged to Crashlytics while the item still counts as handled.
            final CardsListAdapter adapter = (CardsListAdapter) ((ListView) info.targetView.getParent()).getAdapter();
            switch (menuItemIndex) {
                case 0:
                    // Editing reopens the scanner screen with the card's id as edit_id.
                    Intent showScanner = new Intent(getActivity(), ActivityScanCard.class);
                    showScanner.putExtra("edit_id", adapter.getItem(info.position).getId());
                    startActivity(showScanner);
                    break;
                case 1:
                    AlertDialog alertDialog = new AlertDialog
                            .Builder(getActivity())
                            .setTitle(adapter.getItem(info.position).getCardName())
                            .setMessage(getResources().getString(R.string.confirmDelete))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    UserCardsTable userCardsTable = new UserCardsTable(getActivity());
                                    userCardsTable.open();
                                    Card c = adapter.getItem(info.position);
                                    // Cards known to the server are only marked deleted and the
                                    // shouldSync preference is set so that the next sync sends the
                                    // deletion; local-only cards are removed from the table.
                                    if (c.getServerCardId() > 0) {
                                        userCardsTable.setDeleted(adapter.getItem(info.position).getId());
                                        SharedPreferences settings = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor settingsEditor = settings.edit();
                                        settingsEditor.putBoolean("shouldSync", true);
                                        settingsEditor.commit();
                                    } else {
                                        userCardsTable.delete(adapter.getItem(info.position).getId());
                                    }
                                    userCardsTable.close();
                                    // The card is removed from the shared userCards collection and
                                    // from the adapter, and the empty-state view is shown once no
                                    // rows are left.
                                    SerifulStelar.userCards.remove(c.getId());
                                    adapter.remove(adapter.getItem(info.position));
                                    adapter.notifyDataSetChanged();
                                    if (adapter.getCount() == 0) {
                                        AppDelegate.swapViewsVisibility(nocardsTV, listView);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                    alertDialog.show();
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("MyCardsFragment onContextItemSelected failed" + e.getMessage());
            crashlytics.recordException(e);
        }
        return true;
    }

    @Override
    public void setActiveFragment(FragmentActivity fa) {
        try {
            // Entering the page clears any search filter left on the adapter, ignoring failures.
            adapter.getFilter().filter("");
        } catch (Exception e) {
        }
        // The card tutorial with slides 0 to 3 runs only once, and the shown flags are saved
        // through the application so that it does not run again.
        if (!SerifulStelar.cardsTutorialShown) {
            int[] slides = new int[]{0,1,2,3};
            Intent i = new Intent(fa, TutorialActivity.class);
            i.putExtra("slides", slides);
            fa.startActivity(i);
            SerifulStelar.cardsTutorialShown = true;
            SerifulStelar.tutorialShown = true;
            ((SerifulStelar)fa.getApplication()).saveState();
        } else  if (!SerifulStelar.cardsTutorialShown) {
            int[] slides = new int[]{4,5,7};
            Intent i = new Intent(fa, TutorialActivity.class);
            i.putExtra("slides", slides);
            fa.startActivity(i);
            SerifulStelar.cardsTutorialShown = true;
            SerifulStelar.offersTutorialShown = true;
            SerifulStelar.couponsTutorialShown = true;
            SerifulStelar.shoppingListTutorialShown = true;
            SerifulStelar.tutorialShown = true;
            ((SerifulStelar)fa.getApplication()).saveState();
        }
    }
}
