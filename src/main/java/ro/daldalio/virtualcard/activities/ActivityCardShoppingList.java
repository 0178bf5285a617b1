/*
 * Looks up a shopping list id in ShoppingListsTable from the current user id and the card and
 * supplier ids passed in the intent. It then hosts a ShoppingListFragment that receives that id
 * under "listId" and is added with the tag "shoppingList". Clicks on the context menu view are
 * forwarded to that fragment by the same tag, so adding and lookup must keep using one tag.
 */
package ro.daldalio.virtualcard.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.database.ShoppingListsTable;
import ro.daldalio.virtualcard.fragments.ShoppingListFragment;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityCardShoppingList extends GeneralActionBarActivity implements View.OnClickListener{

    private SerifulStelar serifulStelar;
    private String listId =  "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_shopping_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        serifulStelar = (SerifulStelar) (ActivityCardShoppingList.this).getApplication();

        Integer id = getIntent().getIntExtra("id", -1);
        Integer supplierId = getIntent().getIntExtra("supplierId", -1);
        // A missing supplier extra defaults to -1, and zero or any negative value also becomes
        // null, so getList receives null rather than a non-positive id.
        supplierId = supplierId > 0 ? supplierId : null;

        listId = new ShoppingListsTable(this).getList(serifulStelar.getMyUserId(), id, supplierId);

        Bundle args = new Bundle();
        args.putString("listId", listId);

        // When the activity is recreated, the fragment manager restores the fragment itself, so
        // adding it again would stack a second copy in the placeholder.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.shopping_list_placeholder, Fragment.instantiate(this, ShoppingListFragment.class.getName(), args), "shoppingList")
                    .commit();
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the fragment tagged "shoppingList" is present.
        if(v.getId() == R.id.context_menu)
            ((ShoppingListFragment)getSupportFragmentManager().findFragmentByTag("shoppingList")).onClick(v);
    }
}
