/*
 * Lists the supplier cards from SerifulStelar.supplierCards, sorted and grouped under
 * single-letter headers and mixed with banner rows, and lets the user pick one to add. getListData
 * builds the rows and fills the side letter bar in the same pass. LetterViewListener turns touches
 * on that bar into list jumps through the adapter's sections. Typing in the search field or the
 * action-bar SearchView filters the same adapter and hides the letter bar while text is present. A
 * tap checks UserCardsTable for an existing card or request, may warn in a dialog, then
 * addCardAction opens the choose, request or scan screen.
 */
package ro.daldalio.virtualcard.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.adapters.CardsListAdapter;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.SupplierCategory;
import ro.daldalio.virtualcard.database.BannerActionsLogTable;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.LocaleManager;
import ro.daldalio.virtualcard.utils.Utils;

public class ActivityAddCard extends AppCompatActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    /**
     * Backs the list; the scroll listener, both text filters and LetterViewListener read it, so it
     * must be set in onCreate before any of them fire.
     */
    public CardsListAdapter adapter;
    protected Spinner categories;
    ArrayList<SupplierCategory> data;
    String filterString = "";
    /**
     * Set in onCreate when the launch intent carries a list_filter extra; onCreateOptionsMenu
     * applies the filter once and clears the flag.
     */
    protected boolean afterLoginExtras = false;
    LinearLayout letterBar;
    private ListView listView;
    SearchView mSearchView;
    /**
     * Popup banner built in onCreate; it stays null when no add_cards_list_popup banner exists,
     * which is why the scroll listener checks for null first.
     */
    private Snackbar snackBar;

    /**
     * Passed to BannerUtils.createSnackBanner together with the chosen popup banner.
     */
    RequestQueue requestQueue;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from LocaleManager before any resource is loaded,
        // so strings and layouts follow that language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int listCount) {
                if (snackBar != null) {
                    if (snackBar.isShown()) {
                        snackBar.dismiss();
                    }
                }

                for (int i = 0; i < visibleCount; i++) {
                    Card item = (Card) adapter.getItem(first + i);
                    if (item != null && item.getId() == -3) { //is banner
                        View v = view.getChildAt(i);
                        if (v != null) {
                            // A banner row counts as fully visible when its bottom edge is above
                            // the list's bottom; with a list height of 1200, a row ending at 1150
                            // qualifies and one ending at 1210 does not. The top edge is not
                            // tested.
                            if (v.getBottom() < view.getHeight()) { //banner completely visible
                                Object o = v.getTag();
                                if (o instanceof Banner) {
                                    Banner banner = (Banner) o;
                                    // The viewed flag on the tagged Banner limits the log to one
                                    // view entry per banner object, however many scroll events
                                    // follow; the table is opened and closed around that single
                                    // write.
                                    if (!banner.getViewed()) {
                                        //inregistram
                                        BannerActionsLogTable bannerActionsLogTable = new BannerActionsLogTable(ActivityAddCard.this);
                                        bannerActionsLogTable.open();
                                        bannerActionsLogTable.updateOrInsert(banner.getId(), banner.getRenderType(), "view");
                                        bannerActionsLogTable.close();

                                        banner.setViewed(true);
                                        v.setTag(banner);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // The bar must be found before getListData runs, because that method inflates one letter
        // view into it for each header.
        letterBar = findViewById(R.id.letters);

        LetterViewListener listener = new LetterViewListener(letterBar, listView);
        letterBar.setOnTouchListener(listener);

        // One BannersTable session supplies both the in-list banners and the popup candidates, and
        // is closed once both lists are read.
        BannersTable bannersTable = new BannersTable(this);
        bannersTable.open();
        ArrayList<Card> data = getListData();
        // The number of list rows is passed along with the banner type.
        ArrayList<Banner> banners = bannersTable.getBannersByType("add_cards_list", data.size());
        adapter = new CardsListAdapter(this, R.layout.cards_list_cell, data, null, banners);
        listView.setAdapter(adapter);

        ArrayList<Banner> bannerPopups = bannersTable.getBannersByType("add_cards_list_popup", data.size());
        bannersTable.close();

        if (!bannerPopups.isEmpty()) {
            Banner bannerPopup = null;
            // With several popup candidates one is picked uniformly at random; three candidates
            // give nextInt(3) returning 0, 1 or 2.
            if (bannerPopups.size() > 1) {
                bannerPopup = bannerPopups.get(new Random().nextInt(bannerPopups.size()));
            } else {
                bannerPopup = bannerPopups.get(0);
            }

            snackBar = BannerUtils.createSnackBanner(findViewById(R.id.content), bannerPopup, this, requestQueue);
        }


        // Only the presence of list_filter is recorded here; its value is read in
        // onCreateOptionsMenu, once the SearchView exists.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("list_filter")) {
                afterLoginExtras = true;
            }
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAddCard.this.finish();
            }
        });

        // Keeps the keyboard hidden on entry and stops the window from resizing or panning when it
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        EditText filter_atc = findViewById(R.id.search_edt);

        filter_atc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text hides the letter bar and empty text restores it; the adapter filter
                // runs on every change either way.
                if (s.length() > 0) {
                    letterBar.setVisibility(View.GONE);
                } else {
                    letterBar.setVisibility(View.VISIBLE);
                }
                adapter.getFilter().filter(s);
            }
        });


        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the scan screen with no id extra.
                Intent addCard = new Intent(ActivityAddCard.this, ActivityScanCard.class);
                startActivity(addCard);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


        if (afterLoginExtras) {

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bundle.containsKey("list_filter");
            }

        }

    }

    /**
     * Sorts the supplier cards by Card's own ordering and inserts a header Card with id -2 and the
     * uppercase first letter whenever that letter changes, adding a matching letter view to
     * letterBar. Sorted names Alfa, Apa, Beta give rows A, Alfa, Apa, B, Beta and bar letters A
     * and B. Every card name needs at least one character for substring(0, 1).
     */
    public ArrayList<Card> getListData() {
        ArrayList<Card> list = new ArrayList<Card>(0);
        ArrayList<Card> tags = new ArrayList<Card>(SerifulStelar.supplierCards.values());
        Collections.sort(tags);
        String lastLetter = "";
        Collator collator = Collator.getInstance();
        // lastLetter starts empty, so the first card always opens a header; later letters are
        // compared with the default locale's Collator.
        collator.setDecomposition(Collator.NO_DECOMPOSITION);

        for (Card comerciant : tags) {
            String letterS = comerciant.toString().toUpperCase().substring(0, 1);

            // Headers appear only when the letter differs from the previous one, so the sort must
            // keep cards with the same first letter together or a letter repeats.
            if (!collator.equals("" + letterS, "" + lastLetter)) {
                list.add(new Card(-2, "" + letterS));

                TextView v = (TextView) LayoutInflater.from(this).inflate(R.layout.row_letter, letterBar, false);
                v.setText("" + letterS);
                letterBar.addView(v);
                lastLetter = letterS;
            }
            Log.d("letter2", "" + comerciant.toString().substring(0, 1) + " " + letterS + " " + lastLetter);
            list.add(comerciant);
        }
        return list;
    }

    /**
     * Rows with id -1 open the scan screen directly and letter headers with id -2 ignore taps;
     * every other row goes through the existing-card check.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final Card card = ((CardsListAdapter) listView.getAdapter()).getItem(position);
        if (card.getId() == -1) {
            //buton adauga alt comerciant
            startActivity(new Intent(this, ActivityScanCard.class));
            return;
        } else if (card.getId() == -2) {
            return;
        }

        UserCardsTable userCardsTable = new UserCardsTable(this);
        // A result of 0 adds the card right away; 1 selects the already-requested text and any
        // other positive value keeps the already-own text.
        int hasCardOrAplication = userCardsTable.hasCardOrRequest(card.getCardId());

        if (hasCardOrAplication > 0) {
            String msg = getString(R.string.detineti_un_card_la_acest_comerciant);
            if (hasCardOrAplication == 1) {
                msg = getString(R.string.ati_solicitat_deja_un_card);
            }


            // Cards that allow adding existing cards get a two-button dialog whose yes button
            // still continues to addCardAction; other cards get an informational dialog with only
            // the OK button shown.
            if (card.canAddExistingCards()) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_2btns);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                TextView txt = (TextView) dialog.findViewById(R.id.text);
                TextView bt1 = (TextView) dialog.findViewById(R.id.bt1);
                TextView bt2 = (TextView) dialog.findViewById(R.id.bt2);

                title.setText(R.string.atentie);
                txt.setText(msg + getString(R.string.doriti_sa_continuati));
                bt1.setText(R.string.nu);
                bt2.setText(R.string.da);

                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                bt2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        addCardAction(card);
                    }
                });
                dialog.show();

            } else {

                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_2btns_simple);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                TextView txt = (TextView) dialog.findViewById(R.id.text);
                TextView bt1 = (TextView) dialog.findViewById(R.id.bt1);
                TextView bt2 = (TextView) dialog.findViewById(R.id.bt2);
                bt2.setVisibility(View.GONE);
                title.setText(R.string.atentie);
                txt.setText(msg);
                bt1.setText(R.string.ok);

                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }


        } else {
            addCardAction(card);
        }

    }

    /**
     * Cards that can be applied for first store a bitmap of the content view in SerifulStelar,
     * then 30 ms later open ActivityChooseAddCard when existing cards can be added, or
     * ActivityRequestCard otherwise. All other cards open ActivityScanCard. Every intent carries
     * the card id as the id extra.
     */
    private void addCardAction(final Card card) {
        if (card.canApply()) {

            // The snapshot is taken while this list is still on screen, before the next activity
            // starts.
            SerifulStelar.setBitmapAddCard(Utils.createBitmapFromView(findViewById(android.R.id.content)));

            // The Handler is bound to the calling main thread, so the delayed launch runs there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (card.canAddExistingCards()) {

                        Log.e("hornet1234", "card5");
                        Intent intent = new Intent(ActivityAddCard.this, ActivityChooseAddCard.class);
                        intent.putExtra("id", card.getCardId());
                        startActivity(intent);

                    } else {
                        Intent intent = new Intent(ActivityAddCard.this, ActivityRequestCard.class);
                        intent.putExtra("id", card.getCardId());
                        startActivity(intent);
                    }
                }
            }, 30);

        } else {
            Intent intent = new Intent(ActivityAddCard.this, ActivityScanCard.class);
            intent.putExtra("id", card.getCardId());
            startActivity(intent);
        }
    }

    /**
     * Wires the SearchView to this activity. On the first menu creation after a list_filter
     * launch, it submits that filter as the query and expands the view. Clearing afterLoginExtras
     * stops a later menu rebuild from applying the filter again. The localisation item launches
     * ActivityLocalisation through its attached intent.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_cards, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);


        mSearchView.setOnQueryTextListener(this);
        if (afterLoginExtras) {
            afterLoginExtras = false;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {

                if (bundle.containsKey("list_filter")) {
                    if (!bundle.getString("list_filter").isEmpty()) {
                        // Setting the query changes the SearchView text, which reaches
                        // onQueryTextChange, so the adapter is filtered and the letter bar hidden.
                        mSearchView.setQuery(bundle.getCharSequence("list_filter"), true);
                        mSearchView.setIconified(false);
                    }
                }

            }
        }
        Intent intent = new Intent(this, ActivityLocalisation.class);
        MenuItem localisationG = menu.findItem(R.id.action_localisation);
        localisationG.setIntent(intent);
        return true;
    }


    /**
     * Returning true marks the submit as handled so SearchView takes no default action; filtering
     * already happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Same rule as the search field watcher: non-empty text hides the letter bar. Returning false
     * leaves SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if (newText.length() > 0) {
            letterBar.setVisibility(View.GONE);
        } else {
            letterBar.setVisibility(View.VISIBLE);
        }

        adapter.getFilter().filter(newText);
        return false;
    }


    /**
     * Converts the raw touch point to letter-bar coordinates and tests it against each child's hit
     * rectangle, which is also in the bar's coordinates. The first letter hit is passed to the
     * adapter as a section and the list jumps to the returned position.
     */
    public class LetterViewListener implements View.OnTouchListener {

        private LinearLayout letters;
        private ListView listView;

        public LetterViewListener(final LinearLayout letters, final ListView listView) {
            this.letters = letters;
            this.listView = listView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] loc = new int[2];
            letters.getLocationOnScreen(loc);
            int count = letters.getChildCount();
            Rect rect = new Rect();
            int x = (int) event.getRawX() - loc[0]; //x relative to the letter bar
            int y = (int) event.getRawY() - loc[1]; //y relative to the letter bar
            for (int i = 0; i < count; i++) {
                View view = letters.getChildAt(i);
                view.getHitRect(rect);  //bounds of this letter view
                if (rect.contains(x, y)) {
                    //check if the event is over the TextView within the layout element
                    TextView letter = (TextView) view;
                    char ch = letter.getText().toString().toUpperCase().charAt(0);
                    // The char widens to an int, so touching B asks for section 66; the adapter's
                    // getPositionForSection has to accept character codes as section numbers.
                    int position = adapter.getPositionForSection(ch);
                    listView.setSelection(position);

                    break; //exit for loop early because overlapping elements not likely
                }
            }

            return true; //listen for subsequent motion events
        }
    }
}
