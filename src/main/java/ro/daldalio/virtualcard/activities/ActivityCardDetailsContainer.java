package ro.daldalio.virtualcard.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.CardTabsFragment;
import ro.daldalio.virtualcard.utils.WebServiceActivity;

/**
 * Screen of one card: hosts CardTabsFragment in this activity's own fragment manager, so the
 * fragment's dialogs (shown on that manager with the fragment as target) find their target.
 * Extras "card_id" (user card id), "supplier_id" and optional "activeTab" go to the fragment.
 */
public class ActivityCardDetailsContainer extends WebServiceActivity {

    private static final String TAG_CARD_TABS = "card_tabs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_details_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CardTabsFragment.newInstance(getIntent().getExtras()), TAG_CARD_TABS)
                    .commit();
        }
    }

    /**
     * Rebuilds the card tabs, e.g. after the loyalty points turned the card into a plain card.
     */
    public void refresh() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, CardTabsFragment.newInstance(getIntent().getExtras()), TAG_CARD_TABS)
                .commitAllowingStateLoss();
    }
}
