/*
 * Hosts a FeedbackFormFragment. When the fragment reports a message through OnSendMessage, the
 * activity sends it with GetDataService under the command "cmd_feedback_send" and shows a loader.
 * The reply arrives as a local broadcast handled by the inner receiver. That receiver is
 * registered only from onResume to onPause, so a reply that arrives while the activity is paused
 * is not handled. The receiver hides the progress, parses the JSON "message" extra, and either
 * shows the returned errors or shows a success dialog that closes the activity.
 */
package ro.daldalio.virtualcard.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.fragments.FeedbackFormFragment;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityContact extends GeneralActionBarActivity implements FeedbackFormFragment.OnSendMessage {

    private static final String TAG = "ActivityContact";
    /**
     * A single receiver instance is kept so that onPause unregisters the same object that onResume
     * registered.
     */
    BroadcastReceiver mMessageReceiver = new ActivityContactDataReceiver();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getResources().getString(R.string.contact_title));
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new FeedbackFormFragment())
                .commit();

    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        // The action matches the command string passed to GetDataService in onSendMessage. Only
        // that action reaches the receiver.
        intentFilter.addAction("cmd_feedback_send");


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }


    @Override
    public void onSendMessage(String message) {

        // The session token is appended to the feedback URL.
        String url = Constants.FEEDBACK_WEBSERVICE+SerifulStelar.token;
        GetDataService .getUrlContents("cmd_feedback_send", url,  message, getActivity());
        // The loader is stored in the inherited pd field so the receiver can hide it when the
        // reply arrives.
        pd = SerifulStelar.showLoader(ActivityContact.this);

    }

    class ActivityContactDataReceiver extends BroadcastReceiver {

        public ActivityContactDataReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");
            ((GeneralActionBarActivity)getActivity()).hideProgressDialog();
            // An absent result extra reads as 0.
            int result = intent.getIntExtra("result", 0);

            // Result 100 shows the no-internet error. Parsing still continues afterwards, and a
            // message that is not JSON is caught and reported unless an error was already shown.
            if (result == GetDataService.RESULT_NO_INTERNET && cmd.equalsIgnoreCase("cmd_feedback_send")) {
                SerifulStelar.hideLoader(((GeneralActionBarActivity) getActivity()).pd);
                SerifulStelar.showError(getActivity(), context.getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
            }

            try {
                JSONObject json = new JSONObject(message);
                if (cmd.equalsIgnoreCase("cmd_feedback_send")) {


                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which leads to the generic error message below.
                    if (json.getBoolean("error")) {
                        SerifulStelar.showError(getActivity(), json.getString("errorMessages"));
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.succes)
                                .setMessage(getResources().getString(R.string.contact_response_ok))
                                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The activity closes only after the user acknowledges the
                                        // success dialog.
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                } else {
                    // For any cmd other than feedback, errorMessages is shown only when "error"
                    // holds a JSON object. A boolean "error" is ignored on this path.
                    if(json.optJSONObject("error")!=null) {
                        SerifulStelar.showError(getActivity(), json.getString("errorMessages"));
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                if (result != GetDataService.RESULT_NO_INTERNET) {
                    SerifulStelar.showError(getActivity(), getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu));
                }
            }
        }
    }
}
