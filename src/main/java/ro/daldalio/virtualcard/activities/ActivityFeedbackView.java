/*
 * Sets the toolbar as the action bar with the feedback title. It then copies the supplier, message
 * and reply extras into their text views. A missing extra leaves its view empty.
 */
package ro.daldalio.virtualcard.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

/**
 * Shows one feedback message with its reply. Extras: id, message, reply, supplier, supplier_id and
 * user_status.
 */
public class ActivityFeedbackView extends GeneralActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_view);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The action bar exists here because the toolbar was installed on the line before.
        getSupportActionBar().setTitle(getResources().getString(R.string.feedback_title));

        ((TextView) findViewById(R.id.supplierText)).setText(getIntent().getStringExtra("supplier"));
        ((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("message"));
        ((TextView) findViewById(R.id.reply)).setText(getIntent().getStringExtra("reply"));
    }
}
