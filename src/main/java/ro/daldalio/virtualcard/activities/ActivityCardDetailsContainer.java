package ro.daldalio.virtualcard.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.ActionDialogFragment;
import ro.daldalio.virtualcard.fragments.CardTabsFragment;
import ro.daldalio.virtualcard.utils.WebServiceActivity;

/**
 * Screen of one card: hosts CardTabsFragment in this activity's own fragment manager, so the
 * fragment's dialogs (shown on that manager with the fragment as target) find their target.
 * Extras "card_id" (user card id), "supplier_id" and optional "activeTab" go to the fragment.
 * It also answers the camera-permission dialogs that the barcode tab shows without a target.
 */
public class ActivityCardDetailsContainer extends WebServiceActivity implements ActionDialogFragment.ActionDialogListner {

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

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if ("RequestPermissionRationaleDialog".equals(tag)) {
            // The camera permission can then only be granted from the app's system settings.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if ("RequestPermissionDialog".equals(tag)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 22);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
    }
}
