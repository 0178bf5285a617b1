/*
 * Shows one loyalty card as a coloured header with four tabs over a ViewPager of card pages:
 * barcode, benefits, card picture and receipts list. Instant cards drop to three pages and hide
 * the third tab. onCreate resolves the Card from the SerifulStelar caches and the user-cards
 * table, and onCreateView reads extra ids from the same table before building the header, the tab
 * highlight and the bottom buttons for offers, coupons, feedback and store locations. Offer,
 * coupon and loyalty requests go out through GetDataService, and their replies are handled by
 * CardDataReceiver, which is registered in onCreate and onResume and unregistered in onPause. The
 * options menu edits, deletes or shares the card, shows its terms, or sends it to an external
 * wallet app through a server call.
 */
package ro.daldalio.virtualcard.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.StoreLocatorActivity;
import ro.daldalio.virtualcard.TestFragment;
import ro.daldalio.virtualcard.activities.ActivityCardCoupons;
import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityOffer;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.activities.ActivityViewCardForm;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.sync.receipts.ReceiptsSyncHelper;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.TTFaces;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.VolleySingleton;
import ro.daldalio.virtualcard.utils.WebServiceActivity;

/**
 * Implements OnClickListener for the bottom buttons and ActionDialogListner for the delete
 * confirmation. State is spread over fields filled in onCreate and then in onCreateView, so most
 * methods below rely on those two having run in that order.
 */
public class CardTabsFragment extends Fragment implements OnClickListener, ActionDialogFragment.ActionDialogListner {

    /**
     * Page titles indexed by pager position. getPageTitle reads it directly, and its length, 4, is
     * the page count when instantOnly is false.
     */
    private String[] CONTENT;
    /**
     * Key for SerifulStelar.userCards lookups and the id handed to every child page. It stays -1
     * only when there are no arguments; a bundle without the key gives 0.
     */
    public int cardId = -1;
    /**
     * First set from the arguments in onCreate, where it decides instantOnly. onCreateView then
     * replaces it with the table's supplier column when the row exists. couponsToUse treats 0 as
     * no supplier.
     */
    public int supplierId = -1;
    /**
     * Page to open on the next onResume. onResume resets it to 0 after using it, so it applies
     * once.
     */
    public int activeTab = -1;
    /**
     * True for instant cards. It hides the third header tab, limits the pager to three pages and
     * puts the receipts list at position 2.
     */
    public boolean instantOnly = false;
    private String cardName = "";

    /**
     * Builds the fragment around the arguments that onCreate reads: ARG_CARD_ID, ARG_SUPPLIER_ID
     * and an optional ARG_ACTIVE_TAB, which defaults to 0.
     */
    public static CardTabsFragment newInstance(Bundle args) {
        // Like every block of this form in the class, this logs only when Constants.debug is on
        // and debug_level is at least 100.
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, "CardTabsFragment CardTabsFragment");
        }
        CardTabsFragment fragment = new CardTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " CardTabsFragment");
        }
        super.onCreate(savedInstanceState);
        // startLocationFetching registers mMessageReceiver for coupon actions while the views do
        // not exist yet. The field initializer has already created the receiver, so it is not null
        // here.
        ReceiptsSyncHelper.getInstance(getActivity()).tryToDownload();
        startLocationFetching();
        // The order must match the positions in cardTabsAdapter.getItem, because getPageTitle
        // indexes this array by pager position.
        CONTENT = new String[]{
                getString(R.string.cod),
                getString(R.string.beneficiu_card),
                getString(R.string.verso),
                "Bonuri"
        };


        Bundle bundle = getArguments();
        // Stays 0 when the supplier-card lookup finds no row, so the third lookup then asks the
        // cache for key 0.
        int foundUserCardId = 0;
        if (bundle != null) {
            cardId = bundle.getInt(ARG_CARD_ID);
            supplierId = bundle.getInt(ARG_SUPPLIER_ID);
            activeTab = bundle.getInt(ARG_ACTIVE_TAB, 0);
        }

        // Resolves the card in up to three steps and stops at the first hit. First it checks the
        // in-memory userCards map keyed by cardId. Next it reads the user-cards table row with
        // that id. Last it finds a row whose supplier-card id equals cardId and looks up that
        // row's own id in the map. The header, tab and menu code later call userCard methods
        // without checks, so they expect one of these steps to succeed.
        userCard = SerifulStelar.userCards.get(cardId);
        Log.e("hornet123", "usercard 1");
        if (userCard == null) {
            Log.e("hornet123", "usercard 2");
            UserCardsTable ucTable = new UserCardsTable(this.getActivity());
            ucTable.open();
            userCard = ucTable.fetchCardObj(cardId);
            ucTable.close();
        }
        if (userCard == null) {
            Log.e("hornet123", "usercard 3");
            UserCardsTable ucTable = new UserCardsTable(this.getActivity());
            ucTable.open();
            Cursor userCardCursor = ucTable.fetchCardBySupplierCardId(cardId);
            if (userCardCursor != null) {
                if (userCardCursor.moveToFirst()) {
                    foundUserCardId = userCardCursor.getInt(userCardCursor.getColumnIndex("id"));
                }
                userCardCursor.close();
            }
            ucTable.close();
            userCard = SerifulStelar.userCards.get(foundUserCardId);
        }
        if (userCard != null) {
            Log.e("hornet123", "usercard 4");
            // supplierCard is looked up only when the supplier is found. onCreateOptionsMenu hides
            // the share, terms and wallet items when either of them is null.
            supplierObj = SerifulStelar.suppliers.get(userCard.getSupplierId());
            if (supplierObj != null)
                supplierCard = SerifulStelar.supplierCards.get(userCard.getCardId());
        }
        if (userCard != null) {
            Log.e("hornet123", "usercard 5");
            cardName = userCard.getCardName();

            // For example, supplierId 7 from the arguments, card id 12 and an instant flag of 1
            // give instantOnly true. A supplierId of 0 or -1 keeps it false. This check uses the
            // argument value, before onCreateView replaces supplierId.
            if (supplierId > 0 && userCard.getCardId() > 0 && userCard.getCardInstant() > 0)
                instantOnly = true;
        }
    }

    /**
     * ARG_CARD_ID is read twice: as cardId in onCreate, defaulting to 0, and as userCardId in
     * onCreateView, defaulting to -1.
     */
    public static final String ARG_CARD_ID = "card_id";
    public static final String ARG_SUPPLIER_ID = "supplier_id";
    public static final String ARG_ACTIVE_TAB = "activeTab";
    View rootView;
    ViewPager pager;
    FragmentStatePagerAdapter adapter;
    ImageView img;
    TextView title;
    View parent;
    /**
     * Index n in each group of four belongs to header tab n (rl), its highlight triangle and its
     * label (tx_), or to bottom button n (bottomView).
     */
    View rl1, rl2, rl3, rl4;
    View bottomView1, bottomView2, bottomView3, bottomView4;
    ImageView triangle1, triangle2, triangle3, triangle4;
    TextView tx_1, tx_2, tx_3, tx_4;
    /**
     * Recreated on each initheader call. It is checked for the icon bitmap before any network
     * request is made.
     */
    LMemoryCache mcache;
    /**
     * Created lazily by getRQueue.
     */
    RequestQueue requestQueue;
    /**
     * Row id read from the arguments in onCreateView. It is used for the table read there and for
     * the edit and delete actions.
     */
    int userCardId;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onActivityResult");
        }
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9570) {
            if (resultCode != Activity.RESULT_OK) {
                SerifulStelar.showError(getActivity(), getResources().getString(R.string.huawei_wallet_add_card_error));
            }
        } else {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    try {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onStart");
        }
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(cardName);
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onCreateView");
        }
        rootView = inflater.inflate(R.layout.fragment_card_tabs, container, false);
        supplierName = getResources().getString(R.string.empty_string);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives -1, for which fetchCard is not expected to find a row, so the
            // ids below keep their earlier values.
            userCardId = getArguments().getInt(ARG_CARD_ID, -1);
        }
        adapter = new cardTabsAdapter(getChildFragmentManager());
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        UserCardsTable ucTable = new UserCardsTable(this.getActivity());
        ucTable.open();
        Cursor userCardCursor = ucTable.fetchCard(userCardId);
        // When the row exists, these columns supply the ids used by delete (serverCardId), share
        // (supplierCardId and supplierName), coupons (supplierId) and the dialog title
        // (supplierStr). With no row, supplierName stays empty, the private ids stay 0 and
        // supplierId keeps its argument value.
        if (userCardCursor != null && userCardCursor.moveToFirst()) {
            supplierName = userCardCursor.getString(userCardCursor.getColumnIndex("name"));

            serverCardId = userCardCursor.getInt(userCardCursor.getColumnIndex("server_c_id"));
            supplierId = userCardCursor.getInt(userCardCursor.getColumnIndex("supplier"));
            supplierCardId = userCardCursor.getInt(userCardCursor.getColumnIndex("c_id"));
            supplierStr = userCardCursor.getString(userCardCursor.getColumnIndex("name"));

        }
        if (userCardCursor != null) {
            userCardCursor.close();
        }
        ucTable.close();

        initheader();

        // Keeps the header highlight in step with swipes. Taps on header tabs call setCurrentItem,
        // which also ends here when the page changes.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        select(0);
        initTabs();
        return rootView;
    }

    /**
     * The feedback button, bottomView3, is always clickable. The other three buttons depend on
     * card data checked in startRequestForOffersCoupons.
     */
    public void initTabs() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " initTabs");
        }
        bottomView1 = rootView.findViewById(R.id.rl_b_1);
        bottomView2 = rootView.findViewById(R.id.rl_b_2);
        bottomView3 = rootView.findViewById(R.id.rl_b_3);
        bottomView4 = rootView.findViewById(R.id.rl_b_4);

        bottomView3.setOnClickListener(this);
        startRequestForOffersCoupons();
    }

    private void startRequestForOffersCoupons() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " startRequestForOffersCoupons");
        }
        // Cards with card id 0 leave the offers, coupons and locations buttons exactly as the
        // layout defines them.
        if (userCard.getCardId() == 0)
            return;

        // Offers and coupons become fully opaque and clickable only for positive counts. With a
        // count of 0, their alpha and listener are left untouched.
        if (userCard.getOffersNo() > 0) {
            bottomView1.setAlpha(1);
            bottomView1.setOnClickListener(this);
        }
        if (userCard.getCouponsNo() > 0) {
            bottomView2.setAlpha(1);
            bottomView2.setOnClickListener(this);
        }
        // The store-locations button is enabled for a supplier with at least one location.
        // Otherwise it is dimmed to half alpha and its listener removed, and an unknown supplier
        // takes the same path.
        if (supplierObj != null) {
            if (supplierObj.locationsNumber > 0) {
                bottomView4.setAlpha(1);
                bottomView4.setOnClickListener(this);
            } else {
                bottomView4.setAlpha((float) 0.5);
                bottomView4.setOnClickListener(null);
            }
        } else {
            bottomView4.setAlpha((float) 0.5);
            bottomView4.setOnClickListener(null);
        }
    }


    /**
     * Clears all four highlights so that select can then mark exactly one tab.
     */
    public void unselectAll() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " unselectAll");
        }
        triangle1.setVisibility(View.INVISIBLE);
        triangle2.setVisibility(View.INVISIBLE);
        triangle3.setVisibility(View.INVISIBLE);
        triangle4.setVisibility(View.INVISIBLE);
        tx_1.setTypeface(Typeface.DEFAULT);
        tx_2.setTypeface(Typeface.DEFAULT);
        tx_3.setTypeface(Typeface.DEFAULT);
        tx_4.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Set only when the adapter creates the page-0 barcode fragment. Being a weak reference, it
     * does not keep that page alive after the pager drops it.
     */
    WeakReference<BarcodeFragmentNEW> bcFragment = null;

    /**
     * Maps a pager position to a header tab. Positions 0, 1 and 3 map directly to tabs 1, 2 and 4.
     * For example, an instant card has rl3 GONE and three pages, so position 2 highlights tab 4,
     * the receipts tab.
     */
    public void select(int position) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " select");
        }
        unselectAll();
        switch (position) {
            case 2:
                // when the third tab is hidden, position 2 is the receipts tab
                if (rl3.getVisibility() == View.VISIBLE) {
                    triangle3.setVisibility(View.VISIBLE);
                    tx_3.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    triangle4.setVisibility(View.VISIBLE);
                    tx_4.setTypeface(Typeface.DEFAULT_BOLD);
                }

                break;
            case 0:
                triangle1.setVisibility(View.VISIBLE);
                tx_1.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 1:
                triangle2.setVisibility(View.VISIBLE);
                tx_2.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 3:
                triangle4.setVisibility(View.VISIBLE);
                tx_4.setTypeface(Typeface.DEFAULT_BOLD);
                break;

        }
    }

    /**
     * Binds the header views, hides the third tab for instant cards, and colours the header either
     * from the card's own colour or from its downloaded icon.
     */
    private void initheader() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " initheader");
        }
        mcache = new LMemoryCache();
        img = (ImageView) rootView.findViewById(R.id.img);
        title = (TextView) rootView.findViewById(R.id.txt);
        parent = rootView.findViewById(R.id.header);
        rl1 = rootView.findViewById(R.id.rl_1);
        triangle1 = (ImageView) rootView.findViewById(R.id.triangle_1);
        tx_1 = (TextView) rootView.findViewById(R.id.text_1);

        rl2 = rootView.findViewById(R.id.rl_2);
        triangle2 = (ImageView) rootView.findViewById(R.id.triangle_2);
        tx_2 = (TextView) rootView.findViewById(R.id.text_2);
        rl3 = rootView.findViewById(R.id.rl_3);
        triangle3 = (ImageView) rootView.findViewById(R.id.triangle_3);
        tx_3 = (TextView) rootView.findViewById(R.id.text_3);

        rl4 = rootView.findViewById(R.id.rl_4);
        triangle4 = (ImageView) rootView.findViewById(R.id.triangle_4);
        tx_4 = (TextView) rootView.findViewById(R.id.text_4);

        if (instantOnly) {
            rl3.setVisibility(View.GONE);
        }
        // Each header tab moves the pager to its page. On an instant card the pager has three
        // pages, and ViewPager clamps an index beyond its count to the last page, so tab 4's
        // setCurrentItem(3) lands on position 2, the receipts list.
        rl1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        rl2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        rl3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
            }
        });
        rl4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pager == null)
                    return;
                pager.setCurrentItem(3);
            }
        });

        // An empty icon id skips the network. The header gets the card's stored colour and the
        // title text stays visible.
        if (userCard.getIconId().equalsIgnoreCase("")) {
            setTitleColorLocal(null, parent, userCard, title, img);
        } else {
            // The icon URL goes through getPictureBasedOnOldUrlOrName together with the supplier
            // name. A cached bitmap is used directly. Otherwise a Volley ImageRequest limited to
            // 500x500 is queued, and both of its callbacks end in setTitleColorLocal, the error
            // one with a null bitmap so the card colour is used instead.
            String url = SerifulStelar.getPictureBasedOnOldUrlOrName("http://images.cards.example/" + userCard.getIconId() + "/500/500/1/80", userCard.getSupplierName());
            Log.e("hornet123", "url -> " + url);
            Bitmap bitmap = mcache.getBitmapFromMemCache(url);

            if (bitmap == null) {
                ImageRequest request = new ImageRequest(url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                setTitleColorLocal(bitmap, parent, userCard, title, img);
                            }
                        }, 500, 500, ImageView.ScaleType.CENTER, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                setTitleColorLocal(null, parent, userCard, title, img);
                            }
                        });
                getRQueue().add(request);
            } else {
                setTitleColorLocal(bitmap, parent, userCard, title, img);
            }
        }

    }

    /**
     * Takes the header background from the icon pixel at (1,1), or from the card colour when there
     * is no bitmap. It then picks white text and white triangles on a dark background, or black
     * ones on a light background. With a bitmap, the title is hidden and the sampled colour is
     * stored in colorBK. saveColor runs in both cases whenever an activity is attached.
     */
    private void setTitleColorLocal(Bitmap bitmap, View parent, Card userCard, TextView title, ImageView imgCenter) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " setTitleColorLocal");
        }
        int resIdArrow;
        int titleColor;
        int backColor;
        // The title text comes from the userCard field while the colours come from the parameter.
        // Every call in this class passes the field, so both refer to the same card.
        title.setText(this.userCard.getCardName());
        if (bitmap == null) {
            backColor = userCard.getColor(getActivity());
            title.setVisibility(View.VISIBLE);
        } else {
            backColor = bitmap.getPixel(1, 1);
            userCard.colorBK = backColor;
            title.setVisibility(View.GONE);
        }
        if (Utils.isColorDark(backColor)) {
            resIdArrow = R.drawable.triangle_white;
            titleColor = Color.WHITE;
        } else {
            resIdArrow = R.drawable.triangle_black;
            titleColor = Color.BLACK;
        }


        parent.setBackgroundColor(backColor);
        title.setTextColor(titleColor);

        tx_1.setTextColor(titleColor);
        tx_2.setTextColor(titleColor);
        tx_3.setTextColor(titleColor);
        tx_4.setTextColor(titleColor);
        triangle1.setImageResource(resIdArrow);
        triangle2.setImageResource(resIdArrow);
        triangle3.setImageResource(resIdArrow);
        triangle4.setImageResource(resIdArrow);
        // Setting the font and saving the colour need a context. A failure here is recorded to
        // Crashlytics instead of being thrown.
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Typeface face = TTFaces.getRegular(activity);
                title.setTypeface(face);
                userCard.saveColor(activity.getApplicationContext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // A null bitmap clears the centre image, leaving only the background colour and the title.
        imgCenter.setImageBitmap(bitmap);
    }


    /**
     * Creates the Volley queue on first use. It returns null when called before the fragment is
     * attached and no queue exists yet, and add would then fail.
     */
    public RequestQueue getRQueue() {
        FragmentActivity context = getActivity();
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onOptionsItemSelected");
        }
        int id = item.getItemId();

        if (id == R.id.terms) {
            // A card with form data opens the form view instead of the terms. onCreateOptionsMenu
            // reloaded formData from the table when the menu was built.
            if (userCard.formData != null && userCard.formData.length() > 0) {
                Intent intent = new Intent(getActivity(), ActivityViewCardForm.class);
                intent.putExtra("id", userCard.getCardId());
                intent.putExtra("uid", userCard.id);
                intent.putExtra("formdata", userCard.formData);
                startActivity(intent);
                return true;
            }

            // Otherwise the terms come from the cards-table row for supplierCard's card id. The
            // terms item is hidden when supplierCard is null, and any exception here is recorded
            // rather than crashing the menu.
            try {
                CardsTable cTable = new CardsTable(getActivity());
                Card card = cTable.fetchCardObject(supplierCard.getCardId());
                cTable.close();
                Intent intent = new Intent(getActivity(), ActivityTerms.class);
                intent.putExtra("terms", card.getTerms());
                startActivity(intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        }
        if (id == R.id.editCard) {
            editCard();
            return true;
        }
        // deleteCard only shows the confirmation dialog, so updateMyCardsList is set before the
        // user answers, whichever button is then chosen.
        if (id == R.id.deleteCard) {
            deleteCard();
            SerifulStelar.updateMyCardsList = true;
            return true;
        }

        if (id == R.id.shareCard) {
            try {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                // The share text is the formatted recommendation string with supplierCardId
                // appended directly after it.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomand_cardul_pentru_cele_mai_bune_oferte, supplierName) + supplierCardId);
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.share_prin)));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        }

        // The wallet call needs a server card id. Without one, a sync runs first and continues to
        // startGetHuaweiJWE only if the refreshed card then has a server id.
        if (id == R.id.huaweiWallet) {
            if (userCard.getServerCardId() == 0) {
                SerifulStelar.updateAfterLogin = false;
                SyncCardSyncronizer upVirtualCardsFromServer = new SyncCardSyncronizer();
                upVirtualCardsFromServer.setContext(CardTabsFragment.this);
                upVirtualCardsFromServer.execute("");
            } else {
                startGetHuaweiJWE();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Background sync for the wallet action. setContext must be called before execute, because
     * onPreExecute already reads the reference. The task holds the fragment weakly, and each stage
     * checks it, so a fragment that is gone only leads to the loader being hidden.
     */
    private static class SyncCardSyncronizer extends AsyncTask<String, Void, String> {
        private WeakReference<CardTabsFragment> activityReference;
        ProgressDialog pd;

        // only retain a weak reference to the fragment
        public void setContext(CardTabsFragment context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            CardTabsFragment activity2 = activityReference.get();
            if (activity2 != null) {
                pd = SerifulStelar.showLoader(activity2.getActivity());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            CardTabsFragment activity = activityReference.get();
            if (activity != null) {
                FragmentActivity context = activity.getActivity();
                WebServiceActivity.updateUserCards(context);
                SerifulStelar.populateGlobalData(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            SerifulStelar.hideLoader(pd);
            CardTabsFragment activity = activityReference.get();
            if (activity != null) {
                try {
                    activity.userCard = SerifulStelar.userCards.get(activity.cardId);
                    if (activity.userCard != null) {
                        if (activity.userCard.getServerCardId() == 0) {
                            SerifulStelar.hideLoader(pd);
                            SerifulStelar.showError(activity.getActivity(), activity.getResources().getString(R.string.este_necesar_sa_ai_conexiune_la_internet_pentru_a_trimite_pe_huawei_wallet));
                        } else {
                            activity.startGetHuaweiJWE();
                        }
                    } else {
                        SerifulStelar.hideLoader(pd);
                    }
                } catch (Exception e) {
                    SerifulStelar.hideLoader(pd);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                SerifulStelar.hideLoader(pd);
            }


        }
    }

    /**
     * Posts the card's server id and card id, with token and language, to HUAWEI_BASE_URL, and
     * opens the returned pass code in the wallet app. A loader is shown before the request and
     * hidden in the error and data branches.
     */
    private void startGetHuaweiJWE() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("method", "card");
            jsonObj.put("action", "add_to_huawei");
            jsonObj.put("token", SerifulStelar.token);
            jsonObj.put("lang", SerifulStelar.lang);
            jsonObj.put("id", userCard.getServerCardId());
            jsonObj.put("card_id", userCard.getCardId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ProgressDialog pd = SerifulStelar.showLoader(getActivity());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, Constants.HUAWEI_BASE_URL, jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("getSyncJ", "response " + response.toString());

                        // An error object with a code takes precedence over data. Codes above 9000
                        // show the server's message, falling back to the generic text, while lower
                        // codes always show the generic server error.
                        JSONObject jsonError = response.optJSONObject("error");
                        if (jsonError != null && jsonError.has("code")) {
                            SerifulStelar.hideLoader(pd);
                            if (jsonError.optInt("code", 0) > 9000) {
                                SerifulStelar.showError(getActivity(), jsonError.optString("message", getResources().getString(R.string.server_error)));
                            } else {
                                SerifulStelar.showError(getActivity(), getResources().getString(R.string.server_error));
                            }
                        } else if (response.has("data")) {
                            SerifulStelar.hideLoader(pd);
                            JSONObject data = response.optJSONObject("data");
                            if (data != null && data.has("code")) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    PackageManager packageManager = activity.getPackageManager();
                                    try {
                                        // If the wallet package is missing, NameNotFoundException
                                        // is swallowed and execution falls through to the link
                                        // below. Installed versions at or below the threshold take
                                        // the same path.
                                        PackageInfo packageInfo = packageManager.getPackageInfo("com.huawei.wallet", 0);

                                        // newer wallet versions accept the pass through the walletkit link
                                        if (packageInfo.versionCode > 90009300) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("wallet://com.huawei.wallet/walletkit/consumer/pass/save?content=" + data.optString("code")));
                                            startActivity(intent);
                                            return;
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {

                                    }

                                }
                                // This link is started for result with request code 9570, so
                                // onActivityResult can report a failed add.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("hms://www.huawei.com/payapp/{" + data.optString("code") + "}"));
                                startActivityForResult(intent, 9570);
                            } else {
                                SerifulStelar.showError(getActivity(), getResources().getString(R.string.server_error));
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                SerifulStelar.hideLoader(pd);
                SerifulStelar.showError(getActivity(), getResources().getString(R.string.server_error));
                Log.d("getSyncJ", "error 1 " + error.getMessage());
            }
        });
        VolleySingleton.getmInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Opens the scan screen in edit mode for userCardId, the row id read in onCreateView.
     */
    public void editCard() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " editCard");
        }


        Intent myIntent = new Intent(getActivity(), ActivityScanCard.class);
        myIntent.putExtra("edit_id", userCardId);
        startActivity(myIntent);

    }

    /**
     * Does nothing when the fragment is detached. setTargetFragment lets the dialog call back
     * onDialogPositiveClick here, which acts only on the DeleteCardDialog tag used below.
     */
    public void deleteCard() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " deleteCard");
        }

        FragmentActivity activity = getActivity();

        if (activity != null) {
            ActionDialogFragment actionDialog = new ActionDialogFragment();

            actionDialog.setTargetFragment(this, 1);
            Bundle bundle = new Bundle();

            bundle.putString("title", supplierStr);
            bundle.putString("message", getResources().getString(R.string.confirmDelete));
            bundle.putString("buttonPositiveText", getResources().getString(android.R.string.ok));
            bundle.putString("buttonNeutralText", getResources().getString(android.R.string.cancel));
            bundle.putBoolean("cancelable", true);
            bundle.putBoolean("buttonWithBorder", false);

            actionDialog.setArguments(bundle);

            actionDialog.show(activity.getSupportFragmentManager(), "DeleteCardDialog");
        }

    }

    //obiectul suplier al cardului
    Supplier supplierObj;
    //obiectul card cu toate detaliile de filiala, cod bare, rotunjit etc..al cardului
    Card supplierCard;
    //obiectul care contine informatia usera i.e numele cardului si supplier idul pus de user
    Card userCard;

    @Override
    public void onResume() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onResume");
        }
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            int requestedOrientation = activity.getRequestedOrientation();
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("cmd_loyalty_program");
        mIntentFilter.addAction("cmd_loyalty_program_scan");
        mIntentFilter.addAction("cmd_loyalty_points");
        mIntentFilter.addAction("cmd_card_offer");
        mIntentFilter.addAction("cmd_card_offers_list");
        mIntentFilter.addAction("cmd_card_coupon");
        mIntentFilter.addAction("cmd_card_coupons_list");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, mIntentFilter);


        // For example, arguments with activeTab 3 open the receipts page on the first resume.
        // Resetting it to 0 keeps later resumes on whatever page the user left.
        if (activeTab > 0) {
            ViewPager vp = (ViewPager) rootView.findViewById(R.id.pager);
            vp.setCurrentItem(activeTab);
            activeTab = 0;
        }

    }

    /**
     * Handles replies to GetDataService requests, keyed by the cmd extra, with the JSON body in
     * the message extra. The host's progress dialog is hidden first. Most branches also hide the
     * loader kept in the activity's pd field, while those that chain a second request leave it
     * showing.
     */
    class CardDataReceiver extends BroadcastReceiver {

        public CardDataReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");
            FragmentActivity activity = getActivity();
            boolean hasActivity = (activity instanceof GeneralActionBarActivity);
            if (hasActivity) {
                ((GeneralActionBarActivity) activity).hideProgressDialog();
            }
            // Without internet, only the stamp-scan command shows an error here. Parsing of the
            // message still continues afterwards for every command.
            if (intent.getIntExtra("result", 0) == GetDataService.RESULT_NO_INTERNET) {
                if (cmd.equalsIgnoreCase("cmd_loyalty_program_scan")) {
                    if (hasActivity) {
                        SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                    }
                    SerifulStelar.showError(getActivity(), context.getString(R.string.este_necesar_sa_ai_conexiune_la_internet_pentru_a_primi_stampila_pe_card_));
                }
            }

            try {
                JSONObject jsonObject = new JSONObject(message);

                JSONObject response = jsonObject.optJSONObject("response");
                if (response != null) {


                    // For example, a total of 1 requests that coupon's details with
                    // cmd_card_coupon; that reply comes back into this receiver and opens
                    // ActivityCuponView. A total of 3 opens the coupon list for supplierId, and a
                    // total of 0 only hides the loader. The loader stays up across the chained
                    // request.
                    if (cmd.equalsIgnoreCase("cmd_card_coupons_list")) {
                        if (response.optInt("total") == 1) {
                            JSONArray list = response.getJSONArray("coupons");

                            JSONObject jsonObjectCoupon = list.getJSONObject(0);
                            GetDataService.getUrlContents("cmd_card_coupon",
                                    Constants.WS_COUPON + jsonObjectCoupon.optInt("id") + "&user_coupon=" + jsonObjectCoupon.optInt("user_coupon_id") + "&token="
                                            + SerifulStelar.token, null, getActivity());
                        } else if (response.optInt("total") > 1) {
                            if (hasActivity) {
                                SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                            }
                            Intent myIntent = new Intent(getActivity(), ActivityCardCoupons.class);
                            myIntent.putExtra("supplierId", supplierId);
                            startActivity(myIntent);
                        } else if (hasActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }
                    } else if (cmd.equalsIgnoreCase("cmd_card_coupon")) {
                        if (hasActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }
                        Intent myIntent = new Intent(getActivity(), ActivityCuponView.class);
                        myIntent.putExtra("cupon", response.toString());
                        startActivity(myIntent);
                    } else if (cmd.equalsIgnoreCase("cmd_card_offers_list")) {
                        //shows the offer details page if it's only one offer or the offers list if more than one

                        if (response.optInt("total") == 1) {
                            // The follow-up reply is handled by the cmd_card_offer branch below,
                            // which hides the loader and opens the offer page.
                            JSONArray list = response.getJSONArray("offers");
                            JSONObject jsonObjectOffer = list.getJSONObject(0);
                            int offerId = jsonObjectOffer.getInt("id");

                            GetDataService.getUrlContents("cmd_card_offer",
                                    Constants.WS_OFFER_DETAILS + offerId + "&token=" + SerifulStelar.token, null, getActivity());

                        } else if (response.optInt("total") > 1) {
                            if (hasActivity) {
                                SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                            }
                            Intent myIntent = new Intent(getActivity(), ActivityCardOffers.class);
                            myIntent.putExtra("cardId", userCard.getCardId());

                            startActivity(myIntent);

                        } else if (hasActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }

                    } else if (cmd.equalsIgnoreCase("cmd_card_offer")) {
                        if (hasActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }
                        Intent myIntent = new Intent(getActivity(), ActivityOffer.class);
                        myIntent.putExtra("offerDetails", response.toString());
                        startActivity(myIntent);
                    } else if (cmd.equalsIgnoreCase("cmd_loyalty_program_scan") || cmd.equalsIgnoreCase("cmd_loyalty_points")) {
                        // Stores the new points in the cached card and in the table. For example,
                        // transformCardLimit 10 with 12 points sets usesQRPoints to -1 and
                        // loyaltyInputType to 0, and refreshes the host when it is an
                        // ActivityCardDetailsContainer. A limit of 0 never triggers this change.
                        Card card = SerifulStelar.userCards.get(cardId);
                        if (card != null) {
                            Supplier supplier = SerifulStelar.suppliers.get(supplierId);
                            int points = response.optInt("points");
                            card.setPoints(points);

                            UserCardsTable ucTable = new UserCardsTable(CardTabsFragment.this.getActivity());
                            ucTable.open();
                            ucTable.updatePoints(SerifulStelar.userId, cardId, points);
                            if (supplier != null && supplier.transformCardLimit > 0 && supplier.transformCardLimit <= points) {
                                supplier.usesQRPoints = -1;
                                supplier.loyaltyInputType = 0;
                                if (activity instanceof ActivityCardDetailsContainer) {
                                    ((ActivityCardDetailsContainer) activity).refresh();
                                }
                            }
                            ucTable.close();
                        }

                        // Refreshes the loyalty display on the first child fragment when that
                        // fragment is a BarcodeFragment. This branch does not hide the pd loader.
                        List<Fragment> fragments = getChildFragmentManager().getFragments();
                        Fragment firstFragment = fragments.get(0);
                        if (firstFragment instanceof BarcodeFragment) {
                            ((BarcodeFragment) firstFragment).updateLoyalty();
                        }

                    } else if (cmd.equalsIgnoreCase("cmd_loyalty_program")) {
                        if (hasActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }
                        Intent myIntent = new Intent(getActivity(), ActivityTerms.class);
                        myIntent.putExtra("terms", response.getString("html"));
                        startActivity(myIntent);
                    }
                } else {
                    // With no response object, a positive error code shows the server's message
                    // and any other error shows a fixed text. With no error object either, the
                    // loader is simply hidden.
                    JSONObject error = jsonObject.optJSONObject("error");
                    if (error != null) {
                        if (hasActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }
                        if (error.optInt("code") > 0) {
                            SerifulStelar.showError(getActivity(), error.optString("message"));
                        } else {
                            SerifulStelar.showError(getActivity(), "Eroare necunoscuta");
                        }
                    } else {
                        if (hasActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }
                    }
                }
            } catch (JSONException e) {
                if (hasActivity) {
                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                }
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onPause() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onPause");
        }
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogPositiveClick");
        }

        String tag = dialog.getTag();
        if (tag != null && tag.equals("DeleteCardDialog")) {

            UserCardsTable ucTable = new UserCardsTable(getActivity());

            ucTable.open();

            // cards already on the server are only marked deleted and synced later
            if (serverCardId > 0) {
                ucTable.setDeleted(userCardId);
                Activity activity = getActivity();
                if (activity != null) {
                    SharedPreferences sharedPref = activity.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("shouldSync", true);
                    editor.apply();
                }
                SerifulStelar.userCards.remove(Integer.valueOf(userCardId));

            } else {
                ucTable.delete(userCardId);
                SerifulStelar.userCards.remove(Integer.valueOf(userCardId));
            }


            ucTable.close();

            Intent main_act = new Intent(getActivity(), MainActivity.class);

            main_act.putExtra("edit_id", userCardId);

            main_act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(main_act);

        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogNegativeClick");
        }

    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogNeutralClick");
        }

    }

    /**
     * Filled from the table row in onCreateView and still 0 when no row was found.
     * onDialogPositiveClick picks the delete path by it.
     */
    private int serverCardId;
    private int supplierCardId;
    String supplierStr;
    private String supplierName;
    /**
     * Created by the field initializer, so it already exists when onCreate and onResume register
     * it.
     */
    BroadcastReceiver mMessageReceiver = new CardDataReceiver();

    @Override
    public void onClick(View view) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onClick");
        }

        int id = view.getId();

        Activity activity = getActivity();
        if (id == R.id.rl_b_2) {
            couponsToUse();
        } else if (id == R.id.couponsButton) {
            couponsToUse();
        } else if (id == R.id.rl_b_1) {
            offersNotActivated();
        } else if (id == R.id.offersButton) {
            offersNotActivated();
        } else if (id == R.id.rl_b_3) {
            Intent myIntent = new Intent(getActivity(), ActivityFeedback.class);
            myIntent.putExtra("server_card_id", serverCardId + "");
            if (activity != null) {
                activity.startActivity(myIntent);
            }
        } else if (id == R.id.rl_b_4) {
            Intent myIntent = new Intent(getActivity(), StoreLocatorActivity.class);
            myIntent.putExtra("sid", userCard.getSupplierId());
            startActivity(myIntent);
        }
    }

    /**
     * Reloads userCard from the cache if needed and stops when it is still missing. It stores a
     * loader on the host activity so CardDataReceiver can hide it, then requests the offer list
     * for the card id; the reply arrives as cmd_card_offers_list.
     */
    private void offersNotActivated() {
        if (userCard == null) {
            userCard = SerifulStelar.userCards.get(cardId);
        }

        if (userCard == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof GeneralActionBarActivity) {
            ((GeneralActionBarActivity) activity).pd = SerifulStelar.showLoader(activity);
        }

        GetDataService.getUrlContents("cmd_card_offers_list",
                Constants.WS_OFFERS_LIST + SerifulStelar.token + "&card=" + userCard.getCardId(), null, getActivity());


    }

    private void couponsToUse() {
        // A supplierId of 0 means no supplier is known, so a toast replaces the request and no
        // loader is shown.
        if (supplierId == 0) {
            Toast.makeText(getActivity(), "Coupons not available yet", Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof GeneralActionBarActivity) {
            ((GeneralActionBarActivity) activity).pd = SerifulStelar.showLoader(activity);
        }


        GetDataService.getUrlContents("cmd_card_coupons_list",
                Constants.WS_COUPONS_LIST + SerifulStelar.token + "&suppliers=" + supplierId + "&type=all&filter=-1", null, getActivity());

    }


    /**
     * Only registers mMessageReceiver for five coupon actions; no location work happens here. It
     * does nothing when the fragment has no activity.
     */
    public void startLocationFetching() {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " startLocationFetching");
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("cmd_coupons_list");
            mIntentFilter.addAction("cmd_coupon_activate");
            mIntentFilter.addAction("cmd_coupon_save");
            mIntentFilter.addAction("cmd_coupon_delete");
            mIntentFilter.addAction("cmd_coupon");
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, mIntentFilter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onCreateOptionsMenu");

        }
        super.onCreateOptionsMenu(menu, inflater);
        UserCardsTable ucTable = new UserCardsTable(getActivity());
        ucTable.open();
        userCard.formData = ucTable.getUserData(cardId);
        ucTable.close();

        if (userCard.formData != null) {
            if (userCard.formData.length() > 0) {
                inflater.inflate(R.menu.card_details_menu_pd, menu);
            } else {
                inflater.inflate(R.menu.card_details_menu, menu);
            }
        } else {
            inflater.inflate(R.menu.card_details_menu, menu);
        }

        // Share, terms and wallet need both the supplier and its card. The wallet item is also
        // hidden when the supplier card's send flag is -1, and edit is hidden for instant cards.
        if (supplierObj == null || supplierCard == null) {
            MenuItem menuItem = menu.findItem(R.id.shareCard);
            menuItem.setVisible(false);
            menuItem = menu.findItem(R.id.terms);
            menuItem.setVisible(false);
            menuItem = menu.findItem(R.id.huaweiWallet);
            menuItem.setVisible(false);
        }
        else if (supplierCard != null && supplierCard.getSendToHuaweiWallet() == -1){
            MenuItem menuItem = menu.findItem(R.id.huaweiWallet);
            menuItem.setVisible(false);
        }
        if (userCard.isCardInstant()) {
            MenuItem menuItem = menu.findItem(R.id.editCard);
            menuItem.setVisible(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Constants.debug && Constants.debug_level >= 100) {
            android.util.Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onConfigurationChanged");
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * FragmentStatePagerAdapter over the card pages. Each child except the barcode page gets
     * cardId both in its arguments and directly in its field.
     */
    class cardTabsAdapter extends FragmentStatePagerAdapter {
        private int lastPrimaryPosition = -1;

        cardTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                BarcodeFragmentNEW bfnew = new BarcodeFragmentNEW();
                Bundle args = new Bundle();
                args.putInt("cardId", cardId);
                bfnew.setArguments(args);
                bcFragment = new WeakReference<BarcodeFragmentNEW>(bfnew);
                Activity activity = getActivity();
                if (activity != null) {
                    int requestedOrientation = activity.getRequestedOrientation();
                    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                return bfnew;
            } else if (position == 1) {
                CartBenefitsFragment bcFragment = new CartBenefitsFragment();
                Bundle args = new Bundle();
                args.putInt("cardId", cardId);
                bcFragment.cardId = cardId;
                bcFragment.setArguments(args);
                return bcFragment;
            } else if (position == 2) {
                if (instantOnly) {
                    CardBonuriListFragment bcFragment = new CardBonuriListFragment();
                    Bundle args = new Bundle();
                    args.putInt("cardId", cardId);
                    bcFragment.cardId = cardId;
                    bcFragment.setArguments(args);
                    return bcFragment;
                }

                CardPictureFragmentTabs bcFragment = new CardPictureFragmentTabs();
                Bundle args = new Bundle();
                args.putInt("cardId", cardId);
                bcFragment.cardId = cardId;
                bcFragment.setArguments(args);
                return bcFragment;
            } else if (position == 3) {
                CardBonuriListFragment bcFragment = new CardBonuriListFragment();
                Bundle args = new Bundle();
                args.putInt("cardId", cardId);
                bcFragment.cardId = cardId;
                bcFragment.setArguments(args);
                return bcFragment;
            }

            return null;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position];

        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls setPrimaryItem on every layout pass. The position check makes
            // onPageShown run once each time a new page becomes primary.
            if (lastPrimaryPosition != position) {
                lastPrimaryPosition = position;

                if (object instanceof TestFragment) {
                    ((TestFragment) object).onPageShown();
                }
            }
        }


        @Override
        public int getCount() {
            if (instantOnly)
                return 3;
            return CONTENT.length;
        }

        @Override
        public int getItemPosition(Object object) {

            if (object instanceof CardPictureFragment) {
                return POSITION_NONE;

            } else {
                return super.getItemPosition(object);
            }

        }
    }
}
