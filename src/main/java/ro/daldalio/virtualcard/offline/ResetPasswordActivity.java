package ro.daldalio.virtualcard.offline;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.JSONCommunicator;
import ro.daldalio.virtualcard.utils.WebServiceActivity;

/**
 * Forgot-password form: sends the email to the server, which mails a new password. The reply is
 * handled by ResponseHandler (what 3): a success dialog that closes this screen, or the error.
 */
public class ResetPasswordActivity extends WebServiceActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_forgotten);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (requestInProgress) return;

        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.send) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("email", ((EditText) findViewById(R.id.email)).getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new JSONCommunicator(new ResponseHandler(this), 3).execute(Constants.MAIN_URL + "&action=resetPassword", obj.toString());
        }
    }
}
