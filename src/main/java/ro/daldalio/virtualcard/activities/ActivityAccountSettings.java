/*
 * Account settings screen that prefills a form from the local user row for SerifulStelar.userId,
 * with separate layouts for registered users and guests. Saving or deleting sends a request
 * through GetDataService tagged with a command string. The reply comes back as a local broadcast
 * to AccountDataReceiver, which is registered only between onResume and onPause. On success the
 * receiver updates the database and the static session in SerifulStelar, persists it with
 * saveState, and shows a dialog whose OK button closes the screen or moves to LoginActivity. The
 * logout and delete entries live in a popup built by toggleMenu and share the same onClick switch.
 */
package ro.daldalio.virtualcard.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.offline.gdpr.ActivityTC;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.LocaleManager;
import ro.daldalio.virtualcard.utils.Utils;

public class ActivityAccountSettings extends AppCompatActivity implements View.OnClickListener {

    /**
     * Popup holding the logout and delete entries, created on the first toggleMenu call and reused
     * after that.
     */
    private PopupWindow pw = null;
    private PopupWindow infoPopup = null;
    private TextView chkNotifications;
    private TextView chkNewsletter;
    /**
     * The icons mirror the two text toggles; both views of a pair flip the same flag.
     */
    ImageView chkNotifications1, chkNewsletter1;
    /**
     * ch_notifications is sent as vc_no_more_offers and read from push_notifications_disabled;
     * ch_neawsletter is the newsletter subscription.
     */
    boolean ch_notifications = false, ch_neawsletter = false;
    /**
     * Set when the server's guest value differs from the current one; decides where the success
     * dialog's OK button leads.
     */
    boolean goToLogin = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before anything is inflated so resources resolve in the locale
        // chosen through LocaleManager.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        findViewById(R.id.tosButton).setOnClickListener(this);
        findViewById(R.id.back1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        chkNotifications = (TextView) findViewById(R.id.chkNotifications);
        chkNotifications1= (ImageView) findViewById(R.id.chkNotifications1);
        chkNotifications.setOnClickListener(this);
        chkNotifications1.setOnClickListener(this);

        chkNewsletter = (TextView) findViewById(R.id.chkNewsletter);
        chkNewsletter1= (ImageView) findViewById(R.id.chkNewsletter1);
        chkNewsletter.setOnClickListener(this);
        chkNewsletter1.setOnClickListener(this);
        findViewById(R.id.saveButton).setOnClickListener(this);


        UserTable db = new UserTable(this);
        db.open();
        Cursor cursor = db.fetchUser(SerifulStelar.userId);
        // With no user row nothing is prefilled and both flags stay false.
        if (cursor != null && cursor.moveToFirst()) {
            // Guest value 0 takes the registered-account path, filled from the user row's own
            // columns.
            if (SerifulStelar.guest == 0) {
                ((EditText) findViewById(R.id.name)).setText(cursor.getString(cursor.getColumnIndex("name")));
                ((EditText) findViewById(R.id.email)).setText(cursor.getString(cursor.getColumnIndex("email")));
                String pn = cursor.getString(cursor.getColumnIndex("push_notifications_disabled"));
                // True only when the stored text is exactly "1"; null or any other value gives
                // false.
                ch_notifications= pn!=null && pn.equals("1");
                ch_neawsletter= cursor.getInt(cursor.getColumnIndex("abonat_newsletter")) > 0;
                refreshImagesCheck();

                // Registered users get the terms button instead of the terms checkbox container.
                findViewById(R.id.termsCheckContainer).setVisibility(View.GONE);
                findViewById(R.id.tosButton).setVisibility(View.VISIBLE);
                findViewById(R.id.chkNotifications).setVisibility(View.VISIBLE);
            }
            else{
                // Guests see the terms checkbox, which the save action requires to be checked.
                findViewById(R.id.termsCheckContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.tosButton).setVisibility(View.GONE);
                findViewById(R.id.chkNotifications).setVisibility(View.GONE);
                findViewById(R.id.tos).setOnClickListener(this);
                findViewById(R.id.checkTOS).setOnClickListener(this);

                try {
                    // Guests' name and email come from the stored form_data JSON; missing name
                    // keys default to " " and a missing email to "".
                    String formDataJson = cursor.getString(cursor.getColumnIndex("form_data"));
                    if (formDataJson != null) {
                        JSONObject formData = new JSONObject(formDataJson);
                        String firstName = Utils.ucFirst(formData.optString("prenume", " "));
                        String lastName = Utils.ucFirst(formData.optString("nume", " "));
                        ((EditText) findViewById(R.id.name)).setText(firstName + " " + lastName);
                        ((EditText) findViewById(R.id.email)).setText(formData.optString("email", ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Guests start with notifications off and newsletter on, whatever the stored
                // columns hold.
                ch_notifications =false;
                ch_neawsletter=true;
                refreshImagesCheck();
            }
        }
        cursor.close();
    }

    /**
     * Copies both flags onto their icons; it is called after every flag change so the icons match
     * the values that will be sent.
     */
    private void refreshImagesCheck() {
        if (ch_notifications)
            chkNotifications1.setImageResource(R.drawable.shopping_on);
        else
            chkNotifications1.setImageResource(R.drawable.shopping_off);

        if (ch_neawsletter)
            chkNewsletter1.setImageResource(R.drawable.shopping_on);
        else
            chkNewsletter1.setImageResource(R.drawable.shopping_off);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These actions match the command strings passed to GetDataService, so replies to this
        // screen's requests reach the receiver. A reply arriving while the screen is paused is not
        // received here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cmd_account_delete");
        filter.addAction("cmd_account_settings");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Logout clears WebView cookies and resets userId and token. It persists that state,
            // then opens the login screen and finishes this one.
            case R.id.logout:
                toggleMenu(v);
                // createInstance must run before CookieSyncManager.getInstance can be used.
                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
                SerifulStelar.userId = 0;
                SerifulStelar.token = null;
                ((SerifulStelar) getApplication()).saveState();
                Intent intent = new Intent(this, LoginActivity.class);
                // CLEAR_TOP removes activities above an existing LoginActivity in the back stack
                // instead of stacking a new one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            case R.id.tos:
            case R.id.tosButton:
                Intent intent2 = new Intent(this, ActivityTC.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                break;

            // Local data is not touched here; it is removed only after the server confirms the
            // deletion in the cmd_account_delete reply.
            case R.id.deleteAccount:
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(R.string.deleteAccount)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The session token is appended to the URL and no body is sent.
                                GetDataService.getUrlContents("cmd_account_delete", Constants.WS_ACCOUNT_DELETE + SerifulStelar.token, null, ActivityAccountSettings.this);

                            }
                        }).setNegativeButton(R.string.no, null).show();
                break;
            case R.id.chkNotifications:
            case R.id.chkNotifications1:
                ch_notifications = !ch_notifications;
                refreshImagesCheck();
                break;
            case R.id.chkNewsletter:
            case R.id.chkNewsletter1:
                ch_neawsletter = !ch_neawsletter;
                refreshImagesCheck();
                break;
            // CheckedTextView does not toggle itself on click, so the state is flipped by hand.
            case R.id.checkTOS:
                CheckedTextView ctv = (CheckedTextView) v;
                ctv.setChecked(!ctv.isChecked());
                break;
            case R.id.saveButton:
                JSONObject data = new JSONObject();
                JSONObject mainData = new JSONObject();
                // Guests with the terms box unchecked get an error and no request is sent;
                // registered users skip this check.
                if (SerifulStelar.guest > 0 && !((CheckedTextView) findViewById(R.id.checkTOS)).isChecked()) {
                    SerifulStelar.showError(this, getString(R.string.agree_terms_msg));
                    return;
                }
                try {
                    data.put("name", ((EditText) findViewById(R.id.name)).getText().toString());
                    data.put("email", ((EditText) findViewById(R.id.email)).getText().toString());
                    // The single password field fills both the password and its confirmation.
                    data.put("cfm_password", ((EditText) findViewById(R.id.password)).getText().toString());
                    data.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
                    // Flags travel as the strings "1" and "0".
                    data.put("vc_no_more_offers", ch_notifications ? "1" : "0");
                    data.put("abonat_newsletter", ch_neawsletter ? "1" : "0");
                    // The server receives the fields nested under the JSONdata key.
                    mainData.put("JSONdata", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The call returns at once; the outcome arrives later as the cmd_account_settings
                // broadcast.
                GetDataService.getUrlContents("cmd_account_settings", Constants.WS_ACCOUNT_SETTINGS + SerifulStelar.token, mainData.toString(), this);

                break;
            default:
                break;
        }
    }


    /**
     * The first call builds and shows the popup under v; later calls hide it if showing, otherwise
     * show it again.
     */
    public void toggleMenu(View v) {
        if (pw == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.settings_menu, null, false);

            popupView.findViewById(R.id.logout).setOnClickListener(this);
            popupView.findViewById(R.id.deleteAccount).setOnClickListener(this);

            pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

            // A background is set so touches outside the popup and the back key can dismiss it.
            pw.setBackgroundDrawable(new BitmapDrawable());
            pw.showAsDropDown(v);
        } else {
            if (pw.isShowing()) {
                pw.dismiss();
            } else
                pw.showAsDropDown(v);
        }
    }

    /**
     * Parses the broadcast's message extra as JSON and branches on the cmd extra; in both branches
     * an error value of false means success.
     */
    class AccountDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");
            int res = intent.getIntExtra("result", 0);
            try {
                JSONObject json = new JSONObject(message);

                if (cmd.equalsIgnoreCase("cmd_account_settings")) {
                    if (!json.getBoolean("error")) {
                        JSONObject payload = json.getJSONObject("payload");
                        UserTable db = new UserTable(ActivityAccountSettings.this);
                        db.open();
                        // Password and token are passed as null when the reply omits them.
                        db.updateSettings(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), payload.optString("password", null), payload.optString("token", null), payload.getInt("guest"));
                        // This comparison must come before SerifulStelar.guest is overwritten on
                        // the next line, or a change would never be detected.
                        if(SerifulStelar.guest!=payload.getInt("guest"))
                            goToLogin=true;
                        SerifulStelar.guest = payload.getInt("guest");
                        // vc_no_more_offers is stored in the column onCreate reads as
                        // push_notifications_disabled, where only "1" counts as set.
                        db.updatePushNotificationsDisabled(SerifulStelar.userId,payload.getString("vc_no_more_offers"));
                        db.updateAbonatNewsletter(SerifulStelar.userId,payload.getInt("abonat_newsletter"));
                        SerifulStelar.name = payload.getString("name");
                        // The session token is replaced only when the reply carries a new one.
                        if (payload.optString("token", null) != null)
                            SerifulStelar.token = payload.getString("token");
                        ((SerifulStelar) getApplication()).saveState();
                        db.close();
                        // The dialog is skipped if the screen is already finishing, since a dialog
                        // cannot be shown on a closing activity.
                        if (ActivityAccountSettings.this != null && !ActivityAccountSettings.this.isFinishing()) {
                            try {
                                new AlertDialog.Builder(ActivityAccountSettings.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.succes)
                                        .setMessage(R.string.datele_dumneavoastra_au_fost_modificate_cu_success_).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // A changed guest status sends the user to the login
                                                // screen; otherwise the screen just closes.
                                                if(goToLogin) {
                                                    Intent intent = new Intent(ActivityAccountSettings.this, LoginActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                                else
                                                    finish();
                                            }
                                        }).show();
                            } catch (Exception e) {
                                // errors while showing the dialog are ignored
                            }
                        }
                    } else {
                        // The server's errorMessages text is shown as is.
                        SerifulStelar.showError(ActivityAccountSettings.this, json.getString("errorMessages"));
                    }
                } else if (cmd.equalsIgnoreCase("cmd_account_delete")) {
                    if (!json.getBoolean("error")) {
                        new AlertDialog.Builder(ActivityAccountSettings.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.succes).setMessage(R.string.cont_sters).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                // Cards are removed before the user row. The session is then
                                // cleared and persisted, and the login screen opens.
                                UserCardsTable db = new UserCardsTable(ActivityAccountSettings.this);
                                db.open();
                                db.deleteUserCards(SerifulStelar.userId);
                                db.close();

                                UserTable db2 =new UserTable(ActivityAccountSettings.this);
                                db2.open();
                                db2.delete(SerifulStelar.userId);
                                db2.close();
                                SerifulStelar.userId = 0;
                                SerifulStelar.token=null;
                                ((SerifulStelar) getApplication()).saveState();
                                Intent intent = new Intent(ActivityAccountSettings.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }).show();
                    } else {
                        SerifulStelar.showError(ActivityAccountSettings.this, json.getString("errorMessages"));
                    }
                }
            } catch (JSONException e) {
                // malformed responses are ignored
            }

        }


    }

    /**
     * One instance, so the object unregistered in onPause is the same one registered in onResume.
     */
    BroadcastReceiver mMessageReceiver = new AccountDataReceiver();

}
