/*
 * Shows the signed-in user's saved cards in a two-column grid mixed with promotional banners, and
 * sends taps, searches and long-press menu choices to the screens that show, edit or delete a
 * card. setAdapter reads active card rows through getListData and grid banners from the local
 * database, builds a CardsRecyclerAdapter and shows a blank view instead when it holds nothing. It
 * runs when the view is created, on resume when shared SerifulStelar flags mark the list stale,
 * and when a sync broadcast arrives. A local broadcast receiver is registered in onResume and
 * unregistered in onPause; it handles sync completion and coupon replies. A card tap loads the
 * card, may ask the user to accept its terms first, and then opens the card details screen.
 */
package ro.daldalio.virtualcard.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityAddCard;
import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.adapters.CardsListAdapter;
import ro.daldalio.virtualcard.adapters.CardsRecyclerAdapter;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.offline.TutorialActivity;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.SetActiveFragment;

public class MyCardsFragment extends Fragment implements View.OnClickListener, SetActiveFragment, SearchView.OnQueryTextListener {

    /**
     * Set from outside; when it is null, the change-view menu action does nothing.
     */
    public HomeTabsFragment parent = null;

    private CardsListAdapterNEW adapter;
    private CardsListAdapter adapterold;

    private RecyclerView recyclerView;
    private CardsRecyclerAdapter recycleAdapter;

    /**
     * The card last tapped in the grid. onClick sets it before cardClickAction, goToCard or the
     * terms screen read it.
     */
    private Card selectedItem;
    private GridView listView;
    private View nocardsTV;
    /**
     * Stays null when no popup banner exists for this list, so each use checks for null first.
     */
    private Snackbar snackBar;
    private Menu optionsMenu;
    /**
     * The last search text. onResume clears the search box only when this is non-empty, and a sync
     * rebuild filters the new adapter with it again.
     */
    private String filterText = "";

    public MyCardsFragment() {
    }

    /**
     * Held between onAttach and onDetach; checkTutorial starts the tutorial through it.
     */
    Context mContext;
    RequestQueue requestQueue;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    public static MyCardsFragment newInstance() {
        return new MyCardsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // commit writes the flag to disk synchronously before onCreate returns, unlike apply.
        SharedPreferences preferences = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("f_time_1", false).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_cards, container, false);

        // The blank view and the grid are shown in turn: setAdapter and the delete handlers show
        // one and hide the other.
        nocardsTV = view.findViewById(R.id.blank);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Two spans per row. A normal item takes one span, so two cards sit side by side, and an
        // item whose span size is 2 fills the row alone.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 3 takes the whole row
                return recycleAdapter.getItemViewType(position) == 3 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any scroll hides the popup banner. The null check covers a screen that got no
                // popup banner.
                if (snackBar != null && snackBar.isShown()) {
                    snackBar.dismiss();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        nocardsTV.setOnClickListener(this);
        // Must run before the popup banner lookup below, because that lookup reads the adapter's
        // item count.
        setAdapter();

        registerForContextMenu(recyclerView);

        // A one-shot request left in a shared static: it opens the add-card screen once, then
        // clears itself so later view creations don't repeat it.
        if (SerifulStelar.goToAddCards) {
            goToAddCards();
            SerifulStelar.goToAddCards = false;
        }

        BannersTable table = new BannersTable(getActivity());
        table.open();
        ArrayList<Banner> banners = table.getBannersByType("my_cards_list_popup", recycleAdapter.getItemCount());
        table.close();

        if (!banners.isEmpty()) {
            // Picks one popup banner at random. With 3 banners nextInt(3) gives 0, 1 or 2; with a
            // single banner the index is 0 and Random is not used.
            int index = banners.size() > 1 ? new Random().nextInt(banners.size()) : 0;
            snackBar = BannerUtils.createSnackBanner(view, banners.get(index), getActivity(), requestQueue);
        }

        // Runs after the adapter exists, since checkTutorial resets its filter.
        checkTutorial();
        return view;
    }

    void setAdapter() {
        // The card list is read first, because its size is passed to the banner query below.
        ArrayList<Card> userCards = getListData();

        BannersTable table = new BannersTable(getActivity());
        table.open();
        ArrayList<Banner> banners = table.getBannersByType("my_cards_grid", userCards.size());
        table.close();

        // Clearing the sync flag here means a rebuilt list counts as up to date, so onResume and
        // the receiver don't rebuild it again for the same sync.
        SerifulStelar.myCardsSync = false;
        recycleAdapter = new CardsRecyclerAdapter(getActivity(), userCards, this, banners);
        recyclerView.setAdapter(recycleAdapter);
        // The count includes banners, so the grid stays visible when a banner is returned even if
        // the user has no cards.
        if (recycleAdapter.getItemCount() > 0) {
            AppDelegate.swapViewsVisibility(recyclerView, nocardsTV);
        } else {
            AppDelegate.swapViewsVisibility(nocardsTV, recyclerView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.my_cards, menu);
        // Recolours each title over its whole length, from 0 to spanString.length(), with a grey
        // foreground span.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#797979")), 0, spanString.length(), 0);
            mi.setTitle(spanString);
        }
        // Kept so onResume can reach the search view later; it stays null until the menu has been
        // created.
        optionsMenu = menu;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
        SearchView sv = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // The search item is shown only at 10 or more shared user cards. With 9 it is hidden and
        // no query listener is set.
        if (SerifulStelar.userCards.size() >= 10) {
            sv.setOnQueryTextListener(this);
        } else {
            menu.findItem(R.id.action_search).setVisible(false);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Stored so the search survives an adapter rebuild. Returning false lets the SearchView
        // carry on with its default handling of the change.
        filterText = query;
        recycleAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each change, so a submit is consumed and does nothing more.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.addCardMenu) {
            goToAddCards();
            return true;
        } else if (id == R.id.action_change) {
            if (parent != null) {
                // The parent fragment switches this tab to its other presentation; without a
                // parent the item is still consumed.
                parent.changeToList();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void goToAddCards() {
        startActivity(new Intent(getActivity(), ActivityAddCard.class));
    }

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
            // Clears the search box left over from before a pause. Any failure, such as a null
            // optionsMenu before the menu exists, is ignored so resume goes on.
            if (!filterText.equalsIgnoreCase("")) {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(optionsMenu.findItem(R.id.action_search));
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }
        } catch (Exception e) {

        }
        IntentFilter iff = new IntentFilter();
        iff.addAction("cmd_sync_finished");
        iff.addAction("cmd_coupon");

        // Paired with the unregister in onPause, so the receiver only hears broadcasts while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, iff);

        // Picks up a sync that finished while the receiver was unregistered during pause, or a
        // card that another screen added, edited or deleted.
        if (SerifulStelar.myCardsSync || SerifulStelar.updateMyCardsList) {
            setAdapter();
        }
        try {
            // Hiding the keyboard is best effort; a failure here must not stop resume.
            SerifulStelar.hideKeyboard(getActivity());
        } catch (Exception e) {

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Must match the registration in onResume; otherwise the receiver stays registered after
        // the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * One receiver instance is created per fragment, so the same object is registered and
     * unregistered.
     */
    BroadcastReceiver mMessageReceiver = new MyCardsListDataReceiver();

    class MyCardsListDataReceiver extends BroadcastReceiver {

        public MyCardsListDataReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The raw JSON reply to a command; only the coupon branch parses it.
            String success = intent.getStringExtra("message");
            // The sync's finished broadcast carries no "cmd" extra; the action is the command.
            String cmd = intent.getAction();
            if (cmd != null) {
                if (cmd.equalsIgnoreCase("cmd_sync_finished")) {

                    // Rebuilds only while the sync flag is still set, then filters the new adapter
                    // with the current search text so an active search stays applied.
                    if (SerifulStelar.myCardsSync) {
                        setAdapter();
                        recycleAdapter.getFilter().filter(filterText);
                    }

                } else {

                    // Precondition: the host activity must be a GeneralActionBarActivity, because
                    // this cast throws for any other host.
                    GeneralActionBarActivity activity = (GeneralActionBarActivity) getActivity();
                    if (activity == null) return;
                    if (activity.isFinishing()) return;
                    String caller = intent.getStringExtra("caller");
                    // Replies are meant for one screen: the broadcast's caller extra must equal
                    // the host activity's simple class name, compared ignoring case, or the reply
                    // is ignored.
                    if (!getActivity().getClass().getSimpleName().equalsIgnoreCase(caller)) {
                        return;
                    }
                    // The progress dialog is hidden before the no-internet check, so it closes on
                    // failed replies as well.
                    activity.hideProgressDialog();

                    if (intent.getIntExtra("result", 0) == GetDataService.RESULT_NO_INTERNET) {
                        SerifulStelar.showError(getActivity(), context.getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_));
                        return;
                    }

                    try {

                        // A malformed reply throws JSONException and is reported to Crashlytics; a
                        // reply without a response object is ignored.
                        JSONObject jsonObject = new JSONObject(success);

                        JSONObject response = jsonObject.optJSONObject("response");

                        if (response != null) {
                            // Only the shown page opens the coupon: the coupons page answers its own taps.
                            if (cmd.equalsIgnoreCase("cmd_coupon") && getUserVisibleHint()) {
                                Intent intentCupon = new Intent(getActivity(), ActivityCuponView.class);
                                intentCupon.putExtra("cupon", response.toString());
                                // When nested, the parent fragment starts the coupon screen for a
                                // result, so the parent's onActivityResult receives request code
                                // 9564.
                                if (getParentFragment() != null) {
                                    getParentFragment().startActivityForResult(intentCupon, 9564);
                                } else {
                                    startActivityForResult(intentCupon, 9564);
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

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id: the blank view, the terms link, a banner's action
        // button, and otherwise a card, identified by its tag.
        if (view.getId() == R.id.blank) {
            goToAddCards();
        } else if (view.getId() == R.id.terms) {
            try {

                Intent gotoTermsIntent = new Intent(getActivity(), ActivityTerms.class);
                // Any failure, for example when no card has been tapped yet, is logged and the
                // terms screen is not opened.
                gotoTermsIntent.putExtra("terms", selectedItem.getTerms());
                startActivity(gotoTermsIntent);
            } catch (Exception e) {
                Log.e("termsClick exception", e.getMessage(), e);
            }
        } else if (view.getId() == R.id.action) {
            Object tag = view.getTag();
            if (tag != null) {
                // Banner action views carry their Banner as the tag; a view without a tag does
                // nothing.
                Banner banner = (Banner) tag;
                BannerUtils.bannerProcessAction(banner, getActivity(), getView().getRootView());
            }
        } else {
            // The card's tag is its local row id as an Integer; a missing tag or an unknown row
            // ends the click.
            if (view.getTag() == null) return;
            UserCardsTable table = new UserCardsTable(getActivity());
            table.open();
            selectedItem = table.fetchCardObj((Integer) view.getTag());
            table.close();
            if (selectedItem == null) return;
            // fetchCardObj reads no terms; the gate's link shows the catalogue card's own terms.
            CardsTable cardsTable = new CardsTable(getActivity());
            cardsTable.open();
            Card catalogueCard = cardsTable.fetchCardObject(selectedItem.getCardId());
            cardsTable.close();
            // If the catalogue has no matching card, the user card keeps whatever terms it already
            // had.
            if (catalogueCard != null) selectedItem.setTerms(catalogueCard.getTerms());
            cardClickAction();
        }
    }

    private void cardClickAction() {
        // The gate shows only when acceptance is required (above 0) and not yet given (0 or
        // below); otherwise the card opens at once.
        if (selectedItem.getTermsAcceptanceRequired() > 0 && selectedItem.getTermsAccepted() <= 0) {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.terms_login, null, false);
            // Taps on the prompt's content are sent to this fragment's onClick.
            layout.setOnClickListener(this);

            String termsStr = "Dragi utilizatori, pentru a putea folosi cardul digital in magazinele " + selectedItem.getSupplierName() + " va rugam sa va dati acordul pe setul de <font color='#ccc'>termeni si conditii de utilizare a cardului</font>.";

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Seconds from now until midnight at the start of the deadline day. A deadline 3
                // days and 5 hours away gives 277200 s, which is above 86400, so days = 3.
                long timeToDeadline = (sdf.parse(selectedItem.getTermsAcceptanceDeadline()).getTime() - System.currentTimeMillis()) / 1000;
                // Exactly one day left (86400 s), less than a day, or a past deadline gives no day
                // count, and the sentence is left out.
                if (timeToDeadline > 24 * 60 * 60) {
                    long days = timeToDeadline / (24 * 60 * 60);
                    termsStr += "Mai aveti la dispozitie " + (days) + " zile pentru a va da acordul.";
                }
            } catch (ParseException e) {
                // An unparsable deadline only drops the day count; the prompt is still shown.
                e.printStackTrace();
            }


            termsStr += " Va multumim!";
            ((TextView) layout).setText(Html.fromHtml(termsStr));

            new AlertDialog.Builder(getActivity()).setView(layout).setPositiveButton(R.string.da, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The acceptance is set on the in-memory card and stored in the table before
                    // the card opens, so the next tap skips the gate.
                    selectedItem.setTermsAccepted(2);
                    UserCardsTable table = new UserCardsTable(getActivity());
                    table.open();
                    table.setTermsAccepted(selectedItem.getId(), 2);
                    table.close();
                    goToCard();
                }
            }).setNegativeButton(R.string.mai_tarziu, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Later opens the card only while the deadline is in the future. A past or
                    // unparsable deadline leaves the user on the list with the gate still in
                    // place.
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        long deadline = sdf.parse(selectedItem.getTermsAcceptanceDeadline()).getTime();
                        if (deadline > System.currentTimeMillis()) {
                            goToCard();
                        }
                    } catch (Exception e) {

                    }
                }
            }).create().show();
        } else {
            goToCard();
        }
    }

    private void goToCard() {
        Intent cardActivity = new Intent(getActivity(), ActivityCardDetailsContainer.class);
        // Passes the local row id, not the server id, together with the supplier id.
        cardActivity.putExtra("card_id", selectedItem.getId());
        cardActivity.putExtra("supplier_id", selectedItem.getSupplierId());
        startActivity(cardActivity);
    }

    public ArrayList<Card> getListData() {
        ArrayList<Card> userCards = new ArrayList<Card>();
        Card card;
        // Cleared on every call, even when no user is signed in, so onResume doesn't reload an
        // empty list again.
        SerifulStelar.updateMyCardsList = false;
        // With no signed-in user (-1) the list is empty and the database is not opened.
        if (SerifulStelar.userId == -1) {
            return userCards;
        }
        UserCardsTable table = new UserCardsTable(getActivity());
        table.open();
        Cursor cursor = table.fetchCards(SerifulStelar.userId);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int rowStat = cursor.getInt(cursor.getColumnIndex("status"));
                // Rows with status 0 or below are skipped, so only active cards are listed.
                if (rowStat <= 0) continue;
                card = new Card(cursor);
                // Terms are copied from the row only for cards that require acceptance.
                if (card.getTermsAcceptanceRequired() > 0) {
                    card.setTerms(cursor.getString(cursor.getColumnIndex("terms")));
                }
                userCards.add(card);
            } while (cursor.moveToNext());
        }
        cursor.close();
        table.close();
        return userCards;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Builds the menu only for a GridView with the listView id, titled with the pressed card's
        // name.
        if (v.getId() == R.id.listView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            GridView listView = (GridView) v;
            CardsListAdapterNEW adapter = (CardsListAdapterNEW) listView.getAdapter();
            Card card = adapter.getItem(info.position);

            menu.setHeaderTitle(card.getCardName());

            String[] menuItems = getResources().getStringArray(R.array.listViewContextMenu);

            for (int i = 0; i < menuItems.length; i++) {
                // Each item's id is its index in the string array, which is why the selection
                // handlers switch on 0 (edit) and 1 (delete).
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }

    }

    /**
     * Same edit and delete actions as onContextItemSelected, but the card is the adapter's current
     * position rather than the menu info's position, and the activity is captured up front.
     */
    public boolean onCardLongPressSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final Activity activity = getActivity();
            // With no host activity the event is consumed without acting.
            if (activity == null) return true;
            switch (item.getItemId()) {

                case 0: {
                    Intent addCard = new Intent(activity, ActivityScanCard.class);
                    addCard.putExtra("edit_id", recycleAdapter.getItem(recycleAdapter.getPosition()).getId());
                    startActivity(addCard);
                    break;
                }
                case 1: {
                    new AlertDialog.Builder(activity).setTitle(recycleAdapter.getItem(recycleAdapter.getPosition()).getCardName()).setMessage(getResources().getString(R.string.confirmDelete)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            UserCardsTable table = new UserCardsTable(activity);
                            table.open();
                            Card deletedCard = recycleAdapter.getItem(recycleAdapter.getPosition());
                            // Cards already known to the server (server id above 0) are only
                            // marked deleted and the shouldSync preference is set; local-only
                            // cards are removed from the table.
                            if (deletedCard.getServerCardId() > 0) {
                                table.setDeleted(deletedCard.getId());
                                SharedPreferences sp = activity.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                                SharedPreferences.Editor spe = sp.edit();
                                spe.putBoolean("shouldSync", true);
                                spe.commit();
                            } else {
                                table.delete(deletedCard.getId());
                            }
                            table.close();
                            SerifulStelar.userCards.remove(deletedCard.getId());
                            // The adapter position is read again at confirm time, so it must still
                            // point to the card named in the dialog title.
                            recycleAdapter.remove(recycleAdapter.getPosition());
                            // Deleting the last card swaps the grid for the blank view.
                            if (recycleAdapter.getItemCount() == 0) {
                                AppDelegate.swapViewsVisibility(nocardsTV, recyclerView);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is logged to Crashlytics; the method still returns true, so the
            // selection is always consumed.
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            instance.log("MyCardsFragment onContextItemSelected failed" + e.getMessage());
            instance.recordException(e);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {

                case 0: {
                    Intent addCard = new Intent(getActivity(), ActivityScanCard.class);
                    // Opens the scan screen in edit mode for the pressed card's local id.
                    addCard.putExtra("edit_id", recycleAdapter.getItem(info.position).getId());
                    startActivity(addCard);
                    break;
                }
                case 1: {

                    new AlertDialog.Builder(getActivity()).setTitle(recycleAdapter.getItem(info.position).getCardName()).setMessage(getResources().getString(R.string.confirmDelete)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            UserCardsTable table = new UserCardsTable(getActivity());
                            table.open();
                            // The card is read again by the captured position when OK is pressed,
                            // after the user confirms.
                            Card deletedCard = recycleAdapter.getItem(info.position);
                            // Server-known cards are only marked deleted and the shouldSync
                            // preference is set; cards with no server id are removed from the
                            // table.
                            if (deletedCard.getServerCardId() > 0) {
                                table.setDeleted(deletedCard.getId());
                                SharedPreferences sp = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                                SharedPreferences.Editor spe = sp.edit();
                                spe.putBoolean("shouldSync", true);
                                spe.commit();
                            } else {
                                table.delete(deletedCard.getId());
                            }
                            table.close();
                            SerifulStelar.userCards.remove(deletedCard);
                            // The row leaves the adapter and the shared list without a full
                            // reload; emptying the grid shows the blank view.
                            recycleAdapter.remove(info.position);
                            if (recycleAdapter.getItemCount() == 0) {
                                AppDelegate.swapViewsVisibility(nocardsTV, recyclerView);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();
                    break;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            instance.log("MyCardsFragment onContextItemSelected failed" + e.getMessage());
            instance.recordException(e);
        }
        return true;
    }

    public void checkTutorial() {
        try {
            // Clears any leftover filter so the full list shows; a failure, such as a missing
            // adapter, is ignored.
            recycleAdapter.getFilter().filter("");
        } catch (Exception e) {
        }

        if (!SerifulStelar.cardsTutorialShown) {

            if (!SerifulStelar.cardsTutorialShown) {
                // On first view the tutorial opens with slides 0 to 3. Both flags are set and
                // saved through the application before returning, so it shows once.
                int[] slides = new int[]{0, 1, 2, 3};
                Intent tutorialIntent = new Intent(mContext, TutorialActivity.class);
                tutorialIntent.putExtra("slides", slides);
                mContext.startActivity(tutorialIntent);

                SerifulStelar.cardsTutorialShown = true;
                SerifulStelar.tutorialShown = true;
                ((SerifulStelar) getActivity().getApplication()).saveState();
                return;
            }

        } else {
            if (!SerifulStelar.cardsTutorialShown) {
                int[] slides = new int[]{4, 5, 7};
                Intent tutorialIntent = new Intent(getActivity(), TutorialActivity.class);
                tutorialIntent.putExtra("slides", slides);
                getActivity().startActivity(tutorialIntent);

                SerifulStelar.cardsTutorialShown = true;
                SerifulStelar.offersTutorialShown = true;
                SerifulStelar.couponsTutorialShown = true;
                SerifulStelar.shoppingListTutorialShown = true;
                SerifulStelar.tutorialShown = true;
                ((SerifulStelar) getActivity().getApplication()).saveState();
                return;
            }

        }
    }

    @Override
    public void setActiveFragment(FragmentActivity activity) {

        try {
            // Called when this page becomes the active tab: it resets the filter, then shows the
            // card tutorial the same way checkTutorial does, using the given activity.
            recycleAdapter.getFilter().filter("");
        } catch (Exception e) {
        }

        if (!SerifulStelar.cardsTutorialShown) {

            if (!SerifulStelar.cardsTutorialShown) {
                int[] slides = new int[]{0, 1, 2, 3};
                Intent tutorialIntent = new Intent(activity, TutorialActivity.class);
                tutorialIntent.putExtra("slides", slides);
                // The flags are set right after the start and saved through the application, so
                // switching tabs again doesn't reopen the tutorial.
                activity.startActivity(tutorialIntent);

                SerifulStelar.cardsTutorialShown = true;
                SerifulStelar.tutorialShown = true;
                ((SerifulStelar) activity.getApplication()).saveState();
                return;
            }

        } else {
            if (!SerifulStelar.cardsTutorialShown) {
                int[] slides = new int[]{4, 5, 7};
                Intent tutorialIntent = new Intent(getActivity(), TutorialActivity.class);
                tutorialIntent.putExtra("slides", slides);
                getActivity().startActivity(tutorialIntent);

                SerifulStelar.cardsTutorialShown = true;
                SerifulStelar.offersTutorialShown = true;
                SerifulStelar.couponsTutorialShown = true;
                SerifulStelar.shoppingListTutorialShown = true;
                SerifulStelar.tutorialShown = true;
                ((SerifulStelar) getActivity().getApplication()).saveState();
                return;
            }

        }
    }

}
