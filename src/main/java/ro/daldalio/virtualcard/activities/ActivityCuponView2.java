/*
 * Shows one coupon, which arrives as JSON in the launching intent's "cupon" extra, and lets the
 * user activate it or delete the saved copy through the web service. onCreate copies the JSON into
 * fields and views. A press on the activate button then picks a path by activationMode: a direct
 * request, a fused-location fix, or iBeacon ranging after binding BeaconManager. Each path ends in
 * activateCupon or didRangeBeaconsInRegion, which hand a command name and URL to GetDataService,
 * and CouponViewDataReceiver handles the replies only while it is registered between onResume and
 * onPause. A 25100 ms handler timeout shows the location-problem message when no fix or beacon
 * arrives, and finish returns user_coupon_id to the caller.
 */
package ro.daldalio.virtualcard.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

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
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * The activity itself is the click listener, Google API connection callback, location listener,
 * beacon ranging receiver and beacon consumer, so all those callbacks share the fields below.
 * activateBottonPress keeps the location path to one request per press, and sendedToActivate does
 * the same for the beacon path.
 */
public class ActivityCuponView2 extends GeneralActionBarActivity implements
    OnClickListener , GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener,
        BeaconRangingReceiver , BeaconConsumer{
    /**
     * Hidden when the two coupon counts are equal, when the saved coupon has status 1, or when an
     * activation reply carries a code; the delete reply shows it again.
     */
    LinearLayout bottomBand;
    /**
     * terms starts hidden in onCreate and is shown or hidden only by the termsShow click listener.
     */
    TextView title, terms = null;
    public ImageLoader imageLoader;
    private PopupWindow pw = null ;
    private PopupWindow pwp = null ;
    /**
     * user_coupon_status is 1 once the coupon is activated, is set to -1 after a delete or an
     * activation error, and stays 0 when the JSON gives no value. user_coupon_id is 0 when there
     * is no saved coupon; it hides the delete menu item and is what finish returns.
     */
    public int id, user_coupon_status, user_coupon_id=0;
    EditText pass;
    /**
     * Set from with_password == 1; when true, the activate button opens the password pop-up, and
     * the request gets the MD5 hex of the typed text as "cod".
     */
    boolean withPassword=false;
    View activCupon, inlineMessage;
    TextView inlineMessageContent;
    Button inlineMessagePositive,inlineMessageNegative;
    /**
     * card_supplier_id from the coupon JSON, used for the feedback screen, the supplier lookup
     * that decides the route button, and the store locator.
     */
    int supplierId=0;
    /**
     * Read from always_activate, defaulting to -1. A value of -2 uses beacon ranging (API 18 and
     * up only), -1 uses a location fix, and 1 sends the request with no location; with any other
     * value the button only sets activateBottonPress.
     */
    int activationMode;
    /**
     * Holds the pop-up text captured on OK, so it stays empty until that first OK press.
     */
    String password="";
    private GoogleApiClient mLocationClient;
    /**
     * One region per monitored UUID, filled in onBeaconServiceConnect and walked by
     * didRangeBeaconsInRegion to stop ranging and monitoring.
     */
    private Region[] mAllBeaconsRegion;
    /**
     * Cleared when the coupon has expired, when it has no code and the counts are equal, and after
     * a successful activation; onResume checks it.
     */
    boolean doActivate = true;
    /**
     * Set by the activate button and cleared once activateCupon sends. While it is false,
     * activateCupon returns early, so a location callback with no press behind it sends nothing.
     */
    boolean activateBottonPress = false;
    boolean beaconServiceStarted = false;
    private static String TAG = "CuponViewActivity";

    /**
     * Static, so every instance shares it. It asks for a high-accuracy fix every 1000 ms (500 ms
     * at fastest) with no minimum distance. onConnected raises the expiry from 20000 to 25000 ms
     * on this shared object, so the change persists for later screens.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(1000)
            .setFastestInterval(500)
            .setExpirationDuration(20000)
            .setSmallestDisplacement(0f)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Assigned only when a beacon activation starts; onDestroy and didRangeBeaconsInRegion unbind
     * it.
     */
    private BeaconManager beaconManager;

    /**
     * Parses the coupon JSON before super.onCreate. A parse failure is only logged and leaves obj
     * null. The second try block fills price, date, barcode and contact views, and each optional
     * part hides its band when its value is empty or the literal text "null". Last, the route
     * button is hidden for suppliers with no locations, and the location client is built unless
     * the coupon is already active.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Rewrites the 150x115 image size inside URLs to half the screen width, keeping the
        // 150:115 ratio with integer math done left to right. For a width of 1080: 1080/2 = 540,
        // 540*115 = 62100, 62100/150 = 414, giving "\/540\/414\/".
        String json=getIntent().getExtras().getString("cupon").replace("\\/150\\/115\\/", "\\/"+SerifulStelar.screenWidth/2+"\\/"+SerifulStelar.screenWidth/2*115/150+"\\/");
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
            id = obj.getInt("id");
            supplierId=obj.getInt("card_supplier_id");
            // optInt keeps 0 and -1 when the keys are missing, while getInt on id or
            // card_supplier_id throws and skips the remaining assignments.
            user_coupon_id = obj.optInt("user_coupon_id", 0);
            activationMode = obj.optInt("always_activate",-1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cupon_view);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        imageLoader=new ImageLoader(this);
        inlineMessage = findViewById(R.id.inlineMessage);
        inlineMessageContent = (TextView) findViewById(R.id.inlineMessageContent);
        inlineMessagePositive = (Button) findViewById(R.id.inlineMessagePostive);
        inlineMessageNegative = (Button) findViewById(R.id.inlineMessageNegative);
        title= ((TextView)findViewById(R.id.title));
        ImageView image=(ImageView)findViewById(R.id.image),
                cuponImage = (ImageView) findViewById(R.id.cuponImage),
                expireImage = (ImageView) findViewById(R.id.expireImage);
        TextView price1 = (TextView) findViewById(R.id.cuponPrice1),
                price2 = (TextView) findViewById(R.id.cuponPrice2),
                price3 = (TextView) findViewById(R.id.cuponPrice3),
                dateStartView = (TextView) findViewById(R.id.dateStart),
                dateEndView = (TextView) findViewById(R.id.dateEnd),
                description = (TextView)findViewById(R.id.description);
        activCupon = findViewById(R.id.activCupon);
        terms = (TextView) findViewById(R.id.terms);
        terms.setVisibility(View.GONE);
        TextView termsShow = (TextView) findViewById(R.id.termsShow);
        LinearLayout phoneBand = (LinearLayout)findViewById(R.id.phoneBand);
        TextView phone = (TextView) findViewById(R.id.phone);
        LinearLayout webBand = (LinearLayout) findViewById(R.id.webBand);
        TextView web = (TextView)findViewById(R.id.web);
        LinearLayout fbBand = (LinearLayout) findViewById(R.id.fbBand);
        TextView fb = (TextView) findViewById(R.id.fb);
        LinearLayout helpBand = (LinearLayout) findViewById(R.id.helpBand);
        bottomBand = (LinearLayout)findViewById(R.id.bottomBand);
        String img ;
        // All of these clicks go to onClick below, which dispatches on the view id.
        findViewById(R.id.activate).setOnClickListener(this);
        findViewById(R.id.btnRoute).setOnClickListener(this);
        phoneBand.setOnClickListener(this);
        fbBand.setOnClickListener(this);
        webBand.setOnClickListener(this);
        // The server sends "yyyy-MM-dd HH:mm:ss" timestamps, which are shown as "dd MMM yyyy" with
        // English month names.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.ENGLISH);
        SimpleDateFormat formatterShow = new SimpleDateFormat("dd MMM yyyy",java.util.Locale.US);
        // Taken at creation time and compared with date_end to decide whether the coupon has
        // expired.
        Date d = new Date();
        try {
            img = obj.getString("default_image_min");
            // When the two counts are equal, the bottom band with the activate button is hidden
            // from the start.
            if(obj.getInt("total_coupons") == obj.getInt("total_coupons_active")){
                bottomBand.setVisibility(View.GONE);
            }
            if(obj.getInt("with_password") == 1){
                withPassword = true;
            }
            title.setText(obj.getString("title"));
            description.setText(obj.getString("description"));
            // Makes phone numbers and web addresses in the description tappable, using the
            // patterns and filters from Utils.
            Linkify.addLinks(description, Utils.MY_PHONE, "tel:",Utils.sMyPhoneNumberMatchFilter, Utils.sMyPhoneNumberTransformFilter);
            Linkify.addLinks(description, Utils.MY_WEB_URL, "http://", Linkify.sUrlMatchFilter, null);
            terms.setText(obj.getString("terms"));
            imageLoader.DisplayImage(obj.getString("image"), image, false);
            // The tag carries the full image URL to the click listener, which opens it in
            // ActivityImageView.
            image.setTag(obj.getString("image"));
            final Activity act = this;
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String img=v.getTag().toString();
                    if(img!=null){
                        Intent i = new Intent(act, ActivityImageView.class);
                        i.putExtra("url", img);
                        startActivity(i);
                    }
                }
            });

            // The type field chooses the price panel: "discount", "buyget" or "custom". Any other
            // type leaves the price views as the layout defines them.
            if(obj.getString("type").equalsIgnoreCase("discount")){
                // show_type is parsed from a string, and a value other than 1, 2 or 3 leaves the
                // first three price views untouched.
                switch(Integer.valueOf(obj.getString("show_type"))){
                    case 1 :
                        price1.setVisibility(View.VISIBLE);
                        price1.setText(getResources().getString(R.string.coupon_special_offer));
                        price2.setVisibility(View.VISIBLE);

                        String offerPriceSTR = "" + obj.getDouble("final_price");
                        // A whole number loses its ".0" (25.0 shows as "25"), while 25.5 keeps its
                        // decimals.
                        if(obj.getDouble("final_price") == Math.rint(obj.getDouble("final_price")))offerPriceSTR = "" +Math.round(obj.getDouble("final_price"));
                        price2.setText(offerPriceSTR + " " + Html.fromHtml(obj.getString("price_initial_money_sign")));
                        price3.setVisibility(View.GONE);
                        cuponImage.setVisibility(View.GONE);
                        break;
                    case 2 :
                        price1.setVisibility(View.VISIBLE);
                        price1.setText(getResources().getString(R.string.coupon_special_offer));
                        String valueStr = "" + obj.getDouble("price_cut_value");
                        if(obj.getDouble("price_cut_value") == Math.rint(obj.getDouble("price_cut_value")))valueStr = "" +Math.round(obj.getDouble("price_cut_value"));
                        valueStr = valueStr + " ";
                        // A price cut of 15.0 with type "money" shows as "15 " plus the currency
                        // sign; any other type shows "15 %".
                        valueStr = (obj.getString("price_cut_type").compareToIgnoreCase("money") == 0) ? valueStr + Html.fromHtml(obj.getString("price_initial_money_sign")) : valueStr + "%";
                        price2.setVisibility(View.VISIBLE);
                        price2.setText(valueStr);
                        price3.setVisibility(View.VISIBLE);
                        price3.setText(getResources().getString(R.string.coupon_discount));
                        cuponImage.setVisibility(View.GONE);
                        break;
                    case 3:
                        price1.setVisibility(View.VISIBLE);
                        price1.setText(getResources().getString(R.string.coupon_special_offer));
                        price2.setVisibility(View.GONE);
                        price3.setVisibility(View.GONE);
                        cuponImage.setVisibility(View.VISIBLE);
                        imageLoader.DisplayImage(img, cuponImage, false);
                        break;
                }
                // Fills the initial, final and saved prices. The saving is formatted to two
                // decimals (100 - 75.5 gives "24.50"), but a whole-number saving drops them (100 -
                // 75 gives "25").
                String initialPriceSTR = "" + obj.getDouble("price_initial_value"),
                        offerPriceSTR = "" + obj.getDouble("final_price"),
                        savePriceSTR = "" +String.format("%.2f", (obj.getDouble("price_initial_value") - obj.getDouble("final_price")));
                if(obj.getDouble("price_initial_value") == Math.rint(obj.getDouble("price_initial_value")))initialPriceSTR = "" +Math.round(obj.getDouble("price_initial_value"));
                ((TextView) findViewById(R.id.initialPrice)).setText(initialPriceSTR + " " + Html.fromHtml(obj.getString("price_initial_money_sign")));
                if(obj.getDouble("final_price") == Math.rint(obj.getDouble("final_price")))offerPriceSTR = "" +Math.round(obj.getDouble("final_price"));
                ((TextView) findViewById(R.id.cutPrice)).setText(offerPriceSTR + " " + Html.fromHtml(obj.getString("price_initial_money_sign")));
                if((obj.getDouble("price_initial_value") - obj.getDouble("final_price"))== Math.rint(obj.getDouble("price_initial_value") -obj.getDouble("final_price")))savePriceSTR = "" +Math.round(obj.getDouble("price_initial_value") -obj.getDouble("final_price"));
                ((TextView) findViewById(R.id.ecoPrice)).setText(savePriceSTR + " " + Html.fromHtml(obj.getString("price_initial_money_sign")));
            }else if (obj.getString("type").equalsIgnoreCase("buyget")){
                helpBand.setVisibility(View.GONE);
                price1.setVisibility(View.VISIBLE);
                price1.setText(getResources().getString(R.string.coupon_buy_get));
                price2.setVisibility(View.VISIBLE);
                // Shows the buy and get counts, for example "2 + 1".
                price2.setText(obj.getString("number_products_buy") + " + "+obj.getString("number_products_get"));
                price3.setVisibility(View.GONE);
                cuponImage.setVisibility(View.GONE);
            } else if (obj.getString("type").equalsIgnoreCase("custom")){
                helpBand.setVisibility(View.GONE);
                price1.setVisibility(View.VISIBLE);
                price1.setText(getResources().getString(R.string.coupon_special_offer));
                price2.setVisibility(View.GONE);
                price3.setVisibility(View.GONE);
                cuponImage.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(img, cuponImage, false);
            }
            try {
                // A ParseException skips the rest of this block, leaving the date views empty and
                // the expiry image as the layout has it. The coupon counts as expired unless now
                // is strictly before the end date.
                Date startDate = formatter.parse(obj.getString("date_start"));
                dateStartView.setText(Html.fromHtml(getResources().getString(R.string.coupon_date_start) +" " + formatterShow.format(startDate)));
                Date endDate = formatter.parse(obj.getString("date_end"));
                dateEndView.setText(Html.fromHtml(getResources().getString(R.string.coupon_date_end) +" " + formatterShow.format(endDate)));
                if(d.before(endDate)){
                    expireImage.setVisibility(View.GONE);
                }else{
                    doActivate = false;
                    expireImage.setVisibility(View.VISIBLE);
                    expireImage.setImageResource(R.drawable.coupon_old);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


            //cod bare config
            if(!obj.has("coupon_cod")){
                activCupon.setVisibility(View.GONE);

            }else{
                boolean hasCod = false;
                // An empty code or the text "null" counts as no code, so no barcode is drawn.
                if(obj.getString("coupon_cod").isEmpty() || obj.getString("coupon_cod").compareToIgnoreCase("null") == 0) {
                    activCupon.setVisibility(View.GONE);
                }else{
                    hasCod = true;
                    activCupon.setVisibility(View.VISIBLE);
                    // The code is rendered as a CODE_128 barcode image, and its text is shown
                    // under it.
                    Barcode barcode = new Barcode(this, obj.getString("coupon_cod"), "CODE_128");
                    if(barcode instanceof Barcode && barcode.getbarcodeImage() != null)
                        ((ImageView)findViewById(R.id.barcodeHolderIV)).setImageBitmap(barcode.getbarcodeImage());
                    ((TextView)findViewById(R.id.barcodeDataTV)).setText(obj.getString("coupon_cod"));
                }
                // A coupon with no code, not already marked expired, whose counts are equal gets
                // the "none" image and is not activated on resume.
                if((! hasCod) && (expireImage.getVisibility() == View.GONE) && (obj.getInt("total_coupons") == obj.getInt("total_coupons_active"))){
                    doActivate = false;
                    expireImage.setVisibility(View.VISIBLE);
                    expireImage.setImageResource(R.drawable.coupon_none);
                }
                // The status is read only when it is present and not empty or "null"; a status of
                // 1 means already activated, so the activate button and the bottom band are
                // hidden.
                if(obj.has("user_coupon_status") && (! obj.getString("user_coupon_status").isEmpty() && obj.getString("user_coupon_status").compareToIgnoreCase("null") != 0)){
                    user_coupon_status = obj.getInt("user_coupon_status");
                    if(user_coupon_status != -1 && user_coupon_status == 1){
                        ((Button) findViewById(R.id.activate)).setVisibility(View.GONE);
                        bottomBand.setVisibility(View.GONE);
                    }
                }
            }

            //contacts
            boolean hasContact = false;
            // Each contact band stays hidden for an empty or "null" value. Otherwise its tag keeps
            // the raw value for onClick, and hasContact records that at least one band is shown.
            if(obj.getString("contact_phone").isEmpty() || obj.getString("contact_phone").compareToIgnoreCase("null") == 0) {
                phoneBand.setVisibility(View.GONE);
            }else {
                phone.setText(obj.getString("contact_phone"));
                phoneBand.setTag(obj.getString("contact_phone"));
                phoneBand.setVisibility(View.VISIBLE);
                hasContact = true;
            }
            if(obj.getString("website").isEmpty() || obj.getString("website").compareToIgnoreCase("null") == 0) {
                webBand.setVisibility(View.GONE);
            }else {
                web.setText(obj.getString("website").replace("https://", "").replace("http://",""));
                webBand.setTag(obj.getString("website"));
                webBand.setVisibility(View.VISIBLE);
                hasContact = true;
            }
            if(obj.getString("fb_url").isEmpty() || obj.getString("fb_url").compareToIgnoreCase("null") == 0) {
                fbBand.setVisibility(View.GONE);
            }else {
                fb.setText(obj.getString("fb_url").replace("https://", "").replace("http://", ""));
                fbBand.setTag(obj.getString("fb_url"));
                fbBand.setVisibility(View.VISIBLE);
                hasContact = true;
            }
            // With no phone, website or page link, the whole contact band and its title are
            // hidden.
            if(!hasContact){
                ((LinearLayout) findViewById(R.id.contactBand)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.contactTitle)).setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Toggles the terms by comparing the link's current text with the "show" string, so the
        // text itself holds the toggle state.
        termsShow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView t =(TextView)v;
                if(t.getText().toString().equals(getResources().getString(R.string.coupon_terms_show))){
                    terms.setVisibility(View.VISIBLE);
                    t.setText(R.string.coupon_terms_hide);
                }else{
                    terms.setVisibility(View.GONE);
                    t.setText(R.string.coupon_terms_show);
                }
            }
        });
        // The route button stays visible only for a known supplier with at least one location.
        Supplier s=SerifulStelar.suppliers.get(supplierId);
        if(s==null || s.locationsNumber<=0){
            findViewById(R.id.btnRoute).setVisibility(View.GONE);
        }
        // This only builds the client; connect is called from the activate path.
        if(user_coupon_status != 1)setUpLocationClientIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when a beacon activation created beaconManager.
        super.onDestroy();
        if (beaconManager != null) {
            beaconManager.unbind(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offer_menu, menu);
        // The delete item is shown only for a saved coupon; the menu is kept so that the
        // activation and delete replies can toggle the item later.
        if(user_coupon_id == 0)menu.findItem(R.id.delete).setVisible(false);
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    Menu mOptionsMenu;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The shared text is a localized sentence followed by the coupon id.
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mi_se_pare_interesant) + id);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_prin)));
                return true;

            case R.id.feedback:
                Intent intent = new Intent(this, ActivityFeedback.class);
                intent.putExtra("supplier_id",""+supplierId);
                startActivity(intent);
                return true;
            // Opens the same confirmation dialog as the delete view.
            case R.id.delete:
                deleteCupon(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered here and unregistered in onPause, so replies that arrive
        // while the screen is paused are not handled.
        super.onResume();
        hideInlineMessage();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cmd_coupon_activate");
        intentFilter.addAction("cmd_coupon_delete");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
        if(doActivate && (user_coupon_id > 0) && (user_coupon_status != 1))silentActivate();
    }

    @Override
    public void finish() {
        // Hands back the current user_coupon_id: 0 after a delete or when the coupon was never
        // saved.
        Intent i = new Intent();
        i.putExtra("userCouponId",user_coupon_id);
        setResult(RESULT_OK, i);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // A single dispatcher for every view that registered this activity as its listener.
        switch(v.getId()){
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomand_cuponul) + id);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_prin)));
                break;
            case R.id.feedback:
                if (pw != null) {
                    pw.dismiss();
                }
                Intent intent = new Intent(this, ActivityFeedback.class);
                intent.putExtra("supplier_id",""+supplierId);
                startActivity(intent);
                break;
            // OK in the password pop-up saves the typed password and then runs the same mode-based
            // activation as the activate button without a password.
            case R.id.okPopUp:
                pwp.dismiss();
                password = pass.getText().toString();

                pd = SerifulStelar.showLoader(this);
                // Beacon mode binds the beacon service, which later calls onBeaconServiceConnect,
                // and registers an iBeacon frame parser first.
                if((activationMode == - 2) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    beaconManager = BeaconManager.getInstanceForApplication(this);
                    // iBeacon frame layout
                    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

                    beaconManager.bind(this);
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With Bluetooth off, the inline message offers to turn it on; otherwise the
                    // loader and the 25100 ms timeout start unless the coupon is already active.
                    if(! mBluetoothAdapter.isEnabled()){
                        showBlueToothProblem();
                    }else{
                        if((user_coupon_id > 0) && (user_coupon_status == 1)){
                        }else{
                            pd = SerifulStelar.showLoader(this);
                            mExpiredHandler.postDelayed(mExpiredRunnable, 25100);
                            showInlineMessage(getString(R.string.incercam_sa_facem_localizarea_pentru_activarea_cuponului));
                        }
                    }
                }
                // testLocationSources shows its own dialog and returns false when both GPS and
                // network location are off, which skips this branch.
                if((activationMode ==  - 1) && testLocationSources()){
                    if(user_coupon_id > 0){
                    }else{
                        pd = SerifulStelar.showLoader(this);
                    }
                    setUpLocationClientIfNeeded();
                    // Use the cached location if it is recent and accurate enough
                    if (mLocationClient.isConnected() && (SerifulStelar.lastLocation != null) && (SerifulStelar.lastLocation.getAccuracy() < 300) && (System.currentTimeMillis() - SerifulStelar.lastLocation.getTime() < 300000)) {
                        activateCupon( SerifulStelar.lastLocation);
                    }else {
                        mLocationClient.connect();
                    }
                }
                // Mode 1 activates with no location data.
                if(activationMode == 1){
                    activateCupon( null);
                }

                break;
            // The close button and the overlay behind the pop-up both just dismiss it.
            case R.id.closePopUp:
            case R.id.overlay:
                pwp.dismiss();
                break;
            case R.id.activate:
                // Marks that a real press happened, which activateCupon needs before it sends.
                activateBottonPress = true;
                Log.d(TAG, "activate withPassword " + withPassword);
                // Guest users get an error and no activation.
                if(SerifulStelar.guest > 0){
                    SerifulStelar.showError(this,  getString(R.string.trebuie_sa_ai_cont_si_sa_fii_logat_pentru_a_putea_beneficia_de_cupoane));
                    break;
                }
                if(withPassword){
                    // The password pop-up is built once, on the first press, and later presses
                    // show it or dismiss it depending on whether it is showing.
                    if(pwp == null){
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.cupon_password, null, false);
                        view.findViewById(R.id.okPopUp).setOnClickListener(this);
                        view.findViewById(R.id.closePopUp).setOnClickListener(this);
                        view.findViewById(R.id.overlay).setOnClickListener(this);
                        pass = (EditText) view.findViewById(R.id.pass);
                        // The -1 sizes make the pop-up fill the parent, and true makes it
                        // focusable so the password field can take input.
                        pwp = new PopupWindow(view, -1, -1, true);
                        pwp.setBackgroundDrawable(new BitmapDrawable());
                        pwp.showAtLocation((View) findViewById(R.id.biggestLayout), Gravity.CENTER, 0, 0);
                    }else{
                        if(pwp.isShowing()){
                            pwp.dismiss();
                        }else{
                            pwp.showAtLocation((View) findViewById(R.id.biggestLayout), Gravity.CENTER, 0, 0);
                        }
                    }
                }else{
                    // The same three mode branches as the OK button, used when no password is
                    // needed.
                    if((activationMode == - 2) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                        beaconManager = BeaconManager.getInstanceForApplication(this);
                        // iBeacon frame layout
                        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

                        beaconManager.bind(this);
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if(! mBluetoothAdapter.isEnabled()){
                            showBlueToothProblem();
                        }else{
                            if((user_coupon_id > 0) && (user_coupon_status == 1)){
                            }else{
                                pd = SerifulStelar.showLoader(this);
                                mExpiredHandler.postDelayed(mExpiredRunnable, 25100);
                                showInlineMessage(getString(R.string.incercam_sa_facem_localizarea_pentru_activarea_cuponului));
                            }
                        }
                    }
                    if((activationMode ==  - 1) && testLocationSources()){
                        if(user_coupon_id > 0){
                        }else{
                            pd = SerifulStelar.showLoader(this);
                        }
                        setUpLocationClientIfNeeded();
                        // Use the cached location if it is recent and accurate enough
                        if (mLocationClient.isConnected() && (SerifulStelar.lastLocation != null) && (SerifulStelar.lastLocation.getAccuracy() < 300) && (System.currentTimeMillis() - SerifulStelar.lastLocation.getTime() < 300000)) {
                            activateCupon( SerifulStelar.lastLocation);
                        }else {
                            mLocationClient.connect();
                        }
                    }
                    if(activationMode == 1){
                        activateCupon( null);
                    }
                }

                break;
            case R.id.webBand :
            case R.id.fbBand :
                try{
                    String wurl = (String) v.getTag();
                    if(!wurl.contains("http://") && !wurl.contains("https://")){
                        wurl = "http://" + wurl;
                    }
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wurl));
                    startActivity(urlIntent);
                } catch (Exception e) {
                }
                break;
            case R.id.phoneBand :
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // Dials the number as displayed in the phone view, and reports devices that
                    // have no dialer.
                    callIntent.setData(Uri.parse("tel:" + ((TextView)findViewById(R.id.phone)).getText()));
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                    SerifulStelar.showError(getActivity(), getString(R.string.dispozitivul_dumneavoastra_nu_poate_apela_numere_de_telefon));
                }
                break;
            case R.id.btnRoute:
                // Opens the store locator for this coupon's supplier, passed as "sid".
                intent = new Intent(this, StoreLocatorActivity.class);
                intent.putExtra("sid",supplierId);
                startActivity(intent);
                break;

        }

    }
    /**
     * Sends one activation request for the location and no-location modes. It returns without
     * sending when the coupon is already active or no button press is pending. The URL carries the
     * coupon id and token, plus lat, long and accuracy when a location is given, saveId for a
     * saved coupon, and the password hash when one is needed.
     */
    public void activateCupon(Location loc){
        if (pwp != null)pwp.dismiss();
        if(user_coupon_status == 1)return;
        if(! activateBottonPress)return;
        String activateUrl;
        if(loc == null){
            activateUrl = Constants.WS_COUPON_ACTIVATE+id+ "&token=" + SerifulStelar.token;
        }else{
            activateUrl = Constants.WS_COUPON_ACTIVATE+id+ "&token=" + SerifulStelar.token + "&lat="+loc.getLatitude()+"&long="+loc.getLongitude()+"&accuracy="+loc.getAccuracy();
        }
        if(user_coupon_id!=0)activateUrl+="&saveId="+user_coupon_id;
        GetDataService.getUrlContents("cmd_coupon_activate", withPassword ? activateUrl + "&cod=" + MD5(password) : activateUrl, null, ActivityCuponView2.this);
        // Clearing the flag after sending means later location callbacks cannot repeat the request
        // until the next press.
        activateBottonPress = false;
    }

    /**
     * Applies a successful activation reply. A reply with "cod" shows the barcode and hides the
     * bottom band; otherwise the delete item appears and both the activate button and the barcode
     * area are hidden. A missing user_cupon_id throws after those view changes, and the catch then
     * only shows a toast.
     */
    public void activateResponse(String response){
        try
        {
            JSONObject response_data = new JSONObject(response);
            if(response_data.has("cod")){
                activCupon.setVisibility(View.VISIBLE);
                bottomBand.setVisibility(View.GONE);
                Barcode barcode = new Barcode(this, response_data.getString("cod"), "CODE_128");
                if(barcode instanceof Barcode && barcode.getbarcodeImage() != null)
                    ((ImageView)findViewById(R.id.barcodeHolderIV)).setImageBitmap(barcode.getbarcodeImage());
                ((TextView)findViewById(R.id.barcodeDataTV)).setText(response_data.getString("cod"));
                hideInlineMessage();
            }else{
                if(mOptionsMenu != null ){
                    mOptionsMenu.findItem(R.id.delete).setVisible(true);
                    this.onPrepareOptionsMenu(mOptionsMenu);
                }
                findViewById(R.id.activate).setVisibility(View.GONE);
                findViewById(R.id.activCupon).setVisibility(View.GONE);
            }
            user_coupon_id=response_data.getInt("user_cupon_id");
            // Marks the coupon active so that activateCupon and onResume stop trying.
            user_coupon_status = 1;
            doActivate = false;
        }catch(Exception e){
            Toast.makeText(this, R.string.momentan_nu_se_pot_activa_cupoane, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * Returns the lowercase hex MD5 digest of the text's bytes in the platform default charset, or
     * null only when no MD5 digest is available.
     */
    public String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the last
                // two, which pads small bytes: 0x0A gives "10a", which becomes "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
    /**
     * Asks for confirmation with the coupon title. OK sends the delete command with the saved id
     * as the path value and the coupon id as "type", and the reply is handled in
     * CouponViewDataReceiver.
     */
    public void deleteCupon(View v){
        if (pw != null)
            pw.dismiss();
        new AlertDialog.Builder(this)
                .setTitle(title.getText())
                .setMessage(getResources().getString(R.string.confirmDelete))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        GetDataService.getUrlContents("cmd_coupon_delete", Constants.WS_COUPON_DELETE+user_coupon_id+ "&token=" + SerifulStelar.token +"&type=" + id , null, ActivityCuponView2.this);
                        pd= SerifulStelar.showLoader(ActivityCuponView2.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                }).create().show();
    }
    /**
     * Besides the receiver, this drops the location connection and cancels the pending timeout.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (mLocationClient != null)
        {
            mLocationClient.disconnect();
            mExpiredHandler.removeCallbacks(mExpiredRunnable);
        }
    }

    /**
     * Builds the Google API client for the location services only once; calling it again reuses
     * the same client.
     */
    private void setUpLocationClientIfNeeded(){
        if(mLocationClient == null){
            mLocationClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Takes the first fix and stops: it cancels the timeout, removes further updates, caches the
     * fix in SerifulStelar.lastLocation, and passes it on to activateCupon.
     */
    @Override
    public void onLocationChanged(Location loc) {
        SerifulStelar.hideLoader(pd);
        if(mLocationClient != null){
            mExpiredHandler.removeCallbacks(mExpiredRunnable);
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        }
        if(loc != null){
            SerifulStelar.lastLocation = loc;
        }
        activateCupon(loc);
    }


    @Override
    public void onConnected(Bundle arg0) {
        Log.d("mLocationClient", "connected");
        if(SerifulStelar.lastLocation != null && SerifulStelar.lastLocation.getAccuracy() < 300 && (System.currentTimeMillis() - SerifulStelar.lastLocation.getTime() < 300000)){
            Log.d("mLocationClient", "coupon cache hit");
            activateCupon( SerifulStelar.lastLocation);
        }else{
            Log.d("mLocationClient", "aaaa");
            REQUEST.setExpirationDuration(25000);
            // With neither fine nor coarse location granted, it returns before requesting updates
            // or starting the timeout.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // No location permission granted
                return;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mLocationClient, REQUEST,
                    this);  // LocationListener
            mExpiredHandler.postDelayed(mExpiredRunnable, 25100);
            showInlineMessage(getString(R.string.incercam_sa_facem_localizarea_pentru_activarea_cuponului));
        }

    }

    /**
     * Both connection failures only hide the loader, with no retry.
     */
    @Override
    public void onConnectionSuspended(int arg0) {
        SerifulStelar.hideLoader(pd);
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        SerifulStelar.hideLoader(pd);
    }
    /**
     * Handles the GetDataService broadcasts for the activate and delete commands, read from the
     * "cmd", "message" and "result" extras. A "response" object counts as success and an "error"
     * object as failure, and both are checked in turn on the same message.
     */
    class CouponViewDataReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {

            String message = intent.getStringExtra("message");
            String command = intent.getStringExtra("cmd");
            ((GeneralActionBarActivity)getActivity()).hideProgressDialog();

            // With no internet connection nothing else is done for either command.
            if(intent.getIntExtra("result", 0) == GetDataService.RESULT_NO_INTERNET)
            {
                if(command.equalsIgnoreCase("cmd_coupon_activate")){
                }
                if(command.equalsIgnoreCase("cmd_coupon_delete")){

                }
                return;
            }

            JSONObject json,response;
            try
            {
                json=new JSONObject(message);
                // optJSONObject returns null when "response" is missing or is not an object, which
                // skips the success handling.
                response=json.optJSONObject("response");
                if(response!=null)
                {
                    if(command.equalsIgnoreCase("cmd_coupon_activate")){
                        try{
                            activateResponse(response.toString());
                        }catch(Exception e){
                            Toast.makeText(getActivity(), R.string.momentan_nu_se_pot_activa_cupoane, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                        // Resetting this lets a later beacon sighting send a new activation.
                        sendedToActivate = false;
                    }
                    // After a delete the coupon is no longer saved: the delete item is hidden, the
                    // activate band returns, the barcode is hidden, and the id and status are
                    // reset.
                    if(command.equalsIgnoreCase("cmd_coupon_delete")){
                        if(mOptionsMenu != null ){
                            mOptionsMenu.findItem(R.id.delete).setVisible(false);
                            onPrepareOptionsMenu(mOptionsMenu);
                            hideInlineMessage();
                        }
                        findViewById(R.id.bottomBand).setVisibility(View.VISIBLE);
                        findViewById(R.id.activate).setVisibility(View.VISIBLE);
                        findViewById(R.id.activCupon).setVisibility(View.GONE);
                        user_coupon_id=0;
                        user_coupon_status=-1;
                    }

                }
                // On an error the activate button comes back for a failed activation, and the
                // message depends on the error "cod". A 903 on activation shows the location
                // problem; any other code above 900 shows the server's text; 201 shows a "saved"
                // toast; any other code shows a generic retry message.
                if((json.optJSONObject("error") != null)){
                    SerifulStelar.hideLoader(pd);
                    if(command.equalsIgnoreCase("cmd_coupon_activate")){
                        findViewById(R.id.activate).setVisibility(View.VISIBLE);
                        findViewById(R.id.activCupon).setVisibility(View.GONE);
                        user_coupon_status=-1;
                    }
                    JSONObject error=json.optJSONObject("error");
                    if (command.equalsIgnoreCase("cmd_coupon_activate") && (Integer.parseInt(error.optString("cod"))==903)){
                        showLocationProblem();
                    }else{
                        if (Integer.parseInt(error.optString("cod"))>900){
                            showInlineMessage(error.optString("message"));
                        }else if (Integer.parseInt(error.optString("cod"))==201){
                            Toast.makeText(getBaseContext(), "Cuponul a fost salvat.", Toast.LENGTH_SHORT).show();
                        }else{
                            showInlineMessage(localContext.getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu));
                        }
                    }
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns true when either the GPS or the network provider is enabled, and treats a provider
     * that throws as disabled. When both are off, it shows a dialog that links to the location
     * settings and returns false.
     */
    public boolean testLocationSources(){
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        boolean gps_enabled = false,network_enabled = false;

        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        if(!gps_enabled && !network_enabled){
            SerifulStelar.hideLoader(pd);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The message differs for a saved coupon and an unsaved one.
            if(user_coupon_id > 0){
                dialog.setMessage(R.string.asigurati_va_ca_aveti_gps_ul_pornit_pentru_a_se_activa_codul_de_bare_si_a_beneficia_de_cupon);
            }else{
                dialog.setMessage(R.string.nu_aveti_gps_ul_pornit_pentru_activarea_cuponului_trebuie_sa_fiti_la_adresa_comerciantului);
            }
            dialog.setPositiveButton(R.string.activeaza, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                    startActivity(myIntent);
                }
            } );
            dialog.setNegativeButton(R.string.nu_acum, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // "Not now" on an unsaved coupon still sends the activation without a
                    // location; for a saved coupon it does nothing.
                    if(user_coupon_id <= 0)activateCupon(null);
                }
            });
            dialog.show();

            return false;
        }
        return true;
    }
    /**
     * Hides the message and both of its buttons.
     */
    public void hideInlineMessage(){
        inlineMessage.setVisibility(View.GONE);
        inlineMessagePositive.setVisibility(View.GONE);
        inlineMessageNegative.setVisibility(View.GONE);
    }
    /**
     * Set when the beacon path sends an activation, and cleared by the activation reply, so
     * ranging callbacks in between send nothing more.
     */
    private boolean sendedToActivate = false;
    /**
     * Shows a text with an OK button that only hides the message; the negative button keeps
     * whatever visibility it had before.
     */
    public void showInlineMessage(String messageText){
        inlineMessageContent.setText(messageText);
        inlineMessagePositive.setVisibility(View.VISIBLE);
        inlineMessagePositive.setText(R.string.ok);
        inlineMessagePositive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInlineMessage();
            }
        });
        inlineMessage.setVisibility(View.VISIBLE);
    }
    /**
     * Shows the Bluetooth prompt. "Activate" turns the adapter on, restarts the 25100 ms timeout
     * and shows the "locating" message, while "Not now" only hides the prompt.
     */
    public void showBlueToothProblem(){
        SerifulStelar.hideLoader(pd);
        inlineMessageContent.setText(getString(R.string.pentru_activarea_cuponului_e_nevoie_de_actiarea_conexiunii_bluetooth));
        inlineMessagePositive.setText(R.string.activeaza);
        inlineMessagePositive.setVisibility(View.VISIBLE);
        inlineMessagePositive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothAdapter.getDefaultAdapter().enable();
                pd = SerifulStelar.showLoader(getActivity());
                mExpiredHandler.removeCallbacks(mExpiredRunnable);
                mExpiredHandler.postDelayed(mExpiredRunnable, 25100);
                showInlineMessage(getString(R.string.incercam_sa_facem_localizarea_pentru_activarea_cuponului));
            }
        });
        inlineMessageNegative.setText(R.string.nu_acum);
        inlineMessageNegative.setVisibility(View.VISIBLE);
        inlineMessageNegative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInlineMessage();
            }
        });
        inlineMessage.setVisibility(View.VISIBLE);
    }
    /**
     * Runs when the timeout fires or the server answers 903. In beacon mode it first calls the
     * ranging handler with no beacons, which sends a beacon-less activation only for an unsaved
     * coupon. It then offers to call the merchant.
     */
    public void showLocationProblem(){
        if(activationMode == -2){
            didRangeBeaconsInRegion(new Beacon[0], null);
        }
        SerifulStelar.hideLoader(pd);
        inlineMessageContent.setText(R.string.pentru_activarea_cuponului_trebuie_sa_fiti_la_adresa_comerciantului_daca_intampinati_probleme_cu_activarea_cuponului_contactati_virtualcards);
        inlineMessagePositive.setText(R.string.suna);
        inlineMessagePositive.setVisibility(View.VISIBLE);
        final String number = "0210000000";
        LinearLayout layout = (LinearLayout) findViewById(R.id.phoneBand);
        // Uses the phone band's number with every character other than "+" and digits removed, so
        // "(021) 555-0100" becomes "0215550100". It falls back to the fixed number when the band
        // is hidden or its tag is empty, and the GONE check comes first, so a hidden band's tag is
        // never read.
        String finalPhoneNumber =  (layout.getVisibility() == View.GONE || layout.getTag().toString().isEmpty())?number: layout.getTag().toString().replaceAll("[^+0-9]+", "");
        inlineMessagePositive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before opening the dialer, it reports the call to the service with the token and
                // the saved coupon id.
                GetDataService.getUrlContents("cmd_coupon_call", Constants.WS_COUPON_CALL +SerifulStelar.token + "&id=" + user_coupon_id, null, getActivity());
                final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + finalPhoneNumber));
                view.getContext().startActivity(callIntent);
            }
        });
        inlineMessageNegative.setText(R.string.nu_acum);
        inlineMessageNegative.setVisibility(View.VISIBLE);
        inlineMessageNegative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInlineMessage();
            }
        });
        inlineMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the location timeout on the thread that creates the activity; every path that arms it
     * removes any earlier post or is cancelled in onPause.
     */
    private Handler mExpiredHandler = new Handler();
    private final Runnable mExpiredRunnable = new Runnable() {
        public void run() {
            showLocationProblem();
        }
    };

    /**
     * The one receiver instance, registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver mMessageReceiver = new CouponViewDataReceiver();

    /**
     * Called once the beacon service is bound. It reads the UUID list from the "monitorUUIDs"
     * preference, falling back to a one-element default, and monitors one region per UUID.
     * Entering a region starts ranging and leaving it stops ranging, and each non-empty ranging
     * result is forwarded to didRangeBeaconsInRegion.
     */
    @Override
    public void onBeaconServiceConnect() {
        SharedPreferences prefs = this.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        JSONArray monitorUUIDs = new JSONArray();
        try {
            // A malformed stored value is logged and leaves the list empty, so no region is
            // monitored.
            monitorUUIDs = new JSONArray(prefs.getString("monitorUUIDs", "[\"20CAE8A0-A9CF-11E3-A5E2-0800200C9A65\"]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
            public void didDetermineStateForRegion(int i, Region region) {

            }
        });
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beaconCollection, Region region) {
                // Empty ranging results are dropped here, so only sightings reach the activation
                // logic.
                if (beaconCollection.size() > 0) {
                    Beacon[] b= new Beacon[beaconCollection.size()];
                    b = beaconCollection.toArray(b);
                    ((ActivityCuponView2)getActivity()).didRangeBeaconsInRegion(b, region);
                }
            }
        });
        mAllBeaconsRegion = new Region[monitorUUIDs.length()];
        for(int i=0;i<monitorUUIDs.length();i++){
            try {
                // The UUID text is also the region's unique id; major and minor are left open, so
                // any beacon with that UUID matches.
                mAllBeaconsRegion[i] = new Region(monitorUUIDs.getString(i), Identifier.parse(monitorUUIDs.getString(i)), null, null);
                beaconManager.startMonitoringBeaconsInRegion(mAllBeaconsRegion[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the beacon activation URL, sends it at most once per sendedToActivate cycle, and then
     * stops every region and unbinds. With beacons present, the first beacon's three identifiers,
     * saveId and the password hash are appended. With none, the URL holds only the coupon id and
     * token.
     */
    @Override
    public void didRangeBeaconsInRegion(Beacon[] beaconsReceived, Region region) {
        Log.d("activityCouponView", "found some beacons");
        mExpiredHandler.removeCallbacks(mExpiredRunnable);
        String activateUrl = Constants.WS_COUPON_ACTIVATE + id + "&token=" + SerifulStelar.token;
        if(beaconsReceived.length > 0){
            activateUrl += "&uuid="+beaconsReceived[0].getId1() + "&major="+ beaconsReceived[0].getId2() + "&minor="+beaconsReceived[0].getId3();
            Log.d("activateUrl", activateUrl);
            if(user_coupon_id != 0)activateUrl += "&saveId=" + user_coupon_id;
            if(withPassword) activateUrl += "&cod=" + MD5(password);
        }
        // A request goes out when beacons were seen, or when none were seen and the coupon is not
        // saved (the empty call from showLocationProblem); a saved coupon with no beacons sends
        // nothing.
        if(! sendedToActivate && ((beaconsReceived.length > 0) || ((beaconsReceived.length == 0) && (user_coupon_id == 0)))){
            sendedToActivate = true;
            GetDataService.getUrlContents("cmd_coupon_activate", activateUrl, null, this);
        }
        // Once a request has gone out, ranging and monitoring stop for all regions and the service
        // is unbound, so no further sightings arrive.
        if(sendedToActivate){
            for(int i=0;i<mAllBeaconsRegion.length;i++){
                try {
                    beaconManager.stopRangingBeaconsInRegion(mAllBeaconsRegion[i]);
                    beaconManager.stopMonitoringBeaconsInRegion(mAllBeaconsRegion[i]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            beaconManager.unbind(this);
        }
    }

    public void silentActivate(){
    }
}
