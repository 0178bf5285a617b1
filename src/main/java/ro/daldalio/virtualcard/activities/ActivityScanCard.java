/*
 * Runs the screen where the user adds a new loyalty card or edits a saved one, then stores it in
 * UserCardsTable. onCreate builds the `card` field from one of three sources: the user-cards row
 * named by the "edit_id" extra, the catalogue card named by "id", or a blank custom card. It then
 * shapes the form from the card's supplier, barcode and manual-input flags. Saving runs through
 * onClick, which validates the input and settles `formatName`. It may first send the user to
 * ActivityChooseBarcode; onActivityResult then re-enters onClick with the chosen format. Scanning
 * checks the camera permission, launches a scanner, and feeds its result back into `barcodeET` and
 * `formatName`. For supplier cards the scan result also starts the save.
 */
package ro.daldalio.virtualcard.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Barcode;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.SuppliersTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.fragments.ActionDialogFragment;
import ro.daldalio.virtualcard.fragments.LMemoryCache;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.Sync;
import ro.daldalio.virtualcard.utils.TTFaces;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.VolleySingleton;

public class ActivityScanCard extends GeneralActionBarActivity implements View.OnClickListener, ActionDialogFragment.ActionDialogListner {

    /**
     * Request codes matched in onActivityResult. The two ZBAR codes share one branch,
     * CHOOSE_BARCODE returns a chosen format, and any other code is handed to IntentIntegrator.
     */
    public static final int ZBAR_SCANNER_REQUEST = 2130;
    public static final int ZBAR_QR_SCANNER_REQUEST = 2131;
    public static final int CHOOSE_BARCODE = 1232;
    /**
     * startScanActivity compares `scannerType` only against SCANNER_TYPE_ZBAR. With the default of
     * 1 the BarcodeScannerActivity is launched; any other value opens ActivityChooseBarcode
     * instead.
     */
    private static final int SCANNER_TYPE_ZBAR = 1;
    private static final int SCANNER_TYPE_ZXING = 2;

    private TextView supplierTV;
    private EditText barcodeET;
    private TextView saveButton;
    /**
     * The card being added or edited. onCreate builds it, and the header, save validation and
     * post-save navigation all read it.
     */
    private Card card;
    /**
     * Catalogue card id from the "id" extra, -1 when absent. A value above 0 with no edit_id
     * selects the insert branch that enforces the terms checkbox.
     */
    private int id_2;
    /**
     * User-card row id from the "edit_id" extra, -1 when absent. When above 0 it switches onCreate
     * to loading that row, makes save update instead of insert, and sends the user to
     * LoginActivity afterwards.
     */
    private int edit_id;
    private CheckBox withoutBarcode;
    private CheckedTextView checkTOS;
    /**
     * Barcode format handed to Barcode and stored with the card. It comes from the stored
     * encoding, a scan, the chooser or the catalogue encoding; null, empty or "ANY" means still
     * unresolved, which makes save ask the chooser.
     */
    private String formatName = "";
    private TextView title1;
    ImageView img;
    View parent;
    LMemoryCache mcache;
    private TextView orTV;
    private PopupWindow popupWindow = null;
    private PopupWindow loginPopup = null;
    boolean scanned = false;
    boolean formatNameTranslated = false;
    RequestQueue requestQueue;
    /**
     * Row id of the card just saved: edit_id after an update, or the insert's return value.
     * gotoPicture and gotoCardDetail reload the card by it.
     */
    int userCardId;

    private View scanButton;
    private int scannerType = 1;

    /**
     * Builds the coloured header. An empty icon id goes straight to a text-only header; otherwise
     * the image is looked up in a fresh LMemoryCache and downloaded through Volley on a miss.
     */
    private void initheader(String iconId){
        mcache = new LMemoryCache();
        img = (ImageView) findViewById(R.id.img);
        parent = (View) findViewById(R.id.header);
        title1 = (TextView)findViewById(R.id.title1);

        // No icon id means no image to fetch, so the header shows the supplier name over the card
        // colour.
        if (iconId.length() == 0){
            setTitleColorLocal(null,parent,card,title1,img);
            return;
        }

        final String url = SerifulStelar.getPictureBasedOnOldUrlOrName("http://thumbs.example/"+iconId+"/500/500/1/80",card.getSupplierName());

        Bitmap bitmap = mcache.getBitmapFromMemCache(url);
        // On a miss an ImageRequest is queued. Max width and height of 0 keep the decoded size,
        // and the listeners run later, after onCreate has already returned.
        if (bitmap == null){
            ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    mcache.addBitmapToMemoryCache(url, response);
                    // Images whose width plus height is under 200 are shown as a text header
                    // instead, coloured from the image. For example, 90x90 sums to 180 and falls
                    // back to text.
                    if (response.getWidth()+response.getHeight()<200){
                        setTitleColorLocal(response,parent,card,title1,img);
                    } else {

                        int color = Color.WHITE;
                        if (response != null){
                            img.setImageBitmap(response);
                            // The background takes the pixel at (1,1), just inside the top-left
                            // corner, so the header colour matches the image's edge.
                            color = response.getPixel(1,1);
                        }

                        parent.setBackgroundColor(color);
                    }
                }
            }, 0, 0, null, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    // Any download failure falls back to the text header with the card's own
                    // colour.
                    setTitleColorLocal(null,parent,card,title1,img);
                }
            });
            getRQueue().add(request);
        } else { //in cache
            // A cached bitmap uses a limit of 450 on width plus height: a 200x200 image sums to
            // 400 and gets the text header, while 300x300 (600) is shown.
            if (bitmap.getWidth()+bitmap.getHeight()<450){
                setTitleColorLocal(bitmap,parent,card,title1,img);
            } else {

                int color = Color.WHITE;
                if (bitmap != null){
                    img.setImageBitmap(bitmap);
                    color = bitmap.getPixel(1,1);
                }

                parent.setBackgroundColor(color);
            }
        }
    }

    /**
     * Renders the text-only header. With no bitmap, the background comes from
     * card.getColorNonPersistant; with one, from its pixel (1,1). In both cases the title turns
     * white when card.colorBK is judged dark, and stays black otherwise.
     */
    private void setTitleColorLocal(Bitmap response,View parent,Card card,TextView title1,ImageView img){
        int textColor = Color.BLACK;
        if (response == null){
            parent.setBackgroundColor(card.getColorNonPersistant(this));//default color if no icon available
            if (Utils.isColorDark(card.colorBK)) {
                textColor = Color.WHITE;
            }
            title1.setTextColor(textColor);
            
        } else {
            // Stores the sampled colour in card.colorBK, so the darkness test and any later use of
            // the card colour match the header.
            card.colorBK = response.getPixel(1,1);
            if (Utils.isColorDark(card.colorBK)) {
                textColor = Color.WHITE;
            }
            parent.setBackgroundColor(card.colorBK);
            title1.setTextColor(textColor);
        }
        
        title1.setVisibility(View.VISIBLE);
        // Upper-cases the supplier name and doubles every space, e.g. "my shop" becomes "MY
        // SHOP".
        title1.setText(card.getSupplierName().toUpperCase().replace(" ", "  "));
        title1.setTypeface(TTFaces.getRegular(this));
        // Clears the image view so only the title shows in the header.
        img.setImageBitmap(null);
    }

    /**
     * The app's one Volley queue, reused for every image request of this screen, on every opening.
     */
    public RequestQueue getRQueue() {
        // Fetched on first use and kept in the field for later calls.
        if (requestQueue == null) {
            requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        }
        return requestQueue;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_scan_card);

        /* ActionBar Starts here */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The supplier field is an EditText, so the user can type a name for a custom card. For
        // supplier cards it is swapped for a read-only copy further down.
        this.supplierTV = (EditText) findViewById(R.id.supplierTV);
        this.barcodeET = (EditText) findViewById(R.id.barcodeET);
        this.scanButton =  findViewById(R.id.scanButton);
        this.saveButton = (TextView) findViewById(R.id.saveButton);
        this.withoutBarcode = (CheckBox) findViewById(R.id.withoutBarcode);
        this.checkTOS = (CheckedTextView) findViewById(R.id.checkTOS);
        this.orTV = (TextView)findViewById(R.id.orTV);
        // Tapping the form background goes through onClick, which hides the keyboard and, for
        // supplier cards, tries to save.
        findViewById(R.id.formContainer).setOnClickListener(this);

        // Checking "without barcode" hides the scan button and the "or" label and swaps the hint
        // to the card-code text. Unchecking restores both and the barcode hint.
        this.withoutBarcode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    scanButton.setVisibility(View.GONE);
                    orTV.setVisibility(View.GONE);
                    barcodeET.setHint(getString(R.string.cardCode));
                } else {
                    scanButton.setVisibility(View.VISIBLE);
                    orTV.setVisibility(View.VISIBLE);
                    barcodeET.setHint(getString(R.string.barcodeET));
                }
            }
        });

        this.scanButton.setOnClickListener(this);

        this.saveButton.setOnClickListener(this);

        // Both extras default to -1. A positive edit_id takes precedence over id below.
        id_2 = getIntent().getIntExtra("id", -1);
        edit_id = getIntent().getIntExtra("edit_id", -1);
        int cardIdInt = id_2;
        if (edit_id > 0) {
            UserCardsTable userCardsTable = new UserCardsTable(this);
            userCardsTable.open();
            Cursor cursor = userCardsTable.fetchCard(edit_id);
            if (cursor != null && cursor.moveToFirst()) {
                // Status values 1 and 2 are kept and any other value becomes 10 before the Card is
                // built.
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                if (status != 1 && status != 2) {
                    status = 10;
                }
                card = new Card(cursor.getInt(cursor.getColumnIndex("id")),
                                cursor.getInt(cursor.getColumnIndex("c_id")),
                                cursor.getInt(cursor.getColumnIndex("supplier")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                "",
                                cursor.getString(cursor.getColumnIndex("encoding")),
                                status,
                                cursor.getInt(cursor.getColumnIndex("has_barcode")));
                card.colorBK = cursor.getInt(cursor.getColumnIndex("color")) ;
                card.setCardInstant(cursor.getInt(cursor.getColumnIndex("instant")));
                card.setTermsAccepted(cursor.getInt(cursor.getColumnIndex("terms_accepted")));

                // Cards stored without a barcode start with the box checked and the scan button
                // and "or" label hidden. For supplier cards the checkbox is hidden too, so the
                // choice cannot be changed.
                this.withoutBarcode.setChecked(cursor.getInt(cursor.getColumnIndex("has_barcode")) == 0);
                if (cursor.getInt(cursor.getColumnIndex("has_barcode")) == 0) {
                    this.scanButton.setVisibility(View.INVISIBLE);
                    if(cursor.getInt(cursor.getColumnIndex("supplier"))> 0) {
                        withoutBarcode.setVisibility(View.INVISIBLE);
                    }
                    orTV.setVisibility(View.INVISIBLE);
                }
                // Starting from the stored encoding lets a card with a known format skip the
                // chooser at save.
                this.formatName = cursor.getString(cursor.getColumnIndex("encoding"));
                card.setServerCardId(cursor.getInt(cursor.getColumnIndex("server_c_id")));
                this.barcodeET.setText(cursor.getString(cursor.getColumnIndex("barcode")));
                cursor.close();
            }
            userCardsTable.close();
            // getCardId is the row's c_id, the catalogue id. Its catalogue row supplies the
            // description, terms rules, manual-input flag and accepted code sizes that save
            // validation reads.
            if (card.getCardId() > 0) {
                CardsTable cardsTable = new CardsTable(this);
                cardsTable.open();
                Cursor curs = cardsTable.fetchCard(card.getCardId());
                if (curs!= null && curs.moveToFirst()){
                    card.setCardDescription(curs.getString(curs.getColumnIndex("c_description")));
                    card.setTermsAcceptanceRequired(curs.getInt(curs.getColumnIndex("terms_acceptance_required")));
                    card.setTermsAcceptanceDeadline(curs.getString(curs.getColumnIndex("terms_acceptance_deadline")));
                    card.setManualInputAllowed(curs.getInt(curs.getColumnIndex("manual_input_allowed")));
                    card.setAcceptedCodeSizes(curs.getString(curs.getColumnIndex("accepted_code_sizes")));
                }
                curs.close();
                cardsTable.close();
            }
        } else {
            if (cardIdInt > 0) {
                CardsTable cardsTable = new CardsTable(this);
                cardsTable.open();
                card = cardsTable.fetchCardObject(id_2);
                cardsTable.close();
            } else {
                // Custom card: all ids 0, empty strings, status 1, has_barcode 1. Leaving the box
                // unchecked keeps the scan button available.
                card = new Card(0,0,0,"","","",1 ,1);
                this.withoutBarcode.setChecked(false);
            }
        }
        card.getSupplierId();

        SuppliersTable suppliersTable = new SuppliersTable(this);
        suppliersTable.open();
        // A null icon id is treated like an empty one, giving the text-only header.
        if (card.getIconId() != null) {
            initheader(card.getIconId());
        } else {
            initheader("");
        }
        suppliersTable.close();
        String cardName = card.getCardName();

        this.supplierTV.setText(cardName);

        getSupportActionBar().setTitle("");
        // An empty card name gets the generic own-card title; otherwise the card name is the
        // title.
        if (cardName.equalsIgnoreCase("")) //propriu
            ((TextView) findViewById(R.id.title)).setText(R.string.card_propriu);
        else
            ((TextView) findViewById(R.id.title)).setText(card.getCardName());
        // A null or empty catalogue description falls back to the scanning instructions text.
        if (card.getCardDescription() == null || card.getCardDescription().equalsIgnoreCase(""))
            ((TextView)findViewById(R.id.inlineInfo)).setText(getString(R.string.scanareText));
        else
            ((TextView)findViewById(R.id.inlineInfo)).setText(card.getCardDescription());

        // Supplier cards: the scan button follows hasBarcode, and the checkbox and divider are
        // hidden because the supplier fixes whether a barcode exists.
        if(card.getSupplierId()>0) {

            if (card.hasBarcode() < 1) {
                this.scanButton.setVisibility(View.GONE);
                orTV.setVisibility(View.GONE);
            } else
                orTV.setVisibility(View.VISIBLE);

            // When the supplier forbids manual input, the code field cannot take focus and tapping
            // it shows an explanatory error, so the code can only arrive from a scan.
            if(! card.getManualInputAllowed()) {

                if(! card.getManualInputAllowed())
                {

                    orTV.setVisibility(View.GONE);
                    barcodeET.setFocusable(false);
                    barcodeET.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SerifulStelar.showError(getActivity(), getString(R.string.acest_comerciant_permite_introducerea_codului_de_card_doar_prin_scanare_codul_text_prezent_pe_card_nu_este_acelas_cu_cel_din_codul_de_bare_));
                        }
                    });

                } else {
                    barcodeET.requestFocus();
                }
            }

            // New supplier cards show the name in the read-only supplierTV2 and hide the editable
            // field. Edits keep the editable one.
            if (edit_id <= 0) {
                TextView tv = (TextView) findViewById(R.id.supplierTV2);
                tv.setVisibility(View.VISIBLE);
                tv.setText(supplierTV.getText());
                supplierTV.setVisibility(View.GONE);
            }
            withoutBarcode.setVisibility(View.GONE);
            findViewById(R.id.hr).setVisibility(View.GONE);

            // IME "Done" saves only when the code is longer than 3 characters, e.g. "12345" (5)
            // saves while "123" returns false and leaves the default IME handling.
            this.barcodeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView messageView, int actionId, KeyEvent keyEvent) {
                    if ((actionId == EditorInfo.IME_ACTION_DONE)
                            && (barcodeET.getText().toString().length() > 3)) {
                        scanned = false;
                        onClick(saveButton);
                        return true;
                    }
                    return false;
                }
            });
        } else { //we don't have a supplier id
            // Posted so it runs after layout, when requestFocus and showSoftInput can take effect
            // on the name field of a custom card.
            supplierTV.post(new Runnable() {
                public void run() {
                    supplierTV.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(supplierTV, 0);
                }
            });
        }

        // The terms part of the sentence opens ActivityTerms with the card's terms text.
        final ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getActivity(),ActivityTerms.class);
                intent.putExtra("terms",card.getTerms());
                startActivity(intent);
            }
        };

        // The "agree" prefix toggles the checkbox through onClick(checkTOS) and is drawn black
        // with no underline, so it reads as plain text.
        final ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                ActivityScanCard.this.onClick(checkTOS);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.rgb(0, 0, 0));
            }
        };

        String str1 = this.getString(R.string.sunt_de_acord);
        String str2 = this.getString(R.string.cu_termenii_si_conditiile_de_utilizare);
        // The two strings are joined and spanned by length. With a 12-character prefix and a
        // 20-character terms part, the toggle covers 0–12 and the terms link 12–32.
        SpannableString spanTxt = new SpannableString(String.format("%s%s",str1,str2));
        spanTxt.setSpan(clickableSpan1, str1.length(), str1.length()+str2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanTxt.setSpan(clickableSpan2, 0, str1.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ((CheckedTextView) findViewById(R.id.checkTOS)).setText(spanTxt);
        ((CheckedTextView) findViewById(R.id.checkTOS))
                .setMovementMethod(LinkMovementMethod.getInstance());

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_scan_card, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The menu's save item runs the same path as the save button.
        if (i == R.id.save)
            onClick(findViewById(R.id.saveButton));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Single click dispatcher keyed on view id. The save branch is also re-entered from
        // onActivityResult, the IME action and the background tap.
        if(v.getId()==R.id.checkTOS) {
            CheckedTextView ctxtTOS = (CheckedTextView) v;
            ctxtTOS.setChecked(!ctxtTOS.isChecked());
        } else
        if(v.getId()==R.id.formContainer) {
            SerifulStelar.hideKeyboard(this);
            if (card.getSupplierId() > 0){
                onClick(findViewById(R.id.saveButton));
            }
            return;
        } else
        if(v.getId()==R.id.backButton) {
            finish();
        } else
            if (v.getId() == R.id.scanButton) {
                startScanActivity(null);
            } else
                if (v.getId() == R.id.saveButton) {

                // Checks run in order — name, code, then code length against card.isValidCodeSize
                // — and the first failure shows its error and stops.
                if (supplierTV.getText().toString().trim().length() == 0) {
                    this.showError(this.getString(R.string.numele_cardului_trebuie_completat));
                    return;
                }
                if (barcodeET.getText().toString().trim().length() == 0) {
                    this.showError(this.getString(R.string.codul_cardului_trebuie_completat));
                    return;
                }
                if (!card.isValidCodeSize(barcodeET.getText().toString().trim().length())) {
                    SerifulStelar.showError(getActivity(), this.getString(R.string.codul_nu_este_corect_));
                    return;
                }

                if(barcodeET.getText().toString().trim().length()>0) {
                    boolean incorrectCode = false;

                    // An unresolved format (null, "ANY", or empty while a barcode is expected) is
                    // derived from the card's encoding and the typed code via
                    // server2localBarcodeFormat.
                    if (formatName == null
                            || formatName.compareToIgnoreCase("ANY") == 0
                            || (formatName.compareTo("") == 0 && withoutBarcode.isChecked() == false)) {
                        formatName = this.card.getEncoding();
                        formatName = ActivityChooseBarcode.server2localBarcodeFormat(barcodeET.getText().toString(), formatName);
                        formatNameTranslated = true;
                    }

                    UserCardsTable userCardsTable = new UserCardsTable(this);
                    userCardsTable.open();

                    // Prepared with the trimmed code but only launched while the format is still
                    // unresolved. onActivityResult stores the choice and calls onClick again, so
                    // the validation above runs a second time.
                    Intent intent = new Intent(this, ActivityChooseBarcode.class);
                    intent.putExtra("barcode", barcodeET.getText().toString().trim());

                    if (edit_id > 0) {

                        // If server2localBarcodeFormat still left the format empty or "any", the
                        // user picks it in ActivityChooseBarcode before anything is written.
                        if (withoutBarcode.isChecked() == false &&
                                (formatName == null
                                        || formatName.equals("")
                                        || formatName.equalsIgnoreCase("any")
                                )) {
                            startActivityForResult(intent, CHOOSE_BARCODE);
                            return;
                        }

                        if (withoutBarcode.isChecked() == false) {
                            // Only cards with a barcode are test-rendered; testBarcode shows its
                            // own error, so this branch just stops.
                            incorrectCode = !testBarcode();
                        }
                        if (incorrectCode) {
                            return;
                        }
                        // The update keeps the server id, catalogue id, status, points, instant
                        // flag and terms acceptance from the loaded card, and sets has_barcode to
                        // 1 unless the box is checked.
                        userCardsTable.update(edit_id, card.getServerCardId(), card.getCardId(), SerifulStelar.userId,
                                supplierTV.getText().toString(),
                                "" + card.getSupplierId(),
                                barcodeET.getText().toString(),
                                formatName,
                                -1, card.getStatus(),
                                "", withoutBarcode.isChecked() == false ? 1 : 0, card.getPoints(), card.getCardInstant(), card.getTermsAccepted());
                        userCardId = edit_id;

                    } else {
                        if (id_2 > 0) {
                            // New catalogue cards whose terms require acceptance cannot be saved
                            // until the checkbox is ticked.
                            if (card.getTermsAcceptanceRequired() > 0 && !checkTOS.isChecked()) {
                                SerifulStelar.showError(getActivity(), this.getString(R.string.agree_terms_msg));
                                return;
                            }
                            if (withoutBarcode.isChecked() == false &&
                                    (formatName == null
                                            || formatName.equals("")
                                            || formatName.equalsIgnoreCase("any")
                                    )) {
                                startActivityForResult(intent, CHOOSE_BARCODE);
                                return;
                            }
                            // Stored as 1 when the terms box is ticked and -1 otherwise.
                            int terms_accepted = checkTOS.isChecked() ? 1 : -1;

                            if (withoutBarcode.isChecked() == false) {
                                incorrectCode = !testBarcode();
                            }
                            if (incorrectCode) {
                                return;
                            }
                            // insert returns the new row id, narrowed to int and kept in
                            // userCardId for the picture or detail screen.
                            userCardId = (int) userCardsTable.insert(card.getCardId(), 0, SerifulStelar.userId,
                                    supplierTV.getText().toString(),
                                    card.getSupplierId() + "",
                                    barcodeET.getText().toString(),
                                    formatName, -1,
                                    UserCardsTable.CARD_ACTION_NEW, "", withoutBarcode.isChecked() == false ? 1 : 0, 0,0,0,
                                    -1,
                                    terms_accepted,
                                    2,2,2,2,2,2,"");

                            // Static flags on SerifulStelar are raised after every insert; the
                            // edit branch leaves them untouched.
                            SerifulStelar.updateMyCardsList = true;
                            SerifulStelar.updateHomeCardsList = true;
                            SerifulStelar.inviteToRegister = true;
                        } else {

                            // Custom cards skip the terms check and the render test; only an
                            // unresolved format sends them to the chooser. Terms acceptance is
                            // stored as -1.
                            if (withoutBarcode.isChecked() == false) {
                                if ( formatName == null
                                        || formatName.equals("")
                                        || formatName.equalsIgnoreCase("any")
                                ) {
                                    startActivityForResult(intent, CHOOSE_BARCODE);
                                    return;
                                }
                            }

                            userCardId = (int) userCardsTable.insert(card.getCardId(), 0, SerifulStelar.userId,
                                    supplierTV.getText().toString(),
                                    card.getSupplierId() + "",
                                    barcodeET.getText().toString(),
                                    formatName, -1,
                                    UserCardsTable.CARD_ACTION_NEW, "", withoutBarcode.isChecked() == false ? 1 : 0, 0,0,0,-1, -1,2,2,2,2,2,2,"");

                            SerifulStelar.updateMyCardsList = true;
                            SerifulStelar.updateHomeCardsList = true;
                            SerifulStelar.inviteToRegister = true;
                        }
                    }
                    // Every successful save sets shouldSync in "prefsFile"; apply writes it
                    // asynchronously.
                    SharedPreferences settings = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putBoolean("shouldSync",true);
                    edit.apply();

                    userCardsTable.close();
                    // New cards go on to the picture question, while edits return to LoginActivity
                    // with CLEAR_TOP and close this screen.
                    if (edit_id <= 0) {
                        askForPictures();
                    } else {
                        Intent intent2 = new Intent(this, LoginActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent2);
                        finish();
                    }
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.invalidBarcode),
                            Toast.LENGTH_SHORT).show();
                }
            }
    }

    /**
     * Camera permission comes first. If it is not yet granted the system prompt is shown and
     * nothing else happens; onRequestPermissionsResult calls back here with null on grant. aCode
     * is only tested for null, and the field's current trimmed text is what gets passed.
     */
    public void startScanActivity(String aCode) {
        if (requestCameraPermissions()) {
            if (isCameraAvailable()) {
                if (scannerType == SCANNER_TYPE_ZBAR) {
                    Intent intent2 = new Intent(this, BarcodeScannerActivity.class);
                    intent2.putExtra("vc_language_key", SerifulStelar.lang);
                    startActivityForResult(intent2, ZBAR_SCANNER_REQUEST);
                } else {
                    Intent intent2 = new Intent(this, ActivityChooseBarcode.class);
                    if (aCode != null)
                        intent2.putExtra("barcode", this.barcodeET.getText().toString().trim());
                    startActivityForResult(intent2, CHOOSE_BARCODE);
                }
            } else {
                // FEATURE_CAMERA reports a rear-facing camera, hence the message.
                Toast.makeText(this, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A code counts as valid only when Barcode builds a non-null image for it with formatName. A
     * null image or any thrown exception shows the error dialog here and returns false.
     */
    public boolean testBarcode() {
        try {
            Barcode b = new Barcode(this, barcodeET.getText().toString().trim(), formatName);
            Bitmap bb = b.getbarcodeImage();
            if (bb != null) {
                return true;
            }
        } catch (Exception ex) {

        }
        showError(getString(R.string.codul_nu_este_corect_));
        return false;
    }

    /**
     * One-button warning dialog: bt2 is hidden and bt1 only dismisses it.
     */
    public void showError(String str) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_2btns_simple);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView text = (TextView) dialog.findViewById(R.id.text);
        TextView bt1 = (TextView) dialog.findViewById(R.id.bt1);
        TextView bt2 = (TextView) dialog.findViewById(R.id.bt2);

        title.setText(R.string.atentie);
        text.setText(str);
        bt1.setText(R.string.ok);
        bt2.setVisibility(View.GONE);

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Yes opens the card details on the pictures tab. No opens the details for custom cards or
     * when the user has fewer than 3 cards, and otherwise the cards list; e.g. a supplier card
     * with 2 saved cards goes to details, and with 3 to the list.
     */
    public void askForPictures() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.cardul_tau_a_fost_adaugat_cu_succes_vrei_sa_adaugi_poze_cardului_tau_fizic)
        .setPositiveButton(R.string.da,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoPicture();
            }
        })
        .setNegativeButton(R.string.nu,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (card.getSupplierId() == 0 || getCardsNo() < 3) {
                    gotoCardDetail();
                } else {
                    gotoCardsList();
                }
            }
        })
        .create().show();
    }

    private int getCardsNo()
    {
        // Counts the rows for SerifulStelar.userId, opening and closing the table on each call.
        UserCardsTable myCardsTable = new UserCardsTable(this);
        myCardsTable.open();
        int cnt = myCardsTable.getCardsCount(SerifulStelar.userId);
        myCardsTable.close();
        return cnt;
    }

    private void gotoCardsList()
    {
        // Same exit as after an edit: back to LoginActivity with CLEAR_TOP, closing this screen.
        Intent intent2 = new Intent(this, LoginActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent2);
        finish();
    }

    private void gotoPicture()
    {
        // Reloads the saved row into SerifulStelar.userCards so the details screen finds it,
        // triggers a refresh, then opens the details on tab 2. The local `card` hides the field,
        // so the supplier id comes from this.card.
        UserCardsTable cardTable = new UserCardsTable(this.getActivity());
        cardTable.open();

        Card card = cardTable.fetchCardObj(userCardId);

        if (card != null)
            SerifulStelar.userCards.put(userCardId, card);

        cardTable.close();
        Sync.TriggerRefreshCards(true);

        Intent intent = new Intent(this, ActivityCardDetailsContainer.class);
        intent.putExtra("activeTab",2);
        intent.putExtra("card_id",userCardId);
        intent.putExtra("supplier_id",this.card.getSupplierId());

        startActivity(intent);
        finish();
    }

    private void gotoCardDetail()
    {
        // Same as gotoPicture but opens the details on tab 0.
        UserCardsTable cardTable = new UserCardsTable(this.getActivity());
        cardTable.open();

        Card card = cardTable.fetchCardObj(userCardId);
        if (card != null)
            SerifulStelar.userCards.put(userCardId, card);

        cardTable.close();
        Sync.TriggerRefreshCards(true);

        Intent intent = new Intent(this, ActivityCardDetailsContainer.class);
        intent.putExtra("activeTab",0);
        intent.putExtra("card_id",userCardId);
        intent.putExtra("supplier_id",this.card.getSupplierId());

        startActivity(intent);
        finish();
    }

    public boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of Back closes the screen; repeats from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if ((requestCode == CHOOSE_BARCODE)) {
            // The chosen format replaces formatName and save runs again. A cancelled chooser
            // leaves the form as it was.
            if ((resultCode == RESULT_OK)) {
                String formatString = intent.getExtras().getString("formatString");
                this.formatName = formatString;
                this.formatNameTranslated = true;
                this.onClick(saveButton);
            }
        } else
        if ((requestCode == ZBAR_SCANNER_REQUEST) || (requestCode == ZBAR_QR_SCANNER_REQUEST)) {
            if (resultCode == RESULT_OK) {

                int format = 0;
                int resultTypeInt = intent.getIntExtra("scan_result_type",0);
                String result = intent.getStringExtra("scan_result");

                // A result type of 0 or 1, or a missing or empty text, counts as a failed scan and
                // only shows a toast.
                if (resultTypeInt!=0 && resultTypeInt !=1 && result!=null && !result.equalsIgnoreCase(""))
                    format = resultTypeInt;
                else {
                    Toast.makeText(this, R.string.scanarea_a_esuat, Toast.LENGTH_LONG).show();
                    return;
                }

                // The scanner's type is mapped to a local format name. Supplier cards save
                // straight away; custom cards wait because the user still has to enter a name.
                this.formatName = ActivityChooseBarcode.zbar2localBarcodeFormat(result, format);
                scanned = true;
                this.barcodeET.setText(result);
                if(this.card.getSupplierId()>0)
                    this.onClick(saveButton);

            } else if (resultCode == 23) {
                this.barcodeET.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this.barcodeET, InputMethodManager.SHOW_IMPLICIT);
            }
        } else

        {
            // Any other request code is offered to IntentIntegrator; a non-null result supplies
            // both the code and its format name.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {

                String contents = result.getContents();

                this.formatName = result.getFormatName();

                scanned = true;
                this.barcodeET.setText(contents);
                if(this.card.getSupplierId()>0)
                    this.onClick(saveButton);
            }
        }
        // The base class also gets every result, after the branches above have handled theirs.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it starts the request with code
     * 22 and returns false, so the caller stops and the flow resumes in
     * onRequestPermissionsResult.
     */
    private boolean requestCameraPermissions() {
        boolean hasCameraPermission = false;

        int cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 22);
        } else {
            // Camera permission already granted
            hasCameraPermission = true;
        }

        return hasCameraPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant the scan is retried. On a denial with no rationale to show (the user chose
        // not to be asked again), the dialog offers the settings screen; with a rationale to show,
        // its positive button asks again.
        if (requestCode == 22) {
            if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startScanActivity(null);

            } else {
                if (! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActionDialogFragment dialogFragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("message", getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_) + " " +
                            Manifest.permission.CAMERA +
                            System.getProperty("line.separator") +
                            getResources().getString(R.string.permisiune_necesara_pentru_scanarea_cardului));
                    args.putString("buttonPositiveText", getResources().getString(R.string.setari));
                    args.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    args.putBoolean("buttonWithBorder", false);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getSupportFragmentManager(), "RequestPermissionRationaleDialog");

                } else {
                    ActionDialogFragment dialogFragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("message", getResources().getString(R.string.permisiune_necesara_pentru_scanarea_cardului) + ": " + Manifest.permission.CAMERA);
                    args.putString("buttonPositiveText", getResources().getString(R.string.setari));
                    args.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    args.putBoolean("buttonWithBorder", false);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getSupportFragmentManager(), "RequestPermissionDialog");
                }
            }

            return;
        }
    }

    /**
     * Routes the positive button by the tag the dialog was shown with. A dialog without a tag does
     * nothing.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if (tag == null) {
            return;
        }
        switch (tag) {
            case "RequestPermissionRationaleDialog":
                // Opens this app's details page in system settings, where the camera permission
                // can be granted by hand.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack
                // and the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                break;
            case "RequestPermissionDialog":
                // The user can still be prompted, so the system request is repeated with the same
                // code 22.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 22);
                break;
        }
    }

    /**
     * Neither the negative nor the neutral button needs handling: the neutral "close" button only
     * dismisses the dialog.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {

    }
}
