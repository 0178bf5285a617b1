/*
 * Runs the consent step before the main app: onCreate shows a FragmentPermissions screen in the
 * container, and gotoApp later starts the intent the caller passed in the EXTRA_INTENT extra and
 * closes this activity. Back presses finish the activity once at most one back stack entry
 * remains.
 */
package ro.daldalio.virtualcard.offline;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.offline.gdpr.BaseGDPRFragment;
import ro.daldalio.virtualcard.offline.gdpr.FragmentPermissions;
import ro.daldalio.virtualcard.utils.Constants;

public class GDPRActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        if (Constants.debug && Constants.debug_level >= 100){
            Log.d(Constants.debug_tag, getClass().getSimpleName() + " onCreate 2 params");
        }
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Constants.debug && Constants.debug_level >= 100){
            Log.d(Constants.debug_tag, getClass().getSimpleName() + " onCreate");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gdpr);

        addFragment(new FragmentPermissions());
    }

    public void gotoApp() {
        // Relies on the launching code having put the next screen's Intent under EXTRA_INTENT.
        Intent intent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        startActivity(intent);
        finish();
    }

    public void addFragment(BaseGDPRFragment fragment) {

        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, getClass().getSimpleName() + " addFragment");
        }
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Adds nothing while any fragment is attached, so a fragment restored after recreation
            // is not stacked twice.
            if (fragmentManager.getFragments().size() == 0) {
                FragmentTransaction fy = fragmentManager.beginTransaction();
                fy.replace(R.id.container, fragment);
                fy.addToBackStack(null);
                // Allowing state loss lets the commit go ahead after state is saved; any
                // IllegalStateException is swallowed below.
                fy.commitAllowingStateLoss();
            }
        } catch (IllegalStateException e) {

        }

    }

    @Override
    public void onBackPressed() {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, getClass().getSimpleName() + " onBackPressed");
        }
        int backStackEntryCount = getSupportFragmentManager()
                .getBackStackEntryCount();

        // With one entry or none, popping would leave an empty container, so the activity finishes
        // instead.
        if (backStackEntryCount <= 1) {
            finish();
        }
        super.onBackPressed();


    }
}
