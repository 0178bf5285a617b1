/*
 * Shows a list built from the JSON string in the fragment arguments under "response": one row per
 * entry of its "list" array, then, if "shoplist" is non-empty, a header row and the shopping-list
 * entries that have neither coupons nor offers. Tapping a row of type 2 or 1 shows a loader on the
 * host activity and asks GetDataService to fetch coupon or offer details under a command name. The
 * inner receiver gets the reply as a local broadcast tagged with that command and opens the
 * matching screen. The host must be a GeneralActionBarActivity, since the click handler and the
 * receiver both cast to it.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityOffer;
import ro.daldalio.virtualcard.adapters.PromotionsAdapter;
import ro.daldalio.virtualcard.data.DummyShoppingListItem;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ShoppingListPromoFragment extends Fragment implements AdapterView.OnItemClickListener {
    View rootView;
    /**
     * Created once per fragment and reused by every register and unregister pair in onResume and
     * onPause, so replies are handled only while the fragment is resumed.
     */
    BroadcastReceiver mMessageReceiver = new ShoppingListPromoDataReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shopping_list_promo, container, false);
        PromotionsAdapter adapt = new PromotionsAdapter(getActivity(), getItems());
        // An empty result shows the no-offers text and leaves the list without an adapter or click
        // listener, so no row taps can arrive.
        if (getItems().size() == 0)
            rootView.findViewById(R.id.textNoOffers).setVisibility(View.VISIBLE);
        else {
            ListView listView = (ListView) rootView.findViewById(R.id.list);
            listView.setAdapter(adapt);
            listView.setOnItemClickListener(this);
        }
        return rootView;
    }

    /**
     * Rebuilds the rows on each call. Malformed JSON or a missing "list" or "shoplist" key throws
     * JSONException, which is printed, and the rows added before the failure are returned,
     * possibly none.
     */
    public ArrayList<DummyShoppingListItem> getItems() {
        ArrayList<DummyShoppingListItem> shoppingList = new ArrayList<>();

        try {
            JSONObject results = new JSONObject(getArguments().getString("response"));
            JSONArray listByLogo = results.getJSONArray("list");
            JSONArray shopItems = results.getJSONArray("shoplist");
            for (int i = 0; i < listByLogo.length(); i++) {
                JSONObject logo = listByLogo.getJSONObject(i);

                // optInt and optString give 0 and an empty string for absent keys, so a logo entry
                // with missing fields still yields a row.
                DummyShoppingListItem d = new DummyShoppingListItem(
                        logo.optInt("id"), logo.optInt("cards_supplier_id"), logo.optString("name"), logo.optString("icon_id"), logo.optString("type"));
                shoppingList.add(d);
            }


            // Added whenever shoplist has entries, even if none pass the filter below, so the
            // header can appear with no rows under it.
            if (shopItems.length() > 0) {
                DummyShoppingListItem d = new DummyShoppingListItem(0, 0, "Produse negasite", "", "header");
                shoppingList.add(d);
            }
            for (int i = 0; i < shopItems.length(); i++) {
                JSONObject item = shopItems.getJSONObject(i);
                // Missing counts read as 0, so an item lacking both keys is listed; these rows get
                // a null type.
                if (item.optInt("coupons") == 0 && item.optInt("offers") == 0) {
                    DummyShoppingListItem d = new DummyShoppingListItem(item.optInt("id"), 0, item.optString("text"), "", null);
                    shoppingList.add(d);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shoppingList;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("cmd_coupon");
        filter.addAction("cmd_offer_details");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onPause() {

        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Type 2 fetches a coupon by id and type 1 fetches offer details by id, each with the session
     * token appended; any other type, header rows included, does nothing. The command string must
     * match an action in onResume's filter for the reply to reach the receiver.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        DummyShoppingListItem promo = (DummyShoppingListItem) adapter.getItem(position);

        String url;
        if (promo.type == 2) {
            url = Constants.WS_COUPON + promo.id + "&user_coupon=&token=" + SerifulStelar.token;
            GetDataService.getUrlContents("cmd_coupon", url, null, getActivity());
            ((GeneralActionBarActivity) (getActivity())).pd = SerifulStelar.showLoader(getActivity());
        } else if (promo.type == 1) {
            url = Constants.WS_OFFER_DETAILS + promo.id + "&token=" + SerifulStelar.token;
            ((GeneralActionBarActivity) (getActivity())).pd = SerifulStelar.showLoader(getActivity());
            GetDataService.getUrlContents("cmd_offer_details", url, null, getActivity());
        }
    }

    /**
     * Hides the host's progress dialog before parsing, so it closes even when the reply is
     * unusable. Only a reply without an "error" object is forwarded: its "response" object goes as
     * a string extra to the offer or coupon screen chosen by the "cmd" extra.
     */
    class ShoppingListPromoDataReceiver extends BroadcastReceiver {

        public ShoppingListPromoDataReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");

            ((GeneralActionBarActivity) (getActivity())).hideProgressDialog();
            intent.getIntExtra("result", 0);

            try {
                JSONObject o = new JSONObject(message);
                JSONObject error = o.optJSONObject("error");
                if (error == null) {
                    JSONObject results = o.getJSONObject("response");
                    if (cmd.equalsIgnoreCase("cmd_offer_details")) {
                        Intent intent2 = new Intent(getActivity(), ActivityOffer.class);
                        intent2.putExtra("offerDetails", results.toString());
                        getActivity().startActivity(intent2);
                    } else if (cmd.equalsIgnoreCase("cmd_coupon")) {
                        Intent intent2 = new Intent(getActivity(), ActivityCuponView.class);
                        intent2.putExtra("cupon", results.toString());
                        getActivity().startActivity(intent2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


}
