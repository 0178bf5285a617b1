/*
 * Displays a single user loyalty card as a barcode image, a text-only code, a points total or a
 * stamp grid, and handles copying, sharing, editing, deleting and scanning for it. onCreate
 * resolves the card id from the arguments against the global maps in SerifulStelar. onCreateView
 * copies the card's row from UserCardsTable into fields and picks the loyalty widgets. onResume
 * turns those fields into the barcode, detecting and saving an encoding still marked "ANY". The
 * scan button passes a camera permission check (request 22) before BarcodeScannerActivity runs
 * (request 9568); the scanned text goes to the loyalty service through Volley, and the reply
 * updates myCard's points and the stamp grid.
 */
package ro.daldalio.virtualcard.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityCardFullScreen;
import ro.daldalio.virtualcard.activities.ActivityChooseBarcode;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.activities.ActivityViewCardForm;
import ro.daldalio.virtualcard.activities.BarcodeScannerActivity;
import ro.daldalio.virtualcard.data.Barcode;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.SuppliersTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.EasyTracker;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.MapBuilder;
import ro.daldalio.virtualcard.utils.WebServiceActivity;

/**
 * Keeps the card's database columns and lookups as instance fields shared by the lifecycle
 * callbacks. onCreate must run before onCreateView, because userCardId, context, activity and
 * imageLoader are set there and read by the view code.
 */
public class BarcodeFragmentNEW extends Fragment implements View.OnClickListener {
    /**
     * Argument key for the local user-card id. It is read in onCreate, and again in onCreateView
     * when myCard is still null, with -1 when absent.
     */
    public static final String ARG_CARD_ID = "cardId";
    /**
     * Tags the ActivityChooseBarcode launch, so onActivityResult can tell its result apart from
     * the scanner's 9568.
     */
    private static final int REQUEST_CODE = 5146;
    /**
     * Copied from the row's has_barcode column: 1 means the card is drawn as a barcode, 0 means
     * only its text is shown through setupCardNoBarcode.
     */
    private int    has_barcode;
    private Context context;
    private String  supplier;
    /**
     * Encoding name from the row. "ANY" marks a format not yet determined, which onCreateView and
     * onResume try to resolve through getBarcodeFormat or the chooser screen.
     */
    private String  formatString;
    /**
     * Raw code. A null column or the literal text "null" is turned into an empty string when
     * loaded.
     */
    private String  barcodeData;
    /**
     * Server-side id of the user card. A value above zero makes deleteCard mark the row deleted
     * and request a sync instead of removing the row.
     */
    private int serverCardId;
    /**
     * Local key used for the UserCardsTable queries, the SerifulStelar.userCards lookup, and the
     * extras passed to the edit, full-screen and delete flows.
     */
    private int userCardId;
    private Barcode barcode;
    private TextView barcodeDataTV;
    private ImageView barcodeHolderIV;
    private View rootView;
    private PopupWindow popupWindow = null;
    /**
     * Catalogue card id from the c_id column. A positive value allows automatic format detection
     * and the analytics event, and it is appended to the share text.
     */
    private int supplierCardId;

    /**
     * supplierCard is the catalogue entry used for the terms screen, and myCard is the in-memory
     * user card holding points and form data; both are looked up by id in onCreate.
     */
    private Card supplierCard = null;
    private Card myCard = null;
    /**
     * Created in onCreate; pause, stop and destroy each release it if it is held.
     */
    private PowerManager.WakeLock wakeLock;
    private Activity activity;
    /**
     * Supplier loyalty settings read by onCreateView: usesQRPoints 2 shows stamps and 1 shows
     * points, loyaltyInputType 1 shows the scan button, and loyalty_limit bounds the stamp grid.
     */
    private Supplier supplier1;
    /**
     * Created on the first scan result and stopped in onDestroy.
     */
    private RequestQueue requestQueue;


    /**
     * Public no-argument constructor the framework needs to re-create the fragment; data arrives
     * through the arguments under ARG_CARD_ID.
     */
    public BarcodeFragmentNEW() {
    }


    /**
     * Builds the view in three stages: loyalty widgets from supplier1, then the card row from
     * UserCardsTable into the fields, then layout-specific styling. The barcode image itself is
     * drawn later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onCreateView");}

        rootView = inflater.inflate(R.layout.fragment_barcode_new, container, false);
        // hide the extra information
        final TextView temDesc = rootView.findViewById(R.id.description);
        temDesc.setVisibility(View.GONE);

        int orientation = this.getResources().getConfiguration().orientation;
        // the portrait layout is always used here
        this.orientation = 1;

        // supplier1 is null when onCreate's lookup failed or found no supplier, and then no
        // loyalty widget is touched.
        if (supplier1!=null) {
            // Once the points reach a positive transformCardLimit (for example limit 10 and 10
            // points), the supplier is switched to usesQRPoints -1 and input type 0. As a result,
            // neither stamps, points nor the scan button are shown below.
            if (myCard != null && supplier1.transformCardLimit > 0 && supplier1.transformCardLimit <= myCard.getPoints()) {
                supplier1.usesQRPoints = -1;
                supplier1.loyaltyInputType = 0;
            }
            // Stamp mode swaps the card container for the loyalty container; the orientation test
            // keeps the grid out of orientation 2.
            if (supplier1.usesQRPoints == 2 && this.orientation == 1) {
                rootView.findViewById(R.id.loyaltyContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.cardContainer).setVisibility(View.GONE);
                this.showStamps();
                this.showBenefits();
            } else if (supplier1.usesQRPoints == 1) {
                this.showPoints();
            }
            // The scan button appears only for suppliers that take loyalty input by scanning; its
            // clicks go to onClick.
            if (supplier1.loyaltyInputType == 1) {
                View scanBtn = rootView.findViewById(R.id.scanBtn);
                scanBtn.setVisibility(View.VISIBLE);
                scanBtn.setOnClickListener(this);
            }
        }



        barcodeHolderIV = rootView.findViewById(R.id.barcodeHolderIV);
        // A long press copies the displayed code with every space removed, which undoes the
        // grouping added by splitCode: "123  456  7  " becomes "1234567".
        final View.OnLongClickListener mMyLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // getActivity is null when the fragment is detached, and then the copy and the
                // toast are skipped; returning true marks the long press as consumed.
                Activity a = getActivity();
                if (a != null) {
                    ClipboardManager clipboard = (ClipboardManager)
                            a.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", barcodeDataTV.getText().toString().replace(" ",""));
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(a.getApplicationContext(), getResources().getString(R.string.codul_cardului_a_fost_copiat_in_clipboard), Toast.LENGTH_LONG).show();

                }
                return true;
            }
        };
        barcodeDataTV = rootView.findViewById(R.id.barcodeDataTV);
        barcodeDataTV.setOnLongClickListener(mMyLongClickListener);

        // Default title for the delete dialog and the share text, used when no row is read.
        supplier=getResources().getString(R.string.empty_string);
        UserCardsTable ucTable = new UserCardsTable(context);
        ucTable.open();
        // userCardId must already have been set by onCreate. A null cursor sends the user to
        // MainActivity with CLEAR_TOP. A cursor with no rows leaves formatString and barcodeData
        // null, so onResume reads the row again.
        Cursor c = ucTable.fetchCard(userCardId);
        rootView.findViewById(R.id.rotateButton).setOnClickListener(this);
        if (c != null) {
            if (c.moveToFirst()) {

                // The text "null" check covers a value stored as a string rather than as SQL NULL.
                barcodeData = c.getString(c.getColumnIndex("barcode"));
                if (barcodeData==null || barcodeData.equalsIgnoreCase("null")){
                    barcodeData="";
                }
                formatString = c.getString(c.getColumnIndex("encoding"));
                supplier=c.getString(c.getColumnIndex("name"));
                has_barcode=c.getInt(c.getColumnIndex("has_barcode"));
                serverCardId = c.getInt(c.getColumnIndex("server_c_id"));
                supplierCardId = c.getInt(c.getColumnIndex("c_id"));
                notes = c.getString(c.getColumnIndex("image_notes"));
                // An undetermined encoding on a barcode card is resolved here. Catalogue-linked
                // cards are detected and saved automatically. Custom cards (supplierCardId 0 or
                // less) open ActivityChooseBarcode, whose choice returns in onActivityResult under
                // REQUEST_CODE.
                if (formatString.equals("ANY") && has_barcode==1){
                    if (supplierCardId>0){
                        // getBarcodeFormat returns "ANY" rather than null when no format renders,
                        // so that value passes the null check and is saved as well.
                        formatString = getBarcodeFormat(barcodeData, context);
                        if (formatString!=null){
                            ucTable.updateEncoding(userCardId, formatString);
                            ucTable.close();
                        }
                    } else {
                        Intent i = new Intent(activity,ActivityChooseBarcode.class);
                        i.putExtra("id",userCardId);
                        i.putExtra("barcode",barcodeData);
                        startActivityForResult(i, REQUEST_CODE);
                    }
                }
                // Records one more view of this card in the user-cards table.
                ucTable.incrementViews(userCardId);

                SuppliersTable sTable = new SuppliersTable(context);
                sTable.open();
                sTable.close();
                // The catalogue card is fetched and its cursor closed; in either branch the same
                // rotate listener as above is attached when the row has a barcode.
                if (supplierCardId>0){
                    CardsTable cTable = new CardsTable(context);
                    cTable.open();
                    Cursor supplierCardCursor = cTable.fetchCard(supplierCardId);
                    if (supplierCardCursor != null && supplierCardCursor.moveToFirst()) {
                        if (c.getInt(c.getColumnIndex("has_barcode"))>0) {
                            rootView.findViewById(R.id.rotateButton).setOnClickListener(this);
                        }
                    }
                    if (supplierCardCursor != null) {
                        supplierCardCursor.close();
                    }
                    cTable.close();
                } else {
                    if (c.getInt(c.getColumnIndex("has_barcode"))>0) {
                        rootView.findViewById(R.id.rotateButton).setOnClickListener(this);
                    }
                }
            }
            // The cursor is closed after all columns are read; the table is closed below whichever
            // branch ran.
            c.close();
        } else {
            //trimite catre main
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // close the table
        ucTable.close();

        // Orientation 2 styling. Each change has its own try block, so a view missing from the
        // inflated layout is reported to Crashlytics without skipping the remaining changes.
        if (this.orientation==2){
            try{

                rootView.findViewById(R.id.feedbackButton).setVisibility(View.GONE);
            }catch (Exception e){
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
            try{
                rootView.findViewById(R.id.rotateButton).setBackgroundResource(R.drawable.close3);
            }catch (Exception e){
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
            try{
                rootView.findViewById(R.id.app_bg).setBackgroundColor(getResources().getColor(android.R.color.white));
            }catch (Exception e){
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }

            setCardBackground();

        } else {
            // If onCreate's lookup produced no card, it is retried with the same argument key. An
            // exception finishes the host activity and returns a null view.
            if (myCard==null) {
                Bundle args = getArguments();
                userCardId = -1;
                if (args != null) {
                    userCardId = args.getInt(ARG_CARD_ID, -1);
                }
                try {
                    myCard = SerifulStelar.userCards.get(userCardId);
                    if (myCard!=null) {
                        supplier1 = SerifulStelar.suppliers.get(myCard.getSupplierId());
                        supplierCard = SerifulStelar.supplierCards.get(myCard.getCardId());
                    }
                }catch (Exception ex){
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("Barcode userCard problem "+userCardId);
                    crashlytics.recordException(ex);
                    // close current activity
                    Activity a = getActivity();
                    if (a!=null) {
                        a.finish();
                    }
                    return null;
                }

            }
            // Cards without a barcode have their container sized to the card ratio by
            // setCardBackground.
            if (myCard!=null && myCard.hasBarcode()<=0){
                setCardBackground();
            }


        }
        // Uses the left and right system window insets as horizontal padding of the barcode image
        // and keeps its own top and bottom padding.
        barcodeHolderIV.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                v.setPadding(insets.getSystemWindowInsetLeft(), v.getPaddingTop(), insets.getSystemWindowInsetRight(), v.getPaddingBottom());
                return insets;
            }
        });

        return rootView;
    }


    /**
     * Writes "<points> <points label>" into the points view; needs myCard to be non-null and the
     * view to be inflated.
     */
    public void showPoints() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" showPoints");}

        StringBuilder points =new StringBuilder();
        points.append(myCard.getPoints()).append(" ").append(getString(R.string.points));
        ((TextView)rootView.findViewById(R.id.points)).setText(points);
    }

    /**
     * Fills a fixed grid of fifteen stamp views, found by the resource names stamp1 to stamp15.
     * Stamps below the card's points get the supplier's loyalty image, the rest get its default
     * image, and those at or past the limit are hidden. Example: limit 10 and 4 points give stamps
     * 1–4 filled, 5–10 empty and 11–15 gone.
     */
    public void showStamps() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" showStamps");}

        // Fifteen is used when no supplier is loaded, the same count of stamp views the loop
        // walks.
        int limit = 15;
        if (supplier1 !=null){
            limit = supplier1.loyalty_limit;
        }
        Resources res = getResources();
        Activity a = getActivity();
        if (a!=null) {
            final String PACKAGE_NAME = a.getPackageName();
            for(int i=0;i<15;i++) {
                // getIdentifier resolves each view id at run time from the host's package name, so
                // every stampN id has to exist in the inflated layout.
                ImageView ith = rootView.findViewById(res.getIdentifier("stamp" + (i + 1), "id", PACKAGE_NAME));
                // set image with code here
                if (i < myCard.getPoints()) {
                    imageLoader.DisplayImage(supplier1.loyaltyImage, ith, false);
                } else {
                    imageLoader.DisplayImage(supplier1.loyaltyImageDefault, ith, false);
                }
                if (i>=limit){
                    ith.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onDestroyView");}

        super.onDestroyView();
    }

    /**
     * -----------bitmap image loader ------------
     */
    ImageLoader imageLoader ;
    /**
     * Value of the row's image_notes column, read in onCreateView.
     */
    String notes;
    /**
     * 1 for the portrait layout, which onCreateView sets. 2 selects the close-button,
     * white-background, 75% card size and name-text behaviour in onCreateView, setCardBackground,
     * onResume and onClick.
     */
    int orientation;
    /**
     * Resolves the card before any view exists. It forces sensor portrait, reads the id, looks up
     * the card, supplier and catalogue card in the global maps, then creates the image loader and
     * the wake lock. On an exception it finishes the host and returns before imageLoader and
     * wakeLock are created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onCreate");}

        super.onCreate(savedInstanceState);

        activity = this.getActivity();
        context = this.getActivity();
        if (activity !=null && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Bundle args = getArguments();
        userCardId = -1;
        if (args != null) {
            userCardId = args.getInt(ARG_CARD_ID, -1);
        }
        try {
            // The user-card map is queried with the local card id; the supplier and catalogue maps
            // are queried with the ids stored on that card.
            myCard = SerifulStelar.userCards.get(userCardId);
            if (myCard!=null) {
                supplier1 = SerifulStelar.suppliers.get(myCard.getSupplierId());
                supplierCard = SerifulStelar.supplierCards.get(myCard.getCardId());
            }
        }catch (Exception ex){
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Barcode userCard problem "+userCardId);
            crashlytics.recordException(ex);
            // close current activity
            if (activity!=null) {
                activity.finish();
            }
            return;
        }
        imageLoader = new ImageLoader(context);

        PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        if (pm!=null) {
            // A full wake lock keeps the screen on at full brightness while it is held; the tag
            // string identifies it in system wake-lock reports.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "virtualcards:CODE_LAND");
        }
        setHasOptionsMenu(false);

    }

    private void setCodeSize() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" setCodeSize");}



     }

    /**
     * Sizes cardContainer to the largest rectangle with a width-to-height ratio of 1.586 that fits
     * the display, taking 75% of the display in orientation 2.
     */
    private void setCardBackground() {
        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" setCardBackground");}

        View codeHolder = rootView.findViewById(R.id.cardContainer);
        // lp is the view's own params object, so its fields are changed in place and apply at the
        // next layout pass.
        ViewGroup.LayoutParams lp = codeHolder.getLayoutParams();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthCode;
        int heightCode;
        widthCode = size.x;
        heightCode = size.y;
        if (orientation==2){
            widthCode = (int)(widthCode*0.75);
            heightCode = (int)(heightCode*0.75);

        }

        double ratio = 1.586;

        // Worked example: portrait 1080×2220 gives 0.49, not above 1.586, so width 1080 and height
        // 1080/1.586 = 680. Orientation 2 on 2220×1080 scales to 1665×810, ratio 2.06, so height
        // 810 and width 1284.
        if (widthCode/(heightCode*1.0)>ratio){
            // use height
            lp.height = heightCode;
            lp.width = (int)(lp.height * ratio);
        } else {
            lp.width = widthCode;
            lp.height = (int)(lp.width / ratio);
        }

        CardsTable cTable = new CardsTable(activity);
        cTable.open();
        cTable.fetchCard(supplierCardId).close();
        cTable.close();

    }

    /**
     * Renders the code from the fields loaded by onCreateView, or reads them again when both
     * format and data are still null. A known format on a barcode card is drawn directly.
     * Otherwise the card falls back to the text-only layout, automatic detection, or an
     * incompatibility message.
     */
    @Override
    public void onResume() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onResume");}

        super.onResume();

        // Both fields null means onCreateView read no row, so the row is read here again, without
        // the "ANY" handling and view counting done there.
        if (formatString==null && barcodeData==null){
            UserCardsTable ucTable = new UserCardsTable(context);
            ucTable.open();
            Cursor c = ucTable.fetchCard(userCardId);
            if (c != null) {
                if (c.moveToFirst()) {

                    barcodeData = c.getString(c.getColumnIndex("barcode"));
                    if (barcodeData==null || barcodeData.equalsIgnoreCase("null")){
                        barcodeData="";
                    }
                    formatString = c.getString(c.getColumnIndex("encoding"));
                    supplier=c.getString(c.getColumnIndex("name"));
                    has_barcode=c.getInt(c.getColumnIndex("has_barcode"));
                    serverCardId = c.getInt(c.getColumnIndex("server_c_id"));
                    supplierCardId = c.getInt(c.getColumnIndex("c_id"));
                }
                c.close();
            } else {
                //trimite catre main
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        // A stored "ANY" is not passed to Barcode here; such cards reach the detection branch
        // below. A format set by the chooser result is used at this point.
        if (formatString!=null && !formatString.equals("ANY") && has_barcode==1) {
            barcode = new Barcode(context,barcodeData,formatString);
        }

        // A null image counts as a failed render and sends the card to the fallbacks below.
        if (barcode!=null && barcode.getbarcodeImage() != null){
            barcodeHolderIV.setImageBitmap(barcode.getbarcodeImage());
            barcodeDataTV.setText(splitCode(barcode.getBarcodeData(), 3));
            setCodeSize();
            Activity a = getActivity();
            if (a != null) {
                WindowManager.LayoutParams layout = a.getWindow().getAttributes();
                // Screen brightness 1F sets the window to full brightness while a rendered code is
                // shown, which makes it easier to scan.
                layout.screenBrightness = 1F;
                a.getWindow().setAttributes(layout);
            }
        } else {
            // has_barcode 0: the image is hidden and the raw code is shown in the enlarged text
            // box.
            if (has_barcode==0) {
                barcodeHolderIV.setVisibility(View.GONE);
                setupCardNoBarcode();
                barcodeDataTV.setText(barcodeData);
                setCodeSize();
            } else if (barcodeData!=null && barcodeData.length()!=0) {
                    formatString = getBarcodeFormat(barcodeData, context);
                    barcode = new Barcode(context, barcodeData, formatString);
                    if (barcode.getbarcodeImage()!=null) {
                        barcodeHolderIV.setImageBitmap(barcode.getbarcodeImage());
                        barcodeDataTV.setText(splitCode(barcode.getBarcodeData(), 3));
                        setCodeSize();
                        // do an update here
                        UserCardsTable ucTable = new UserCardsTable(activity);
                        ucTable.open();
                        ucTable.updateEncoding(userCardId,formatString);
                        ucTable.close();
                    } else {
                        barcodeDataTV.setText(getResources().getString(R.string.incompatibility));
                    }
            } else {
                // A barcode card with empty data shows no text.
                barcodeDataTV.setText("");
            }
        }


        // In orientation 2 the text under the code is replaced by the global name.
        if (orientation==2){
            barcodeDataTV.setText(SerifulStelar.name);
            setCodeSize();
        }

    }

    /**
     * setup the layout for cards that does not have barcodes
     */
    private void setupCardNoBarcode() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" setupCardNoBarcode");}
        rootView.findViewById(R.id.rotateButton).setVisibility(View.GONE);

        // The cast requires the text view's parent to be a LinearLayout. Heights and margins are
        // converted from dp with the host activity's display density.
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)(barcodeDataTV.getLayoutParams());
        lp.height=(int)convertDpToPixel(145, getActivity());
        lp.leftMargin = (int)convertDpToPixel(15, getActivity());
        lp.rightMargin = (int)convertDpToPixel(15, getActivity());
        barcodeDataTV.setLayoutParams(lp);
        barcodeDataTV.setBackgroundResource(R.drawable.gray_corners);
        barcodeDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
        barcodeDataTV.setSingleLine(false);

    }


    /**
     * converts dp to pixels
     */
    public static float convertDpToPixel(float dp, Context context){

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,context.getClass().getSimpleName()+" convertDpToPixel");}

        // Scales by densityDpi/160, Android's baseline density. The float cast keeps fractions:
        // 145dp is 435px at 480dpi and 217.5px at 240dpi, where integer division would give a
        // factor of 1 instead of 1.5.
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / 160);
    }


    @Override
    public void onStart() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onStart");}

        super.onStart();
        // analytics: track the card view
        if (supplierCardId>0) {
            // The event is sent only for catalogue-linked cards, with the catalogue id as the
            // value and the user id in the label.
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("cards", "view_card", "view_card "+SerifulStelar.userId, (long) supplierCardId).build());
        }
    }


    @Override
    public void onPause() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onPause");}

        super.onPause();
        // The same release appears in pause, stop and destroy; isHeld guards each one, because
        // releasing a lock that is not held throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    @Override
    public void onStop() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onStop");}

        super.onStop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    @Override
    public void onDestroy() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onDestroy");}

        super.onDestroy();
        // Stops the queue's dispatcher threads and clears the field once the fragment is
        // destroyed.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * splits the code in groups of the given size, separated by two spaces
     */
    private String splitCode(String codEan, int grup) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" splitCode");}

        // Text that already contains a space is returned unchanged, so grouping twice does not add
        // more spaces.
        if (codEan.contains(" ")) {
            return codEan;
        }
        // The loop runs nr_grups+1 times, and each group is followed by two spaces. "1234567" with
        // 3 gives "123  456  7  ". A length that divides evenly adds an empty last group: "123456"
        // gives "123  456    ", and "" gives two spaces.
        int nr_grups = codEan.length() / grup;
        StringBuilder grupat = new StringBuilder();
        for (int i = 0; i <= nr_grups; i++) {
            int start = i * (grup);
            int stop = (i * (grup)) + (grup);
            // Clamping stop keeps the last substring within the string.
            if (stop >= codEan.length()) {
                stop = codEan.length();
            }
            grupat.append(codEan.substring(start, stop)).append("  ");
        }
        return grupat.toString();
    }


    /**
     * Tries each value of ActivityChooseBarcode.Formats in declaration order and returns the first
     * whose Barcode renders an image, so that order decides between formats the data fits equally.
     * Five formats get cheap checks before rendering. "ANY" is returned for empty data or when
     * none renders. barcodeData must not be null.
     */
    public static String getBarcodeFormat(String barcodeData, Context context) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,"BarcodeFragmentNEW getBarcodeFormat");}

        if (barcodeData.length()>0) {
            for (ActivityChooseBarcode.Formats format : ActivityChooseBarcode.Formats.values()) {
                String barcodeFormat=format.toString();

                switch (format) {
                    case CODABAR:
                        // Codabar is tried only when the first character is one of the allowed
                        // start characters and the last is one of the allowed stop characters.
                        if (Arrays.asList(ActivityChooseBarcode.CODABAR_START_CHARS).contains(barcodeData.charAt(0))) {
                            if (Arrays.asList(ActivityChooseBarcode.CODABAR_STOP_CHARS).contains(barcodeData.charAt(barcodeData.length() - 1))) {
                                Barcode barcode = new Barcode(context,barcodeData,barcodeFormat);
                                if (barcode.getbarcodeImage() != null) {
                                    return format.toString();
                                }
                            }
                        }
                        break;
                    case UPC_A:
                        // UPC-A is tried for 11 or 12 characters, the lengths without and with the
                        // check digit.
                        if (barcodeData.length() == 11 || barcodeData.length() == 12) {
                            Barcode barcode = new Barcode(context,barcodeData,barcodeFormat);
                            if (barcode.getbarcodeImage() != null) {
                                return format.toString();
                            }
                        }
                        break;
                    case EAN_8:
                        if (barcodeData.length() == 8) {
                            // EAN-8 and EAN-13 also need a matching standard UPC/EAN check digit,
                            // so a 13-digit code with a wrong last digit skips EAN_13.
                            if (AppDelegate.checkStandardUPCEANChecksum(barcodeData)) {
                                Barcode barcode = new Barcode(context,barcodeData,barcodeFormat);
                                if (barcode.getbarcodeImage() != null) {
                                    return format.toString();
                                }
                            }
                        }
                        break;
                    case EAN_13:
                        if (barcodeData.length() == 13) {
                            if (AppDelegate.checkStandardUPCEANChecksum(barcodeData)) {
                                Barcode barcode = new Barcode(context,barcodeData,barcodeFormat);
                                if (barcode.getbarcodeImage() != null) {
                                    return format.toString();
                                }
                            }
                        }
                        break;

                    case ITF:
                        // ITF encodes digits in pairs, so only even lengths are tried.
                        if (barcodeData.length()%2==0) {
                            Barcode barcode = new Barcode(context,barcodeData,barcodeFormat);
                            if (barcode.getbarcodeImage() != null) {
                                return format.toString();
                            }
                        }
                        break;
                    default: {
                        Barcode barcode = new Barcode(context,barcodeData,barcodeFormat);
                        if (barcode.getbarcodeImage() != null) {
                            // For formats without a pre-check, the returned name comes from
                            // barcode.getFormatString() instead of from the enum value.
                            return barcode.getFormatString();
                        }
                        break;
                    }
                }
            }
        }
        return "ANY";
    }


    /**
     * Receives two results. REQUEST_CODE comes from the chooser; its formatString is drawn by
     * onResume, which runs after this callback. 9568 comes from the scanner, whose text is sent to
     * the loyalty service. A cancelled chooser leaves formatString unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onActivityResult");}

        // Check which request we're responding to
        if (requestCode == REQUEST_CODE ) {
            if (resultCode == Activity.RESULT_OK) {

                Bundle extras = data.getExtras();
                // A result without extras leaves formatString null, which makes onResume fall back
                // to automatic detection for a barcode card with data.
                formatString = null;
                if (extras != null) {
                    formatString =  extras.getString("formatString");
                }
            }
        } else if (requestCode == 9568) {
            final FragmentActivity activity = this.getActivity();
            if (resultCode == Activity.RESULT_OK) {

                String result = data.getStringExtra("scan_result");

                // The URL carries the token, the card's server id and the scanned text. The text
                // goes through Uri.encode, so characters such as & or = in the QR content cannot
                // split the query.
                String url = Constants.WS_LOYALTY_PROGRAM_SCAN+SerifulStelar.token+"&id="+myCard.getServerCardId()+"&qr="+Uri.encode(result);

                // The loader is stored in the host's pd field so that both callbacks can hide it;
                // only GeneralActionBarActivity hosts show one.
                if (activity instanceof GeneralActionBarActivity) {
                    ((GeneralActionBarActivity) activity).pd = SerifulStelar.showLoader(this.getActivity());
                }
                // Built once per fragment and reused for later scans.
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
                RequestQueue queue = requestQueue;
                // prepare the Request
                StringRequest req = new StringRequest(Request.Method.GET,url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {
                                if (activity instanceof GeneralActionBarActivity) {
                                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                                }
                                try {
                                    // A successful reply is read as {"response":{"points":N}}. N
                                    // replaces myCard's points, the points text and the stamp
                                    // grid. Parse errors or missing keys are sent to Crashlytics.
                                    JSONObject json = new JSONObject(response);
                                    // A refused code comes back as {"error":{"message"}}, shown to the user.
                                    if (json.has("error")) {
                                        SerifulStelar.showError(activity, json.getJSONObject("error").optString("message"));
                                        return;
                                    }
                                    int points = json.getJSONObject("response").getInt("points");
                                    myCard.setPoints(points);
                                    StringBuilder p =new StringBuilder();
                                    p.append(points).append(" ").append(getString(R.string.points));
                                    ((TextView)rootView.findViewById(R.id.points)).setText(p);
                                    showStamps();
                                } catch (Exception ex) {
                                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                    crashlytics.recordException(ex);
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (activity instanceof GeneralActionBarActivity) {
                                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                                }
                                if (activity != null) {
                                    // Any network or HTTP failure is reported to the user as a
                                    // missing internet connection for receiving the stamp.
                                    SerifulStelar.showError(activity, activity.getString(R.string.este_necesar_sa_ai_conexiune_la_internet_pentru_a_primi_stampila_pe_card_));
                                }
                            }
                        }
                );

                // Volley runs the request off the main thread and delivers both callbacks on the
                // main thread.
                queue.add(req);

            }
        }


    }


    /**
     * Closes the popup if one is set, then opens ActivityScanCard with this card's id as edit_id.
     */
    public void editCard() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" editCard");}

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        Intent intent = new Intent(activity, ActivityScanCard.class);
        intent.putExtra("edit_id",userCardId);
        startActivity(intent);

    }


    /**
     * Asks for confirmation in a dialog titled with the supplier name. Synced cards (serverCardId
     * > 0) are marked deleted, shouldSync is saved in "prefsFile" and the card is removed from the
     * in-memory map. Local-only cards are deleted from the table. In both cases MainActivity is
     * brought forward with CLEAR_TOP and the id as edit_id.
     */
    public void deleteCard() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" deleteCard");}

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        AlertDialog producerDialog = new AlertDialog.Builder(activity).setTitle(supplier).setMessage(getResources().getString(R.string.confirmDelete))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        UserCardsTable ucTable = new UserCardsTable(context);
                        ucTable.open();
                        if (serverCardId>0) {
                            ucTable.setDeleted(userCardId);

                            SharedPreferences settings = activity.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("shouldSync", true);
                            editor.apply();
                            SerifulStelar.userCards.remove(Integer.valueOf(userCardId));
                        } else {
                            ucTable.delete(userCardId);
                        }
                        ucTable.close();

                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.putExtra("edit_id", userCardId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
        producerDialog.show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onOptionsItemSelected");}

        boolean result;
        // Cards with form data open their form viewer. Other cards show the terms of the catalogue
        // card, loaded from CardsTable through supplierCard, which must be non-null here.
        if (item.getItemId()==R.id.terms) {
            String terms = "";
            if (myCard.formData!=null && myCard.formData.length()>0){
                Intent i = new Intent(getActivity(),ActivityViewCardForm.class);
                i.putExtra("id",myCard.getCardId());
                i.putExtra("uid",myCard.getId());
                i.putExtra("formdata",myCard.formData);
                startActivity(i);
            } else {
                CardsTable cTable = new CardsTable(getActivity());
                Card myCard1 = cTable.fetchCardObject(supplierCard.getCardId());
                cTable.close();
                terms = myCard1.getTerms();
                Intent i = new Intent(getActivity(), ActivityTerms.class);
                i.putExtra("terms", terms);
                startActivity(i);
            }
            return true;
        } else if (item.getItemId()==R.id.editCard) {
            editCard();
            result = true;
        } else if (item.getItemId()==R.id.deleteCard) {
            deleteCard();
            // The list-refresh flag is set as soon as the dialog opens, before the user confirms
            // or cancels.
            SerifulStelar.updateMyCardsList = true;
            result = true;
        } else if (item.getItemId()==R.id.shareCard) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The share text is the formatted resource string with the supplier name, followed
            // directly by supplierCardId.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomand_cardul_pentru_cele_mai_bune_oferte,supplier)+supplierCardId);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_prin)));

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void showBenefits() {
        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" showBenefits");}

    }

    /**
     * Single click handler for the views that register this fragment as listener; onCreateView
     * registers the rotate and scan buttons. Branches for edit, delete, feedback, share and code
     * ids are handled here too.
     */
    @Override
    public void onClick(View view) {
        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onClick");}

        Activity a = getActivity();
        if (view.getId() == R.id.editCard) {
            editCard();
        } else if (view.getId() == R.id.deleteCard){
            deleteCard();
            SerifulStelar.updateMyCardsList = true;
        } else if (view.getId() == R.id.feedbackButton){
            Intent feedBack = new Intent(activity, ActivityFeedback.class);
            feedBack.putExtra("server_card_id",""+serverCardId);
            startActivity(feedBack);
            if (a != null) {
                EasyTracker.getInstance(a).send(MapBuilder.createEvent("card", "feedback", "feedback", 1L).build());
            }
        } else if (view.getId() == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomand_cardul_pentru_cele_mai_bune_oferte,supplier)+supplierCardId);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share prin ..."));
        } else if (view.getId() == R.id.codeBtn) {

            if (a != null) {
                Intent intent = new Intent(a, ActivityCardFullScreen.class);
                intent.putExtra("cardId", userCardId);
                intent.putExtra("barcode",true);
                startActivity(intent);
            }
        } else if (view.getId() == R.id.rotateButton) {
            if (a != null) {
                // In orientation 2 the rotate button shows the close3 background and finishes the
                // host. Otherwise it opens the full-screen view with the "barcode" extra set to
                // false, while codeBtn passes true.
                if (orientation==2) {
                    a.finish();

                } else {
                    Intent intent = new Intent(a, ActivityCardFullScreen.class);
                    intent.putExtra("cardId", userCardId);
                    intent.putExtra("barcode", false);
                    startActivity(intent);
                }

            }

        } else if (a != null && view.getId() == R.id.scanBtn) {
                // A card with server id 0, shown inside a host whose class name contains
                // ActivityCardDetailsContainer, is synced first by SyncSyncronizer, which opens
                // the scanner itself if the card now has a server id. Otherwise the camera
                // permission is checked and the scanner opens now, or from the permission
                // callback.
                if (myCard.getServerCardId() == 0 && a.getClass().getName().contains("ActivityCardDetailsContainer")) {
                    new SyncSyncronizer(this).execute("");
                } else {
                    if (checkPermissions()) {
                        Intent intent = new Intent(a, BarcodeScannerActivity.class);
                        intent.putExtra("vc_language_key", SerifulStelar.lang);
                        startActivityForResult(intent, 9568);
                    }
                }
        }
    }

    /**
     * Refreshes the user cards in the background, then retries the scan for the same card. Each
     * callback gets the fragment from the weak reference again and does nothing when it is gone.
     */
    private static class SyncSyncronizer extends AsyncTask<String, Void, String> {

        private WeakReference<BarcodeFragmentNEW> activityReference;
        ProgressDialog progressDialog;
        // only retain a weak reference to the fragment
        SyncSyncronizer(BarcodeFragmentNEW context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            BarcodeFragmentNEW activity = activityReference.get();
            if ( activity != null) {
                progressDialog = SerifulStelar.showLoader(activity.getActivity());
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // updateUserCards, called only when the host is a WebServiceActivity, and
            // populateGlobalData both run on the AsyncTask worker thread.
            BarcodeFragmentNEW activity = activityReference.get();
            if (activity != null) {
                FragmentActivity fa = activity.getActivity();
                if (fa instanceof WebServiceActivity) {
                    ((WebServiceActivity) fa).updateUserCards();
                }

                SerifulStelar.populateGlobalData(fa);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The loader is hidden first, even if the fragment is gone.
            SerifulStelar.hideLoader(progressDialog);
            BarcodeFragmentNEW activity = activityReference.get();

            if ( activity != null) {
                try {
                    // myCard is read again from the refreshed map. A server id still at zero means
                    // the sync did not reach the server, so the internet error is shown instead of
                    // the scanner.
                    activity.myCard = SerifulStelar.userCards.get(activity.userCardId);
                    if (activity.myCard != null) {
                        if (activity.myCard.getServerCardId()==0) {
                            SerifulStelar.showError(activity.getActivity(), activity.getResources().getString(R.string.este_necesar_sa_ai_conexiune_la_internet_pentru_a_primi_stampila_pe_card_));
                        } else {
                            Intent intent = new Intent(activity.getActivity(), BarcodeScannerActivity.class);
                            intent.putExtra("vc_language_key", SerifulStelar.lang);
                            activity.startActivityForResult(intent, 9568);
                        }
                    }
                }catch (Exception ex){
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(ex);
                }
            }
        }
    }

    /**
     * Handles request 22 from checkPermissions. If granted, the scanner opens under 9568. If
     * denied, an ActionDialogFragment with Settings and Close buttons explains that the camera is
     * needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onRequestPermissionsResult");}

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentActivity a = this.getActivity();
        if (requestCode==22){
            if (grantResults.length > 0  &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this.getActivity(),BarcodeScannerActivity.class);
                intent.putExtra("vc_language_key", SerifulStelar.lang);
                startActivityForResult(intent, 9568);
            } else {

                // shouldShowRequestPermissionRationale returns false after the user has chosen not
                // to be asked again, so that case gets the message about the option being turned
                // off. The other branch, also taken when the activity is null, states that the
                // camera permission is needed.
                if (a != null && !ActivityCompat.shouldShowRequestPermissionRationale(a, android.Manifest.permission.CAMERA)) {
                    ActionDialogFragment providerPickerDialog = new ActionDialogFragment();
                    Bundle arg = new Bundle();
                    arg.putString("message",
                            getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_)+ " "+ android.Manifest.permission.CAMERA+System.getProperty("line.separator")+
                                    getResources().getString(R.string.permisiune_necesara_pentru_scanarea_codului));
                    arg.putString("buttonPositiveText", getResources().getString(R.string.setari));
                    arg.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                    arg.putBoolean("cancelable", true);
                    arg.putBoolean("buttonWithBorder", false);
                    providerPickerDialog.setArguments(arg);
                    providerPickerDialog.show(getChildFragmentManager(), "RequestPermissionRationaleDialog");

                } else {
                    ActionDialogFragment providerPickerDialog = new ActionDialogFragment();
                    Bundle arg = new Bundle();
                    arg.putString("message", getResources().getString(R.string.permisiune_necesara_pentru_scanarea_codului)+ ": "+ android.Manifest.permission.CAMERA);
                    arg.putString("buttonPositiveText", getResources().getString(R.string.setari));
                    arg.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                    arg.putBoolean("cancelable", true);
                    arg.putBoolean("buttonWithBorder", false);
                    providerPickerDialog.setArguments(arg);
                    providerPickerDialog.show(getChildFragmentManager(), "RequestPermissionDialog");
                }
            }
        }
    }

    /**
     * Returns true when camera permission is granted or there is no host activity. Otherwise it
     * requests the permission under code 22 and returns false, which leaves the scanner launch to
     * onRequestPermissionsResult.
     */
    private boolean checkPermissions() {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" checkPermissions");}

        boolean hasInternetStatePermission = true;
        FragmentActivity a = this.getActivity();
        if (a != null && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 22);
            hasInternetStatePermission = false;
        }
        return hasInternetStatePermission;
    }

    /**
     * When the hosting adapter marks this page as visible, sensor portrait is requested again, as
     * in onCreate.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" setUserVisibleHint");}

        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            Activity a = getActivity();
            if (a!=null && a.getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (Constants.debug && Constants.debug_level>=100){Log.d(Constants.debug_tag,getClass().getSimpleName()+" onConfigurationChanged");}

        super.onConfigurationChanged(newConfig);
    }
}
