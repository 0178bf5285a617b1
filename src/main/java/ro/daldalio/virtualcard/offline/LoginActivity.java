/*
 * Runs the login screen and decides where the user goes next. onCreate builds a two-panel layout:
 * step1 offers the providers and step2 holds the email and password form. It also wires the
 * buttons and prepares Facebook and Google sign-in. onResume reads first-run flags from the
 * "prefsFile" preferences. On a first run it opens GDPRActivity and queues the terms and privacy
 * workers; otherwise it either detects a language and restarts the process, or calls sync().
 * sync() reads the session held in SerifulStelar's static fields (token, userId, name) and opens
 * MainActivity, asks the server for the full profile, or starts a guest login. Each login path
 * stores its result in SerifulStelar and UserTable, either through JSONCommunicator with
 * ResponseHandler request codes 1, 2, 7 and 11, or through AsyncTasks that call syncCards.
 */
package ro.daldalio.virtualcard.offline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityChooseAddCard;
import ro.daldalio.virtualcard.activities.ActivityRequestCard;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.VCBeaconEvent;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.fragments.CountryFiltreFragment;
import ro.daldalio.virtualcard.fragments.LanguageFiltreFragment;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.sync.PrivacyPolicyWorker;
import ro.daldalio.virtualcard.sync.TermsAndCondWorker;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.JSONCommunicator;
import ro.daldalio.virtualcard.utils.LocaleManager;
import ro.daldalio.virtualcard.utils.Sync;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.WebService;
import ro.daldalio.virtualcard.utils.WebServiceActivity;
import ro.daldalio.virtualcard.utils.keyboard.KeyboardUtils;
import ro.daldalio.virtualcard.utils.VolleySingleton;

/**
 * Uses members it does not declare (requestInProgress, pd, showLoader, hideLoader,
 * hideProgressDialog, syncCards, getActivity), and also serves as the click listener for the
 * register, login, password-reset, Facebook, retry and Huawei buttons.
 */
public class LoginActivity extends WebServiceActivity implements View.OnClickListener{
    /** Keeps track of the corresponding popup window */
    private PopupWindow loginPopup = null;

    /**
     * Set to true only by sync(), and only when the launching intent carries a true "wait" extra.
     * AsyncSyncronizer.onPostExecute reads it to choose between opening MainActivity and
     * broadcasting "cmd_sync_finished".
     */
    private Boolean syncAsync = false;
    /**
     * Starts true and nothing in this class changes it, so handleSignInResult sends Google tokens
     * to the login endpoint rather than the register endpoint.
     */
    boolean isLogginIn = true;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * step1 and step2 are shown one at a time; onBackPressed and the back buttons switch between
     * them, so both must be assigned before any of those handlers run.
     */
    View step1;
    View step2;
    Handler handler;
    /**
     * onResume reloads both flags from "prefsFile" keys "f_time_2" and "f_time_1"; a missing key
     * reads as true.
     */
    boolean firstTime = true;
    boolean firstTime1 = true;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("login", "create");
        try
        {
            // Initializes the Facebook SDK before signInWithFacebookSetUp registers its callback.
            // Any exception is only logged, so the screen still loads without Facebook.
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();

        }catch (Exception ex)
        {
            Log.d("fbError", ex+"");
        }
        setContentView(R.layout.login);

        // Also logs out any earlier Facebook session, so a later fbLogin click starts a fresh
        // login.
        signInWithFacebookSetUp();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow on the email form returns to the provider choice without leaving
                // the activity.
                step1.setVisibility(View.VISIBLE);
                step2.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.back1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back1 is routed through onBackPressed, so it has the same three outcomes: close
                // the form, pop a filter fragment, or start a guest login.
                onBackPressed();
            }
        });
        findViewById(R.id.ll_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the email row focuses the field and raises the keyboard for
                // it.
                findViewById(R.id.email).requestFocus();
                KeyboardUtils.showKeyboard(LoginActivity.this,getCurrentFocus());
            }
        });
        // The listeners above only read step1 and step2 when clicked, so assigning the views here,
        // after the listeners are created, is enough.
        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        step1.setVisibility(View.VISIBLE);
        step2.setVisibility(View.GONE);
        findViewById(R.id.email_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step1.setVisibility(View.GONE);
                step2.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.register).setOnClickListener(this);


        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.passwordForgotten).setOnClickListener(this);
        findViewById(R.id.fbLogin).setOnClickListener(this);
        findViewById(R.id.retrySync).setOnClickListener(this);

        findViewById(R.id.huaweiSignButton).setOnClickListener(this);

        EditText pass = (EditText) findViewById(R.id.password);
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().length() > 2 && (((EditText) findViewById(R.id.email)).getText().toString().length() > 3)) {
                        onClick(findViewById(R.id.login));
                    }
                }
                return false;
            }
        });

        EditText email = (EditText) findViewById(R.id.email);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the email field moves focus to the password field instead of
                    // submitting.
                    findViewById(R.id.password).requestFocus();
                }
                return false;
            }
        });


        try {
            // A failure to create the sync account is recorded in Crashlytics, and the rest of
            // onCreate still runs.
            Sync.CreateSyncAccount(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }



        // Configures Google sign-in and signs out any cached Google account.
        initGoogleLogin();

        // An intent with "logout" = 1 runs onBackPressed at once. step2 was just hidden, so unless
        // a CountryFiltreFragment or LanguageFiltreFragment is in loginMasterContainer, this ends
        // in anonLogin and the user lands in a guest session.
        int logout = getIntent().getIntExtra("logout",0);
        if(logout == 1){
            onBackPressed();
        }
    }

    /**
     * Reads the extras of the activity's own intent rather than the parameter. An "externalUrl"
     * Uri counts as a deep link when its host is one of three fixed web hosts or its scheme is
     * "virtualcards". For a path such as /share/card/42 the segments are [share, card, 42], so the
     * last segment gives card id 42. Any exception, such as too few segments or a non-numeric id,
     * is caught and logged, and the push-notification step is then skipped.
     */
    private void processNotificatioIntent(Intent i) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try{


                Uri externalUrl = (Uri) extras.get("externalUrl");

                if(externalUrl != null){
                    boolean matchedHost = false;
                    String host = externalUrl.getHost();
                    if(host != null &&
                            (host.equalsIgnoreCase("app.loyaltywallet.example") ||
                            host.equalsIgnoreCase("web.loyaltywallet.example") ||
                            host.equalsIgnoreCase("crm.loyaltywallet.example"))){
                        matchedHost = true;
                    }
                    else if(externalUrl.getScheme().equalsIgnoreCase("virtualcards")){
                        matchedHost = true;
                    }
                    if(matchedHost) {
                        List<String> pathSegments = externalUrl.getPathSegments();

                        // The first segment must be "share" and the second chooses the target:
                        // "card", "oferta" or "cupon"; any other value opens nothing.
                        if (pathSegments.get(0).equalsIgnoreCase("share")) {
                            if (pathSegments.get(1).equalsIgnoreCase("card")) {
                                int cardId = Integer.parseInt(externalUrl.getLastPathSegment());

                                UserCardsTable ucTable = new UserCardsTable(this);
                                ucTable.open();
                                // First looks for the id among the user's own cards, matched by
                                // supplier card id. A hit opens the card details screen, passing
                                // the local "id" and "supplier" column values.
                                Cursor userCards = ucTable.fetchCardBySupplierCardId(cardId);
                                if(userCards != null && userCards.moveToFirst()){
                                    Intent intent = new Intent(this, ActivityCardDetailsContainer.class);
                                    intent.putExtra("card_id", userCards.getInt(userCards.getColumnIndex("id")));
                                    intent.putExtra("supplier_id", userCards.getInt(userCards.getColumnIndex("supplier")));
                                    startActivity(intent);


                                }
                                else {
                                    // Otherwise looks the id up in the catalog. An applicable card
                                    // opens ActivityChooseAddCard when existing cards may be
                                    // added, or ActivityRequestCard otherwise; a non-applicable
                                    // card opens ActivityScanCard. An unknown id opens nothing.
                                    CardsTable cTable = new CardsTable(this);
                                    cTable.open();
                                    Card card = cTable.fetchCardObject(cardId);
                                    if(card != null){
                                        if(card.canApply()) {
                                            Intent intent;
                                            if (card.canAddExistingCards()) {
                                                Log.e("hornet1234","card4");
                                                intent = new Intent(this, ActivityChooseAddCard.class);
                                                intent.putExtra("id", card.getCardId());
                                            }else {
                                                intent = new Intent(this, ActivityRequestCard.class);
                                                intent.putExtra("id", card.getCardId());
                                            }
                                            startActivity(intent);
                                        }
                                        else{
                                            Intent intent = new Intent(this, ActivityScanCard.class);
                                            intent.putExtra("id", card.getCardId());
                                            startActivity(intent);
                                        }
                                    }

                                }
                            } else if (pathSegments.get(1).equalsIgnoreCase("oferta")) {
                                // Builds the offer URL from the last path segment and the session
                                // token. It stores a loader in the host's pd field and fetches the
                                // URL through GetDataService under the command name
                                // "cmd_share_offer".
                                String url = Constants.WS_OFFER_DETAILS + externalUrl.getLastPathSegment() + "&token=" + SerifulStelar.token;
                                ((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
                                GetDataService.getUrlContents("cmd_share_offer", url, null, getActivity());
                            } else if (pathSegments.get(1).equalsIgnoreCase("cupon")) {
                                // Same flow as the offer branch, but uses the coupon service URL
                                // and the command name "cmd_share_coupon".
                                String url = Constants.WS_COUPON + externalUrl.getLastPathSegment() + "&token=" + SerifulStelar.token;
                                ((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
                                GetDataService.getUrlContents("cmd_share_coupon", url, null, getActivity());
                            }
                        }
                    }
                }
                Log.e("hornet1234","process1");
                // The push payload in the extras is processed whether or not a deep link matched.
                Utils.processPushNotification(this, extras);
            } catch (JSONException je) {
                Log.e("notif err", "" + je);
            }
            catch (Exception je) {
                Log.e("notif err", "" + je, je);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("login", "resume");
        // The flags are read again on every resume, so returning from another screen re-runs this
        // decision.
        SharedPreferences sp = getSharedPreferences("prefsFile", MODE_PRIVATE);


        firstTime = sp.getBoolean("f_time_2", true);
        firstTime1 = sp.getBoolean("f_time_1", true);

        // The splash overlay's empty click listener consumes taps, so the login controls
        // underneath cannot be pressed while it shows.
        if (firstTime1) {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            findViewById(R.id.splash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            findViewById(R.id.splash).setVisibility(View.GONE);

        }

        // When both flags are true, GDPRActivity opens after 400 ms and this activity finishes.
        // Two network-constrained one-time works are queued. When firstTime is true but firstTime1
        // is false, onResume does nothing further: no language detection and no sync.
        if (firstTime) {
            if(firstTime1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(LoginActivity.this, GDPRActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }, 400);

                // Both works share this constraint and wait until a network connection exists.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();


                OneTimeWorkRequest myWorkRequest =
                        new OneTimeWorkRequest.Builder(TermsAndCondWorker.class)
                                .setConstraints(constraints)
                                .build();

                // REPLACE with a fixed unique name means a repeat first-run pass cancels any
                // pending terms work and queues a new one, not a duplicate.
                WorkManager
                        .getInstance()
                        .enqueueUniqueWork(
                                "termsAndCondsWork",
                                ExistingWorkPolicy.REPLACE,
                                myWorkRequest
                        );

                OneTimeWorkRequest myWorkRequest1 =
                        new OneTimeWorkRequest.Builder(PrivacyPolicyWorker.class)
                                .setConstraints(constraints)
                                .build();

                // Same unique-work rule as above, under its own name for the privacy policy work.
                WorkManager
                        .getInstance()
                        .enqueueUniqueWork(
                                "PrivacyPolicyWork",
                                ExistingWorkPolicy.REPLACE,
                                myWorkRequest1
                        );
            }
        } else {
            // With no stored language, asks a public IP geolocation service for the country code.
            // A parse failure or a network error falls back to "RO", and both outcomes continue in
            // continueLangDetection.
            if (SerifulStelar.lang.equalsIgnoreCase("")) {
                final String locale_code = getString(R.string.language);
                // A new request queue is created for this single lookup rather than reusing
                // VolleySingleton.
                RequestQueue queue = Volley.newRequestQueue(getActivity());
                StringRequest sr = new StringRequest(Request.Method.GET,"http://ip-api.com/json?fields=countryCode", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String cc = "RO";
                        try {
                            JSONObject json = new JSONObject(response);
                            cc = json.getString("countryCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        continueLangDetection(cc,locale_code);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        continueLangDetection("RO",locale_code);
                    }
                });
                queue.add(sr);
            } else {
                Log.d("login", "before sync");

                // With a stored language, sets it as the default Locale and updates the
                // application resources before sync() runs.
                Locale locale = new Locale(SerifulStelar.lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getActivity().getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                sync();
            }
        }
    }

    /**
     * Sets the language to the first two characters of the "language" string resource; for
     * example, "ro_RO" gives "ro". It finds the country id whose iso_code matches the country
     * code, ignoring case. If several entries match, the last one wins. If the file is missing or
     * malformed, the exception is swallowed and countryId keeps its earlier value.
     */
    public void continueLangDetection(String countryCode, String locale_code) {
        SerifulStelar.lang = locale_code.substring(0,2);
        try{
            String countries = Utils.getFileContents("countries.txt",getActivity());
            JSONArray jsonCountries = new JSONArray(countries);
            for(int i=0; i<jsonCountries.length(); i++){
                JSONObject country = jsonCountries.getJSONObject(i);
                if(country.getString("iso_code").equalsIgnoreCase(countryCode)){
                    SerifulStelar.countryId = "" + country.getInt("id");
                }
            }
        }catch (Exception e){

        }
        // Strips one trailing comma, so "3," becomes "3". An id that is empty after this falls
        // back to "1".
        SerifulStelar.countryId = SerifulStelar.countryId.replaceAll(",$","");
        if(SerifulStelar.countryId.equalsIgnoreCase("")){
            SerifulStelar.countryId = "1";
        }
        ((SerifulStelar) getActivity().getApplication()).saveState();

        // Marks a general sync as due by setting lastGeneralServerSync to 10 and shouldSync to
        // true, then saves both with a synchronous commit, which completes before the process is
        // killed in setNewLocale.
        SharedPreferences sp = getActivity().getSharedPreferences("prefsFile", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("lastGeneralServerSync", 10);
        ed.putBoolean("shouldSync", true);
        ed.commit();
        Locale.setDefault(new Locale(SerifulStelar.lang));
        // The web-service URLs are rebuilt after the language and country change, so later
        // requests carry the new values.
        Constants.setWSConstants();
        Log.d("locale", "SerifulStelar.lang:" + SerifulStelar.lang + " SerifulStelar.countryId:" + SerifulStelar.countryId);
        setNewLocale(SerifulStelar.lang, true);
    }

    /**
     * Stores the language through LocaleManager and relaunches LoginActivity in a cleared task
     * with "wait" = true. When restartProcess is true, System.exit(0) then kills the process. This
     * is why continueLangDetection saves state first: the new process reloads it, and the "wait"
     * extra sends sync() down its syncAsync path.
     */
    private boolean setNewLocale(String language, boolean restartProcess) {
        LocaleManager.setNewLocale(getActivity(), language);

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("wait", true);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (restartProcess) {
            System.exit(0);
        }
        return true;
    }

    /**
     * Back has three outcomes, checked in order: close the email form, pop a country or language
     * filter fragment, or start a guest login instead of leaving the screen.
     */
    @Override
    public void onBackPressed()
    {
        if(step2.getVisibility() == View.VISIBLE){
            step2.setVisibility(View.GONE);
            step1.setVisibility(View.VISIBLE);
            return;
        }
        Fragment shownFragment = getSupportFragmentManager().findFragmentById(R.id.loginMasterContainer);
        if(shownFragment instanceof CountryFiltreFragment || shownFragment instanceof LanguageFiltreFragment){
            super.onBackPressed();
        }
        else {
            anonLogin();
        }
    }

    public void continueToUser() {

    }

    /**
     * Chooses the next step from the static session. With a token and a name, it goes to
     * MainActivity. With a token but no name, it requests the full profile. Without a token, it
     * starts a guest login, or refreshes cards when a user has logged in before.
     */
    public void sync()
    {
        Log.d("hornet1234", "1");
        Log.d("notification verif", "sync");


        // One syncer is created up front. Which branch runs it, and the value of syncAsync at that
        // moment, decide what happens once the card refresh finishes.
        AsyncSyncronizer asyncSyncronizer = new AsyncSyncronizer();
        if (SerifulStelar.token != null && !SerifulStelar.token.equals(""))
        {
            Log.d("hornet1234", "token handleNotificationRegistration 1");
            Log.d("notification verif", "token");
            // Push registration runs only for a positive userId. Its failures are logged to
            // Crashlytics so that the rest of sync() still runs.
            if (SerifulStelar.userId > 0)
            {
                try {

                    handleNotificationRegistration();
                } catch (Exception exc) {
                    FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
                    crash.log("handleNotificationRegistration failed" + exc.getMessage());
                    crash.recordException(exc);
                }
            }
            if (SerifulStelar.name != null && !SerifulStelar.name.equals(""))
            {
                Log.d("notification verif", "name");
                SerifulStelar.populateGlobalData(getActivity());
                Log.d("hornet1234", "2");


                Intent i = new Intent(this, MainActivity.class);

                // "profile" is removed from the extras before the size check, so an intent
                // carrying only "profile" takes the no-extras path and starts the syncer.
                Bundle rExtras = getIntent().getExtras();
                if (rExtras != null) {
                    rExtras.remove("profile");
                }
                Uri rData = getIntent().getData();

                // When the intent has extras or data, they are copied into the MainActivity intent
                // through fillIntentWithPostExtraData, and the syncer is not started on this path.
                if (rExtras != null && rExtras.size() > 0) {

                    if (Constants.debug && Constants.debug_level >= 80) {
                        Log.d(Constants.debug_tag, getClass().getSimpleName() + " sync has Extras");
                        if (Constants.debug && Constants.debug_level >= 90) {
                            Set<String> keys = rExtras.keySet();
                            for (String key : keys) {
                                Object val = rExtras.get(key);
                                Log.d(Constants.debug_tag, "extras key: " + key + " = " + (val != null ? val + " (" + val.getClass().getSimpleName() + ")" : "null"));
                            }
                        }
                    }
                    i = fillIntentWithPostExtraData(i,getIntent());
                } else if (rData != null) {
                    if (Constants.debug && Constants.debug_level >= 80) {
                        Log.d(Constants.debug_tag, getClass().getSimpleName() + " sync has data " + rData.toString());
                    }
                    i = fillIntentWithPostExtraData(i,getIntent());
                } else {
                    if (Constants.debug && Constants.debug_level >= 80) {
                        Log.d(Constants.debug_tag, getClass().getSimpleName() + " sync does not have Extras");
                    }
                    asyncSyncronizer.execute("");
                }

                // Uploads the user's card view data as JSON to the views service under request
                // code 11; ResponseHandler receives the result.
                String strViewsWebservice = Constants.VIEWS_WEBSERVICE + "&token=" + SerifulStelar.token;
                //Upload Views;
                UserCardsTable ucTable = new UserCardsTable(this);
                ucTable.open();
                JSONObject jsonData = ucTable.fetchViewsData(SerifulStelar.userId);
                ucTable.close();
                String[] params = {strViewsWebservice, jsonData.toString()};
                new JSONCommunicator(new ResponseHandler(this), 11).execute(params);

                Bundle extrasChk = getIntent().getExtras();
                // A true "wait" extra, set by setNewLocale, runs the syncer with syncAsync true,
                // and MainActivity is then opened from AsyncSyncronizer.onPostExecute rather than
                // here.
                if (extrasChk != null && extrasChk.getBoolean("wait")) {

                    syncAsync = true;
                    asyncSyncronizer.execute("");

                } else {
                    SharedPreferences sp = getActivity().getSharedPreferences("prefsFile", getActivity().MODE_PRIVATE);
                    boolean checkedFirstCheckBox = sp.getBoolean("ch_h_1", false);
                    boolean checkedSecondCheckBox = sp.getBoolean("ch_h_2", false);

                    // The two stored checkbox values are re-sent to the server as 1 for checked
                    // and -1 for unchecked. updateFirst and updateSecond also write the same
                    // preference keys back.
                    updateFirst(checkedFirstCheckBox ? 1 : -1);
                    updateSecond(checkedSecondCheckBox ? 1 : -1);

                    Log.d("hornet1234","string = "+checkedFirstCheckBox+" | "+checkedSecondCheckBox);
                    String strNotifAllWebService = Constants.WS_NOTIF_GENERAL_SET + SerifulStelar.token + "&status=" + (checkedFirstCheckBox ? 1 : -1);
                    GetDataService.getUrlContents("cmd_notif_general_set", strNotifAllWebService, null, getActivity());


                    UserTable uTable = new UserTable(getActivity());
                    uTable.open();
                    // The push-disabled column stores "0" when the first checkbox is on and "1"
                    // when it is off, the reverse of the checkbox.
                    uTable.updatePushNotificationsDisabled(SerifulStelar.userId, (checkedFirstCheckBox ? "0" : "1"));
                    uTable.close();

                    // The first checkbox controls the locator service and the second controls
                    // beacon monitoring, and each service is started or stopped to match.
                    if (checkedFirstCheckBox) {
                        AppDelegate.startLocatorService(getActivity());
                    } else {
                        AppDelegate.stopLocatorService(getActivity());
                    }

                    if (checkedSecondCheckBox) {

                        // Accepting beacon notifications resets the back-off: the counter goes to
                        // 0 and the next allowed time becomes just before now.
                        SerifulStelar.sessionAcceptBeaconNotifications = true;
                        SerifulStelar.notifyIncrementBeacon = 0;
                        SerifulStelar.nextNotifyTimeBeacon = System.currentTimeMillis() - 1;
                        ((SerifulStelar) getActivity().getApplicationContext()).saveState();

                        ((SerifulStelar) getActivity().getApplicationContext()).startBeaconMonitoringService();
                    } else {

                        SerifulStelar.sessionAcceptBeaconNotifications = false;
                        SerifulStelar.notifyIncrementBeacon += 1;
                        // Declining raises the counter n and delays the next prompt by 4^n × 2000
                        // × 86400 ms, which is 2 × 4^n days. For example, n = 1 gives 691,200,000
                        // ms (8 days) and n = 2 gives 2,764,800,000 ms (32 days).
                        SerifulStelar.nextNotifyTimeBeacon = (long) (System.currentTimeMillis() + Math.pow(4, SerifulStelar.notifyIncrementBeacon) * 2000L * 86400);
                        ((SerifulStelar) getActivity().getApplicationContext()).saveState();

                        ((SerifulStelar) getActivity().getApplicationContext()).stopBeaconMonitoringService();
                    }
                    // MainActivity is started with NEW_TASK | CLEAR_TOP, and this activity
                    // finishes, so back from the main screen does not return here.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.d("hornet1234", "start main 1");
                    startActivity(i);
                    this.finish();
                }

            } else {
                Log.d("notification verif", "name ot");

                // Shows the "upgrade" view and posts an empty JSON body to the login service with
                // the current token, under request code 1.
                findViewById(R.id.upgrade).setVisibility(View.VISIBLE);
                String strFullDataWebService = Constants.LOGIN_WEBSERVICE + "&token=" + SerifulStelar.token;
                JSONObject jsonData = new JSONObject();
                String[] params = {strFullDataWebService, jsonData.toString()};
                new JSONCommunicator(new ResponseHandler(this), 1).execute(params);
            }
        }
        else
        {
            Log.d("hornet1234", "4");
            Log.d("notification verif", "token not");
            UserTable uTable = new UserTable(this);
            uTable.open();
            // Without a token, a positive last-authenticated user id runs the syncer with
            // syncAsync false, so only "cmd_sync_finished" is broadcast. An id of 0 or less shows
            // the splash and starts a guest login.
            int lastAuthUserId = uTable.fetchLastAuthenticatedUser();
            uTable.close();
            if(lastAuthUserId<= 0) {
                findViewById(R.id.splash).setVisibility(View.VISIBLE);
                findViewById(R.id.splash).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                anonLogin();
            }
            else{
                asyncSyncronizer.execute("");
            }
        }
    }

    /**
     * Forwards launch data to MainActivity. Intent data is copied as "externalUrl". A
     * notificationId longer than one character adds "notificationUrl", type 2 and the id itself. A
     * "body" extra is copied as it is; otherwise a "notificationCommand" JSON is repackaged as the
     * body.
     */
    private Intent fillIntentWithPostExtraData(Intent i, Intent dataToUseIntent) {
        String notificationId;
        String bodyMessage;
        String notificationsDismissedUrl = Constants.MAIN_URL;
        String lastViewedId = SerifulStelar.token;
        if (dataToUseIntent != null) {

            Uri rData = dataToUseIntent.getData();
            if (rData != null) {
                i.putExtra("externalUrl", rData);
            }

            notificationId = dataToUseIntent.getStringExtra("notificationId");
            if (notificationId != null && notificationId.length() > 1) {
                i.putExtra("notificationUrl", Constants.MAIN_URL + "&action=notification_cards_v3" + "&notification_id=" + notificationId + "&token=" + SerifulStelar.token);
                i.putExtra("type", 2);
                i.putExtra("notificationId", notificationId);
            }
            Bundle b = dataToUseIntent.getExtras();
            if (b != null) {
                bodyMessage = b.getString("body");
                String notificationCommand = b.getString("notificationCommand");
                if (bodyMessage != null) {
                    i.putExtra("body", bodyMessage);
                } else if (notificationCommand != null) {
                    try {
                        JSONObject jo = new JSONObject(notificationCommand);
                        // A command counts only when its "uid" equals the logged-in userId. A
                        // positive notifId is then recorded as a viewed push in UserTable, or as a
                        // type-3 VCBeaconEvent with a timestamp in seconds when "fromBeacons" is
                        // true. A missing "uid" throws JSONException, and in that case no body is
                        // added.
                        if (jo.getInt("uid") == SerifulStelar.userId) {
                            if (jo.optInt("notifId", 0) > 0) {
                                if (!jo.optBoolean("fromBeacons", false)) {
                                    UserTable uTable = new UserTable(this);
                                    uTable.open();
                                    uTable.addViewedPN(SerifulStelar.userId, jo.optInt("notifId"));
                                    uTable.close();
                                } else {
                                    VCBeaconEvent ev = new VCBeaconEvent(3, System.currentTimeMillis() / 1000, jo.optInt("notifId", 0));
                                    ev.flush(this);
                                }
                            }
                        } else {
                            notificationCommand = null; // Notif not destined for logged user - ignore it
                        }
                        JSONObject jbody = new JSONObject();
                        jbody.put("alert", "");
                        // For a command meant for another user, the payload value is null here,
                        // and org.json removes the key on a null put, so the body holds only an
                        // empty "alert".
                        jbody.put("payload", notificationCommand);
                        i.putExtra("body", jbody.toString());
                    } catch (JSONException jex) {

                    }
                }
            }
        }
        return i;
    }

    /**
     * Reads the stored push code from the user's row and copies it into SerifulStelar.vendorToken.
     * That copy happens right after the token thread starts and does not depend on the thread's
     * result.
     */
    private void handleNotificationRegistration() {
        Log.d("hornet1234", "token handleNotificationRegistration");
        Boolean updateVendorToken = true;
        UserTable uTable = new UserTable(this);

        uTable.open();

        Cursor userCursor = uTable.fetchUser(SerifulStelar.userId);
        String vToken = null;
        if (userCursor != null && userCursor.moveToFirst()) {
            vToken = userCursor.getString(userCursor.getColumnIndex("push_notifications_code"));
            String pushNotifDisabled = userCursor.getString(userCursor.getColumnIndex("push_notifications_disabled"));
            updateVendorToken = pushNotifDisabled == null || pushNotifDisabled.equals("1");
        }
        userCursor.close();

        // Fetches the push token on a new thread because HmsInstanceId.getToken is a blocking
        // call. It uses the app id from the AGConnect configuration, and a non-empty token is
        // passed to Utils.PushMasterTaskRunner.
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = new AGConnectOptionsBuilder().build(LoginActivity.this).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(LoginActivity.this).getToken(appId, "HCM");
                    if (Constants.debug && Constants.debug_level >= 90) {
                        Log.d(Constants.debug_tag, getClass().getSimpleName() + " handleNotificationRegistration token: " + token);
                    }
                    Log.d("hornet1234", "token  = " + token);
                    if (!TextUtils.isEmpty(token)) {
                        new Utils.PushMasterTaskRunner(LoginActivity.this).execute(token);
                    }
                } catch (ApiException exception) {
                    if (Constants.debug && Constants.debug_level >= 1) {
                        Log.d(Constants.debug_tag, getClass().getSimpleName() + " handleNotificationRegistration error com.huawei.hms.common.ApiException: " + exception.getMessage());
                    }
                    // ApiException failures are logged and recorded in Crashlytics; no message is
                    // shown to the user.
                    FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
                    crash.recordException(exception);
                }
            }
        }.start();
        if (vToken != null) {
            SerifulStelar.vendorToken = vToken;
        }
        uTable.close();

    }

    /**
     * Saves "ch_h_1" as true only when status is 1, then sends a GET to the general notification
     * settings action with that status. The URL fixes lang to ro and country to 1, and the
     * response body is ignored.
     */
    public void updateFirst(int status) {
        getActivity().getSharedPreferences("prefsFile", MODE_PRIVATE).edit().putBoolean("ch_h_1", status == 1).commit();
        String url = Constants.LOYALTYWALLET_URL + "index.php?module=cards_ws&action=setGeneralNotificationSettings&token="
                + SerifulStelar.token + "&lang=ro&country=1&status=" + status;
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, null));
    }

    /**
     * Same as updateFirst, but for "ch_h_2" and the zone notification settings action.
     */
    public void updateSecond(int status) {
        getActivity().getSharedPreferences("prefsFile", MODE_PRIVATE).edit().putBoolean("ch_h_2", status == 1).commit();
        String url = Constants.LOYALTYWALLET_URL + "index.php?module=cards_ws&action=setZoneNotificationSettings&token="
                + SerifulStelar.token + "&lang=ro&country=1&status=" + status;
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, null));
    }

    /**
     * Holds the activity through a WeakReference, so a running request does not keep a closed
     * screen alive. It posts the login JSON as the form field "JSONdata" to the Huawei register
     * service on a background thread.
     */
    static class HuaweiLoginTask extends AsyncTask<String, String, String> {
        private WeakReference<LoginActivity> context;
        private JSONObject loginParams;

        HuaweiLoginTask(LoginActivity context, JSONObject loginParams) {
            this.context = new WeakReference<>(context);
            this.loginParams = loginParams;
        }

        @Override
        protected String doInBackground(String... args) {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(0);
            nameValuePairs.add(new BasicNameValuePair("JSONdata", loginParams.toString()));

            String url = Constants.WS_HUAWEI_REGISTER;

            WebService webService = new WebService(url, nameValuePairs);
            webService.invokeService();

            return webService.getResponseString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            LoginActivity activity = context.get();
            // If the activity was collected or is finishing, the result is dropped, and no
            // SerifulStelar or database state is touched.
            if (activity == null || activity.isFinishing()) return;

            activity.hideLoader();

            JSONObject object = new JSONObject();
            try {
                object = new JSONObject(result);
                // A non-empty "errorMessages" is shown as a toast, and the session is left
                // unchanged.
                if (object.has("errorMessages") && object.getString("errorMessages").length() > 0) {
                    Toast.makeText(activity, object.getString("errorMessages"), Toast.LENGTH_SHORT).show();
                    activity.hideProgressDialog();
                } else {
                    JSONObject payload = object.getJSONObject("payload");
                    // The payload's token, userId, name and guest values replace the static
                    // session before anything is persisted.
                    SerifulStelar.token = payload.getString("token");
                    SerifulStelar.userId = payload.getInt("userId");
                    SerifulStelar.name = payload.getString("name");
                    SerifulStelar.guest = payload.getInt("guest");
                    // The state is saved and UserTable is written only when pd is set. A "none"
                    // last-login code means no row exists yet, so the user is inserted; otherwise
                    // the existing row is updated.
                    if (activity.pd != null) {
                        ((SerifulStelar) activity.getApplication()).saveState();
                        UserTable uTable = new UserTable(activity);
                        uTable.open();

                        String loginCode = uTable.fetchUserLastLogin(SerifulStelar.userId);
                        if (loginCode.equals("none")) {
                            uTable.insert(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
                        } else {
                            uTable.updateSettings(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
                        }
                        uTable.updateAbonatNewsletter(SerifulStelar.userId, payload.getInt("abonat_newsletter"));
                        uTable.updatePushNotificationsDisabled(SerifulStelar.userId, payload.getString("vc_no_more_offers"));
                        uTable.close();

                        //Add anon guest cards to new account.
                        if (SerifulStelar.guest == 0) {
                            UserCardsTable ucTable = new UserCardsTable(activity);
                            ucTable.importGuestCards(SerifulStelar.userId);
                        }

                        // Raises updateAfterLogin before syncCards, then requests banners for the
                        // new session.
                        SerifulStelar.updateAfterLogin = true;
                        activity.syncCards();

                        BannerUtils.requestBanners(activity);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                activity.hideProgressDialog();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All clicks are ignored while a request is in progress, so repeated taps do not start a
        // second login.
        if (requestInProgress) return;

        int id = v.getId();
        if (id == R.id.terms) {
            startActivity(new Intent(this, ActivityTerms.class));
        } else if (id == R.id.tutorial) {
            startActivity(new Intent(this, TutorialVideoActivity.class));
        } else if (id == R.id.register) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else if (id == R.id.passwordForgotten) {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        } else if (id == R.id.fbLogin) {
            // Asks for the email and public_profile permissions. The result returns through
            // onActivityResult to mCallbackManager, and on success it continues in sendToServer.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        } else if (id == R.id.retrySync) {
            sync();
        } else if (id == R.id.login) {

            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Writes "ExactTime213" = 10 to the default preferences, a file separate from
            // "prefsFile", before logging in.
            ed.putLong("ExactTime213", 10);
            ed.commit();

            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            // WebView cookies are cleared before every email login, so no earlier web session
            // carries over.
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
            JSONObject newAccountData = new JSONObject();
            try {
                newAccountData.put("username", ((EditText) findViewById(R.id.email)).getText().toString());
                newAccountData.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params[] = {Constants.LOGIN_WEBSERVICE, newAccountData.toString()};
            // Sends the typed username and password to the login service under request code 1;
            // ResponseHandler receives the result.
            new JSONCommunicator(new ResponseHandler(this), 1).execute(params);
        } else if (id == R.id.huaweiSignButton) {
            HuaweiSignIn();
        }
    }

    /**
     * Guest login. Cookies are cleared first. If UserTable holds an anonymous login token, the
     * login service is called with that token appended and the current form fields as the body.
     */
    public void anonLogin() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();

        UserTable uTable = new UserTable(this);
        uTable.open();
        String loginGuestToken = uTable.fetchAnonymousUserLoginToken();
        uTable.close();

        if (loginGuestToken != null && !loginGuestToken.isEmpty()) {
            JSONObject newAccountData = new JSONObject();
            try {
                newAccountData.put("username", ((EditText) findViewById(R.id.email)).getText().toString());
                newAccountData.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params[] = {Constants.LOGIN_WEBSERVICE + "&token=" + loginGuestToken, newAccountData.toString()};
            new JSONCommunicator(new ResponseHandler(this), 1).execute(params);
        } else {
            // Without a stored token, random guest credentials are created. The password is a_b,
            // where a is a single draw in 0–9,999,999 and b is the sum of two such draws
            // (0–19,999,998); for example, draws 123, 5 and 7 give "123_12". The email is built
            // the same way under the "guest_" prefix.
            final Random rnd = new SecureRandom();
            String token = rnd.nextInt(10000000) + "_" + (rnd.nextInt(10000000) + rnd.nextInt(10000000));
            String userName = "guest_" + rnd.nextInt(10000000) + "." + (rnd.nextInt(10000000) + rnd.nextInt(10000000)) + "@loyaltywallet.example";
            JSONObject newAccountData = new JSONObject();
            try {
                newAccountData.put("name", " ");
                newAccountData.put("email", userName);
                newAccountData.put("cfm_password", token);
                newAccountData.put("password", token);
                newAccountData.put("tos", true);
                newAccountData.put("add_subscription", false);
                // The form fields are filled with the generated credentials before the register
                // request under code 2 is sent.
                newAccountData.put("guest", true);
                ((EditText) findViewById(R.id.email)).setText(userName);
                ((EditText) findViewById(R.id.password)).setText(token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params[] = {Constants.REGISTER_WEBSERVICE, newAccountData.toString()};
            new JSONCommunicator(new ResponseHandler(this), 2).execute(params);
        }
    }

    /**
     * An inner task that refreshes the user's cards and global data off the main thread. When
     * done, it marks both card syncs complete. It then either opens MainActivity and finishes,
     * when syncAsync is set, or sends the local "cmd_sync_finished" broadcast.
     */
    public class AsyncSyncronizer extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute(){}

        @Override
        protected String doInBackground(String... params)
        {
            updateUserCards();
            SerifulStelar.populateGlobalData(getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            SerifulStelar.myCardsSync = true;
            SerifulStelar.supplierCardsSync = true;
            if(syncAsync)
            {
                Log.d("hornet1234", "3");
                Intent i=new Intent(getActivity(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(i);
                getActivity().finish();
            }
            else {
                Intent broadcast = new Intent("cmd_sync_finished");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
            }
        }
    }

    /**
     * Appends the Facebook access token to the Facebook login URL. Only tokens longer than 10
     * characters are sent, with an empty JSON body, under request code 7.
     */
    private void sendToServer(String token) {

        String strFullDataWebService = Constants.FB_LOGIN_WEBSERVICE + token;

        if (token.length() > 10) {
            JSONObject jsonData = new JSONObject();

            String[] params = {strFullDataWebService, jsonData.toString()};
            new JSONCommunicator(new ResponseHandler(this), 7).execute(params);
        }
    }


    /**
     * Created when the activity object is constructed. This same instance is registered with
     * LoginManager and is passed every onActivityResult call.
     */
    CallbackManager mCallbackManager = CallbackManager.Factory.create();
    protected void signInWithFacebookSetUp() {

        LoginManager.getInstance().logOut();

        // Callback registration
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                sendToServer(loginResult.getAccessToken().getToken());

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every activity result goes to the Facebook callback manager first, whatever its request
        // code.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Huawei results (1002) are handled here without calling super. A successful result passes
        // its ID token on, and a failure shows a toast with the ApiException status code.
        if (requestCode == 1002) {
            Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            if (authHuaweiIdTask.isSuccessful()) {
                AuthHuaweiId huaweiAccount = authHuaweiIdTask.getResult();
                validateHuaweiIdToken(huaweiAccount.getIdToken());
            } else {
                Toast.makeText(this, getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu) + " (signIn failed: " + ((ApiException) authHuaweiIdTask.getException()).getStatusCode() + " )", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Other results go to super, and the Google sign-in code then continues in
            // handleSignInResult.
            if (requestCode == RC_SIGN_IN) {
                com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            }
        }
    }

    private void initGoogleLogin() {
        // Requests an ID token and the email, so the server can verify the account from the token
        // alone.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // A cached Google account is signed out, and the completion listener does nothing.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.gms.tasks.Task<Void> task) {
                        }
                    });
        }
    }

    /**
     * Opens the Google account picker; the result returns with RC_SIGN_IN to onActivityResult.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Must differ from the Huawei code 1002, because onActivityResult tells the two apart by this
     * value.
     */
    int RC_SIGN_IN = 53;

    private void handleSignInResult(@NonNull com.google.android.gms.tasks.Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. The catch below
            // swallows it, so nothing is sent and no message appears.
            GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);

            String idToken = account.getIdToken();


            if (isLogginIn) {
                doRemoteGLogin(idToken, Constants.WS_GOOGLE_LOGIN);
            } else {
                doRemoteGLogin(idToken, Constants.WS_GOOGLE_REGISTER);
            }

        } catch (com.google.android.gms.common.api.ApiException e) {
        }
    }

    private void updateUI(GoogleSignInAccount account) {
    }

    private void verifyTokenId() {
    }

    /**
     * Shows the wait loader, then sends only tokens longer than 10 characters. The token is
     * wrapped as "gtoken" and posted through a local AsyncTask to the given login or register URL.
     */
    private void doRemoteGLogin(String token, String url) {
        showLoader(getString(R.string.va_rugam_asteptati));
        if (token.length() > 10) {
            final JSONObject loginParams = new JSONObject();
            try {
                loginParams.put("gtoken", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            hideProgressDialog();

            class Login extends AsyncTask<String, String, String> {
                @Override
                protected String doInBackground(String... args) {
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
                    nameValuePairs.add(new BasicNameValuePair("JSONdata", loginParams.toString()));

                    String serviceUrl = url;

                    WebService ws = new WebService(serviceUrl, nameValuePairs);
                    ws.invokeService();

                    return ws.getResponseString();
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // The response is handled as in HuaweiLoginTask, but with direct access to the
                    // activity instead of a WeakReference.
                    hideLoader();
                    JSONObject object = new JSONObject();

                    try {
                        object = new JSONObject(result);
                        if (object.has("errorMessages") && object.getString("errorMessages").length() > 0) {

                            Toast.makeText(LoginActivity.this, object.getString("errorMessages"), Toast.LENGTH_SHORT).show();
                            hideProgressDialog();
                        } else {
                            JSONObject payload = object.getJSONObject("payload");
                            SerifulStelar.token = payload.getString("token");
                            SerifulStelar.userId = payload.getInt("userId");
                            SerifulStelar.name = payload.getString("name");
                            SerifulStelar.guest = payload.getInt("guest");

                            // Persistence again depends on pd being set. Known users are updated,
                            // new users are inserted, and guest cards are imported for full
                            // accounts.
                            if (LoginActivity.this.pd != null) {
                                ((SerifulStelar) LoginActivity.this.getApplication()).saveState();
                                UserTable uTable = new UserTable(LoginActivity.this);
                                uTable.open();
                                String loginCode = uTable.fetchUserLastLogin(SerifulStelar.userId);
                                if (loginCode.equals("none")) {
                                    uTable.insert(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
                                } else {
                                    uTable.updateSettings(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
                                }
                                uTable.updateAbonatNewsletter(SerifulStelar.userId, payload.getInt("abonat_newsletter"));
                                uTable.updatePushNotificationsDisabled(SerifulStelar.userId, payload.getString("vc_no_more_offers"));
                                uTable.close();

                                if (SerifulStelar.guest == 0) {
                                    UserCardsTable ucTable = new UserCardsTable(LoginActivity.this);
                                    ucTable.importGuestCards(SerifulStelar.userId);
                                }

                                SerifulStelar.updateAfterLogin = true;
                                syncCards();
                                BannerUtils.requestBanners(LoginActivity.this);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                }
            }
            new Login().execute();
        }

    }


    private void HuaweiSignIn() {
        // Requests an ID token, email and profile. The sign-in screen returns to onActivityResult
        // with HUAWEI_SIGNIN_CODE.
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().setEmail().setProfile().createParams();
        HuaweiIdAuthService service = HuaweiIdAuthManager.getService(this, authParams);
        startActivityForResult(service.getSignInIntent(), HUAWEI_SIGNIN_CODE);
    }

    /**
     * Must match the literal 1002 tested in onActivityResult, or Huawei results would fall into
     * the Google branch.
     */
    private static final int HUAWEI_SIGNIN_CODE = 1002;

    /**
     * Checks that the idToken obtained from sign-in is not empty
     * and sends it to the server.
     *
     * @param idToken idToken
     */
    private void validateHuaweiIdToken(String idToken) {
        if (TextUtils.isEmpty(idToken)) {
            Toast.makeText(this, getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu) + " (ID Token is empty)", Toast.LENGTH_SHORT).show();
            return;
        }

        HuaweiRemoteLogin(idToken);
    }

    /**
     * Wraps the Huawei ID token as "htoken" and runs HuaweiLoginTask. That task hides the loader
     * only when the activity is still alive on completion.
     */
    private void HuaweiRemoteLogin(String token) {
        showLoader(getString(R.string.va_rugam_asteptati));

        JSONObject params = new JSONObject();
        try {
            params.put("htoken", token);
        } catch (JSONException e) {

        }

        HuaweiLoginTask loginTask = new HuaweiLoginTask(this, params);
        loginTask.execute();

    }
}
