/*
 * Inflates the localisation layout and, on first creation only, places LocalisationFragment in its
 * container.
 */
package ro.daldalio.virtualcard.activities;

import android.os.Bundle;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.LocalisationFragment;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

/**
 * Hosts LocalisationFragment; its language and country pickers open over it in the same container.
 */
public class ActivityLocalisation extends GeneralActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localisation);
        // After recreation the manager restores the fragment and any picker open over it;
        // replacing again would drop the picker.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.loginMasterContainer, new LocalisationFragment())
                    .commit();
        }
    }
}
