/*
 * Shows the legacy notification settings screen: the general push switch, the beacon switch, and
 * two entries that open the favourite-supplier and zone lists. The general switch state comes from
 * a web service: a "cmd_notif_general_get" request is sent, and its reply arrives as a local
 * broadcast that the inner receiver handles only between onResume and onPause. Replies and
 * connectivity checks set that switch through disablePref, which swaps mListener out while the
 * state changes. The beacon switch is driven by static session fields on SerifulStelar, which are
 * saved and used to start or stop beacon monitoring.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class NotificationSettingsFragmentOLD extends PreferenceFragment {

    private static final String TAG = "NotificationSettingsFragment";

    ActionBar ab;

    Preference.OnPreferenceChangeListener mListener;

    /**
     * Created with the fragment; registered in onResume and unregistered in onPause, so replies
     * are handled only while the screen is in front.
     */
    BroadcastReceiver mMessageReceiver = new NotificationGeneralSettingsDataReceiver();

    public void onCreate(Bundle savedInstanceState) {

        // Requested before super.onCreate; the reply carries the action "cmd_notif_general_get"
        // and ends in the receiver, which enables the switch with the server value.
        GetDataService.getUrlContents("cmd_notif_general_get", Constants.WS_NOTIF_GENERAL_GET + SerifulStelar.token, null,getActivity());
        ab = ((ActivityNotification)getActivity()).getSupportActionBar();

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_settings);

        // Shared by the general switch and disablePref. The server gets status "1" for on and "-1"
        // for off, while the local push-disabled column gets the inverse ("0" for on, "1" for
        // off). The locator service then follows the new value. Returning true lets the preference
        // keep the new value.
        mListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                GetDataService.getUrlContents("cmd_notif_general_set", Constants.WS_NOTIF_GENERAL_SET + SerifulStelar.token + "&status=" + (((Boolean)newValue).booleanValue() ? "1":"-1"), null,getActivity());
                UserTable ut = new UserTable(getActivity());
                ut.open();
                ut.updatePushNotificationsDisabled(SerifulStelar.userId, ((Boolean)newValue).booleanValue() ? "0" : "1");
                ut.close();


                if(((Boolean)newValue).booleanValue())
                    AppDelegate.startLocatorService(getActivity());
                else
                    AppDelegate.stopLocatorService(getActivity());

                return true;
            }
        };



        Preference beaconsPreference = (Preference) findPreference(getString(R.string.notification_beacons_settings_pref));
        SharedPreferences.Editor editor = beaconsPreference.getEditor();
        // A null session flag is treated as declined, so the switch starts off.
        boolean acceptNotificationsPref = SerifulStelar.sessionAcceptBeaconNotifications != null ? SerifulStelar.sessionAcceptBeaconNotifications.booleanValue() : false;
        // The stored value is overwritten with the session flag before listeners are attached, so
        // the switch reflects the session rather than any earlier saved value; commit writes
        // synchronously.
        editor.putBoolean(getString(R.string.notification_beacons_settings_pref), acceptNotificationsPref);
        editor.commit();
        beaconsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d("onPreferenceChange", "value:" + newValue);
                if((Boolean)newValue) {
                    SerifulStelar.sessionAcceptBeaconNotifications = true;
                    SerifulStelar.notifyIncrementBeacon = 0;
                    // Set one millisecond in the past so the next reminder time is already due.
                    SerifulStelar.nextNotifyTimeBeacon = System.currentTimeMillis() - 1;
                    ((SerifulStelar)getActivity().getApplicationContext()).saveState();
                    ((SerifulStelar)getActivity().getApplicationContext()).startBeaconMonitoringService();
                } else {
                    SerifulStelar.sessionAcceptBeaconNotifications = false;
                    // Each decline raises the increment before the delay is computed. The first
                    // decline gives 4 × 1.728E08 ms = 192 hours (8 days); the second gives 16 × 48
                    // hours = 32 days.
                    SerifulStelar.notifyIncrementBeacon ++;
                    // next reminder after 48 hours times 4^increment
                    SerifulStelar.nextNotifyTimeBeacon = (long) (System.currentTimeMillis() + Math.pow((double)4, (double)SerifulStelar.notifyIncrementBeacon) * 1.728E08);
                    ((SerifulStelar)getActivity().getApplicationContext()).saveState();
                    ((SerifulStelar)getActivity().getApplicationContext()).stopBeaconMonitoringService();
                }

                return true;
            }
        });

        // Uses the shared listener field so disablePref can detach and restore exactly this
        // listener.
        findPreference(getString(R.string.notification_general_settings_pref)).setOnPreferenceChangeListener(mListener);

        // The "favorite" entry opens the list in "offer" mode. It replaces the container and is
        // added to the back stack, so Back returns to this screen.
        findPreference("favorite").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                NotificationSettingsListFragment fragInfo = new NotificationSettingsListFragment();
                Bundle bundle=new Bundle();
                bundle.putString("fragment", "offer");
                fragInfo.setArguments(bundle);

                getFragmentManager().beginTransaction().replace(R.id.container, fragInfo).addToBackStack("fragment_notification_offer").commit();

                return  true;
            }
        });
        // Same as above but in "zone" mode, under its own back-stack name.
        findPreference("zone").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                NotificationSettingsListFragment fragInfo = new NotificationSettingsListFragment();
                Bundle bundle=new Bundle();
                bundle.putString("fragment", "zone");
                fragInfo.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.container, fragInfo).addToBackStack("fragment_notification_zone").commit();

                return  true;
            }
        });

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


         View v = super.onCreateView(inflater, container, savedInstanceState);
        if(v != null){
            // Padding on the preference list is cleared so rows reach the container edges.
            ListView lv = (ListView)v.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);

        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
        // The action bar is fetched again if onCreate did not get one. Any failure here is logged
        // to Crashlytics and swallowed, so the receiver registration below still happens.
        if(ab == null)
            ab = ((ActivityNotification)getActivity()).getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.notification_general_settings_title));
        }catch(Exception ex){
            FirebaseCrashlytics.getInstance().log("NotificationSettings onResume failed action bar" +ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);

        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("cmd_notif_general_get");
        filter.addAction("cmd_notif_general_set");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        Preference pref = (Preference) findPreference(getString(R.string.notification_general_settings_pref));

        // Offline, the switch is forced off and disabled. Online, a disabled switch means no
        // server value has been applied yet, so the status is requested again; the reply
        // re-enables the switch through disablePref(status, true).
        if(!AppDelegate.checkInternetConnection(getActivity())) {
            disablePref(false, false);
        } else {
            if(pref.isEnabled() == false) {
                GetDataService.getUrlContents("cmd_notif_general_get", Constants.WS_NOTIF_GENERAL_GET + SerifulStelar.token, null, getActivity());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Sets the checked state to check and the enabled state to enabled. mListener is detached
     * while this happens and reattached afterwards. Dependents are told to disable when check is
     * false.
     */
    public void disablePref(boolean check, boolean enabled) {
        Preference pref = findPreference(getString(R.string.notification_general_settings_pref));
        SwitchPreference cb_pref = (SwitchPreference)findPreference(getString(R.string.notification_general_settings_pref));
        cb_pref.setChecked(check);
        pref.setOnPreferenceChangeListener(null);
        pref.notifyDependencyChange(!check);
        pref.setEnabled(enabled);
        pref.setOnPreferenceChangeListener(mListener);
    }


    class NotificationGeneralSettingsDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            String m = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");

            ((GeneralActionBarActivity)getActivity()).hideProgressDialog();
            int result = intent.getIntExtra("result",0);
            // Without internet the error is shown and the switch is turned off and disabled;
            // parsing of the message still continues below.
            if(result == GetDataService.RESULT_NO_INTERNET) { //not connected to internet
                SerifulStelar.showError(getActivity(), c.getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_) );
                disablePref(false, false);
            }

            try {
                JSONObject jsonRezultat = new JSONObject(m);
                JSONObject jsonList = jsonRezultat.optJSONObject("response");
                if(jsonList != null) {
                    if(cmd.equalsIgnoreCase("cmd_notif_general_get")) {
                        // Only -1 means off; optInt returns 0 when "status" is missing, so 1 → on,
                        // -1 → off, and absent → on.
                        boolean status = jsonList.optInt("status") != -1;
                        // The value is persisted first, then disablePref shows it and enables the
                        // switch for user changes.
                        SharedPreferences.Editor editor = findPreference(getString(R.string.notification_general_settings_pref)).getEditor();
                        editor.putBoolean(getString(R.string.notification_general_settings_pref), status);
                        editor.commit();
                        disablePref(status, true);
                    } else if(cmd.equalsIgnoreCase("cmd_notif_general_set")) {
                        //ok!
                    } else {
                        JSONObject jsonError = jsonRezultat.optJSONObject("error");
                    }
                } else {
                    // With no "response" object, a server error is shown only when an "error"
                    // object is present.
                    JSONObject jsonError = jsonRezultat.optJSONObject("error");
                    if(jsonError != null) {
                        //error
                        SerifulStelar.showError(getActivity(), getActivity().getResources().getString(R.string.server_error));
                    }
                }
            } catch (JSONException e) {
                // A message that is not valid JSON is only printed; the switch keeps its current
                // state.
                e.printStackTrace();
            }
        }
    }
}
