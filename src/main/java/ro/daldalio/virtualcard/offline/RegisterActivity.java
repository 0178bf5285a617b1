/*
 * Lets a user create an account by submitting a name, email and password form, or by signing in
 * with Google, Facebook or Huawei and handing the provider's token to the server. onClick starts
 * the form, Facebook and Huawei flows, and signIn starts the Google chooser. The Google and Huawei
 * results return through onActivityResult, keyed by RC_SIGN_IN and 1002. The form and Facebook
 * paths post through JSONCommunicator to WebServiceActivity.ResponseHandler. The Google and Huawei
 * paths post on background tasks and, on a good reply, fill SerifulStelar's static session fields,
 * store the user in UserTable and call syncCards.
 */
package ro.daldalio.virtualcard.offline;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.JSONCommunicator;
import ro.daldalio.virtualcard.utils.WebService;
import ro.daldalio.virtualcard.utils.WebServiceActivity;

/**
 * Uses these members inherited from WebServiceActivity: showLoader, hideLoader,
 * hideProgressDialog, syncCards, the ResponseHandler class and the pd field, which gates the local
 * save after a provider login.
 */
public class RegisterActivity extends WebServiceActivity implements View.OnClickListener {

    private Button backButton;
    /**
     * A new manager is created on every Facebook button press. onActivityResult forwards every
     * result except Huawei's to it, so the Facebook SDK can finish its login and fire the
     * registered callback.
     */
    CallbackManager callbackFacebookManager;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in intent. It must differ from 1002, because
     * onActivityResult claims 1002 for Huawei and returns before it reaches the RC_SIGN_IN check.
     */
    int RC_SIGN_IN = 53;

    /**
     * All seven clickable views route to onClick. The toolbar title is set empty and the heading
     * text goes into the title1 view instead. initGoogleLogin runs last, so the Google client
     * exists before any sign-in can start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        ((TextView)findViewById(R.id.title1)).setText(R.string.cont_nou);

        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.tos).setOnClickListener(this);
        findViewById(R.id.checkTOS).setOnClickListener(this);
        findViewById(R.id.saveButton).setOnClickListener(this);
        findViewById(R.id.fbLogin).setOnClickListener(this);
        findViewById(R.id.huaweiSignButton).setOnClickListener(this);
        findViewById(R.id.checkNewsletter).setOnClickListener(this);

        initGoogleLogin();
    }

    /**
     * The options ask for an ID token and the email, and the ID token is the value
     * handleSignInResult later sends to the server. If an account is cached from an earlier run,
     * it is signed out so the next signIn starts without a remembered account. The completion
     * listener is empty, so nothing waits on that sign-out.
     */
    private void initGoogleLogin() {
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            mGoogleSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
        }
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void updateUI(GoogleSignInAccount account) {

    }

    /**
     * getResult(ApiException.class) rethrows a failed sign-in as that checked exception, so
     * doRemoteGLogin is reached only with a completed account.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            doRemoteGLogin(account.getIdToken());
        } catch (ApiException e) {
            // sign-in failures are ignored
        }
    }

    /**
     * The loader is shown before the length check, and tokens of ten characters or fewer are not
     * sent. Longer tokens are wrapped as {"gtoken": token} and posted by the local
     * GoogleLoginTask, which reads loginParams because it is effectively final.
     */
    private void doRemoteGLogin(String gtoken) {
        showLoader(getResources().getString(R.string.va_rugam_asteptati));
        if (gtoken.length() > 10) {
            final JSONObject loginParams = new JSONObject();
            try {
                loginParams.put("gtoken", gtoken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            class GoogleLoginTask extends AsyncTask<String, String, String> {

                @Override
                protected String doInBackground(String... uri) {
                    // The JSON goes out as a single form field named JSONdata to
                    // WS_GOOGLE_REGISTER, and the raw response text is handed to onPostExecute.
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
                    nameValuePairs.add(new BasicNameValuePair("JSONdata", loginParams.toString()));

                    String url;
                    url = Constants.WS_GOOGLE_REGISTER;
                    WebService ws = new WebService(url, nameValuePairs);
                    ws.invokeService();

                    return ws.getResponseString();
                }

                /**
                 * Runs on the main thread after the post. The loader is hidden first and the text
                 * is then parsed. Text that is not a JSON object throws JSONException and ends in
                 * the generic error toast below.
                 */
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    hideLoader();

                    JSONObject jo = new JSONObject();
                    try {
                        jo = new JSONObject(result);
                        // A non-empty errorMessages string is shown as it is, and the method
                        // returns before any session field or table is touched. An empty string
                        // falls through to the payload.
                        if (jo.has("errorMessages") && jo.getString("errorMessages").length() > 0) {
                            Toast.makeText(RegisterActivity.this, jo.getString("errorMessages"), Toast.LENGTH_SHORT).show();
                            hideProgressDialog();
                            return;
                        }

                        // The session keys are read into locals first, so a missing key throws
                        // JSONException before any of these statics are overwritten.
                        JSONObject payload = jo.getJSONObject("payload");

                        String newToken = payload.getString("token");
                        int newUserId = payload.getInt("userId");
                        String newName = payload.getString("name");
                        int newGuest = payload.getInt("guest");
                        SerifulStelar.token = newToken;
                        SerifulStelar.userId = newUserId;
                        SerifulStelar.name = newName;
                        SerifulStelar.guest = newGuest;

                        RegisterActivity a = RegisterActivity.this;
                        if (a != null) {
                            // The save below runs only when the inherited pd field is non-null.
                            // Otherwise the statics are set, but nothing is stored or synced.
                            // saveState runs after the four statics are assigned, so it persists
                            // the new session.
                            if (a.pd != null) {
                                ((SerifulStelar) a.getApplication()).saveState();
                                UserTable userTable = new UserTable(a);
                                userTable.open();
                                // A result of "none" from fetchUserLastLogin leads to inserting a
                                // new row for this userId. Any other value updates the existing
                                // row with the same six payload fields. The two calls after this
                                // branch apply in either case.
                                if (userTable.fetchUserLastLogin(SerifulStelar.userId).equals("none")) {
                                    userTable.insert(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
                                } else {
                                    userTable.updateSettings(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
                                }
                                userTable.updateAbonatNewsletter(SerifulStelar.userId, payload.getInt("abonat_newsletter"));
                                userTable.updatePushNotificationsDisabled(SerifulStelar.userId, payload.getString("vc_no_more_offers"));
                                userTable.close();

                                // daca la nivel de aplicare am facut carduri offline, le uploadam pe server
                                if (SerifulStelar.guest == 0) {
                                    // Runs only when the server reports guest as 0, and the import
                                    // is keyed to the new userId.
                                    UserCardsTable userCardsTable = new UserCardsTable(RegisterActivity.this);
                                    userCardsTable.importGuestCards(SerifulStelar.userId);
                                }
                                SerifulStelar.updateAfterLogin = true;
                                a.syncCards();
                            }
                        }

                    } catch (JSONException e) {
                        // Any missing or mistyped key lands here. A key read after the four
                        // session keys, such as email or abonat_newsletter, throws only after the
                        // statics and saveState have already changed. The session can therefore be
                        // updated even though the error toast is shown.
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu), Toast.LENGTH_SHORT).show();
                    }
                    // Reached after both a completed save and a caught parse error. The
                    // errorMessages branch calls hideProgressDialog itself because it returns
                    // early.
                    hideProgressDialog();

                }
            }

            GoogleLoginTask glt = new GoogleLoginTask();
            glt.execute();
        }

    }



    /**
     * login and backButton share one case, so either one closes this screen and returns to the
     * activity that launched it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
            case R.id.login:
                finish();
                break;
            case R.id.tos:
                startActivity(new Intent(this, ActivityTerms.class));
                break;
            case R.id.checkTOS:
                // A CheckedTextView does not toggle itself on click, so its state is flipped here.
                // The form and sendToServer read that state later.
                CheckedTextView ctv = ((CheckedTextView) v);
                ctv.setChecked(!ctv.isChecked());
                break;
            case R.id.checkNewsletter:
                // The newsletter CheckBox toggles its own state, so nothing happens here, and its
                // value is read when a request is built.
                break;
            case R.id.fbLogin:
                signInWithFacebook();
                break;
            case R.id.huaweiSignButton:
                HuaweiSignIn();
                break;
            // Builds the registration JSON from the form. The same password field fills both
            // password and cfm_password, so the confirmation sent always matches. tos and
            // add_subscription are sent as booleans, and the reply goes to ResponseHandler, with 2
            // passed to JSONCommunicator.
            case R.id.saveButton:
                JSONObject obj = new JSONObject();
                try {
                    obj.put("name", ((EditText) findViewById(R.id.name)).getText().toString());
                    obj.put("email", ((EditText) findViewById(R.id.email)).getText().toString());
                    obj.put("cfm_password", ((EditText) findViewById(R.id.password)).getText().toString());
                    obj.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
                    obj.put("tos", ((CheckedTextView) findViewById(R.id.checkTOS)).isChecked());
                    obj.put("add_subscription", ((CheckBox) findViewById(R.id.checkNewsletter)).isChecked());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                String webServiceName = Constants.REGISTER_WEBSERVICE;
                new JSONCommunicator(new WebServiceActivity.ResponseHandler(this), 2).execute(webServiceName, obj.toString());
                break;
        }
    }

    /**
     * Asks Huawei ID for an ID token, the email and the profile. The result returns to
     * onActivityResult under request code 1002.
     */
    private void HuaweiSignIn() {
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setIdToken()
                .setEmail()
                .setProfile()
                .createParams();
        HuaweiIdAuthService authService = HuaweiIdAuthManager.getService(this, authParams);
        startActivityForResult(authService.getSignInIntent(), 1002);
    }

    /**
     * Receives the Facebook access token, and tokens of ten characters or fewer are dropped
     * without notice. The token is appended to FB_REGISTER_WEBSERVICE to form the address. The
     * body carries only the two checkbox states, and the reply goes to ResponseHandler with 6.
     */
    private void sendToServer(String token) {
        if (token.length() > 10) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("tos", ((CheckedTextView) findViewById(R.id.checkTOS)).isChecked());
                obj.put("add_subscription", ((CheckBox) findViewById(R.id.checkNewsletter)).isChecked());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            String webServiceName = Constants.FB_REGISTER_WEBSERVICE + token;
            new JSONCommunicator(new WebServiceActivity.ResponseHandler(this), 6).execute(webServiceName, obj.toString());
        }
    }

    /**
     * A Huawei result (code 1002) is handled and returned first, so neither the Facebook manager
     * nor super sees it. Every other result goes to the Facebook manager and then to super, and it
     * is parsed as a Google sign-in when the code is RC_SIGN_IN.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1002) {
            com.huawei.hmf.tasks.Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            if (authHuaweiIdTask.isSuccessful()) {
                AuthHuaweiId huaweiAccount = authHuaweiIdTask.getResult();
                validateHuaweiIdToken(huaweiAccount.getIdToken());
            } else {
                // On failure, the exception is cast to the Huawei ApiException so its status code
                // can be appended to the generic error text.
                Toast.makeText(this, getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu) + " (signIn failed: " + ((com.huawei.hms.common.ApiException) authHuaweiIdTask.getException()).getStatusCode() + " )", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        callbackFacebookManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Each call creates a new CallbackManager and registers a new callback on the shared
     * LoginManager, then starts a login that asks only for the email read permission.
     */
    protected void signInWithFacebook() {
        callbackFacebookManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackFacebookManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // Any permission the user has just declined stops the flow with an error message,
                // and the token is not sent.
                if (!loginResult.getRecentlyDeniedPermissions().isEmpty()) {
                    SerifulStelar.showError(getActivity(),getString(R.string.trebuie_sa_acordati_toate_permisiunile_pentru_a_putea_valida_contul_dumneavoastra_));
                    return;
                }

                // Fb sign in successfully
                String token = loginResult.getAccessToken().getToken();
                sendToServer(token);

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    /**
     * TextUtils.isEmpty catches both a null and an empty token, which produce the generic error
     * with a note. Any other token goes to HuaweiRemoteLogin without a length check.
     */
    private void validateHuaweiIdToken(String huaweiIdToken) {
        if (TextUtils.isEmpty(huaweiIdToken)) {
            Toast.makeText(this, getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu) + " (ID Token is empty)", Toast.LENGTH_SHORT).show();
        } else {
            HuaweiRemoteLogin(huaweiIdToken);
        }
    }

    /**
     * Shows the loader and wraps the token as {"htoken": token}. A JSONException from put is
     * swallowed, and the object is then sent as it stands.
     */
    private void HuaweiRemoteLogin(String huaweiIdToken) {
        showLoader(getResources().getString(R.string.va_rugam_asteptati));
        JSONObject loginParams = new JSONObject();
        try {
            loginParams.put("htoken", huaweiIdToken);
        } catch (JSONException e) {
        }

        HuaweiLoginTask huaweiLoginTask = new HuaweiLoginTask(this, loginParams);
        huaweiLoginTask.execute();
    }

    /**
     * The class is static and holds the activity through a WeakReference, so a pending request
     * does not keep the activity alive. onPostExecute checks that reference before it touches the
     * UI.
     */
    static class HuaweiLoginTask extends AsyncTask<String, String, String> {

        private WeakReference<RegisterActivity> context;
        private JSONObject loginParams;

        HuaweiLoginTask(RegisterActivity context, JSONObject loginParams) {
            this.context = new WeakReference<>(context);
            this.loginParams = loginParams;
        }

        @Override
        protected String doInBackground(String... uri) {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
            // Uses the same JSONdata field name as the Google task but posts to
            // WS_HUAWEI_REGISTER.
            nameValuePairs.add(new BasicNameValuePair("JSONdata", loginParams.toString()));

            String url;
            url = Constants.WS_HUAWEI_REGISTER;
            WebService ws = new WebService(url, nameValuePairs);
            ws.invokeService();

            return ws.getResponseString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // If the activity has been collected or is finishing, the reply is dropped entirely,
            // along with any session data it carried.
            RegisterActivity a = context.get();
            if(a == null || a.isFinishing())
                return;

            a.hideLoader();

            JSONObject jo = new JSONObject();
            try {
                jo = new JSONObject(result);
                if (jo.has("errorMessages") && jo.getString("errorMessages").length() > 0) {
                    Toast.makeText(a, jo.getString("errorMessages"), Toast.LENGTH_SHORT).show();
                    a.hideProgressDialog();
                    return;
                }

                JSONObject payload = jo.getJSONObject("payload");

                // The statics are assigned straight from the payload, so a missing key throws
                // after the earlier statics have already changed. For example, a payload with
                // token but no userId updates token and then jumps to the catch.
                SerifulStelar.token = payload.getString("token");
                SerifulStelar.userId = payload.getInt("userId");
                SerifulStelar.name = payload.getString("name");
                SerifulStelar.guest = payload.getInt("guest");

                // Same pd gate, "none" check for insert or update, and guest-card import as the
                // Google path. Banners are requested after syncCards.
                if (a.pd != null) {
                    ((SerifulStelar) a.getApplication()).saveState();
                    UserTable userTable = new UserTable(a);
                    userTable.open();
                    if (userTable.fetchUserLastLogin(SerifulStelar.userId).equals("none")) {
                        userTable.insert(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
                    } else {
                        userTable.updateSettings(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
                    }
                    userTable.updateAbonatNewsletter(SerifulStelar.userId, payload.getInt("abonat_newsletter"));
                    userTable.updatePushNotificationsDisabled(SerifulStelar.userId, payload.getString("vc_no_more_offers"));
                    userTable.close();

                    // daca la nivel de aplicare am facut carduri offline, le uploadam pe server
                    if (SerifulStelar.guest == 0) {
                        UserCardsTable userCardsTable = new UserCardsTable(a);
                        userCardsTable.importGuestCards(SerifulStelar.userId);
                    }
                    SerifulStelar.updateAfterLogin = true;
                    a.syncCards();
                    BannerUtils.requestBanners(a);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                a.hideProgressDialog();
            }

        }
    }
	
}
