/*
 * Builds the feedback form, fills in the user's email and hands the message to the host activity
 * as JSON. onCreateView picks the category list from the launching intent's supplier_id and
 * server_card_id extras, preselects a category from the arguments and reads the email from the
 * user table. onClick checks the message and the email, then builds the payload and passes it to
 * the OnSendMessage host stored in onAttach; the history button calls gotoHistory on the host. The
 * host has to be an ActivityFeedback that also implements OnSendMessage.
 */
package ro.daldalio.virtualcard.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.database.UserTable;

public class FeedbackFormFragment extends Fragment implements
        View.OnClickListener {
    private static final String TAG = "FeedbackFormFragment";
    View rootView;



    /**
     * Implemented by the host activity, which receives the finished payload string and does the
     * sending.
     */
    public interface OnSendMessage {
        public void onSendMessage(String body);
    }

    OnSendMessage mSendMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_feedback_form, container, false);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.category);
        // Supplier categories are the default; the general list is used only when the intent
        // carries neither supplier_id nor server_card_id, so either extra alone keeps the supplier
        // list.
        int categoriesArray = R.array.feedbackCategoriesSupplierArray;

        String supplier_id = getActivity().getIntent().getStringExtra("supplier_id");
        String server_card_id = getActivity().getIntent().getStringExtra("server_card_id");
        if (supplier_id == null && server_card_id == null) {
            categoriesArray = R.array.feedbackCategoriesGeneralArray;
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                categoriesArray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (rootView.findViewById(R.id.category).getVisibility() == View.VISIBLE) {
            if (getArguments() != null) {
                // Only positive indexes are applied, since index 0 is already the spinner's first
                // entry; an argument of 3 selects the fourth category.
                if (getArguments().getInt("preselected_menu", 0) > 0) {
                    spinner.setSelection(getArguments().getInt(
                            "preselected_menu", 0));
                    Log.d("setSelection",
                            "index:"
                                    + getArguments().getInt(
                                    "preselected_menu", 0));
                }
            }
        }

        UserTable usertable = new UserTable(getActivity());
        usertable.open();
        // Reads the current user's row; only the first row of the cursor is used.
        Cursor csr = usertable.fetchUser(SerifulStelar.userId);
        if (csr != null && csr.moveToFirst()) {
            // For a non-guest (guest 0) the email is a column; for a guest it is the "email" key
            // inside the JSON stored in form_data.
            if (SerifulStelar.guest == 0) {
                int idx_email = csr.getColumnIndex("email");
                ((EditText) rootView.findViewById(R.id.email)).setText(csr.getString(idx_email));
            } else {
                try {
                    int idx_form_data = csr.getColumnIndex("form_data");
                    String form_data = csr.getString(idx_form_data);
                    if (form_data != null) {
                        JSONObject jsonFormData = new JSONObject(form_data);
                        ((EditText) rootView.findViewById(R.id.email)).setText(jsonFormData.optString("email", ""));
                    }
                } catch (JSONException je) { /* Do Nothing */ }
            }
        }
        csr.close();

        rootView.findViewById(R.id.sendNew).setOnClickListener(this);
        rootView.findViewById(R.id.formContainer).setOnClickListener(this);
        rootView.findViewById(R.id.history).setOnClickListener(this);
        return rootView;
    }


    @Override
    public void onResume() {
        // Sets the title and rebuilds the options menu each time the form returns to the front,
        // which needs the host to be an ActivityFeedback.
        ActionBar mActionBar = ((ActivityFeedback) getActivity()).getSupportActionBar();
        mActionBar.setTitle(getResources().getString(R.string.feedback_title));
        getActivity().supportInvalidateOptionsMenu();
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.formContainer:
            // A tap on formContainer hides the soft keyboard.
            SerifulStelar.hideKeyboard(getActivity());
            break;
        case R.id.send:
        case R.id.sendNew:
            String message = ((EditText) rootView.findViewById(R.id.content)).getText().toString();
            String email = ((EditText) rootView.findViewById(R.id.email)).getText().toString();

            // The message is checked before the email, so an empty message reports only the
            // missing-message error even when the email is also wrong.
            if (!TextUtils.isEmpty(message) && !message.matches("")) {
                // The email must be non-empty and match Android's EMAIL_ADDRESS pattern, otherwise
                // no payload is built.
                if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("subject", ((Spinner) rootView.findViewById(R.id.category)).getSelectedItem().toString());
                        jsonObj.put("message", ((EditText) rootView.findViewById(R.id.content)).getText().toString());
                        jsonObj.put("email", ((EditText) rootView.findViewById(R.id.email)).getText().toString());
                        // Three lines separated by newlines: appVersion with the version name,
                        // phoneInfo as manufacturer and model, then osVersion.
                        String build = "";
                        build += "appVersion:" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + "\n";
                        build += "phoneInfo:" + Build.MANUFACTURER + " " + Build.MODEL + "\n";
                        build += "osVersion:" + Build.VERSION.RELEASE;

                        jsonObj.put("build", build);
                        String server_card_id = getActivity().getIntent().getStringExtra("server_card_id");
                        // A missing extra is sent as an empty string, so the key is still present.
                        jsonObj.put("server_card_id", server_card_id == null ? "" : server_card_id);
                        // The same local variable is reused here to hold supplier_id.
                        server_card_id = getActivity().getIntent().getStringExtra("supplier_id");
                        jsonObj.put("supplier_id", server_card_id == null ? "" : server_card_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonTemp = new JSONObject();
                    try {
                        // The host receives an object whose single key JSONdata wraps the payload,
                        // as in {"JSONdata":{"subject":...,"message":...}}.
                        jsonTemp.put("JSONdata", jsonObj);
                    } catch (Exception e) {
                    }
                    mSendMessage.onSendMessage(jsonTemp.toString());

                } else {
                    SerifulStelar.showError(getActivity(), getActivity().getString(R.string.adresa_de_email_nu_este_corecta));
                }
            } else {
                SerifulStelar.showError(getActivity(), getActivity().getString(R.string.trebuie_sa_introduceti_un_mesaj));
            }
            break;
        case R.id.history:
            ((ActivityFeedback) getActivity()).gotoHistory();
            break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the host implements OnSendMessage, and the rethrown
            // ClassCastException names the activity.
            mSendMessage = (OnSendMessage) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnSendMessage");
        }
    }

}
