/*
 * Lists the supplier cards from SerifulStelar.supplierCards alphabetically under letter headers,
 * ending with a row for another merchant, and lets the user pick one to add. The layout's toolbar
 * serves as the action bar, whose title is set on each resume. getListData fills both the adapter
 * rows and the side letter bar, which LetterViewListener turns into list jumps; the action-bar
 * SearchView filters the adapter. A tap checks UserCardsTable, may show an AlertDialog, then
 * addCardAction opens the choose, request or scan screen with the card id.
 */
package ro.daldalio.virtualcard.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.adapters.CardsListAdapter;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.SupplierCategory;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityAddCardOLD extends GeneralActionBarActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    /**
     * Backs the list; LetterViewListener and the query listener read it after onCreate sets it.
     */
    public CardsListAdapter adapter;
    protected Spinner categories;
    ArrayList<SupplierCategory> data;
    String filterString = "";
    /**
     * Set when the launch intent has a list_filter extra; cleared the first time
     * onCreateOptionsMenu applies that filter.
     */
    protected boolean afterLoginExtras = false;
    LinearLayout letterBar;
    private ListView listView;
    SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        // The toolbar must become the support action bar here, because onResume titles it through
        // getSupportActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // The bar must be found before getListData runs, because that method inflates a letter
        // view into it for each header.
        letterBar = (LinearLayout) findViewById(R.id.letters);

        LetterViewListener listener = new LetterViewListener(letterBar, listView);
        letterBar.setOnTouchListener(listener);
        // No banners are passed, so the list holds only cards, letter headers and the final -1
        // row.
        adapter = new CardsListAdapter(this, R.layout.cards_list_cell, getListData(), null, null);
        listView.setAdapter(adapter);


        // Only the presence of list_filter is recorded; its value is read once the SearchView
        // exists.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("list_filter")) {
                afterLoginExtras = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setTitle(R.string.adauga_card);


        if (afterLoginExtras) {

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bundle.containsKey("list_filter");
            }

        }

    }

    /**
     * Sorts the supplier cards by Card's own ordering, inserts a header Card with id -2 each time
     * the uppercase first letter changes, and adds a letter view to letterBar per header. It then
     * appends a Card with id -1 and the alt_comerciant string. Names Alfa, Beta give rows A, Alfa,
     * B, Beta, then the -1 row. Every name needs at least one character for substring(0, 1).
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

        list.add(new Card(-1, getString(R.string.alt_comerciant)));
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final Card card = ((CardsListAdapter) listView.getAdapter()).getItem(position);
        // The -1 row appended by getListData opens the scan screen; letter headers ignore taps.
        if (card.getId() == -1) {
            //buton adauga alt comerciant
            startActivity(new Intent(this, ActivityScanCard.class));
            return;
        } else if (card.getId() == -2) {
            return;
        }

        UserCardsTable userCardsTable = new UserCardsTable(this);
        // A result of 0 goes straight to addCardAction; 1 selects the already-requested text and
        // any other positive value keeps the already-own text.
        int hasCardOrAplication = userCardsTable.hasCardOrRequest(card.getCardId());

        if (hasCardOrAplication > 0) {
            String msg = getString(R.string.detineti_un_card_la_acest_comerciant);
            if (hasCardOrAplication == 1) {
                msg = getString(R.string.ati_solicitat_deja_un_card);
            }


            // Only cards that allow adding existing cards offer a yes button that continues to
            // addCardAction; otherwise the dialog just informs and closes on OK.
            if (card.canAddExistingCards()) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.atentie)
                        .setMessage(msg + getString(R.string.doriti_sa_continuati))
                        .setPositiveButton(R.string.da, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        addCardAction(card);
                                    }
                                }

                        )
                        .setNegativeButton(R.string.nu, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }

                        )
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.atentie)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }

                        )
                        .show();

            }


        } else {
            addCardAction(card);
        }

    }

    /**
     * Cards that can be applied for open ActivityChooseAddCard when existing cards can be added,
     * else ActivityRequestCard; all others open ActivityScanCard. Each intent carries the card id
     * as the id extra.
     */
    private void addCardAction(Card card) {
        if (card.canApply()) {
            if (card.canAddExistingCards()) {
                Log.e("hornet1234", "card6");
                Intent intent = new Intent(ActivityAddCardOLD.this, ActivityChooseAddCard.class);
                intent.putExtra("id", card.getCardId());

                startActivity(intent);
            } else {
                Intent intent = new Intent(ActivityAddCardOLD.this, ActivityRequestCard.class);
                intent.putExtra("id", card.getCardId());

                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(ActivityAddCardOLD.this, ActivityScanCard.class);
            intent.putExtra("id", card.getCardId());
            startActivity(intent);
        }
    }

    /**
     * Wires the SearchView to this activity. On the first menu creation after a list_filter
     * launch, it submits that filter and expands the view; clearing afterLoginExtras stops a later
     * rebuild from reapplying it. The localisation item launches ActivityLocalisation through its
     * intent.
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
     * Maps a touch on the letter bar to a list position: the raw screen point is made relative to
     * the bar, then tested against each child's hit rectangle in the same coordinates.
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
                    // The char widens to an int, so touching B asks the adapter for section 66.
                    int position = adapter.getPositionForSection(ch);
                    listView.setSelection(position);

                    break; //exit for loop early because overlapping elements not likely
                }
            }

            return true; //listen for subsequent motion events
        }
    }

    /**
     * Returning true marks the submit as handled; filtering already happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Non-empty text hides the letter bar and empty text shows it; false leaves SearchView's
     * default handling in place.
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
}
