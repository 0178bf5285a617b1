/*
 * Hosts a ShoppingListPromoFragment under a toolbar whose title is a string resource id sent as
 * the int extra "title"; all intent extras are passed on as the fragment's arguments.
 */
package ro.daldalio.virtualcard.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.ShoppingListPromoFragment;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityShoppingListPromos extends GeneralActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_list_promos);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getIntent().getExtras().getInt("title"));
		// Added only on first creation; after a recreation the fragment manager restores the
		// existing fragment, and adding another would stack a duplicate.
		if (savedInstanceState == null) {
			ShoppingListPromoFragment fragment = new ShoppingListPromoFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

}
