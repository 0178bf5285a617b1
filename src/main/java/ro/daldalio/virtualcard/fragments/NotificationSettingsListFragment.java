/*
 * Lists favourite suppliers (type "offer") or zones (type "zone"), each with a checked flag, plus
 * a master switch and a search box that filters the list. In onResume a local broadcast receiver
 * is registered and the list is requested from the web service; the reply fills the adapter.
 * Tapping a row or the master switch changes checked flags and sets modify. When the fragment
 * detaches after any change, the ids of the unchecked items are joined with commas and handed to
 * the host activity through OnCloseFragment. The host must be an ActivityNotification for the
 * title and a GeneralActionBarActivity for the receiver.
 */
package ro.daldalio.virtualcard.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.adapters.NotificationSettingsAdapter;
import ro.daldalio.virtualcard.data.NotificationSuppliers;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class NotificationSettingsListFragment extends Fragment implements AdapterView.OnItemClickListener {


    private static final String TAG = "NotificationSettingsListFragment";

    private NotificationSettingsAdapter adapter;
    /**
     * Read from the "fragment" argument; it picks the title, goes into the request URL and is
     * passed back to the host on detach.
     */
    private String type;
    ListView listView;
    View rootView;
    SearchView sv;
    CompoundButton.OnCheckedChangeListener mListener;
    /**
     * The host activity, bound in onAttach and called only from onDetach.
     */
    OnCloseFragment mCloseFragment;



    BroadcastReceiver mMessageReceiver = new NotificationSettingsListDataReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The arguments must exist and hold "fragment"; onCreateView calls equalsIgnoreCase on
        // this value.
        type = getArguments().getString("fragment");
        setHasOptionsMenu(true);
    }

    /**
     * Set by any user toggle. While true, onResume does not reload the list, and onDetach reports
     * the unchecked ids.
     */
    private boolean modify = false;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_notification_suppliers, container, false);

        ActionBar ab = ((ActivityNotification)getActivity()).getSupportActionBar();
        //Cod pt schimbare titlu
        if(type.equalsIgnoreCase("offer"))
            ab.setTitle(getResources().getString(R.string.notification_favorite_supplier));
        else if(type.equalsIgnoreCase("zone"))
            ab.setTitle(getResources().getString(R.string.notification_zone));

        ((Activity)getActivity()).invalidateOptionsMenu();

        // The master switch sets every item the adapter counts to its own state, after clearing
        // the search query. modify and the redraw happen only if at least one item actually flips.
        mListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sv.setQuery("", true);
                sv.clearFocus();
                boolean notifyDataSetChanges = false;
                for(int i=0;i<adapter.getCount();i++) {
                    NotificationSuppliers ns = adapter.getItem(i);
                    if((isChecked && !ns.checked) || (!isChecked && ns.checked)){
                        ns.checked = isChecked;
                        modify = true;
                        notifyDataSetChanges = true;
                    }
                }
                if(notifyDataSetChanges)
                    adapter.notifyDataSetChanged();

            }
        };
        ((Switch)rootView.findViewById(R.id.generalSettings)).setOnCheckedChangeListener(mListener);

        listView = (ListView)rootView.findViewById(R.id.listView);
        // Starts empty; the receiver fills it when the server reply arrives.
        adapter = new NotificationSettingsAdapter(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<NotificationSuppliers>() );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.activity_notification_filter, menu);
        //Get the Search Item
        MenuItem searchItem = menu.findItem(R.id.action_search);
        sv = (SearchView) searchItem.getActionView();

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submit and text change both run the same filter, so the list narrows as the user
                // types.
                adapter.filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return false;
            }
        };

        sv.setOnQueryTextListener(queryTextListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("cmd_notif_settings_get");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        // Asked once the receiver is registered, so the reply cannot arrive before it. Not asked
        // again once the user has toggled something, so those toggles are kept.
        if (!modify)
            getData();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private void getData() {
        // The reply comes back as a local broadcast with action "cmd_notif_settings_get" and is
        // handled by the receiver only while it is registered.
        GetDataService.getUrlContents("cmd_notif_settings_get", Constants.WS_NOTIF_SETTING_GET + SerifulStelar.token + "&type=" + type, null, getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int id, long l) {
        // The position flips that row's flag. The master switch is then set off with its listener
        // detached; otherwise mListener would run and uncheck every item.
        modify = true;
        adapter.modifyChecked(id, !adapter.getItem(id).checked);
        adapter.notifyDataSetChanged();
        Switch general =(Switch) rootView.findViewById(R.id.generalSettings);
        general.setOnCheckedChangeListener(null);
        general.setChecked(false);
        general.setOnCheckedChangeListener(mListener);
        sv.clearFocus();
    }

    class NotificationSettingsListDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            String m = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");

            ((GeneralActionBarActivity)getActivity()).hideProgressDialog();
            // result defaults to 0 when the extra is absent.
            int result = intent.getIntExtra("result",0);
            if(result == GetDataService.RESULT_NO_INTERNET) //not connected to internet
                SerifulStelar.showError(getActivity(), c.getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_) );

            try {
                JSONObject jsonRezultat = new JSONObject(m);
                JSONObject jsonList = jsonRezultat.optJSONObject("response");
                if(jsonList != null) {
                    if(cmd.equalsIgnoreCase("cmd_notif_settings_get")) {
                        JSONArray array = jsonList.optJSONArray("list");
                        // With a non-empty list the settings bar is shown and the adapter is
                        // cleared and refilled, replacing any earlier rows.
                        if(array != null && array.length() > 0) {
                            rootView.findViewById(R.id.notification_settings_bar).setVisibility(View.VISIBLE);
                            adapter.clear();
                            // Stays true only if every item has a nonzero "checked"; values 1,1,0
                            // give false. The master switch is turned on only in the all-checked
                            // case and is otherwise left as it was.
                            Boolean isChecked = true;
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonSupplier = (JSONObject) array.get(i);
                                
                                if(jsonSupplier.getInt("checked") == 0)
                                    isChecked = false;

                                // Any nonzero "checked" value counts as checked.
                                NotificationSuppliers supplier = new NotificationSuppliers(jsonSupplier.getInt("id"), jsonSupplier.getString("name"), jsonSupplier.getInt("checked") != 0);

                                adapter.add(supplier);
                            }
                            adapter.notifyDataSetChanged();

                            // Turning the switch on runs mListener, but every item is already
                            // checked, so nothing flips and modify stays false.
                            if(isChecked)
                                ((Switch)rootView.findViewById(R.id.generalSettings)).setChecked(true);

                        } else if (array != null && array.length() == 0) {
                            //show no results
                            rootView.findViewById(R.id.supplier_none).setVisibility(View.VISIBLE);
                            // An empty list shows the "no results" view and hides the settings
                            // bar.
                            rootView.findViewById(R.id.notification_settings_bar).setVisibility(View.GONE);
                        } else {
                            //error
                            SerifulStelar.showError(getActivity(), getResources().getString(R.string.server_error));
                        }
                    } else {
                        // For any other command the "error" object is read but not acted on.
                        JSONObject jsonError = jsonRezultat.optJSONObject("error");
                    }
                } else {
                    // With no "response" object, a server error is shown only if an "error" object
                    // is present.
                    JSONObject jsonError = jsonRezultat.optJSONObject("error");
                    if(jsonError != null) {
                        //error
                        SerifulStelar.showError(getActivity(), getActivity().getResources().getString(R.string.server_error));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The host receives the list type and a comma-separated string of unchecked ids, which is
     * empty when every item is checked.
     */
    public interface OnCloseFragment{
        public void onCloseFragment(String type, String data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // A host that does not implement the interface fails here, with its own name in the
            // message.
            mCloseFragment = (OnCloseFragment)activity;
        }catch(ClassCastException e){
            throw  new ClassCastException(activity.toString()+"must implement OnCloseFragment");
        }
    }

    @Override
    public void onDetach() {

        if (modify) {

            String s = "";
            // Walks the unfiltered items, so rows hidden by the search still count. Example: ids 3
            // unchecked, 5 checked and 7 unchecked give "3,7," here.
            for(int i=0;i< adapter.getOriginalCount();i++) {
                NotificationSuppliers item = adapter.getOriginalItem(i);
                if (!item.checked)
                    s += item.id + ",";
            }
            // Drops the trailing comma, so "3,7," becomes "3,7"; an empty string stays empty.
            s = s.replaceAll(",$", "");
            mCloseFragment.onCloseFragment(type, s);
        }

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    public void applyFilter()
    {
    }
}
