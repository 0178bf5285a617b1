/*
 * Hosts an `OffersListFragment` under a toolbar, passing it the launching intent's extras as its
 * arguments.
 */
package ro.daldalio.virtualcard.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.OffersListFragment;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityCardOffers extends GeneralActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_offers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Unlike the coupons screen, the fragment is added only on first creation, so a restored
        // instance is kept.
        if (savedInstanceState == null) {
            Fragment frag = Fragment.instantiate(this, OffersListFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, frag, "cardOffers").commit();
        }
    }
}
