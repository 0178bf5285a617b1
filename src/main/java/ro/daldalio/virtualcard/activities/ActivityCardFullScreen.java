/*
 * Shows a card full screen, with no title bar or action bar, in one of two fragments. A
 * "section_number" extra of 0 or more selects the card picture fragment for that section;
 * otherwise the barcode fragment is shown. Both receive the "cardId" extra.
 */
package ro.daldalio.virtualcard.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.CardPictureFragment;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityCardFullScreen extends GeneralActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_card_details_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar is installed only so that its action bar can be hidden.
        getSupportActionBar().hide();

        // The intent must carry extras; a missing "cardId" reads as 0, and a missing section reads
        // as -1, which selects the barcode view.
        int id = getIntent().getExtras().getInt("cardId");
        int sectionNumber = getIntent().getExtras().getInt("section_number", -1);

        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            final Fragment fragment;
            if (sectionNumber >= 0) {
                fragment = new CardPictureFragment();
                Bundle b = new Bundle();
                b.putInt("section_number", sectionNumber);
                b.putInt("cardId", id);
                fragment.setArguments(b);
            } else {
                fragment = new BarcodeFragmentFullscreen();
                Bundle b = new Bundle();
                b.putInt("cardId", id);
                fragment.setArguments(b);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
