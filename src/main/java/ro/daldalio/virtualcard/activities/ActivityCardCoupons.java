/*
 * Hosts a `CouponsListFragment` under a toolbar, passing it the launching intent's extras as its
 * arguments.
 */
package ro.daldalio.virtualcard.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.CouponsListFragment;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityCardCoupons extends GeneralActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_coupons);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Fragment frag = Fragment.instantiate(this, CouponsListFragment.class.getName(), getIntent().getExtras());
        // `replace` runs on every creation, so after recreation the restored fragment is swapped
        // for a fresh one with the same tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, frag, "cardCoupons").commit();
    }
}
