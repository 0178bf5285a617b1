/*
 * Shows two notification checkboxes, check1 for the general setting and check2 for the zone
 * setting, and keeps each in step with the wallet service and a local preferences file. Their
 * states are read with Volley GET requests once the activity is created. Each change to a box,
 * whether from a tap on the box or on its label, saves a boolean under ch_h_1 or ch_h_2 and sends
 * a set request with status 1 or -1. check1 has a second path through GetDataService: onResume may
 * request cmd_notif_general_get, and the inner receiver applies the reply through disablePref. The
 * listeners are attached before the downloads start, so states loaded from the server are also
 * saved and sent back.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.VolleySingleton;

public class NotificationSettingsFragment extends PreferenceFragment {

	private static final String TAG = "NotificationSettingsFragment";

	View                rootView;
	/**
	 * Built with the fragment and registered only from onResume to onPause.
	 */
	BroadcastReceiver   mMessageReceiver    = new NotificationGeneralSettingsDataReceiver();
	/**
	 * Holds check1's listener so disablePref can detach and reattach it; check2's listener is not
	 * kept.
	 */
	CompoundButton.OnCheckedChangeListener mListener;

	ActionBar       ab;
	CheckBox check1;
	CheckBox check2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout_ attributes on the layout's root are ignored.
		rootView = inflater.inflate(R.layout.fragment_notification_settings,null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		check1 = (CheckBox)rootView.findViewById(R.id.check1);
		// Both boxes start unchecked before any listener is attached, so this sends nothing. They
		// become checked only when a download reports status 1.
		check1.setChecked(false);

		check2 = (CheckBox)rootView.findViewById(R.id.check2);
		check2.setChecked(false);

		TextView t1 = (TextView)rootView.findViewById(R.id.t1);
		TextView tx3 = (TextView)rootView.findViewById(R.id.tx3);
		TextView t2 = (TextView)rootView.findViewById(R.id.t2);
		TextView tx4 = (TextView)rootView.findViewById(R.id.tx4);

		t1.setText(getString(R.string.h_p_check1).toUpperCase());
		t2.setText(getString(R.string.h_p_check2).toUpperCase());
		tx3.setText(getString(R.string.h_p_3));
		tx4.setText(getString(R.string.h_p_5));

		// Tapping a label toggles its box, which runs the box's listener just as a direct tap
		// does.
		t1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				check1.setChecked(!check1.isChecked());
			}
		});

		t2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				check2.setChecked(!check2.isChecked());
			}
		});

		check1.setOnCheckedChangeListener(mListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Checked maps to 1 and unchecked to -1; these are the status values sent to the
				// service.
				updateFirst(b?1:-1);
			}
		});

		check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				updateSecond(b?1:-1);
			}
		});

		// Runs after the listeners are attached, so a box that a download checks also calls
		// updateFirst or updateSecond with 1, which saves true and sends the set request.
		startDownload();

	}

	private void startDownload() {
		startDownloadFirst();
		startDownloadSecond();
	}

	public void startDownloadFirst() {

		// Language and country are fixed in the query as ro and 1; only the token varies.
		String url = Constants.WALLETSERVICE_URL + "index.php?module=cards_ws&action=getGeneralNotificationSettings&token="+SerifulStelar.token+"&lang=ro&country=1";
		RequestQueue queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
		StringRequest objectRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {

					JSONObject ro = new JSONObject(response);
					int status = ro.getJSONObject("response").getInt("status");

					// Only status 1 checks the box. Any other status, or a body that fails to
					// parse or lacks response.status, leaves the box as it is, because the
					// exception is swallowed. No error listener is given, so a failed request
					// changes nothing either.
					if (status==1) check1.setChecked(true);

				}catch (Exception ex) {

				}
			}
		}, null);

		queue.add(objectRequest);

	}

	public void startDownloadSecond() {

		String url = Constants.WALLETSERVICE_URL + "index.php?module=cards_ws&action=getZoneNotificationSettings&token="+SerifulStelar.token+"&lang=ro&country=1";
		RequestQueue queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
		StringRequest objectRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {

					JSONObject ro = new JSONObject(response);
					int status = ro.getJSONObject("response").getInt("status");

					// Same rule as for check1: status 1 checks check2, and everything else is
					// ignored.
					if (status==1) check2.setChecked(true);

				}catch (Exception ex) {

				}
			}
		}, null);

		queue.add(objectRequest);

	}

	public void updateFirst(int status) {

		// Saved with commit, which writes synchronously, before the request is queued. The local
		// value is therefore kept even if the request fails, and the response is ignored.
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit();
		editor.putBoolean("ch_h_1", status == 1?true:false);
		editor.commit();

		String url = Constants.WALLETSERVICE_URL + "index.php?module=cards_ws&action=setGeneralNotificationSettings&token="+SerifulStelar.token+"&lang=ro&country=1&status="+status;
		RequestQueue queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
		StringRequest objectRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		}, null);

		queue.add(objectRequest);

	}

	public void updateSecond(int status) {

		// Same order as updateFirst, under ch_h_2 and with the zone action.
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit();
		editor.putBoolean("ch_h_2", status == 1?true:false);
		editor.commit();

		String url = Constants.WALLETSERVICE_URL + "index.php?module=cards_ws&action=setZoneNotificationSettings&token="+SerifulStelar.token+"&lang=ro&country=1&status="+status;
		RequestQueue queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
		StringRequest objectRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		}, null);

		queue.add(objectRequest);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// The action bar is fetched once and cached. A host that is not an
			// ActivityNotification, or a null bar, is logged to Crashlytics instead of ending the
			// resume.
			if (ab==null) {
				ab = ((ActivityNotification)getActivity()).getSupportActionBar();
			}

			ab.setTitle(getResources().getString(R.string.notification_general_settings_title));

		}catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log("NotificationSettings onResume failed action bar" + ex.getMessage());
			FirebaseCrashlytics.getInstance().recordException(ex);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("cmd_notif_general_get");
		filter.addAction("cmd_notif_general_set");

		// Registered before the request below is made.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

		// When offline, check1 is unchecked without triggering its listener. When
		// online, settings are fetched only if check1 is disabled.
		if (!AppDelegate.checkInternetConnection(getActivity())) {
			disablePref(false, false);
		}
		else {
			if (!check1.isEnabled()) {
				GetDataService.getUrlContents("cmd_notif_general_get", Constants.WS_NOTIF_GENERAL_GET+SerifulStelar.token, null, getActivity());
			}
		}
	}

	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Only check1's checked state is set. When loaded, its listener stays attached, so the call
	 * also stores and sends the value; otherwise the listener is not triggered.
	 */
	public void disablePref(boolean state, boolean loaded) {

		// Offline with check1 checked, for example: the listener is detached, the box unchecks
		// silently, and mListener is reattached, so the stored and server values stay as they
		// were. mListener is reattached in both cases.
		if (!loaded) check1.setOnCheckedChangeListener(null);
		check1.setChecked(state);
		check1.setOnCheckedChangeListener(mListener);

	}

	class NotificationGeneralSettingsDataReceiver extends BroadcastReceiver {

		public NotificationGeneralSettingsDataReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// The reply carries the raw body in message and the command name in cmd.
			String msg = intent.getStringExtra("message");
			String cmd = intent.getStringExtra("cmd");

			((GeneralActionBarActivity)getActivity()).hideProgressDialog();

			// no internet connection
			if (intent.getIntExtra("result", 0) == GetDataService.RESULT_NO_INTERNET) {
				String errorMessage = context.getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_);
				SerifulStelar.showError(getActivity(), errorMessage);
				// The code still goes on to parse the message below; a body that is not JSON only
				// prints a JSONException.
				disablePref(false, false);
			}

			try {

				JSONObject jData = new JSONObject(msg);
				JSONObject jResponse = jData.optJSONObject("response");
				if (jResponse != null) {

					// cerere ok
					if (cmd.equalsIgnoreCase("cmd_notif_general_get")) {
						// Only -1 means off. Any other value turns the setting on, including a
						// missing status, which optInt reads as 0: status 0 gives true.
						boolean state = jResponse.optInt("status") == -1 ? false : true;
						SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit();
						// The key comes from a string resource, not the ch_h_1 key that
						// updateFirst uses.
						editor.putBoolean(getString(R.string.notification_general_settings_pref), state);
						editor.commit();
						// loaded is true, so if the state differs from the box, mListener fires
						// and updateFirst also saves ch_h_1 and sends the set request.
						disablePref(state, true);
					}
				}
				else {

					// A body with neither a response nor an error object shows nothing.
					JSONObject jError = jData.optJSONObject("error");
					if (jError != null) {

						String errorMessage = getActivity().getResources().getString(R.string.server_error);
						SerifulStelar.showError(getActivity(), errorMessage);

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
