/*
 * Shows one shopping list stored in a local table, chosen by the "listId" argument, and lets the
 * user add, check, delete, reset, share and sync its items. Each edit is written to
 * ShoppingListItemsTable and mirrored in ShoppingListAdapter. The adapter's change observer and a
 * global layout listener together switch the empty-list views, filter buttons and Finished button
 * as the list and the soft keyboard change. Sync goes through JSONCommunicator and the static
 * ResponseHandler. Filter and promo requests go through GetDataService and come back as local
 * broadcasts to ShoppingListDataReceiver. A filters reply feeds a supplier or distance dialog, and
 * the choice made there starts a promos request that opens ActivityShoppingListPromos.
 */
package ro.daldalio.virtualcard.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityShoppingListPromos;
import ro.daldalio.virtualcard.adapters.FilterAdapter;
import ro.daldalio.virtualcard.adapters.ShoppingListAdapter;
import ro.daldalio.virtualcard.data.FilterObject;
import ro.daldalio.virtualcard.data.ShoppingListItem;
import ro.daldalio.virtualcard.database.ShoppingListItemsTable;
import ro.daldalio.virtualcard.offline.TutorialActivity;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.EasyTracker;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.JSONCommunicator;
import ro.daldalio.virtualcard.utils.MapBuilder;
import ro.daldalio.virtualcard.utils.SetActiveFragment;

public class ShoppingListFragment extends ListFragment implements View.OnClickListener, SetActiveFragment {
    private View inflatedView;
    /**
     * Set from the "listId" argument in onActivityCreated; every table read, insert, delete and
     * sync in this fragment uses it to scope the items.
     */
    private String listId = "";
    private PopupWindow popupWindow = null;
    private PopupWindow infoPopupWindow = null;
    /**
     * Set to true by showLoader and back to false when ResponseHandler finishes handling a reply,
     * so it spans one sync request.
     */
    public boolean requestInProgress = false;
    /**
     * Read from the "isGeneric" argument in onCreate. Together with the "shopping_list_extra"
     * active section it decides whether the filters and empty-list views are used; on its own it
     * decides whether the sync menu item shows.
     */
    private boolean isGeneric = false;
    public final static int SHOW_FILTER_SUPPLIERS = 1;
    public final static int SHOW_FILTER_DISTANCES = 2;
    /**
     * Records which filter button was pressed last. setData uses it to choose the dialog to show,
     * and the receiver uses it to pick the promos screen title.
     */
    public int showFilter = SHOW_FILTER_SUPPLIERS;
    ArrayList<FilterObject> suppliersArray;
    ArrayList<FilterObject> distancesArray;
    ArrayAdapter<FilterObject> distancesAdapter;
    FilterAdapter suppliersAdapter;
    ActionBar actionBar;
    private SerifulStelar serifulStelar;
    /**
     * Kept so onDestroyView can remove the same listener from the same view it was added to.
     */
    private View layoutRootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The table must exist before getListData runs on the next lines, because the adapter is
        // filled from the rows stored for this list.
        shoppingListItemsTable = new ShoppingListItemsTable(getActivity());
        listId = getArguments().getString("listId");
        shoppingListAdapter = new ShoppingListAdapter(this.getActivity(), R.layout.row_shopping_list, getListData(listId), this);
        // Runs whenever the adapter reports a change, such as after notifyDataSetChanged, and
        // keeps the empty-state views and the Finished button in step with the item count.
        shoppingListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Guards against a change that arrives while no view is inflated.
                if (inflatedView != null) {
                    if (shoppingListAdapter.getCount() == 0) {
                        if (isGeneric && SerifulStelar.activeSections.has("shopping_list_extra")) {
                            getListView().setVisibility(View.GONE);
                            inflatedView.findViewById(R.id.emptyList1).setVisibility(View.VISIBLE);
                            inflatedView.findViewById(R.id.emptyList2).setVisibility(View.VISIBLE);
                        }
                        // With no items there is nothing to finish, so Finished is hidden in every
                        // mode.
                        inflatedView.findViewById(R.id.btnFinished).setVisibility(View.GONE);
                    } else {
                        // With items present, the empty-list views are hidden. Finished appears
                        // only while an input method is accepting text, and the list view is made
                        // visible again.
                        if (isGeneric && SerifulStelar.activeSections.has("shopping_list_extra")) {
                            inflatedView.findViewById(R.id.emptyList1).setVisibility(View.GONE);
                            inflatedView.findViewById(R.id.emptyList2).setVisibility(View.GONE);
                        }
                        //daca nu sunt date pregatite in layout sau tastatura nu este deschisa nu afisa butonul deasemenea
                        if (((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText())
                            inflatedView.findViewById(R.id.btnFinished).setVisibility(View.VISIBLE);

                        if (isGeneric && SerifulStelar.activeSections.has("shopping_list_extra"))
                            getListView().setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The observer fires only on later changes, so the empty or non-empty state is applied
        // once here from the count loaded from the table. This relies on onCreateView having
        // already set inflatedView.
        setListAdapter(shoppingListAdapter);
        if (isGeneric && SerifulStelar.activeSections.has("shopping_list_extra")) {
            if (shoppingListAdapter.getCount() == 0) {
                getListView().setVisibility(View.GONE);
                inflatedView.findViewById(R.id.emptyList1).setVisibility(View.VISIBLE);
                inflatedView.findViewById(R.id.emptyList2).setVisibility(View.VISIBLE);
            } else {
                inflatedView.findViewById(R.id.emptyList1).setVisibility(View.GONE);
                inflatedView.findViewById(R.id.emptyList2).setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read here because onCreate precedes onCreateOptionsMenu and onCreateView, and both of
        // them branch on this flag.
        isGeneric = getArguments().getBoolean("isGeneric", false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.generic_shopping_list, menu);
        // Sync is offered only for generic lists.
        if (!isGeneric) {
            menu.findItem(R.id.syncList).setVisible(false);
        }
    }

    @Override // action bar menu
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Deleting asks for confirmation first, while reset, sync and share act at once.
        if (id == R.id.deleteList) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.atentie)
                    .setMessage(getResources().getString(R.string.confirmDelete))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteList();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .create()
                    .show();
            return true;
        } else if (id == R.id.resetList) {
            resetList();
            return true;
        } else if (id == R.id.syncList) {
            syncList();
            return true;
        } else if (id == R.id.shareList) {
            shareList();
            // Share is tracked even when shareList finds an empty list and only shows a warning.
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("shopping_list", "share", "share", 1L).build());
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Opens the table, reads all rows for the given list and closes it again, so each call is a
     * self-contained read. shareList also uses it, so what gets shared is what is stored, not what
     * the adapter holds.
     */
    private ArrayList<ShoppingListItem> getListData(String listId) {
        shoppingListItemsTable.open();
        ArrayList<ShoppingListItem> list = shoppingListItemsTable.fetchListItems(listId);
        shoppingListItemsTable.close();
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_shopping_list_new, container, false);
        inflatedView.findViewById(R.id.btnSuppliersFilter).setOnClickListener(this);
        inflatedView.findViewById(R.id.btnDistanceFilter).setOnClickListener(this);
        // The voice input button starts hidden.
        inflatedView.findViewById(R.id.addItemVoice).setVisibility(View.GONE);
        inflatedView.findViewById(R.id.btnFinished).setOnClickListener(this);
        inflatedView.findViewById(R.id.btnFinished2).setOnClickListener(this);
        // Outside generic lists with the extra section, the filters container and the empty-list
        // views are hidden. Later code touches the empty-list views only under that same
        // condition.
        if (!(isGeneric && SerifulStelar.activeSections.has("shopping_list_extra"))) {
            inflatedView.findViewById(R.id.filtersContainer).setVisibility(View.GONE);
            inflatedView.findViewById(R.id.emptyList1).setVisibility(View.GONE);
            inflatedView.findViewById(R.id.emptyList2).setVisibility(View.GONE);
        }

        // Keyboard detection watches the activity's main container: the gap between the window
        // root height and this container's height grows when the soft keyboard shrinks the
        // container.
        final View activityRootView = getActivity().findViewById(R.id.appMainContainer);
        layoutRootView = activityRootView;
        layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Worked example: a first layout with a 1920 root and a 1848 container
                        // gives heightDiff 72, which is stored as the baseline. Opening the
                        // keyboard shrinks the container to 1000, heightDiff becomes 920, which is
                        // above 72, so the keyboard branch runs.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        // A statusBarHeight of zero means not yet measured, so the first layout
                        // pass fixes the baseline.
                        if (statusBarHeight == 0)
                            statusBarHeight = heightDiff;
                        Log.d("heightDiff", "hd:" + heightDiff);
                        if (heightDiff > statusBarHeight) {

                            // Keyboard open: this acts only while Finished is hidden, so repeated
                            // layout passes do not redo the switch. The filter and empty-list
                            // views make room, and Finished shows only if there are items.
                            if (inflatedView.findViewById(R.id.btnFinished).getVisibility() == View.GONE) {
                                inflatedView.findViewById(R.id.btnDistanceFilter).setVisibility(View.GONE);
                                inflatedView.findViewById(R.id.btnSuppliersFilter).setVisibility(View.GONE);
                                if (isGeneric && SerifulStelar.activeSections.has("shopping_list_extra")) {
                                    inflatedView.findViewById(R.id.emptyList1).setVisibility(View.GONE);
                                    inflatedView.findViewById(R.id.emptyList2).setVisibility(View.GONE);
                                }
                                if (shoppingListAdapter.getCount() > 0)
                                    inflatedView.findViewById(R.id.btnFinished).setVisibility(View.VISIBLE);
                            }
                        } else {

                            // Keyboard closed: Finished is hidden and the filter buttons are shown
                            // again. The empty-list views come back only for an empty generic list
                            // with the extra section active.
                            if (inflatedView.findViewById(R.id.btnFinished).getVisibility() == View.VISIBLE || shoppingListAdapter.getCount() == 0) {
                                inflatedView.findViewById(R.id.btnFinished).setVisibility(View.GONE);
                                inflatedView.findViewById(R.id.btnDistanceFilter).setVisibility(View.VISIBLE);
                                inflatedView.findViewById(R.id.btnSuppliersFilter).setVisibility(View.VISIBLE);
                                if (shoppingListAdapter.getCount() == 0 && isGeneric && SerifulStelar.activeSections.has("shopping_list_extra")) {
                                    inflatedView.findViewById(R.id.emptyList1).setVisibility(View.VISIBLE);
                                    inflatedView.findViewById(R.id.emptyList2).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                };
        // Added here and removed in onDestroyView, using the saved root view and listener.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        final EditText editText = (EditText) inflatedView.findViewById(R.id.itemNameInput);
        // Pressing Enter in the item field adds its text as a new item. The listener returns
        // false, so the event is not consumed and the EditText still gets the key.
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    addItem(editText);
                }
                return false;
            }
        });
        return inflatedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both fields are set in onCreateView; the check covers the case where that view was never
        // created.
        if (layoutRootView != null && layoutListener != null) {
            layoutRootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcast replies that arrive while the
        // fragment is paused are not handled here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

    }

    /**
     * One receiver instance is kept for the fragment's life, so the same object is registered and
     * unregistered.
     */
    BroadcastReceiver mMessageReceiver = new ShoppingListDataReceiver();

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Tapping anywhere on a row toggles its checked state through the row's item name view,
        // whose parent is expected to carry the row position tag.
        toggleItem(v.findViewById(R.id.itemName));
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filterr = new IntentFilter();
        // These action names match the command strings that requestFilters and requestPromos pass
        // to GetDataService.getUrlContents.
        filterr.addAction("cmd_search_shopping_list");
        filterr.addAction("cmd_shopping_list_promos");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filterr);
    }

    /**
     * Handles the reply to a sync request. It is static and holds the fragment only through a weak
     * reference, so a pending message does not keep a destroyed fragment alive; when the fragment
     * is gone, the message is ignored.
     */
    public static class ResponseHandler extends Handler {
        private final WeakReference<ShoppingListFragment> shoppingListFragmentRef;

        public ResponseHandler(ShoppingListFragment shoppingListFragment) {
            shoppingListFragmentRef = new WeakReference<ShoppingListFragment>(shoppingListFragment);
            // Creating the handler shows the loading dialog and marks a request as in progress, so
            // construction belongs right before the request is sent, as in syncList.
            shoppingListFragment.showLoader(shoppingListFragment.getString(R.string.va_rugam_asteptati));
        }

        @Override
        public void handleMessage(Message msg) {
            // get the reference to the outer fragment
            ShoppingListFragment shoppingListFragment = shoppingListFragmentRef.get();

            if (shoppingListFragment != null) {
                JSONObject errorObject = new JSONObject();

                try {
                    // The reply must be a JSON string. "error" defaults to true, so a reply
                    // without that key is treated as failed and adds nothing.
                    JSONObject jResp = new JSONObject((String) msg.obj);
                    if (!jResp.optBoolean("error", true)) {
                        JSONObject jPayload = jResp.optJSONObject("payload");
                        if (jPayload != null) {
                            JSONArray jListItems = jPayload.optJSONArray("listItems");
                            if (jListItems != null) {
                                if (jListItems.length() > 0) {
                                    // Returned items are stored in the table under this list
                                    // first. Only the rows the table returns are appended to the
                                    // adapter, and one notify then refreshes the view; for
                                    // example, a payload with two listItems appends the two
                                    // created rows at the end.
                                    ArrayList<ShoppingListItem> addedItemsArray = shoppingListFragment.shoppingListItemsTable.addItemsToList(shoppingListFragment.listId, jListItems);
                                    for (int i = 0; i < addedItemsArray.size(); i++) {
                                        shoppingListFragment.shoppingListAdapter.add(addedItemsArray.get(i));
                                    }
                                    shoppingListFragment.shoppingListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    // Any NullPointerException raised while handling the reply is reported through
                    // a warning dialog with a single OK button.
                    AlertDialog.Builder adb = new AlertDialog.Builder(shoppingListFragment.getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.atentie)
                            .setMessage(R.string.pentru_a_sincroniza_lista_este_necesara_o_conexiune_la_internet_)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    adb.show();
                } catch (JSONException e2) {
                    // A reply that fails JSON parsing shows a general error through
                    // SerifulStelar.showError instead.
                    SerifulStelar.showError(shoppingListFragment.getActivity(), shoppingListFragment.getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu));
                } finally {
                    // Runs on success and failure alike, closing the loader opened by showLoader
                    // and clearing requestInProgress.
                    if (shoppingListFragment.mw != null) {
                        shoppingListFragment.mw.dismiss();
                    }
                    shoppingListFragment.requestInProgress = false;
                }
            }
        }
    }

    /**
     * Asks the system recognizer for one free-form result in the language given by the "language"
     * string resource. 9567 is the request code that onActivityResult checks.
     */
    public void startVoiceRecognitionActivity() { // for speech 2 text
        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.language));
        Log.d("EXTRA_LANGUAGE", "EXTRA_LANGUAGE:" + getString(R.string.language));
        try {
            startActivityForResult(intent, 9567);
        } catch (ActivityNotFoundException e) {
            // When no activity can handle speech recognition, an error is shown instead of
            // starting it.
            SerifulStelar.showError(getActivity(), getActivity().getString(R.string.recunoasterea_vocala_nu_este_disponibila_pe_dispozitivul_dumneavoastra_));
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // Put the first recognized phrase into the item input
        if (requestCode == 9567
                && resultCode == Activity.RESULT_OK) {
            // Only the first match is used, and it replaces the input text rather than adding an
            // item; the user still adds it with Enter or Finished.
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String s = matches.get(0);
            ((EditText) inflatedView.findViewById(R.id.itemNameInput)).setText(s);
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("shopping_list", "voice", "voice", 1L).build());
        }
    }

    /**
     * Entry point for the add button and the Enter key: it adds the item and then brings the
     * keyboard back.
     */
    public void addItem(final View v) {
        addItem(v, true);
    }

    public void addItem(final View v, boolean keyboard) {
        // The text is read from the activity's itemNameInput field, not from v, so any view may be
        // passed in.
        final EditText itemInput = (EditText) getActivity().findViewById(R.id.itemNameInput);
        String itemName = itemInput.getText().toString();
        // Empty text adds nothing, but when keyboard is true the field still gets focus back. The
        // text is not trimmed, so spaces alone make an item.
        if (!itemName.equals("")) {
            shoppingListItemsTable.open();
            // checking for inserting multiple lines at once
            if (itemName.contains("\n")) {
                // Worked example: "milk\n\nbread" splits into "milk", "", "bread". Walking
                // backwards inserts bread at 0, skips the empty part, then inserts milk at 0, so
                // the list starts milk, bread in typed order. String.split also drops trailing
                // empty parts.
                String[] itemsArray = itemName.split("\n");
                for (int j = itemsArray.length - 1; j >= 0; j--) {//add backwards to place in correct position in the list
                    if (!itemsArray[j].equalsIgnoreCase("")) {
                        itemName = itemsArray[j];
                        // The row id returned by the table becomes the item id used later for
                        // deletes and checked updates.
                        long itemId = shoppingListItemsTable.insert(null, listId, itemName, "-1");

                        ShoppingListItem si = new ShoppingListItem("" + itemId, itemName, false, listId);
                        shoppingListAdapter.insert(si, 0);
                    }
                }
                // The table stays open across the whole loop and is closed once after it.
                shoppingListItemsTable.close();
            } else {
                long itemId = shoppingListItemsTable.insert(null, listId, itemName, "-1");
                shoppingListItemsTable.close();

                ShoppingListItem si = new ShoppingListItem("" + itemId, itemName, false, listId);
                // New items always go to the top of the list.
                shoppingListAdapter.insert(si, 0);
            }
            shoppingListAdapter.notifyDataSetChanged();
            // The input is cleared only after a non-empty add.
            itemInput.setText("");
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("shopping_list", "add_item", "add_item", 1L).build());
        }
        if (keyboard) {
            // Waits 300 ms before focusing the field and asking for the soft keyboard, using a
            // Handler bound to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemInput.requestFocus();
                    InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(itemInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 300);
        }
    }

    public void deleteItem(View v) {
        // The delete button's grandparent view is expected to carry the row position as an Integer
        // tag. That position selects the item, which is removed from both the table and the
        // adapter.
        Integer pos = (Integer) ((View) v.getParent().getParent()).getTag();
        ShoppingListItem si = shoppingListAdapter.getItem(pos);
        shoppingListItemsTable.open();
        shoppingListItemsTable.delete(si.id);
        shoppingListItemsTable.close();
        shoppingListAdapter.remove(si);
    }

    //Toggle item from checked = true to checked = false
    public void toggleItem(View v) {
        // Same tag lookup as deleteItem, but one level up.
        Integer pos = (Integer) ((View) v.getParent()).getTag();
        ShoppingListItem si = shoppingListAdapter.getItem(pos);
        // The checked flag flips in memory and in the view first; then the table gets "1" or "0".
        si.isChecked = !si.isChecked;
        shoppingListAdapter.notifyDataSetChanged();	//update the list
        shoppingListItemsTable.open();
        shoppingListItemsTable.updateIsChecked(si.id, si.isChecked ? "1" : "0"); //update the database
        shoppingListItemsTable.close();
    }

    private void deleteList() {
        shoppingListItemsTable.open();
        // Removes every stored item of this list. listId is kept, so later adds still go to the
        // same list.
        shoppingListItemsTable.deleteListItems(listId);	//delete the list items from the database
        shoppingListItemsTable.close();
        shoppingListAdapter.clear();
        shoppingListAdapter.notifyDataSetChanged();	//update the view
    }

    private void resetList() {
        // The count is taken once, since a reset changes only flags, not the number of items. Only
        // checked items cause a table write.
        int itemCount = shoppingListAdapter.getCount();
        shoppingListItemsTable.open();
        for (int i = 0; i < itemCount; i++) {
            ShoppingListItem si = shoppingListAdapter.getItem(i);
            if (si.isChecked) {
                shoppingListItemsTable.updateIsChecked(si.id, "0");	//update the database
                ((ShoppingListItem) shoppingListAdapter.getItem(i)).isChecked = false;
            }
        }
        shoppingListItemsTable.close();
        shoppingListAdapter.notifyDataSetChanged();	//update the view
    }

    private void syncList() {
        // The direction depends on the list. With items, the local list is sent to the save
        // service; with none, an empty JSON body asks the get service for the stored list. Both
        // replies go through ResponseHandler, which appends any returned listItems.
        if (shoppingListAdapter.getCount() > 0) {//sync the list to server
            JSONObject list2sync = new ShoppingListItemsTable(getActivity()).fetchListForWs(listId);
            // The token is appended directly onto the service URL.
            new JSONCommunicator(new ResponseHandler(this), 8).execute(Constants.SAVE_SHOPPING_LIST_WEBSERVICE + SerifulStelar.token, list2sync.toString());
        } else {//get the items from the server
            JSONObject list2sync = new JSONObject();
            new JSONCommunicator(new ResponseHandler(this), 9).execute(Constants.GET_SHOPPING_LIST_WEBSERVICE + SerifulStelar.token, list2sync.toString());
        }

    }

    private void shareList() {

        // The shared text is built in this order: the user prefix string, then the name and a
        // space (or the fixed word for guests), the "send you" string, each item name followed by
        // ",\n", and finally the app install string.
        ArrayList<ShoppingListItem> listData = getListData(listId);
        if (listData != null && listData.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(getResources().getString(R.string.share_shopping_list_user));	//Utilizatorul
            // A guest value of 0 marks a signed-in user, whose name is included.
            if (SerifulStelar.guest == 0) {	//daca nu este user generic plaseaza numele user pentru pre-completarea SMS
                sb.append(SerifulStelar.name);
                sb.append(" ");
            } else {
                sb.append(" virtualcards ");
            }
            sb.append(getResources().getString(R.string.share_shopping_list_sendyou));
            for (int i = 0; i < listData.size(); i++) {
                sb.append(listData.get(i).name);
                sb.append(",\n");
            }
            sb.append(getResources().getString(R.string.share_shopping_list_app_install));
            // The same text goes into both EXTRA_TEXT and "sms_body", so the app picked in the
            // chooser gets it prefilled either way.
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setType("text/plain");
            intentShare.putExtra(android.content.Intent.EXTRA_TITLE, getString(R.string.lista_de_cumparaturi));
            intentShare.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
            intentShare.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.lista_de_cumparaturi));
            intentShare.putExtra("sms_body", sb.toString());
            startActivity(Intent.createChooser(intentShare, getString(R.string.distribuie)));
        } else {
            // For an empty or missing list, the user gets a warning instead of the share sheet.
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.atentie)
                    .setMessage(R.string.pentru_a_distribui_lista_de_cumparaturi_trebuie_sa_adaugi_cel_putin_un_produs_)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        }
    }

    //variables for loading state
    public ProgressDialog mw;
    /**
     * Created in onActivityCreated; the handlers in this class assume the fragment has reached
     * that point.
     */
    private ShoppingListAdapter shoppingListAdapter;
    /**
     * Opened and closed around each use rather than held open.
     */
    private ShoppingListItemsTable shoppingListItemsTable;

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id. The delete and itemName ids belong to list rows; the rest
        // are the buttons wired in onCreateView.
        int id = v.getId();
        if (id == R.id.addItem) {
            addItem(v);
        } else if (id == R.id.delete) {
            deleteItem(v);
        } else if (id == R.id.itemName) {
            toggleItem(v);
        } else if (id == R.id.btnFinished || id == R.id.btnFinished2) {
            // Finished adds any pending text without reopening the keyboard, then calls
            // SerifulStelar.hideKeyboard.
            addItem(v, false);
            SerifulStelar.hideKeyboard(getActivity());
        } else if (id == R.id.btnDistanceFilter) {
            // The chosen filter kind is stored before the request, so the reply can be routed to
            // the matching dialog.
            showFilter = SHOW_FILTER_DISTANCES;
            requestFilters();
        } else if (id == R.id.btnSuppliersFilter) {
            showFilter = SHOW_FILTER_SUPPLIERS;
            requestFilters();
        } else if (id == R.id.addItemVoice) {
            startVoiceRecognitionActivity();
        }
    }

    public void showLoader(String message) {
        // A non-cancelable, indeterminate dialog, stored in mw so ResponseHandler can dismiss it.
        mw = new ProgressDialog(getActivity());
        mw.setMessage(getActivity().getString(R.string.va_rugam_asteptati));
        mw.setCancelable(false);
        mw.setIndeterminate(true);
        mw.show();
        requestInProgress = true;
    }

    /**
     * Builds the request body {"JSONdata": {id: name, ...}} from the adapter's current items. Ids
     * are JSON keys, so two items with the same id keep only the later name; for example, items 12
     * "milk" and 15 "bread" give {"JSONdata":{"12":"milk","15":"bread"}}.
     */
    public String getItemsForRequest() {
        JSONObject data;
        data = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        final int productsCount = shoppingListAdapter.getCount();
        for (int i = 0; i < productsCount; i++) {
            ShoppingListItem slItem = shoppingListAdapter.getItem(i);
            try {
                jsonObject.put(slItem.id, slItem.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            data.put("JSONdata", jsonObject);
        } catch (Exception e) { }

        return data.toString();
    }

    public void requestPromos(String replyToSuppliers, String replyToDistance) {
        // Example: distance "5" with a known location and no suppliers gives the base URL plus
        // "&token=T&distance=5&lat=..&lon=..". Coordinates are sent only together with a distance,
        // and a supplier string, even an empty one, is appended as it is.
        String url = Constants.WS_SHOPPING_LIST_PROMOS + "&token=" + SerifulStelar.token;
        if (replyToDistance != null) {
            url += "&distance=" + replyToDistance;
            if (SerifulStelar.lastLocation != null) {
                url += "&lat=" + SerifulStelar.lastLocation.getLatitude();
                url += "&lon=" + SerifulStelar.lastLocation.getLongitude();
            }
        }
        if (replyToSuppliers != null) {
            url += "&suppliers=" + replyToSuppliers;
        }
        ((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
        // The loader stored on the activity is closed by the receiver's hideProgressDialog call
        // when the "cmd_shopping_list_promos" broadcast arrives.
        GetDataService.getUrlContents("cmd_shopping_list_promos", url, getItemsForRequest(), getActivity());
    }

    public void requestFilters() {
        // Filters are fetched with the current items and, when known, the last location; the reply
        // arrives as a "cmd_search_shopping_list" broadcast.
        String url = Constants.WS_SHOPPING_LIST_FILTERS + "&token=" + SerifulStelar.token;
        if (SerifulStelar.lastLocation != null) {
            url += "&lat=" + SerifulStelar.lastLocation.getLatitude();
            url += "&lon=" + SerifulStelar.lastLocation.getLongitude();
        }
        ((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());

        GetDataService.getUrlContents("cmd_search_shopping_list", url, getItemsForRequest(), getActivity());
    }

    //used for parsing the filters response from server
    public void setData(JSONObject response) {
        // The TypeToken keeps the generic element type, so Gson builds a list of FilterObject
        // rather than a list of maps.
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<FilterObject>>() {
        }.getType();
        try {
            suppliersArray = gson.fromJson(response.getJSONArray("suppliers").toString(), listType);
            // A fresh all-false selection array, one slot per supplier, is made for each reply, so
            // earlier supplier choices are not carried over.
            _supplierSelections = new boolean[suppliersArray.size()];
            distancesArray = gson.fromJson(response.getJSONArray("zones").toString(), listType);

            // Only the dialog for the last pressed filter button is shown. An empty list of that
            // kind gives an error instead, and each case is tracked with the value 0 or 1.
            if (showFilter == SHOW_FILTER_SUPPLIERS) {
                if (suppliersArray.size() == 0) {
                    EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("shopping_list", "filters", "suppliers", 0L).build());
                    SerifulStelar.showError(getActivity(), getActivity().getString(R.string.nu_sunt_oferte_disponibile_pentru_lista_de_cumparaturi));
                } else {
                    EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("shopping_list", "filters", "suppliers", 1L).build());
                    showSuppliers();
                }
            } else {
                if (distancesArray.size() == 0) {
                    EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("shopping_list", "filters", "distance", 0L).build());
                    SerifulStelar.showError(getActivity(), getActivity().getString(R.string.nu_sunt_oferte_disponibile_in_zona_pentru_lista_de_cumparaturi_));
                } else {
                    EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("shopping_list", "filters", "distance", 1L).build());
                    showDistances();

                }
            }
        } catch (JsonSyntaxException e) {
            // A missing or malformed "suppliers" or "zones" array is only logged, and no dialog
            // opens.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexed in parallel with suppliersArray; FilterAdapter and the dialog's item listener read
     * and flip the same array.
     */
    boolean[] _supplierSelections;
    boolean[] _tmpSupplierSelections;

    public void showSuppliers() {
        // Null until a filters reply has been parsed.
        if (_supplierSelections == null) return;
        suppliersAdapter = new FilterAdapter(getActivity(), R.layout.row_filter_multichoice, suppliersArray, _supplierSelections);
        AlertDialog dd = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filtreaza_dupa_comercianti)
                .setAdapter(suppliersAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setPositiveButton("Aplica", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String selectedSuppliers = "";
                        // Example: keys 3, 5 and 7 with selections true, false, true give ",3,7",
                        // leading comma included. With nothing selected, the empty string is still
                        // sent.
                        for (int i = 0; i < _supplierSelections.length; i++) {
                            if (_supplierSelections[i]) {
                                selectedSuppliers += "," + suppliersArray.get(i).key;
                            }
                        }
                        requestPromos(selectedSuppliers, null);
                    }
                })
                .setNegativeButton("Renunta", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .create();
        final ListView listView = dd.getListView();
        dd.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        dd.getListView().setItemsCanFocus(false);
        // Each tap flips the selection at that position, since the adapter click listener given to
        // the builder does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _supplierSelections[position] = !_supplierSelections[position];
            }
        });
        dd.show();
    }

    public void showDistances() {
        // With no zones there is nothing to pick.
        if (distancesArray == null || distancesArray.size() == 0) return;
        distancesAdapter = new ArrayAdapter<FilterObject>(getActivity(), android.R.layout.select_dialog_item, distancesArray);
        AlertDialog dd = new AlertDialog.Builder(getActivity())
                .setTitle("Filtreaza dupa distanta")
                .setSingleChoiceItems(distancesAdapter, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int replyToDistance;
                        replyToDistance = distancesAdapter.getItem(id).key;

                        dialog.dismiss();
                        if (replyToDistance > 0)
                            requestPromos(null, "" + replyToDistance);
                    }
                })
                .create();
        dd.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        dd.show();
    }

    @Override
    public void setActiveFragment(FragmentActivity activity) {
        EasyTracker.getInstance(activity).send(MapBuilder.createEvent("shopping_list", "view", "active", 1L).build());

        // The tutorial opens only once. The flag is set and then saved through the application's
        // saveState; any failure while saving is ignored, leaving only the in-memory flag set.
        if (!SerifulStelar.shoppingListTutorialShown) {
            int slidesArray[] = new int[1];
            slidesArray[0] = 7;
            final Intent showTutorialIntent = new Intent(activity, TutorialActivity.class);
            showTutorialIntent.putExtra("slides", slidesArray);
            activity.startActivity(showTutorialIntent);
            try {
                SerifulStelar.shoppingListTutorialShown = true;
                ((SerifulStelar) getActivity().getApplication()).saveState();
            } catch (Exception e) { }
        }
    }

    /**
     * Receives GetDataService results for the two actions registered in onResume. It is an inner
     * class, so it reads showFilter and calls setData on this fragment.
     */
    class ShoppingListDataReceiver extends BroadcastReceiver {
        public ShoppingListDataReceiver() {
        }

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity's loader is hidden before any check, so it closes on every outcome,
            // including a missing connection.
            String strResponse = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");
            ((GeneralActionBarActivity) getActivity()).hideProgressDialog();

            // A missing "result" extra reads as 0.
            int requestStatus = intent.getIntExtra("result", 0);
            if (requestStatus == GetDataService.RESULT_NO_INTERNET) {
                SerifulStelar.showError(getActivity(), context.getString(R.string.pentru_a_accesa_aceasta_functionalitate_trebuie_sa_fiti_conectat_la_internet_));
                return;
            }
            //check for json error from server
            try {
                JSONObject response = new JSONObject(strResponse);
                // A reply with an "error" object is dropped without a message; only error-free
                // replies are routed by "cmd".
                JSONObject jsonError = response.optJSONObject("error");
                if (jsonError == null) {
                    // The filters reply is passed to setData, which shows the supplier or distance
                    // choices.
                    if (cmd.equalsIgnoreCase("cmd_search_shopping_list")) {//search supplier/filters call result
                        setData(response);
                    } else if (cmd.equalsIgnoreCase("cmd_shopping_list_promos")) {//get promos call result
                        Intent goToPromosActivity = new Intent(getActivity(), ActivityShoppingListPromos.class);
                        // The title passed on is a string resource id, chosen by the filter that
                        // led to this request. The inner "response" object is passed on as a JSON
                        // string.
                        if (showFilter == SHOW_FILTER_DISTANCES)
                            goToPromosActivity.putExtra("title", R.string.in_zona);
                        else //SHOW_FILTER_SUPPLIERS
                            goToPromosActivity.putExtra("title", R.string.comercianti);
                        goToPromosActivity.putExtra("response", response.getJSONObject("response").toString());
                        getActivity().startActivity(goToPromosActivity);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that cannot be parsed, or a promos reply without "response", shows a
                // general retry error.
                SerifulStelar.showError(getActivity(), getString(R.string.a_aparut_o_eroare_va_rugam_sa_reincercati_mai_tarziu));
            }
        }
    }

    /**
     * The baseline height gap recorded on the first layout pass. Zero means not yet measured, and
     * later gaps above it are read as an open keyboard.
     */
    public int statusBarHeight = 0;
}
