/*
 * Shows the coupons layout with its toolbar as the action bar and adds no fragment to it.
 */
package ro.daldalio.virtualcard.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityCardProgram extends GeneralActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_coupons);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
