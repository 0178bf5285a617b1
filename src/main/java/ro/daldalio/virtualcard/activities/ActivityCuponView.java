/*
 * Shows one coupon, passed as JSON in the launching intent, and lets a logged-in user activate it,
 * delete a saved copy, share it, or open its contact links and store locations. Activation sends a
 * server request built from the coupon id and token, plus a recent location fix, the first ranged
 * beacon or nothing, depending on the always_activate field, and an MD5 of a typed password when
 * the coupon needs one. The activation request goes out through GetDataService under the command
 * name cmd_coupon_activate. The receiver registered for that action in onResume parses the reply
 * and updates the shared fields user_coupon_id and user_coupon_status and the barcode view.
 * Deletion uses a direct Volley request instead. onPause unregisters the receiver, stops location
 * updates and cancels the pending timeout, and finish() reports a changed coupon to the caller.
 */
package ro.daldalio.virtualcard.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.huawei.hmf.tasks.OnCanceledListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.ResolvableApiException;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
import com.huawei.hms.location.SettingsClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.StoreLocatorActivity;
import ro.daldalio.virtualcard.beacons.BeaconRangingReceiver;
import ro.daldalio.virtualcard.data.Barcode;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.fragments.ActionDialogFragment;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * The activity is its own click listener, beacon consumer and dialog listener. onClick therefore
 * dispatches by view id across the main layout, the password popup and the contact bands, and
 * onDialogPositiveClick dispatches by the tag of the dialog fragment that was clicked.
 */
public class ActivityCuponView extends GeneralActionBarActivity implements ActionDialogFragment.ActionDialogListner, View.OnClickListener, BeaconRangingReceiver,
        BeaconConsumer {
    private static String TAG = "CuponViewActivity";
    /**
     * One static request shared by every instance of the activity: updates every 5 s or as fast as
     * every 0.5 s, zero minimum displacement, high accuracy, and the updates expire after 20 s.
     * setUpLocationClientIfNeeded sets the 20000 ms expiration again before each settings check.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(500)    // 0.5 second
            .setExpirationDuration(20000)
            .setSmallestDisplacement(0f)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * A value of 1 marks the coupon as already activated: onCreate hides the activate button for
     * it and activateCupon returns early. After a delete, or after a failed activation reply, the
     * field is set to -1.
     */
    public int user_coupon_status;
    private BeaconManager beaconManager;
    /**
     * Filled in onBeaconServiceConnect with one region per saved UUID, and walked in
     * didRangeBeaconsInRegion to stop ranging and monitoring once a request has been sent.
     */
    private Region[] mAllBeaconsRegion;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Coupon id read from the intent JSON key "id". It goes into the activation and delete URLs
     * and into the shared text.
     */
    public int id_2;
    View activCupon;
    TextView title;
    View inlineMessage;
    Button inlineMessageNegative;
    Button inlineMessagePositive;
    TextView inlineMessageContent;
    public ImageLoader imageLoader;
    private PopupWindow pw = null;
    /**
     * Password popup, built lazily the first time the activate button is pressed on a password
     * coupon and toggled on later presses. The okPopUp, closePopUp and overlay handlers dismiss
     * it, and so does activateCupon.
     */
    private PopupWindow pwp = null;
    /**
     * A value of 0 means there is no saved user coupon. When it is nonzero it is sent as saveId on
     * activation and as the target of a delete, and onCreateOptionsMenu shows the delete item only
     * in that case.
     */
    public int user_coupon_id = 0;
    /**
     * Set when with_password is 1. It makes the activate button open the password popup instead of
     * activating, and it adds the hashed password as the cod parameter.
     */
    boolean withPassword = false;
    int supplierId = 0;
    /**
     * Filled from the popup field in the okPopUp case and stays empty until then. It is only ever
     * sent as its MD5 hex digest.
     */
    String password = "";
    EditText pass;
    Menu mOptionsMenu;
    /**
     * Pending-press flag. activateCupon sends nothing unless it is true and clears it after
     * sending, so a location callback that arrives after the request went out cannot send a second
     * one. The press that opens the password popup sets it too, so the later okPopUp path can
     * still activate.
     */
    boolean activateBottonPress = false;
    /**
     * Registered in onResume and unregistered in onPause, so server replies are only handled while
     * the activity is in the foreground.
     */
    BroadcastReceiver mMessageReceiver = new CouponViewDataReceiver();
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. The
     * runnable below is posted 25100 ms after a beacon search starts, and it is removed when
     * beacons are ranged, in onPause, or before being posted again when Bluetooth is switched on.
     */
    private Handler mExpiredHandler = new Handler();
    private final Runnable mExpiredRunnable = new Runnable() {
        public void run() {
            showLocationProblem();
        }
    };
    /**
     * Set after a successful delete or after an activation reply that carries a code. finish()
     * then returns RESULT_OK with the userCouponId extra.
     */
    boolean modified = false; //daca f true se va anunta color de coupon ca trebuie sa faca update

    /**
     * On the first non-null result, the callback hides the loader and stores the fix in the shared
     * SerifulStelar.lastLocation. A later press within five minutes can then reuse that fix
     * without a new request. It activates with the fix and removes the updates, so one press
     * consumes one fix.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                SerifulStelar.hideLoader(pd);
                SerifulStelar.lastLocation = locationResult.getLastLocation();
                activateCupon(SerifulStelar.lastLocation);
                // Remove the location updates again, don't need it after this to be running
                fusedLocationProviderClient.removeLocationUpdates(mLocationCallback)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                            }
                        });

            }
        }
    };
    /**
     * Read from always_activate, with -1 when the key is absent. A value of -2 activates by
     * beacon, -1 by location and 1 without location; any other value makes the activate and OK
     * buttons send nothing. If the JSON read throws before this line, the field stays at 0.
     */
    int activationMode;

    /**
     * Reads the coupon JSON into the fields first, then builds the layout and fills it from the
     * same object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();
        // Missing extras give an empty string. Parsing that throws and is caught, so j stays null,
        // the whole UI fill below is skipped, and the fields keep their defaults.
        String cuponJSON = b != null ? b.getString("cupon", "") : "";
        //setez dimensiunea webp conform cu server cerintelor layauot
        cuponJSON = cuponJSON.replace("\\/150\\/115\\/", "\\/" + SerifulStelar.screenWidth / 2 + "\\/" + SerifulStelar.screenWidth / 2 * 115 / 150 + "\\/");
        JSONObject j = null;
        try {
            // j is assigned before the reads. A missing "id" or "card_supplier_id" therefore
            // leaves j non-null but skips the reads after it.
            j = new JSONObject(cuponJSON);
            id_2 = j.getInt("id");
            supplierId = j.getInt("card_supplier_id");
            user_coupon_id = j.optInt("user_coupon_id", 0);
            activationMode = j.optInt("always_activate", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cupon_view_new);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title1 = (TextView) findViewById(R.id.title1);

        activCupon = findViewById(R.id.activCupon);
        findViewById(R.id.rl_b_4).setOnClickListener(this);

        imageLoader = new ImageLoader(this);
        title = (TextView) findViewById(R.id.title);
        ImageView image = (ImageView) findViewById(R.id.image);
        TextView dateStart = (TextView) findViewById(R.id.dateStart);
        TextView dateEnd = (TextView) findViewById(R.id.dateEnd);
        TextView description = (TextView) findViewById(R.id.description);

        //contact info
        LinearLayout phoneBand = (LinearLayout) findViewById(R.id.phoneBand);
        TextView phoneValue = (TextView) findViewById(R.id.phone);

        LinearLayout webBand = (LinearLayout) findViewById(R.id.webBand);
        TextView website = (TextView) findViewById(R.id.web);

        LinearLayout fbBand = (LinearLayout) findViewById(R.id.fbBand);
        TextView fb = (TextView) findViewById(R.id.fb);


        phoneBand.setOnClickListener(this);
        fbBand.setOnClickListener(this);
        webBand.setOnClickListener(this);
        findViewById(R.id.rl_b_3).setOnClickListener(this);

        // The whole fill runs in one try block with an empty catch. A getString or getInt on a
        // missing key stops every step after it, and those views keep their layout defaults.
        if (j != null) {
            String price;
            try {
                //daca are withPassword
                if (j.getInt("with_password") == 1) {
                    withPassword = true;
                }

                title.setText(j.getString("title"));

                imageLoader.DisplayImage(j.getString("image"), image, false);
                // Each price field has its own try block, so one missing key does not stop the
                // rest. The "null" check covers a JSON null, which getString returns as the text
                // "null".
                try {
                    price = j.getString("price_initial_value");
                    if (price != null && !price.contains("null"))
                        ((TextView) findViewById(R.id.initialPrice)).setText(price);
                } catch (Exception e) {
                }
                try {
                    ((TextView) findViewById(R.id.cutPrice)).setText(String.valueOf(j.getDouble("final_price")));
                } catch (Exception e) {
                }

                try {
                    // Both currency views take the same price_initial_money_sign value.
                    price = j.getString("price_initial_money_sign");
                    if (price != null && !price.contains("null"))
                        ((TextView) findViewById(R.id.ecoPrice1)).setText(price);
                } catch (Exception e) {
                }
                try {
                    price = j.getString("price_initial_money_sign");
                    if (price != null && !price.contains("null"))
                        ((TextView) findViewById(R.id.ecoPrice2)).setText(price);
                } catch (Exception e) {
                }
                // myFormat parses server timestamps of the form year-month-day and 24-hour time.
                // The start format adds a leading ": " and a trailing " / " so that the start and
                // end dates read as one line. Only a ParseException is caught here; a missing key
                // falls through to the outer catch.
                final SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                final SimpleDateFormat format = new SimpleDateFormat(": dd.MM.yyyy / ", Locale.US);
                final SimpleDateFormat formatEnd = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                Date date;
                try {
                    date = myFormat.parse(j.getString("date_start"));
                    dateStart.setText(format.format(date));
                    date = myFormat.parse(j.getString("date_end"));
                    dateEnd.setText(formatEnd.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                description.setText(j.getString("description"));
                //numere de telefon
                Linkify.addLinks(description, Utils.MY_PHONE, "tel:",
                        Utils.sMyPhoneNumberMatchFilter, Utils.sMyPhoneNumberTransformFilter);

                Linkify.addLinks(description, Utils.MY_WEB_URL, "http://",
                        Linkify.sUrlMatchFilter, null);

                //contact info si hide daca datele nu exista
                boolean showContactInfo = false;
                // A band is shown only for a non-empty value that is not "null". Its tag keeps the
                // raw value for onClick and showLocationProblem, while the web and Facebook text
                // drops the http or https prefix for display. If none of the three bands is shown,
                // the contact title and section are hidden too.
                if (!j.getString("contact_phone").isEmpty() && j.getString("contact_phone").compareToIgnoreCase("null") != 0) {
                    phoneValue.setText(j.getString("contact_phone"));
                    phoneBand.setTag(j.getString("contact_phone"));
                    phoneBand.setVisibility(View.VISIBLE);
                    showContactInfo = true;
                } else {
                    phoneBand.setVisibility(View.GONE);
                }
                if (!j.getString("website").isEmpty() && j.getString("website").compareToIgnoreCase("null") != 0) {
                    website.setText(j.getString("website").replace("https://", "").replace("http://", ""));
                    webBand.setTag(j.getString("website"));
                    webBand.setVisibility(View.VISIBLE);
                    showContactInfo = true;
                } else {
                    webBand.setVisibility(View.GONE);
                }
                if (!j.getString("fb_url").isEmpty() && j.getString("fb_url").compareToIgnoreCase("null") != 0) {
                    fb.setText(j.getString("fb_url").replace("https://", "").replace("http://", ""));
                    fbBand.setTag(j.getString("fb_url"));
                    fbBand.setVisibility(View.VISIBLE);
                    showContactInfo = true;
                } else {
                    fbBand.setVisibility(View.GONE);
                }
                if (!showContactInfo) {
                    findViewById(R.id.contactBand).setVisibility(View.GONE);
                    findViewById(R.id.contactTitle).setVisibility(View.GONE);
                }


                //handle suppliers
                title1.setText(j.getString("supplier_name"));

                if (j.getInt("with_password") == 1) {
                    withPassword = true;
                }

                final String terms = j.getString("terms");
                // Terms are captured once into a final local, so the listener opens ActivityTerms
                // with the text as it was when the screen was built.
                findViewById(R.id.rl_b_1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ActivityCuponView.this, ActivityTerms.class);
                        intent.putExtra("terms", terms);
                        intent.putExtra("title", getString(R.string.termeni_si_conditii));
                        startActivity(intent);
                    }
                });
                //se configureaza zoom imagine
                image.setTag(j.getString("image"));
                // The tag holds the image URL after the size rewrite above. A tap opens
                // ActivityImageView only when a tag is present.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object u = view.getTag();
                        if (u != null) {
                            String url = u.toString();
                            Intent intent = new Intent(ActivityCuponView.this, ActivityImageView.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    }
                });

                // The barcode section shows only when coupon_cod exists and is neither empty nor
                // "null", rendered as CODE_128. If the barcode image cannot be made, only the text
                // is shown.
                if (!j.has("coupon_cod")) {
                    activCupon.setVisibility(View.GONE);
                } else {

                    if (!j.getString("coupon_cod").isEmpty() && j.getString("coupon_cod").compareToIgnoreCase("null") != 0) {
                        activCupon.setVisibility(View.VISIBLE);
                        Barcode barcode = new Barcode(this, j.getString("coupon_cod"),
                                "CODE_128");
                        if (barcode.getbarcodeImage() != null)
                            ((ImageView) findViewById(R.id.barcodeHolderIV)).setImageBitmap(barcode.getbarcodeImage());
                        ((TextView) findViewById(R.id.barcodeDataTV)).setText(j.getString("coupon_cod"));
                    } else
                        activCupon.setVisibility(View.GONE);

                    //hide activate button if coupon is active
                    if (j.has("user_coupon_status") && !j.getString("user_coupon_status").isEmpty() && j.getString("user_coupon_status").compareToIgnoreCase("null") != 0) {
                        user_coupon_status = j.getInt("user_coupon_status");
                        if (user_coupon_status == 1) {
                            findViewById(R.id.activate).setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        //se seteaza listener pe buton
        findViewById(R.id.activate).setOnClickListener(this);

        inlineMessage = findViewById(R.id.inlineMessage);
        inlineMessageContent = (TextView) findViewById(R.id.inlineMessageContent);
        inlineMessagePositive = (Button) findViewById(R.id.inlineMessagePostive);
        inlineMessageNegative = (Button) findViewById(R.id.inlineMessageNegative);


        // This anonymous listener handles the share button, sending the interesting-coupon text
        // followed by the coupon id through a chooser.
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mi_se_pare_interesant) + id_2);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_prin)));
            }
        });

        //se determina daca buton locatii are sens sa fie afisat
        Supplier s = SerifulStelar.suppliers.get(supplierId);
        if (s == null || s.locationsNumber <= 0) {
            //dezactivare locatiib buton
            findViewById(R.id.btnRoute).setVisibility(View.GONE);
        }

        // Created here because mLocationCallback, setUpLocationClientIfNeeded and onPause all use
        // this client.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (beaconManager != null)
            beaconManager.unbind(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.offer_menu, menu);
        // Without a saved user coupon there is nothing to delete. The menu is kept in mOptionsMenu
        // so that activateResponse and the delete handlers can toggle the delete item later.
        if (user_coupon_id == 0) {
            menu.findItem(R.id.delete).setVisible(false);
        }
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The share, feedback and delete items mirror the buttons on the screen. Delete goes through
     * the confirmation dialog in deleteCupon.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mi_se_pare_interesant) + id_2);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_prin)));
                return true;
            case R.id.feedback:
                Intent intent = new Intent(ActivityCuponView.this, ActivityFeedback.class);
                intent.putExtra("supplier_id", supplierId + "");
                startActivity(intent);
                return true;
            case R.id.delete:
                deleteCupon(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideInlineMessage();
        //se inregistreaza pt receive de date
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("cmd_coupon_activate");
        mIntentFilter.addAction("cmd_coupon_delete");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageReceiver),
                mIntentFilter);

        //daca ecranul a fost deschis printr-un link de retentionare si nu a fost activat se face automat activare
        if (doActivate && user_coupon_id > 0 && user_coupon_status != 1) {
            silentActivate();
        }
    }

    @Override
    public void finish() {
        if (modified) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("userCouponId", user_coupon_id);
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    /**
     * One listener serves the main layout, the password popup buttons and the contact bands, so
     * the cases below dispatch on view id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_b_3:
                if (pw != null) {
                    pw.dismiss();
                }
                Intent intent = new Intent(ActivityCuponView.this, ActivityFeedback.class);
                intent.putExtra("supplier_id", supplierId + "");
                startActivity(intent);
                break;
            case R.id.share:
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomand_cuponul) + id_2);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_prin)));
                break;
            // The flag is set before any check, including the guest check, so a later location
            // callback or okPopUp press can complete this press.
            case R.id.activate:
                activateBottonPress = true;
                Log.d(TAG, "activate withPassword " + withPassword);
                //imi ia coordonatele si trimit in cerere
                if ((SerifulStelar.guest > 0)) {
                    SerifulStelar.showError(ActivityCuponView.this, getString(R.string.trebuie_sa_ai_cont_si_sa_fii_logat_pentru_a_putea_beneficia_de_cupoane));
                } else if (withPassword) {
                    // The popup is built only once and reused. After that, presses toggle it: a
                    // visible popup is dismissed and a hidden one is shown again.
                    if (pwp == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View popupView = inflater.inflate(R.layout.cupon_password, null, false);
                        //pt buton de inchidere layout cupon activat
                        //inchidere popup
                        popupView.findViewById(R.id.okPopUp).setOnClickListener(this);
                        popupView.findViewById(R.id.closePopUp).setOnClickListener(this);
                        popupView.findViewById(R.id.overlay).setOnClickListener(this);

                        pass = (EditText) popupView.findViewById(R.id.pass);
                        // create the popup window
                        int width = LinearLayout.LayoutParams.MATCH_PARENT;
                        int height = LinearLayout.LayoutParams.MATCH_PARENT;
                        boolean focusable = true; // lets taps outside the popup also dismiss it
                        pwp = new PopupWindow(popupView, width, height, focusable);
                        // A background drawable is set on the popup window.
                        pwp.setBackgroundDrawable(new BitmapDrawable());
                        // show the popup window
                        // which view you pass in doesn't matter, it is only used for the window tolken
                        pwp.showAtLocation((View) findViewById(R.id.biggestLayout), Gravity.CENTER, 0, 0);
                    } else {
                        if (pwp.isShowing()) {
                            pwp.dismiss();
                        } else
                            pwp.showAtLocation((View) findViewById(R.id.biggestLayout), Gravity.CENTER, 0, 0);
                    }
                } else {

                    // Beacon mode: binding starts the beacon service, and onBeaconServiceConnect
                    // then sets up monitoring and ranging. With Bluetooth off, only the prompt is
                    // shown. Otherwise, unless the coupon is already active, the loader, a 25.1 s
                    // timeout that calls showLocationProblem, and the searching message are shown.
                    if (activationMode == -2) {
                        beaconManager = BeaconManager.getInstanceForApplication(this);
                        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                        beaconManager.bind(this);
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            showBlueToothProblem();
                        } else if (user_coupon_id <= 0 || user_coupon_status != 1) {
                            pd = SerifulStelar.showLoader(this);
                            mExpiredHandler.postDelayed(mExpiredRunnable, 25100);
                            showInlineMessage(getString(R.string.incercam_sa_facem_localizarea_pentru_activarea_cuponului));
                        }
                    }

                    // Location mode: testLocationSources returns false after showing the GPS
                    // dialog or asking for permissions, and then nothing is sent from here. After
                    // a permission grant, onRequestPermissionsResult starts the location request,
                    // and the still-set press flag lets the fix activate the coupon.
                    if (activationMode == -1) {
                        if (testLocationSources()) {

                            // The loader is shown here only for a coupon with no saved user
                            // coupon.
                            if (user_coupon_id <= 0) {
                                pd = SerifulStelar.showLoader(this);
                            }
                            //is recent

                            if ((SerifulStelar.lastLocation != null)
                                    && (SerifulStelar.lastLocation.getAccuracy() < 300)
                                    && (System.currentTimeMillis() - SerifulStelar.lastLocation.getTime() < 300000)) {

                                activateCupon(SerifulStelar.lastLocation);
                            } else {
                                setUpLocationClientIfNeeded();
                            }
                        }

                    }

                    // Mode 1 sends the activation with no location at all.
                    if (activationMode == 1) {
                        activateCupon(null);
                    }
                }

                break;

            // The password is read only after the popup has closed, so it is the text confirmed
            // with OK. The three activation branches repeat those of the activate case, and the
            // press flag set when the popup opened lets activateCupon go ahead.
            case R.id.okPopUp:
                pwp.dismiss();
                password = pass.getText().toString();
                pd = SerifulStelar.showLoader(ActivityCuponView.this);
                if (activationMode == -2) {
                    beaconManager = BeaconManager.getInstanceForApplication(this);
                    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                    beaconManager.bind(this);

                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        showBlueToothProblem();
                    } else if (user_coupon_id <= 0 || user_coupon_status != 1) {
                        pd = SerifulStelar.showLoader(this);
                        mExpiredHandler.postDelayed(mExpiredRunnable, 25100);
                        showInlineMessage(getString(R.string.incercam_sa_facem_localizarea_pentru_activarea_cuponului));
                    }
                }
                //se face activate dupa retinerea parolei
                if (activationMode == -1) {

                    if (testLocationSources()) {

                        if (user_coupon_id <= 0) {
                            pd = SerifulStelar.showLoader(this);
                        }
                        //is recent

                        if ((SerifulStelar.lastLocation != null)
                                && (SerifulStelar.lastLocation.getAccuracy() < 300)
                                && (System.currentTimeMillis() - SerifulStelar.lastLocation.getTime() < 300000)) {

                            activateCupon(SerifulStelar.lastLocation);
                        } else {
                            setUpLocationClientIfNeeded();
                        }
                    }

                }
                if (activationMode == 1) {
                    activateCupon(null);
                }

                break;
            case R.id.closePopUp:
            case R.id.overlay:
                pwp.dismiss();
                break;
            // Dials the text shown in the phone field. A device with no dialer gets an error
            // message instead of a crash.
            case R.id.phoneBand:
                try {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((TextView) findViewById(R.id.phone)).getText()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    SerifulStelar.showError(getActivity(), getString(R.string.dispozitivul_dumneavoastra_nu_poate_apela_numere_de_telefon));
                }
                break;
            case R.id.webBand:
            case R.id.fbBand:
                //deschidere URL
                try {
                    // The tag holds the raw URL from the JSON. An http prefix is added when
                    // neither scheme appears anywhere in the text, and any failure to open it is
                    // ignored.
                    String url = (String) view.getTag();
                    if (!url.contains("http://") && !url.contains("https://")) {
                        url = "http://" + url;
                    }
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
                break;
            // The route button and rl_b_4 both open the store locator for this supplier id.
            case R.id.rl_b_4:
            case R.id.btnRoute:
                intent = new Intent(ActivityCuponView.this, StoreLocatorActivity.class);
                intent.putExtra("sid", supplierId);
                startActivity(intent);
                break;
        }
    }

    /**
     * The request URL starts from the activation endpoint with the coupon id and token, then adds
     * lat, long and accuracy when a fix is given, saveId when a user coupon exists, and cod as the
     * password hash when needed. For example, coupon 42 saved as 7 with a fix gives
     * ...42&token=...&lat=...&long=...&accuracy=...&saveId=7.
     */
    public void activateCupon(Location location) {
        if (pwp != null)
            pwp.dismiss();
        // Both early returns leave the loader as it is, and the press flag is left unchanged by
        // them.
        if (user_coupon_status == 1) {
            return;
        }
        if (!activateBottonPress) {
            return;
        }

        String url;
        if (location == null) {
            url = Constants.WS_COUPON_ACTIVATE + id_2 + "&token=" + SerifulStelar.token;
        } else {
            url = Constants.WS_COUPON_ACTIVATE + id_2 + "&token=" + SerifulStelar.token + "&lat=" + location.getLatitude() + "&long=" + location.getLongitude() + "&accuracy=" + location.getAccuracy();
        }
        //daca pastram cuponul
        if (user_coupon_id != 0) {
            url = url + "&saveId=" + user_coupon_id;
        }

        if (withPassword) {
            url = url + "&cod=" + MD5(password);
        }
        //se face activarea cuponului
        GetDataService.getUrlContents("cmd_coupon_activate", url, null, this);
        // Clearing the flag after sending means further location results cannot repeat the request
        // until the next press.
        activateBottonPress = false;
    }

    /**
     * Starts true and is set to false by activateResponse, and onResume reads it together with the
     * saved-coupon fields.
     */
    boolean doActivate = true;

    public void silentActivate() {
    }

    /**
     * Takes the "response" object from a successful activation reply. A "cod" key renders the
     * barcode and marks the coupon as modified; without one, the barcode section is hidden. In
     * both cases the delete item is shown, the activate button hidden and user_cupon_id read. If
     * that key is missing, the UI changes above stay and a toast reports the failure.
     */
    public void activateResponse(String json) {
        try {
            if (pd != null)
                pd.dismiss();
            JSONObject j = new JSONObject(json);
            if (j.has("cod")) {
                activCupon.setVisibility(View.VISIBLE);

                Barcode barcode = new Barcode(this, j.getString("cod"),
                        "CODE_128");
                if (barcode.getbarcodeImage() != null)
                    ((ImageView) findViewById(R.id.barcodeHolderIV)).setImageBitmap(barcode.getbarcodeImage());
                ((TextView) findViewById(R.id.barcodeDataTV)).setText(j.getString("cod"));
                hideInlineMessage();
                modified = true;
            } else {
                findViewById(R.id.activCupon).setVisibility(View.GONE);
            }

            if (mOptionsMenu != null) {
                mOptionsMenu.findItem(R.id.delete).setVisible(true);
                onPrepareOptionsMenu(mOptionsMenu);
            }

            findViewById(R.id.activate).setVisibility(View.GONE);
            user_coupon_id = j.getInt("user_cupon_id");
            user_coupon_status = 1; //optional daca mai jos nu func
            doActivate = false;

        } catch (Exception e) {
            Toast.makeText(this, R.string.momentan_nu_se_pot_activa_cupoane, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Hashes the text's bytes in the platform default charset, which is UTF-8 on Android. Each
     * byte becomes two lowercase hex digits by OR-ing with 0x100 and keeping characters 1 to 2, so
     * byte 0x0A gives "10a" and then "0a", and a digest gives 32 characters. If the algorithm is
     * not available, the method returns null.
     */
    public String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Asks for confirmation first. On OK it sends a GET with the user coupon id, the token and the
     * coupon id as type through a new Volley queue, and stops that queue after either the response
     * or the error.
     */
    public void deleteCupon(View view) {
        //am dat cancel la pw ca ala de la cupon view
        if (pw != null) {
            pw.dismiss();
        }

        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title.getText())
                .setMessage(getResources().getString(R.string.confirmDelete)).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String url = Constants.WS_COUPON_DELETE + user_coupon_id + "&token=" + SerifulStelar.token + "&type=" + id_2;
                                final RequestQueue queue = Volley.newRequestQueue(ActivityCuponView.this.getActivity());
                                StringRequest myReq = new StringRequest(Request.Method.GET,
                                        url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String result) {
                                                queue.stop();
                                                Toast.makeText(getActivity(), getString(R.string.succes), Toast.LENGTH_LONG).show();
                                                modified = true;

                                                if (mOptionsMenu != null) {
                                                    mOptionsMenu.findItem(R.id.delete).setVisible(false);
                                                    onPrepareOptionsMenu(mOptionsMenu);
                                                    hideInlineMessage();
                                                }
                                                findViewById(R.id.activate).setVisibility(View.VISIBLE);
                                                findViewById(R.id.activCupon).setVisibility(View.GONE);
                                                user_coupon_id = 0;
                                                user_coupon_status = -1;
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                queue.stop();
                                                Toast.makeText(getActivity(), getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                queue.add(myReq);
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        fusedLocationProviderClient.removeLocationUpdates(mLocationCallback)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
        mExpiredHandler.removeCallbacks(mExpiredRunnable);
    }

    /**
     * Checks location settings against REQUEST first. On success it requests updates on the main
     * looper, and those updates reach mLocationCallback. A cancel or a failure hides the loader so
     * the spinner does not stay up.
     */
    private void setUpLocationClientIfNeeded() {

        SettingsClient builder = LocationServices.getSettingsClient(this);
        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();
        REQUEST.setExpirationDuration(20000);
        locationSettingsRequestBuilder.addLocationRequest(REQUEST);

        builder.checkLocationSettings(locationSettingsRequestBuilder.build())
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        SerifulStelar.hideLoader(pd);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                    fusedLocationProviderClient.requestLocationUpdates(REQUEST, mLocationCallback, Looper.getMainLooper())
                            .addOnCanceledListener(new OnCanceledListener() {
                          @Override
                          public void onCanceled() {
                              SerifulStelar.hideLoader(pd);
                          }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                     @Override
                     public void onFailure(Exception e) {
                         SerifulStelar.hideLoader(pd);
                     }
                 })
                 .addOnSuccessListener(new OnSuccessListener<Void>() {
                           @Override
                           public void onSuccess(Void aVoid) {

                           }
                         });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // For status 6, the settings fix is started for result with request code 0
                        // and the loader is left showing. Any other status hides the loader.
                        int statusCode = ((ApiException) e).getStatusCode();
                        // 6: the location settings can be fixed by the user
                        if (statusCode == 6) {
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                resolvable.startResolutionForResult(ActivityCuponView.this, 0);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                        } else {
                            SerifulStelar.hideLoader(pd);
                        }
                    }
                });
    }

    /**
     * Returns true only when location is enabled and both location permissions are held. Otherwise
     * it starts the next step and returns false: the ShowGPSAlert dialog, whose positive button
     * opens location settings, or a permission request with code 23 for both permissions even if
     * only one is missing.
     */
    public boolean testLocationSources() {

        if (!Utils.isLocationEnabled(this)) {
            //ask to open location settings
            String message;
            // The wording differs for a coupon that is already saved by the user and for one that
            // is not yet saved.
            if (user_coupon_id > 0)
                message = getResources().getString(R.string.asigurati_va_ca_aveti_gps_ul_pornit_pentru_a_se_activa_codul_de_bare_si_a_beneficia_de_cupon);
            else
                message = getResources().getString(R.string.nu_aveti_gps_ul_pornit_pentru_activarea_cuponului_trebuie_sa_fiti_la_adresa_comerciantului);
            String tag = "ShowGPSAlert";
            ActionDialogFragment dialogFragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            args.putString("buttonPositiveText", getResources().getString(R.string.open_location_settings));
            args.putString("buttonNeutralText", getResources().getString(R.string.Cancel));
            args.putBoolean("cancelable", true);
            args.putBoolean("buttonWithBorder", false);
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), tag);
            return false;
        } else if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            //ask permissions
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    23);
            return false;
        } else
            return true;
    }

    /**
     * Hides both buttons along with the container. showInlineMessage then shows only the positive
     * button, so the negative button stays hidden after a plain message.
     */
    public void hideInlineMessage() {
        inlineMessage.setVisibility(View.GONE);
        inlineMessagePositive.setVisibility(View.GONE);
        inlineMessageNegative.setVisibility(View.GONE);
    }

    /**
     * The buttons are shared by every message, so each show method sets the text, visibility and
     * listener again. Here the positive button becomes a plain OK that replaces any earlier call
     * or enable action.
     */
    public void showInlineMessage(String message) {
        inlineMessageContent.setText(message);
        inlineMessagePositive.setVisibility(View.VISIBLE);
        inlineMessagePositive.setText(R.string.ok);
        inlineMessagePositive.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        hideInlineMessage();
                    }
                });

        inlineMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loader and offers to switch Bluetooth on. The enable action removes any pending
     * timeout before posting a new 25.1 s one, so only one timeout is ever queued, and then shows
     * the searching message again.
     */
    public void showBlueToothProblem() {
        SerifulStelar.hideLoader(pd);
        inlineMessageContent.setText(getString(R.string.pentru_activarea_cuponului_e_nevoie_de_actiarea_conexiunii_bluetooth));
        inlineMessagePositive.setText(R.string.activeaza);
        inlineMessagePositive.setVisibility(View.VISIBLE);
        inlineMessagePositive.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        BluetoothAdapter.getDefaultAdapter().enable();
                        pd = SerifulStelar.showLoader(getActivity());
                        mExpiredHandler.removeCallbacks(mExpiredRunnable);
                        mExpiredHandler.postDelayed(mExpiredRunnable, 25100);
                        showInlineMessage(getString(R.string.incercam_sa_facem_localizarea_pentru_activarea_cuponului));
                    }
                });
        inlineMessageNegative.setText(R.string.nu_acum);
        inlineMessageNegative.setVisibility(View.VISIBLE);
        inlineMessageNegative.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        hideInlineMessage();
                    }
                });

        inlineMessage.setVisibility(View.VISIBLE);
    }

    public void showLocationProblem() {
        // In beacon mode, a timeout first runs the beacon handler with no beacons. That sends a
        // plain activation only when there is no saved user coupon and nothing has been sent yet,
        // and scanning stops only when a request was sent.
        if (activationMode == -2) {
            didRangeBeaconsInRegion(new Beacon[0], null);
        }
        SerifulStelar.hideLoader(pd);
        inlineMessageContent.setText(getString(R.string.pentru_activarea_cuponului_trebuie_sa_fiti_la_adresa_comerciantului_daca_intampinati_probleme_cu_activarea_cuponului_contactati_virtualcards));
        inlineMessagePositive.setText(R.string.suna);
        inlineMessagePositive.setVisibility(View.VISIBLE);
        LinearLayout phoneBand = (LinearLayout) findViewById(R.id.phoneBand);
        final String telNumber;
        // The dial number comes from the phone band's tag with everything except "+" and digits
        // removed, so "(01) 23-45" becomes "012345". A hidden band or an empty tag uses the fixed
        // number.
        if (phoneBand.getVisibility() != View.GONE && !phoneBand.getTag().toString().isEmpty()) {
            telNumber = phoneBand.getTag().toString().replaceAll("[^+0-9]+", "");
        } else {
            telNumber = "0210000000";
        }
        inlineMessagePositive.setOnClickListener(
                new View.OnClickListener() {
                    // Calls the server with the user coupon id under cmd_coupon_call before
                    // opening the dialer with the number.
                    public void onClick(View v) {
                        GetDataService.getUrlContents("cmd_coupon_call", Constants.WS_COUPON_CALL + SerifulStelar.token + "&id=" + user_coupon_id, null, getActivity());
                        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNumber));
                        v.getContext().startActivity(i);
                    }
                });
        inlineMessageNegative.setText(R.string.nu_acum);
        inlineMessageNegative.setVisibility(View.VISIBLE);
        inlineMessageNegative.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        hideInlineMessage();
                    }
                });

        inlineMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBeaconServiceConnect() {
        SharedPreferences settings = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        JSONArray savedRegions = new JSONArray();
        try {
            savedRegions = new JSONArray(settings.getString("monitorUUIDs", "[\"20CAE8A0-A9CF-11E3-A5E2-0800200C9A65\"]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONArray finalSavedRegions = savedRegions;

        // Entering a region starts ranging in it and leaving stops ranging, so beacons are only
        // ranged while inside a monitored region.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                try {
                    beaconManager.startRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didExitRegion(Region region) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
            }
        });
        // Only non-empty results are passed to the array overload below, so an empty ranging pass
        // neither cancels the timeout nor sends anything.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    Beacon[] beaconsArray = beacons.toArray(new Beacon[beacons.size()]);
                    ((ActivityCuponView) getActivity())
                            .didRangeBeaconsInRegion(beaconsArray, region);
                }
            }
        });
        // Each region matches on the UUID alone, with major and minor left null, so any beacon
        // with that UUID is found. An entry that cannot be parsed is skipped and its slot stays
        // empty.
        mAllBeaconsRegion = new Region[finalSavedRegions.length()];
        for (int i = 0; i < finalSavedRegions.length(); i++) {
            try {
                mAllBeaconsRegion[i] = new Region(finalSavedRegions.getString(i)
                        , Identifier.parse(finalSavedRegions.getString(i)), null, null);
                beaconManager.startMonitoringBeaconsInRegion(mAllBeaconsRegion[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 23) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // permission was granted
                setUpLocationClientIfNeeded();

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // permission denied, and prompt if not to be shown, assume the user may want to go to settings
                String message = getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_) + " " +
                        Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION + System.getProperty("line.separator");

                if (user_coupon_id > 0)
                    message += getResources().getString(R.string.asigurati_va_ca_aveti_gps_ul_pornit_pentru_a_se_activa_codul_de_bare_si_a_beneficia_de_cupon);
                else
                    message += getResources().getString(R.string.nu_aveti_gps_ul_pornit_pentru_activarea_cuponului_trebuie_sa_fiti_la_adresa_comerciantului);
                String tag = "RequestPermissionRationaleDialog";
                ActionDialogFragment dialogFragment = new ActionDialogFragment();
                Bundle args = new Bundle();
                args.putString("message", message);
                args.putString("buttonPositiveText", getResources().getString(R.string.setari));
                args.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                args.putBoolean("cancelable", true);
                args.putBoolean("buttonWithBorder", false);
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), tag);
            } else { // permission denied, but from here we are free to request again
                String message;
                if (user_coupon_id > 0)
                    message = getResources().getString(R.string.asigurati_va_ca_aveti_gps_ul_pornit_pentru_a_se_activa_codul_de_bare_si_a_beneficia_de_cupon);
                else
                    message = getResources().getString(R.string.nu_aveti_gps_ul_pornit_pentru_activarea_cuponului_trebuie_sa_fiti_la_adresa_comerciantului);
                String tag = "RequestPermissionDialog";
                ActionDialogFragment dialogFragment = new ActionDialogFragment();
                Bundle args = new Bundle();
                args.putString("message", message);
                args.putString("buttonPositiveText", getResources().getString(R.string.setari));
                args.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                args.putBoolean("cancelable", true);
                args.putBoolean("buttonWithBorder", false);
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), tag);
                return;
            }
        }

    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogPositiveClick");
        String tag = dialog.getTag();
        if (tag != null) {
            switch (tag) {
                case "ShowGPSAlert":
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(settingsIntent);
                    break;
                case "RequestPermissionRationaleDialog":
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                    break;
                case "RequestPermissionDialog":
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            23);
                    break;
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogNegativeClick");
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogNeutralClick");
    }

    /*Aici dupa ce s-a recunoscut un beacon */
    boolean sendedToActivate = false;

    /**
     * Sends at most one beacon activation until the receiver gets a "response" reply and resets
     * sendedToActivate. The timeout is cancelled first on every call. The first beacon's three
     * identifiers go into the URL. saveId and cod are added only when beacons were found, so an
     * empty call sends the plain URL.
     */
    public void didRangeBeaconsInRegion(Beacon[] beacons, Region region) {
        Log.d("activityCouponView", "found some beacons");
        mExpiredHandler.removeCallbacks(mExpiredRunnable);
        String userCupon = Constants.WS_COUPON_ACTIVATE + id_2 + "&token=" + SerifulStelar.token;
        if (beacons.length > 0) {
            userCupon = userCupon + "&uuid=" + beacons[0].getId1() + "&major=" + beacons[0].getId2() + "&minor=" + beacons[0].getId3();
            Log.d("activateUrl", userCupon);
            if (user_coupon_id != 0) {
                userCupon = userCupon + "&saveId=" + user_coupon_id;
            }
            if (withPassword) {
                userCupon = userCupon + "&cod=" + MD5(password);
            }
        }
        // With no beacons, a request is sent only when there is no saved user coupon. For example,
        // an empty call with user_coupon_id 7 sends nothing and leaves scanning running.
        if ((!sendedToActivate) && (beacons.length > 0 || ((beacons.length == 0) && (user_coupon_id == 0)))) {
            sendedToActivate = true;
            GetDataService.getUrlContents("cmd_coupon_activate", userCupon, null, ActivityCuponView.this);
        }
        // Once a request is out, ranging and monitoring stop in every region and the service is
        // unbound. Repeated ranging passes therefore cannot queue more requests.
        if (sendedToActivate) {
            for (Region rg : mAllBeaconsRegion) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(rg);
                    beaconManager.stopMonitoringBeaconsInRegion(rg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            beaconManager.unbind(this);
        }
    }

    //receptie date de la server
    class CouponViewDataReceiver extends BroadcastReceiver {
        /**
         * Handles replies for the activate and delete commands. The progress dialog is hidden on
         * every broadcast. A no-internet result only shows an error for those two commands.
         * Otherwise the "message" text is parsed, and the "response" and "error" objects are each
         * handled when present.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");
            ((GeneralActionBarActivity) getActivity()).hideProgressDialog();
            if (intent.getIntExtra("result", 0) == GetDataService.RESULT_NO_INTERNET) {
                if (cmd.equalsIgnoreCase("cmd_coupon_activate") || cmd.equalsIgnoreCase("cmd_coupon_delete")) {
                    SerifulStelar.showError(getActivity(), context.getResources().getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_));
                }
            } else {
                try {
                    JSONObject json = new JSONObject(data);
                    // A "response" object means success. For activation it goes to
                    // activateResponse and resets sendedToActivate. For delete, the screen returns
                    // to the unsaved state the same way the Volley path in deleteCupon does.
                    JSONObject response = json.optJSONObject("response");
                    if (response != null) {//actiune reusita
                        if (cmd.equalsIgnoreCase("cmd_coupon_activate")) {
                            try {
                                activateResponse(response.toString());
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), R.string.momentan_nu_se_pot_activa_cupoane, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            sendedToActivate = false;
                        }
                        if (cmd.equalsIgnoreCase("cmd_coupon_delete")) {
                            if (mOptionsMenu != null) {
                                mOptionsMenu.findItem(R.id.delete).setVisible(false);
                                onPrepareOptionsMenu(mOptionsMenu);
                                hideInlineMessage();
                            }
                            findViewById(R.id.activate).setVisibility(View.VISIBLE);
                            findViewById(R.id.activCupon).setVisibility(View.GONE);
                            user_coupon_id = 0;
                            user_coupon_status = -1;

                            setResult(RESULT_OK, "", null);
                        }
                    }

                    JSONObject error = json.optJSONObject("error");
                    // An "error" object hides the loader. For activation, it also restores the
                    // activate button and hides the barcode.
                    if (error != null) {//actiune esuata
                        SerifulStelar.hideLoader(pd);
                        //daca activaez cuponul pe beacon trebuie sa astept pana se termina de cautat
                        if (cmd.equalsIgnoreCase("cmd_coupon_activate")) {
                            findViewById(R.id.activate).setVisibility(View.VISIBLE); //sa afisez butonul
                            findViewById(R.id.activCupon).setVisibility(View.GONE); //sa ascund bc
                            user_coupon_status = -1; //optional daca mai jos nu func
                        }

                        error = json.optJSONObject("error");
                        // The order matters here, because 903 on activation would also match the
                        // more-than-900 test: 903 shows the location problem with its call option,
                        // other codes above 900 show the server's message, 201 shows a saved
                        // toast, and anything else shows the generic error.
                        if (cmd.equalsIgnoreCase("cmd_coupon_activate") && (Integer.parseInt(error.optString("cod")) == 903)) {
                            showLocationProblem();
                        } else if (Integer.parseInt(error.optString("cod")) > 900) {
                            showInlineMessage(error.optString("message"));
                        } else if (Integer.parseInt(error.optString("cod")) == 201) { //a fost salvat cuponul
                            Toast.makeText(getBaseContext(), "Cuponul a fost salvat.", Toast.LENGTH_SHORT).show();
                        } else {
                            showInlineMessage(context.getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
