/*
 * Provides the base activity for screens that talk to the server. It offers a modal progress
 * dialog with a requestInProgress flag, an OK-only error dialog, and the full card data sync. The
 * static updateUserCards posts the locally stored card data to the sync endpoint and writes the
 * JSON reply into preferences, the static state in SerifulStelar and the user, card, supplier,
 * location, category and city tables. SyncStoplight lets only one sync run at a time.
 * SyncSyncronizer runs that sync off the main thread and then opens LoginActivity. ResponseHandler
 * takes replies from JSONCommunicator requests, closes the loader and branches on msg.what to
 * finish login, registration, password reset, account edits and account deletion.
 */
package ro.daldalio.virtualcard.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.SyncStoplight;
import ro.daldalio.virtualcard.activities.ActivityChooseBarcode;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.CitiesTable;
import ro.daldalio.virtualcard.database.LocationsTable;
import ro.daldalio.virtualcard.database.SupplierCategoriesTable;
import ro.daldalio.virtualcard.database.SuppliersTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.sync.PrivacyPolicyWorker;
import ro.daldalio.virtualcard.sync.TermsAndCondWorker;

/**
 * Base class for the activities that share some basic functionality, like updateUserCards()
 */
public class WebServiceActivity extends GeneralActionBarActivity {
	/**
	 * A new dialog is created on each showLoader call. hideLoader, onDestroy and ResponseHandler
	 * dismiss it, and the login branches of ResponseHandler only save the session while it is
	 * non-null.
	 */
	public ProgressDialog pd;
	/**
	 * Set to true by showLoader and set back to false only by ResponseHandler when a reply
	 * arrives; hideLoader leaves it unchanged.
	 */
	protected Boolean requestInProgress = false;
	/**
	 * Guard for the instance updateUserCards, so a second call on the same activity returns at
	 * once while a sync started from this activity is running.
	 */
	public Boolean isSyncing = false;
	
	/**
	 * pops up a progression dialog with the standard wait message
	 * @param message
	 */
	public void showLoader(String message) {
		// Any failure to build or show the dialog, such as on an activity whose window is gone, is
		// ignored, so requestInProgress below is still set.
		try {
			pd = new ProgressDialog(WebServiceActivity.this);
			pd.setMessage(getString(R.string.va_rugam_asteptati));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
		} catch (Exception e) {}
		requestInProgress = true;
	}

	/**
	 * hides the progression dialog 
	 */
	public void hideLoader() {
		// Safe to call when no loader was ever shown, because pd is checked for null and a dismiss
		// failure is ignored.
		try {
			if (pd != null && pd.isShowing())
				pd.dismiss();
		} catch (Exception e) {}
	}
	
	/**
	 * Dismisses a loader that is still showing, so the dialog does not outlive the window of the
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}
	
	/**
	 * show an error in an Ok dialog
	 * @param message
	 */
	public void showError(String message) {
		 // The dialog has a single OK button and no cancel handling; the message is shown as
		 // given.
		 AlertDialog.Builder alert = new AlertDialog.Builder(this)
   		.setIcon(android.R.drawable.ic_dialog_alert)
   		.setTitle(R.string.atentie)
   		.setMessage(message)
   		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				// The button has no action of its own; tapping it only closes the dialog.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		 // Showing a dialog on a finishing activity can fail, so the alert is built but not shown
		 // in that case.
		 if (!isFinishing())
			 alert.show();
	}

	/**
	 * get all the user cards datas, with their status, send it to the server and check for updates.
	 */
	public void updateUserCards() {
		// Only guards calls made through this activity; other callers of the static method are
		// held back by SyncStoplight instead.
		if (isSyncing)
			return;
		isSyncing = true;
		// Runs the whole static sync on the current thread, including the network call, so this
		// must not be called on the main thread; SyncSyncronizer calls it from doInBackground.
		updateUserCards(this);

		// Reached once the static method returns, whether it synced or returned early because
		// another sync or a missing token stopped it.
		isSyncing = false;
	}

	/**
	 * Wraps updateUserCardImages in a local AsyncTask so the image download and upload run off the
	 * main thread; the "ok" result is not used by onPostExecute.
	 */
	public static void updateCardImagesAsync(Context context){
		class DownloadPhotosTask extends  AsyncTask<String, String, String> {

			protected String doInBackground(String... args) {
				updateUserCardImages(context);
				return "ok";
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(String message) {
				super.onPostExecute(message);
			}
		}

		// Started without arguments, because doInBackground uses only the captured context.
		new DownloadPhotosTask().execute();

	}

	/**
	 * First pulls image updates with CardImages.getUpdateFromServer, then uploads the picture of
	 * every user card that fetchCardsForImageUpdate returns for the current SerifulStelar.userId.
	 * Runs synchronously, so it belongs on a background thread.
	 */
	public static void updateUserCardImages(Context context) {
		CardImages.getUpdateFromServer(context);
		UserCardsTable userCardsTable = new UserCardsTable(context);
		userCardsTable.open();
		Cursor userCardsCursor = userCardsTable.fetchCardsForImageUpdate(SerifulStelar.userId, false);
		userCardsTable.close();
		// The first row is sent before the moveToNext loop, so every row in the cursor is sent
		// exactly once. For a cursor with ids 4 and 9, id 4 is sent here and id 9 in the loop.
		if (userCardsCursor != null && userCardsCursor.moveToFirst()){
			CardImages.sendPictureToServer(context, userCardsCursor.getInt(userCardsCursor.getColumnIndex("id")));
			while (userCardsCursor.moveToNext()){
				CardImages.sendPictureToServer(context, userCardsCursor.getInt(userCardsCursor.getColumnIndex("id")));
			}
			userCardsCursor.close();
		} else if (userCardsCursor != null){
			userCardsCursor.close();
		}
	}

	/**
	 * get all the user cards datas, with their status, send it to the server and check for updates.
	 * @param context
	 */
	public static void updateUserCardsOLD(Context context) {
		// The check and the flagStartSync call are separate steps, so two threads calling at the
		// same moment can both pass.
		if (SyncStoplight.isSyncying()) {
			Log.e("syncR", "sync Stopped NNNNNNNNNNNNNNNNNNNNNNNNNNNN");
			return;
		} else {
			Log.e("syncR", "sync passed YYYYYYYYYYYYYYYYYYYYYYYYYYYY");
			SyncStoplight.flagStartSync();
		}
		// Only used for the elapsed-time logs; all time logs measure from SerifulStelar.startTime.
		long syncStartTime = System.currentTimeMillis();
		long lastSync = 0;
		Log.d("time_updateUser_start", ":" + (syncStartTime - SerifulStelar.startTime));
		int uid = SerifulStelar.userId;
		String tok = SerifulStelar.token;
			UserTable userTable = new UserTable(context);
			userTable.open();
			UserCardsTable userCardsTable = new UserCardsTable(context);
			userCardsTable.open();
			SuppliersTable suppliersTable = new SuppliersTable(context);
			suppliersTable.open();
			CardsTable cardsTable = new CardsTable(context);
			cardsTable.open();
			LocationsTable locationsTable = new LocationsTable(context);
			locationsTable.open();
			SupplierCategoriesTable categoriesTable = new SupplierCategoriesTable(context);
			categoriesTable.open();
			CitiesTable citiesTable = new CitiesTable(context);
			citiesTable.open();
			ArrayList<String> badCardIcons = new ArrayList<>();
			try {
				String jsonString = userCardsTable.fetchWebServiceData(uid);
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(0);
				nameValuePairs.add(new BasicNameValuePair("JSONdata", jsonString));
				String syncWebService = Constants.SYNC_WEBSERVICE + tok;
				Log.d("jsonString", ":" + jsonString);
				Log.d("syncWebService", ":" + Constants.SYNC_WEBSERVICE);
				WebService webService = new WebService(syncWebService, nameValuePairs);
				webService.invokeService();
				String result = webService.getResponseString();
				if (result != null)
					Log.d("result sync", result);
				// A reply of "-1" or no reply skips every local write, but the tables are still
				// closed and the stoplight is still released at the end.
				if (result != null && !result.equals("-1")) {
					JSONObject fullData = new JSONObject();
					fullData = new JSONObject(result);

					JSONObject activeSections = fullData.getJSONObject("active_sections");
					SerifulStelar.activeSections = activeSections;
					SerifulStelar.monitorUUIDs = fullData.optJSONArray("monitorUUIDs");
					SharedPreferences sharedPrefs = context.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
					prefsEditor.putLong("lastSync", System.currentTimeMillis());
					lastSync = fullData.getLong("last_sync_timestamp");
					prefsEditor.putLong("lastGeneralServerSync", lastSync);
					prefsEditor.putBoolean("shouldSync", false);
					prefsEditor.putString("activeSections", activeSections.toString());
					Boolean shouldSearchForBeacons = fullData.optBoolean("shouldSearchForBeacons", false);
					prefsEditor.putBoolean("shouldSearchForBeacons", shouldSearchForBeacons);

					Boolean wasSearchingForBeacons = SerifulStelar.shouldSearchForBeacons;
					SerifulStelar.shouldSearchForBeacons = shouldSearchForBeacons;
					if(!wasSearchingForBeacons && shouldSearchForBeacons){
						((SerifulStelar)context.getApplicationContext()).startBeaconMonitoringService();
					}
					prefsEditor.commit();

					Constraints constraints = new Constraints.Builder()
							.setRequiredNetworkType(NetworkType.CONNECTED)
							.build();

					String termsVersion = fullData.optString("terms_version", null);
					if(termsVersion != null){
						if(!termsVersion.equals( sharedPrefs.getString("termsandconds"+SerifulStelar.lang.toLowerCase(), "") )){
							OneTimeWorkRequest termsAndCondWork =
									new OneTimeWorkRequest.Builder(TermsAndCondWorker.class)
											.setConstraints(constraints)
											.build();
							WorkManager.getInstance().enqueueUniqueWork("termsAndCondsWork",
									ExistingWorkPolicy.REPLACE,
									termsAndCondWork);
						}
					}
					String privacyVersion = fullData.optString("privacy_version", null);
					if(privacyVersion != null){
						if(!privacyVersion.equals( sharedPrefs.getString("privacypolicy"+SerifulStelar.lang.toLowerCase(), "") )){
							OneTimeWorkRequest termsAndCondWork =
									new OneTimeWorkRequest.Builder(PrivacyPolicyWorker.class)
											.setConstraints(constraints)
											.build();
							WorkManager.getInstance().enqueueUniqueWork("PrivacyPolicyWork",
									ExistingWorkPolicy.REPLACE,
									termsAndCondWork);
						}
					}

					// A failure anywhere in this block is logged at the catch below and skips all
					// later sections; rows already written by earlier sections stay.
					try{
						if (SerifulStelar.userId > 0){
							userTable.beginTransaction();
							try{
								SerifulStelar.userStatus = fullData.getInt("userStatus");
								userTable.updateLastSync(SerifulStelar.userId, "" + fullData.getLong("last_sync_timestamp"));
								userTable.clearPNStats(SerifulStelar.userId);
								SerifulStelar.unreadNotifications = fullData.optInt("unreadNotifications");
							}catch(Exception e){
								FirebaseCrashlytics.getInstance().recordException(e);
							}
							userTable.setTransactionSuccessful();
							userTable.endTransaction();
						}
						JSONObject cardIds = fullData.optJSONObject("new_server_cards");

						if (cardIds != null){
							Iterator<?> keys = cardIds.keys();
							while( keys.hasNext() ){
								String cardIdString = keys.next().toString();
								JSONObject cardData = cardIds.getJSONObject(cardIdString);
								int companyId = 2;
								try {
									companyId = cardData.getInt("requests_permissions_newsletter");
									companyId = cardData.getInt("requests_permissions_sms");
									companyId = cardData.getInt("requests_permissions_mail");
									companyId = cardData.getInt("requests_permissions_phone");
									companyId = cardData.getInt("requests_permissions_whatsapp");
									companyId = cardData.getInt("requests_permissions_socialmedia");
								} catch (Exception e) {
								}
								String requestData = "";
								try {
									if(cardData.has("request_data")) {
										requestData = cardData.getJSONArray("request_data").toString();
									}
								}catch (Exception e){}
								// Inserts each card under the integer form of its key in
								// new_server_cards; a non-numeric key throws
								// NumberFormatException, which the catch around this block
								// handles.
								userCardsTable.insert(cardData.getInt("card_id"),
										Integer.parseInt(cardIdString), uid,
										cardData.getString("name"),	cardData.getString("supplier"),
										cardData.getString("code"),
										ActivityChooseBarcode.server2localBarcodeFormat(cardData.getString("code"), cardData.getString("encoding")),
										-1, 11,
										cardData.getString("last_update_timestamp"),
										cardData.getBoolean("has_barcode") ? 1 : 0,
										0, 0,
										cardData.getInt("points"), cardData.getInt("instant"), cardData.optInt("terms_accepted"), companyId, 2,
										2, 2, 2,
										2, requestData);
								userCardsTable.setUserData(uid, requestData);
							}
						}

						JSONObject jsonCards = fullData.optJSONObject("cards");
						if (jsonCards != null) {
							Iterator<?> keys = jsonCards.keys();
							while( keys.hasNext() ){
								String cardIdString = keys.next().toString();

								JSONObject cardData = jsonCards.getJSONObject(cardIdString);

								// Unlike updateUserCards, every non-deleted card is updated,
								// including cards with empty or repeated codes.
								if ( cardData.optBoolean("deleted") ){
									if (cardData.optBoolean("transfer")){
										userCardsTable.transferCardImage(Integer.parseInt(cardIdString));
									}
									userCardsTable.delete(Integer.parseInt(cardIdString));
								} else {
									userCardsTable.update(Integer.parseInt(cardIdString),
											cardData.getInt("id"),
											cardData.getInt("card_id"),
											uid,
											cardData.getString("name"),
											cardData.getString("supplier"),
											cardData.getString("code"),
											ActivityChooseBarcode.server2localBarcodeFormat(cardData.getString("code"), cardData.getString("encoding")),
											0,
											UserCardsTable.CARD_ACTION_NOTMODIFIED,
											fullData.getString("last_sync_timestamp"),
											cardData.getBoolean("has_barcode") ? 1 : 0,
											cardData.getInt("points"), cardData.getInt("instant"),
											cardData.optInt("terms_accepted"));
								}
							}
						}

						StringBuilder builder = new StringBuilder();
						Log.d("time  updated", builder.append(":").append(System.currentTimeMillis() - SerifulStelar.startTime).toString());
						userCardsTable.resetPromo();
						JSONArray promoCounts = fullData.optJSONArray("counts");
						if (promoCounts != null) {
							for (int i = 0; i < promoCounts.length(); i++) {
								JSONObject promoObj = (JSONObject) promoCounts.get(i);
								userCardsTable.updatePromo(promoObj.optInt("id"), promoObj.optInt("offers"), promoObj.optInt("coupons"));
							}
						}
						Log.d("time  promoCounts", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

						JSONArray jsonSuppliers = fullData.optJSONArray("suppliers");
						if (jsonSuppliers != null){
							// Only lists of more than 15 suppliers are written in one transaction;
							// shorter lists are written row by row.
							if (jsonSuppliers.length() > 15) suppliersTable.beginTransaction();
							for (int i = 0; i < jsonSuppliers.length(); i++){
								JSONObject extra = (JSONObject)jsonSuppliers.get(i);
								String icon = extra.getString("icon_id");

								// A true result from insertReplace adds the icon id to
								// badCardIcons.
								if (suppliersTable.insertReplace(
										extra.getInt("id"),
										extra.getString("name"),
										icon,
										extra.getInt("status"),
										extra.optInt("category_id", 0),
										extra.optInt("uses_qr_points", -1), extra.optInt("nr_locatii", 0),
										extra.optInt("loyalty_input_type", 0),
										extra.getString("frame_background"),
										extra.getString("loyalty_image"),
										extra.getString("loyalty_image_default"),
										extra.getInt("transform_card_limit"),
										extra.optInt("country_id", 1),
										0))

									badCardIcons.add(icon);
							}
							if (jsonSuppliers.length() > 15){
								suppliersTable.setTransactionSuccessful();
								suppliersTable.endTransaction();
							}
						}

						Log.d("time  suppliers", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

						JSONArray jsonSupplierCards = fullData.optJSONArray("suppliers_cards");
						if (jsonSupplierCards != null) {
							int jsonLength = jsonSupplierCards.length();
							if (jsonLength > 15) cardsTable.beginTransaction();
							for (int i = 0; i < jsonLength; i++) {
								JSONObject extra = (JSONObject) jsonSupplierCards.get(i);
								String form_data = extra.getString("form_data").replace("\\", "");
								int newsletter = -1, sms = -2, mail = -1, phone = -1, whatsapp = -1, fbInstagram = -1;
								try {
									JSONObject formDataJson = new JSONObject(form_data);
									newsletter = formDataJson.getInt("requests_permissions_newsletter");
									sms = formDataJson.getInt("requests_permissions_sms");
									mail = formDataJson.getInt("requests_permissions_mail");
									phone = formDataJson.getInt("requests_permissions_phone");
									whatsapp = formDataJson.getInt("requests_permissions_whatsapp");
									fbInstagram = formDataJson.getInt("requests_permissions_socialmedia");
								}catch (Exception e){
									fbInstagram = -1;
									e.toString();
								}
								cardsTable.insertReplace(extra.getInt("supplier_id"), extra.getInt("id"),
										extra.getString("card_name"), extra.getString("card_description"),
										"", extra.getString("card_encoding"),
										extra.getInt("status"),	extra.getBoolean("has_barcode") ? 1 : 0,
										extra.getString("form_data"), extra.getInt("can_add_existing_cards"),
										extra.getString("face_id"), extra.getString("terms"), extra.getInt("card_instant"),
										extra.optInt("terms_acceptance_required"),
										extra.optString("terms_acceptance_deadline"),
										extra.getString("accepted_code_sizes"), extra.getInt("manual_input_allowed"), extra.getString("logo_id"),
										newsletter, sms, extra.getInt("vc_terms_privacy"), extra.getString("privacy"),
										mail,
										phone,
										whatsapp,
										fbInstagram,
										extra.optInt("send_to_huawei_wallet",-1));
							}

							if (jsonLength > 15) {
								cardsTable.setTransactionSuccessful();
								cardsTable.endTransaction();
							}
						}

						Log.d("time  supplierCards", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

						JSONArray jsonSupplierLocations = fullData.optJSONArray("locations");
						int supplierLocationsLength = 0;
						if (jsonSupplierLocations != null) {
							supplierLocationsLength = jsonSupplierLocations.length();
							if (supplierLocationsLength > 15)
								locationsTable.beginTransaction();
							for (int i = 0; i < supplierLocationsLength; i++) {
								JSONObject extra = (JSONObject) jsonSupplierLocations.get(i);
								if (extra.getInt("status") > 0) {
									locationsTable.insertReplace(extra.getInt("id"),
										extra.getString("name"), extra.getString("address"),
										extra.getDouble("latitude"),
										extra.getDouble("longitude"), extra.getInt("supplier_id"));
								} else
									Boolean.valueOf(locationsTable.delete(extra.getInt("id")));
							}
							if (supplierLocationsLength > 15) {
								locationsTable.setTransactionSuccessful();
								locationsTable.endTransaction();
							}
						}
						Log.d("time updateUserCards supplierLocations " + supplierLocationsLength, ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

						JSONArray jsonCategories = fullData.optJSONArray("categories");
						if (jsonCategories != null) {
							for (int i = 0; i < jsonCategories.length(); i++) {
								JSONObject extra = (JSONObject) jsonCategories.get(i);
								categoriesTable.insertReplace(extra.getInt("id"), extra.getString("name"));
							}
						}
						Log.d("time  categories ", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

						JSONArray jsonCities = fullData.optJSONArray("cities");
						if (jsonCities != null) {
							for (int i = 0; i < jsonCities.length(); i++) {
								JSONObject extra = (JSONObject) jsonCities.get(i);
								if (extra.getString("name").isEmpty() || extra.getString("name").equalsIgnoreCase(""))
									citiesTable.delete(extra.getInt("id"));
								else
									citiesTable.insertReplace(extra.getInt("id"), extra.getString("name"),
											extra.optInt("county_id"), extra.getInt("country_id"), extra.getString("last_update"));
							}
						}
						Log.d("time  cities ", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));
					}
					catch (Exception e) {
						Log.e("webServiceActivity", "exception", e);
					}
				}
			} catch (JSONException e) {
				//avoid crash when it receives an improper json string
				Log.e("webServiceActivity", "exception", e);
			}
			long syncEndTime = System.currentTimeMillis();
			Log.d("time  end", ":" + (syncEndTime - SerifulStelar.startTime));
			userTable.close();
			userCardsTable.close();
			suppliersTable.close();
			cardsTable.close();
			locationsTable.close();
			categoriesTable.close();
			citiesTable.close();
			// Consumes the flag that a login set, so exactly one refresh follows the first sync
			// after that login.
			if (SerifulStelar.updateAfterLogin){
				Sync.TriggerRefresh(false, true);
				SerifulStelar.updateAfterLogin = false;
			}
			Log.d("time  triggerRefresh", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));
		SyncStoplight.flagEndSync();
	}

	/**
	 * Sends the user's local cards to the server and applies the reply to the local database and
	 * global state. It blocks the calling thread for the network call and the database writes, so
	 * it runs from AsyncTask background methods such as SyncSyncronizer.doInBackground.
	 */
	public static void updateUserCards(Context context) {
		// User id and token are read once, so the whole sync uses the session as it was at entry,
		// even if a login changes SerifulStelar meanwhile.
		int uid = SerifulStelar.userId;
		String tok = SerifulStelar.token;
		// Locking on SyncStoplight.class makes the busy check and flagStartSync one atomic step,
		// so two threads cannot both see the stoplight free and both start a sync.
		synchronized (SyncStoplight.class) {
		// no need to synchronize if the we are already syncynng
		if (SyncStoplight.isSyncying()) {
			Log.e("syncR", "sync Stopped NNNNNNNNNNNNNNNNNNNNNNNNNNNN");
			return;
		} else {
			Log.e("syncR", "sync passed YYYYYYYYYYYYYYYYYYYYYYYYYYYY");
		}
		// no need to synchronize if no user is logged in
		if(tok == null || tok.isEmpty() || tok.equals("null"))
			return;
		SyncStoplight.flagStartSync();
		}

		long syncStartTime = System.currentTimeMillis();
		long lastSync = 0;

		Log.d("time_updateUser_start", ":" + (syncStartTime - SerifulStelar.startTime));


		// All seven tables are opened up front and closed together after both catch blocks,
		// whichever section fails.
		UserTable userTable = new UserTable(context);
		userTable.open();
		UserCardsTable userCardsTable = new UserCardsTable(context);
		userCardsTable.open();
		SuppliersTable suppliersTable = new SuppliersTable(context);
		suppliersTable.open();
		CardsTable cardsTable = new CardsTable(context);
		cardsTable.open();
		LocationsTable locationsTable = new LocationsTable(context);
		locationsTable.open();
		SupplierCategoriesTable categoriesTable = new SupplierCategoriesTable(context);
		categoriesTable.open();
		CitiesTable citiesTable = new CitiesTable(context);
		citiesTable.open();
		// Collects the icon ids of suppliers for which insertReplace returns true.
		ArrayList<String> badCardIcons = new ArrayList<>();
		try {
			// The request body is the JSON that fetchWebServiceData builds from this user's stored
			// cards. It is sent as the single form field JSONdata, with the session token appended
			// to the endpoint URL.
			String jsonString = userCardsTable.fetchWebServiceData(uid);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(0);
			nameValuePairs.add(new BasicNameValuePair("JSONdata", jsonString));
			String syncWebService = Constants.SYNC_WEBSERVICE + tok;
			Log.d("jsonString", ":" + jsonString);
			Log.d("syncWebService", ":" + Constants.SYNC_WEBSERVICE);
			WebService webService = new WebService(syncWebService, nameValuePairs);
			webService.invokeService();
			String result = webService.getResponseString();
			if (result != null)
				Log.d("result sync", result);
			// A reply of "-1", or no reply at all, skips every local write. The method still falls
			// through to closing the tables and releasing the stoplight.
			if (result != null && !result.equals("-1")) {
				JSONObject fullData = new JSONObject();
				// Malformed reply text throws JSONException, which the outer catch logs. In that
				// case nothing from the reply is applied.
				fullData = new JSONObject(result);

				// active_sections and last_sync_timestamp are required. If either is missing,
				// getJSONObject or getLong throws before the preferences are committed, so the
				// whole apply step is skipped.
				JSONObject activeSections = fullData.getJSONObject("active_sections");
				SerifulStelar.activeSections = activeSections;
				SerifulStelar.monitorUUIDs = fullData.optJSONArray("monitorUUIDs");
				SharedPreferences sharedPrefs = context.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				// lastSync records the device clock, while lastGeneralServerSync records the
				// server's own timestamp. shouldSync is cleared because this sync has now
				// succeeded.
				prefsEditor.putLong("lastSync", System.currentTimeMillis());
				lastSync = fullData.getLong("last_sync_timestamp");
				prefsEditor.putLong("lastGeneralServerSync", lastSync);
				prefsEditor.putBoolean("shouldSync", false);
				prefsEditor.putString("activeSections", activeSections.toString());
				Boolean shouldSearchForBeacons = fullData.optBoolean("shouldSearchForBeacons", false);
				prefsEditor.putBoolean("shouldSearchForBeacons", shouldSearchForBeacons);

				// Monitoring is started only on a change from false to true. A change from true to
				// false only updates the stored flag and the global flag here.
				Boolean wasSearchingForBeacons = SerifulStelar.shouldSearchForBeacons;
				SerifulStelar.shouldSearchForBeacons = shouldSearchForBeacons;
				if(!wasSearchingForBeacons && shouldSearchForBeacons){
					((SerifulStelar)context.getApplicationContext()).startBeaconMonitoringService();
				}
				// commit writes the preferences synchronously, so the stored values are on disk
				// before the workers below are scheduled.
				prefsEditor.commit();

				// Both workers wait for a connected network before they run.
				Constraints constraints = new Constraints.Builder()
						.setRequiredNetworkType(NetworkType.CONNECTED)
						.build();

				// optString with a null fallback means an absent terms_version schedules nothing.
				// The stored version is read under "termsandconds" plus the lowercased language,
				// for example "termsandconden" when lang is "EN". An unset stored value of ""
				// differs from any non-empty server version and triggers the download.
				String termsVersion = fullData.optString("terms_version", null);
				if(termsVersion != null){
					if(!termsVersion.equals( sharedPrefs.getString("termsandconds"+SerifulStelar.lang.toLowerCase(), "") )){
						OneTimeWorkRequest termsAndCondWork =
								new OneTimeWorkRequest.Builder(TermsAndCondWorker.class)
										.setConstraints(constraints)
										.build();
						// REPLACE drops any pending job with the same unique name, so repeated
						// syncs keep at most one terms download queued.
						WorkManager.getInstance().enqueueUniqueWork("termsAndCondsWork",
								ExistingWorkPolicy.REPLACE,
								termsAndCondWork);
					}
				}
				// Same rule as the terms check, using the "privacypolicy" key prefix and its own
				// unique work name.
				String privacyVersion = fullData.optString("privacy_version", null);
				if(privacyVersion != null){
					if(!privacyVersion.equals( sharedPrefs.getString("privacypolicy"+SerifulStelar.lang.toLowerCase(), "") )){
						OneTimeWorkRequest termsAndCondWork =
								new OneTimeWorkRequest.Builder(PrivacyPolicyWorker.class)
										.setConstraints(constraints)
										.build();
						WorkManager.getInstance().enqueueUniqueWork("PrivacyPolicyWork",
								ExistingWorkPolicy.REPLACE,
								termsAndCondWork);
					}
				}

				// Sections are applied in a fixed order. An exception in one is logged at the
				// matching catch and skips all later sections, while rows written by earlier
				// sections stay.
				try {



					// The transaction is marked successful even when the inner block throws, so
					// writes made before the failure are kept. If userStatus is missing, getInt
					// throws first and none of the four steps runs.
					if (SerifulStelar.userId > 0) {
						userTable.beginTransaction();
						try {
							SerifulStelar.userStatus = fullData.getInt("userStatus");
							userTable.updateLastSync(SerifulStelar.userId, "" + fullData.getLong("last_sync_timestamp"));
							userTable.clearPNStats(SerifulStelar.userId);
							SerifulStelar.unreadNotifications = fullData.optInt("unreadNotifications");
						} catch (Exception e) {
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						userTable.setTransactionSuccessful();
						userTable.endTransaction();
					}
					// Each key of new_server_cards is a card id string, and its value holds the
					// card's data; these cards are inserted as new local rows.
					JSONObject cardIds = fullData.optJSONObject("new_server_cards");

					if (cardIds != null) {
						Iterator<?> keys = cardIds.keys();
						while (keys.hasNext()) {
							String cardIdString = keys.next().toString();
							JSONObject cardData = cardIds.getJSONObject(cardIdString);
							// Every permission starts at 2. Reading stops at the first missing
							// key, so later ones keep 2. If the sms key is missing, only
							// requestsPermissions is read and sms through socialMedia stay 2.
							int requestsPermissions = 2, sms = 2, mail = 2, phone = 2, whatsapp = 2, socialMedia = 2;
							try {
								requestsPermissions = cardData.getInt("requests_permissions_newsletter");
								sms = cardData.getInt("requests_permissions_sms");
								mail = cardData.getInt("requests_permissions_mail");
								phone = cardData.getInt("requests_permissions_phone");
								whatsapp = cardData.getInt("requests_permissions_whatsapp");
								socialMedia = cardData.getInt("requests_permissions_socialmedia");
							} catch (Exception e) {
							}
							// request_data is stored as JSON array text. It stays an empty string
							// when the key is absent or is not an array.
							String requestData = "";
							try {
								if (cardData.has("request_data")) {
									requestData = cardData.getJSONArray("request_data").toString();
								}
							} catch (Exception e) {
							}
							// The card's key, parsed as an integer, is passed as the second
							// argument, after card_id. The constant arguments are stored as they
							// are.
							userCardsTable.insert(cardData.getInt("card_id"),
									Integer.parseInt(cardIdString), uid,
									cardData.getString("name"), cardData.getString("supplier"),
									cardData.getString("code"),
									ActivityChooseBarcode.server2localBarcodeFormat(cardData.getString("code"), cardData.getString("encoding")),
									-1, 11,
									cardData.getString("last_update_timestamp"),
									cardData.getBoolean("has_barcode") ? 1 : 0,
									0, 0,
									cardData.getInt("points"), cardData.getInt("instant"), cardData.optInt("terms_accepted"),
									requestsPermissions, sms, mail, phone, whatsapp, socialMedia, requestData);
							// Called once per new card, each time with that card's own request
							// data.
							userCardsTable.setUserData(uid, requestData);
							// The image notes are matched by the card's "id" field, which is read
							// as a string and parsed to an integer.
							if (cardData.has("image_notes"))
								userCardsTable.setImageNotesByServerID(Integer.parseInt(cardData.getString("id")), cardData.getString("image_notes"));
						}
					}


					// Existing cards are keyed by an integer id string. That id goes to
					// transferCardImage, delete and update as their first argument.
					JSONObject jsonCards = fullData.optJSONObject("cards");
					if (jsonCards != null) {
						// Only the keys matter; the random values are never read. The first card
						// with a given code, in key iteration order, is updated. Later cards with
						// the same code, and cards with an empty code, are left unchanged. For two
						// cards with code "123", only the first seen is updated.
						HashMap<String, String> duplicateChecker = new HashMap<>();
						Iterator<?> keys = jsonCards.keys();
						while( keys.hasNext() ){
							String cardIdString = keys.next().toString();

							// Image notes are applied before the deleted check, so they are also
							// written for cards that are deleted in the next step.
							JSONObject cardData = jsonCards.getJSONObject(cardIdString);
							// check for card Image Notes
							if(cardData.has("image_notes"))
								userCardsTable.setImageNotesByServerID(Integer.parseInt(cardData.getString("id")), cardData.getString("image_notes"));

							if ( cardData.optBoolean("deleted") ){
								// The image transfer runs before delete, while the row for this id
								// still exists.
								if (cardData.optBoolean("transfer")){
									userCardsTable.transferCardImage(Integer.parseInt(cardIdString));
								}
								userCardsTable.delete(Integer.parseInt(cardIdString));
							} else {
								String barcodeEnc = cardData.getString("code");
								if (!duplicateChecker.containsKey(barcodeEnc) && barcodeEnc.length() > 0){
									duplicateChecker.put(barcodeEnc, "" + new Random().nextInt(10000));
									// Stores the server's sync timestamp and
									// CARD_ACTION_NOTMODIFIED with each updated card.
									userCardsTable.update(Integer.parseInt(cardIdString),
											cardData.getInt("id"),
											cardData.getInt("card_id"),
											uid,
											cardData.getString("name"),
											cardData.getString("supplier"),
											cardData.getString("code"),
											ActivityChooseBarcode.server2localBarcodeFormat(cardData.getString("code"), cardData.getString("encoding")),
											0,
											UserCardsTable.CARD_ACTION_NOTMODIFIED,
											fullData.getString("last_sync_timestamp"),
											cardData.getBoolean("has_barcode") ? 1 : 0,
											cardData.getInt("points"), cardData.getInt("instant"),
											cardData.optInt("terms_accepted"));
								}
							}
						}
					}

					StringBuilder builder = new StringBuilder();
					Log.d("time updateUserCards", builder.append(":").append(System.currentTimeMillis() - SerifulStelar.startTime).toString());
					// Promotion counts are cleared before the counts list is applied. Cards
					// missing from the list end up reset, and a reply without counts resets every
					// card.
					userCardsTable.resetPromo();
					JSONArray promoCounts = fullData.optJSONArray("counts");
					if (promoCounts != null) {
						for (int i = 0; i < promoCounts.length(); i++) {
							JSONObject promoObj = (JSONObject) promoCounts.get(i);
							// optInt yields 0 for a missing id, offers or coupons value.
							userCardsTable.updatePromo(promoObj.optInt("id"), promoObj.optInt("offers"),promoObj.optInt("coupons"));
						}
					}
					Log.d("time updateUserCards", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

					// Lists of more than 15 suppliers are written in one transaction. The finally
					// block always ends it, but setTransactionSuccessful is reached only after the
					// whole loop. With 20 suppliers and row 18 missing "name", all 20 rows are
					// rolled back and the exception reaches the catch below. With 15 or fewer,
					// each row commits on its own, so rows before a failure stay.
					JSONArray jsonSuppliers = fullData.optJSONArray("suppliers");
					if (jsonSuppliers != null) {
						int length = jsonSuppliers.length();
						if (length > 15)
							suppliersTable.beginTransaction();
						try {
						for (int i = 0; i < length; i++) {
							JSONObject extra = (JSONObject) jsonSuppliers.get(i);
							String icon = extra.getString("icon_id");
							int renderPoints = 0;
							// loyalty_render_points_max is optional and defaults to 0.
							if(extra.has("loyalty_render_points_max"))
								renderPoints = extra.getInt("loyalty_render_points_max");
							if (suppliersTable.insertReplace(
									extra.getInt("id"),
									extra.getString("name"),
									icon,
									extra.getInt("status"),
									extra.optInt("category_id", 0),
									extra.optInt("uses_qr_points", -1), extra.optInt("nr_locatii", 0),
									extra.optInt("loyalty_input_type", 0),
									extra.getString("frame_background"),
									extra.getString("loyalty_image"),
									extra.getString("loyalty_image_default"),
									extra.getInt("transform_card_limit"),
									extra.optInt("country_id", 1),
									renderPoints))
								badCardIcons.add(icon);
						}
						if (length > 15){
							suppliersTable.setTransactionSuccessful();
						}
						} finally {
							if (length > 15)
								suppliersTable.endTransaction();
						}
					}

					Log.d("time suppliers", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

					// Supplier cards use the same threshold of more than 15 rows for a
					// transaction; shorter lists are written row by row.
					JSONArray jsonSupplierCards = fullData.optJSONArray("suppliers_cards");
					if (jsonSupplierCards != null) {
						int length = jsonSupplierCards.length();
						if (length > 15) cardsTable.beginTransaction();
						for (int i = 0; i < length; i++) {
							JSONObject extra = (JSONObject) jsonSupplierCards.get(i);
							// Backslashes are stripped only for parsing the permission flags; the
							// raw form_data, backslashes included, is what gets stored.
							String form_data = extra.getString("form_data").replace("\\", "");
							// Defaults are -1 for every flag except sms, which is -2. Reading
							// stops at the first missing key, and text that fails to parse leaves
							// all six at their defaults.
							int newsletter = -1, sms = -2, mail = -1, phone = -1, whatsapp = -1, fbInstagram = -1;
							try {
								JSONObject formDataJson = new JSONObject(form_data);
								newsletter = formDataJson.getInt("requests_permissions_newsletter");
								sms = formDataJson.getInt("requests_permissions_sms");
								mail = formDataJson.getInt("requests_permissions_mail");
								phone = formDataJson.getInt("requests_permissions_phone");
								whatsapp = formDataJson.getInt("requests_permissions_whatsapp");
								fbInstagram = formDataJson.getInt("requests_permissions_socialmedia");
							}catch (Exception e){
								fbInstagram = -1;
								e.toString();
							}
							// vc_terms_privacy and privacy are optional and are read with
							// safeIntFor and safeStringFor, so they fall back to 0 and "". The
							// other required keys throw and abort the remaining sections.
							cardsTable.insertReplace(extra.getInt("supplier_id"), extra.getInt("id"),
									extra.getString("card_name"), extra.getString("card_description"),
									"", extra.getString("card_encoding"),
									extra.getInt("status"),	extra.getBoolean("has_barcode") ? 1 : 0,
									extra.getString("form_data"), extra.getInt("can_add_existing_cards"),
									extra.getString("face_id"), extra.getString("terms"), extra.getInt("card_instant"),
									extra.optInt("terms_acceptance_required"),
									extra.optString("terms_acceptance_deadline"),
									extra.getString("accepted_code_sizes"), extra.getInt("manual_input_allowed"), extra.getString("logo_id"),
									newsletter, sms, safeIntFor("vc_terms_privacy", extra), safeStringFor("privacy", extra), mail, phone,
									whatsapp, fbInstagram, extra.optInt("send_to_huawei_wallet",-1));
						}

						if (length > 15){
							cardsTable.setTransactionSuccessful();
							cardsTable.endTransaction();
						}
					}

					Log.d("time supplierCards", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

					// Locations with a status above 0 are inserted or replaced. Any other status
					// deletes the location with that id, and larger lists again use one
					// transaction.
					JSONArray jsonSupplierLocations = fullData.optJSONArray("locations");
					int supplierLocationsLength = 0;
					if (jsonSupplierLocations != null) {
						supplierLocationsLength = jsonSupplierLocations.length();
						if (supplierLocationsLength > 15)
							locationsTable.beginTransaction();
						for (int i = 0; i < supplierLocationsLength; i++) {
							JSONObject extra = (JSONObject) jsonSupplierLocations.get(i);
							if (extra.getInt("status") > 0) {
								locationsTable.insertReplace(extra.getInt("id"),
										extra.getString("name"), extra.getString("address"),
										extra.getDouble("latitude"),
										extra.getDouble("longitude"), extra.getInt("supplier_id"));
							} else
								Boolean.valueOf(locationsTable.delete(extra.getInt("id")));
						}
						if (supplierLocationsLength > 15) {
							locationsTable.setTransactionSuccessful();
							locationsTable.endTransaction();
						}
					}
					Log.d("time  supplierLocations " + supplierLocationsLength, ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

					// Categories are upserted by id with no transaction and no delete path.
					JSONArray jsonCategories = fullData.optJSONArray("categories");
					if (jsonCategories != null) {
						for (int i = 0; i < jsonCategories.length(); i++) {
							JSONObject extra = (JSONObject) jsonCategories.get(i);
							categoriesTable.insertReplace(extra.getInt("id"), extra.getString("name"));
						}
					}
					Log.d("time  categories ", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));

					JSONArray jsonCities = fullData.optJSONArray("cities");
					if (jsonCities != null) {
						for (int i = 0; i < jsonCities.length(); i++) {
							JSONObject extra = (JSONObject) jsonCities.get(i);
							// A city with an empty name is deleted by id, and any other city is
							// upserted. county_id is optional and defaults to 0.
							if (extra.getString("name").isEmpty() || extra.getString("name").equalsIgnoreCase(""))
								citiesTable.delete(extra.getInt("id"));
							else
								citiesTable.insertReplace(extra.getInt("id"), extra.getString("name"),
										extra.optInt("county_id"), extra.getInt("country_id"), extra.getString("last_update"));
						}
					}
					Log.d("time  cities ", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));
				} catch (Exception e) {
					Log.e("webServiceActivity", "exception", e);
				}
			}
		} catch (JSONException e) {
			//avoid crash when it receives an improper json string
			Log.e("webServiceActivity", "exception", e);
		}
		// Reached after a JSON error too, because both catch blocks fall through here.
		long syncEndTime = System.currentTimeMillis();
		Log.d("time  end", ":" + (syncEndTime - SerifulStelar.startTime));
		userTable.close();
		userCardsTable.close();
		suppliersTable.close();
		cardsTable.close();
		locationsTable.close();
		categoriesTable.close();
		citiesTable.close();
		// updateAfterLogin is set by the login branches of ResponseHandler. The first sync after a
		// login therefore triggers one refresh and clears the flag.
		if (SerifulStelar.updateAfterLogin){
			Sync.TriggerRefresh(false, true);
			SerifulStelar.updateAfterLogin = false;
		}
		Log.d("time triggerRefresh", ":" + (System.currentTimeMillis() - SerifulStelar.startTime));
		// Releases the stoplight that flagStartSync set, so the next sync request can run.
		SyncStoplight.flagEndSync();
	}

	/**
	 * Runs the sync, then opens LoginActivity
	 */
	public void syncCards() {
		// AsyncTask.execute has to be called from the main thread, as ResponseHandler does after
		// an online login.
		new SyncSyncronizer().execute("");
	}

	/**
	 * Loads the sync, and redirects to LoginActiviy after sync ends
	 **/

	private class SyncSyncronizer extends AsyncTask<String, Void, String> {

		/**
		 * Runs on the main thread before the background work, so the loader is visible for the
		 * whole sync.
		 */
		@Override
		protected void onPreExecute() {
			showLoader("Sincronizare date ... ");
		}

		/**
		 * Goes through the instance method, so the isSyncing guard applies as well as the
		 * stoplight.
		 */
		@Override
		protected String doInBackground(String... params) {
			updateUserCards();
			return null;
		}

		/**
		 * The loader is dismissed directly, and a failure is only printed. The current activity is
		 * then finished and LoginActivity is started with CLEAR_TOP and NEW_TASK, whether or not
		 * the sync ran.
		 */
		protected void onPostExecute(String result) {
			try {
				pd.dismiss();	
			}catch (Exception e){
				e.printStackTrace();
			}
			
			Intent intent = new Intent(WebServiceActivity.this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			WebServiceActivity.this.finish();
			startActivity(intent);
		}
	}
		
	/**
	 * Called when JSON communication process is done
	 * 
	 *
	 */
	public static class ResponseHandler extends Handler {

		/**
		 * A weak reference lets a pending reply avoid keeping a destroyed activity in memory. Each
		 * use checks it for null.
		 */
		private final WeakReference<WebServiceActivity> myActivity;

		/**
		 * Creating the handler shows the loader at once, so a handler is built for each request.
		 * The no-argument Handler constructor binds to the current thread's Looper, so this must
		 * run on the main thread.
		 */
		public ResponseHandler(WebServiceActivity activity) {
			myActivity = new WeakReference<WebServiceActivity>(activity);
			activity.showLoader("Comunicare cu serverul ...");
		}

		/**
		 * msg.obj carries the reply text and msg.what the request type set by the JSONCommunicator
		 * that sent it, as with code 1 for the login request below. Codes with no branch here only
		 * close the loader.
		 */
		@Override
		public void handleMessage(Message msg) {

			// The loader is closed and requestInProgress cleared before any parsing, so both
			// happen for every reply while the activity is alive.
			WebServiceActivity activity = myActivity.get();

			if (activity != null) {
				if (activity.pd != null)
					try {
						activity.pd.dismiss();
					} catch (Exception e) {}
				activity.requestInProgress = false;
			}
			try {
			JSONObject server_response = null;
			// A null reply throws NullPointerException and bad text throws JSONException. For a
			// live activity and any code except 1 and 7, the connection error is shown and
			// handling stops. For codes 1 and 7, or a gone activity, processing continues with
			// server_response null.
			try {
				server_response = new JSONObject((String)msg.obj);
			} catch (Exception e) {
				if (e instanceof JSONException || (e instanceof NullPointerException)){
					if (activity != null && msg.what != 1 && msg.what != 7){
						if (msg.what == 6 || msg.what == 2)
							activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
						else
						activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
						return;
					}
				}
			}

			Log.d("time  start " + msg.what, ":" + (System.currentTimeMillis() - SerifulStelar.startTime));
			/*login*/
			if (msg.what == 1 || msg.what == 7 || msg.what == 6) {
				if (server_response == null){
					if (msg.what == 1 && activity != null){

						try {
							// Reads the email and password fields from the activity's layout. A
							// layout without these views throws, and the catch below shows the
							// connection error.
							String email = ((EditText)activity.findViewById(R.id.email)).getText().toString();
							String pass = ((EditText)activity.findViewById(R.id.password)).getText().toString();
							UserTable userTable = new UserTable(activity);
							userTable.open();
							// The password is compared as its MD5 hash through Utils.getMd5Hash,
							// because that is the form loginUser matches.
							Cursor userCursor = userTable.loginUser(email, Utils.getMd5Hash(pass));
							if (userCursor != null && userCursor.moveToFirst()){
								SerifulStelar.token = userCursor.getString(userCursor.getColumnIndex("login_token"));
								SerifulStelar.userId = userCursor.getInt(userCursor.getColumnIndex("user_id"));
								SerifulStelar.name = userCursor.getString(userCursor.getColumnIndex("name"));
								SerifulStelar.guest = userCursor.getInt(userCursor.getColumnIndex("guest"));
								// The stored accepted-version columns must hold JSON text;
								// otherwise the JSONException lands in the catch below.
								SerifulStelar.userTermsVersion = new JSONObject( userCursor.getString(userCursor.getColumnIndex("accepted_version_terms")) );
								SerifulStelar.userPrivacyVersion = new JSONObject( userCursor.getString(userCursor.getColumnIndex("accepted_version_privacy")) );
								// The session is persisted and the last login updated only while a
								// loader exists.
								if (activity.pd != null){
									((SerifulStelar)activity.getApplication()).saveState();
									userTable.updateLastLogin(SerifulStelar.userId, SerifulStelar.token);
									userTable.close();
								}
								// A full account with guest set to 0 takes over the cards that
								// were saved as guest.
								if (SerifulStelar.guest == 0){
									UserCardsTable userCardsTable = new UserCardsTable(activity);
									userCardsTable.importGuestCards(SerifulStelar.userId);
								}
								// Setting this flag makes the next sync end with one
								// Sync.TriggerRefresh call.
								SerifulStelar.updateAfterLogin = true;
								SerifulStelar.populateGlobalData(activity);
								BannerUtils.requestBanners(activity);
								Intent intent = new Intent(activity, MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(intent);
								activity.finish();

							} else {
								// Reached when no local row matches the email and password hash,
								// for example on a device where this account has never logged in
								// online.
								activity.showError("Autentificarea a esuat! Verificati username-ul sau parola.\nDaca este prima data cand va conectati de pe acest dispozitiv, trebuie sa fiti conectat la internet.");
							}
							if (userCursor != null)
								userCursor.close();
						} catch(Exception e){
							Log.e("webServiceActivity", "exception", e);
							activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
						}
					}
				} else {
					// A reply with error false sets the session globals from the payload, even
					// when the activity is gone. The database writes below need a live activity
					// with a loader.
					if (server_response.getBoolean("error") == false){
						JSONObject payload = server_response.getJSONObject("payload");
						SerifulStelar.token = payload.getString("token");
						SerifulStelar.userId = payload.getInt("userId");
						SerifulStelar.guest = payload.getInt("guest");
						SerifulStelar.name = payload.getString("name");
						final WebServiceActivity activityForExtra = activity;
						if (activity != null)
						if (activity != null && activity.pd != null){
							((SerifulStelar)activity.getApplication()).saveState();
							UserTable userTable = new UserTable(activity);
							userTable.open();
							// fetchUserLastLogin returns "none" for a user not yet stored. That
							// user is inserted and the current terms and privacy acceptance is
							// recorded and sent. A known user is updated instead, and the versions
							// that user accepted are loaded from the table.
							if (userTable.fetchUserLastLogin(SerifulStelar.userId).equals("none")){
								userTable.insert(SerifulStelar.userId, payload.getString("name"), 
												payload.getString("email"), 
												payload.getString("password"), 
												payload.getString("token"), 
												payload.getInt("guest"));
								Utils.setUserAcceptedTerms(activity);
								Utils.sendUserAcceptedTerms(activity);
								Utils.setUserAcceptedPrivacy(activity);
								Utils.sendUserAcceptedPrivacy(activity);
							} else
								{
									userTable.updateSettings(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), 
														payload.getString("password"), payload.getString("token"), payload.getInt("guest"));
									SerifulStelar.userTermsVersion = new JSONObject( userTable.getAcceptedVersionTerms(SerifulStelar.userId) );
									SerifulStelar.userPrivacyVersion = new JSONObject( userTable.getAcceptedVersionPrivacy(SerifulStelar.userId) );
								}
							userTable.updateAbonatNewsletter(SerifulStelar.userId, payload.getInt("abonat_newsletter"));
							userTable.updatePushNotificationsDisabled(SerifulStelar.userId, payload.getString("vc_no_more_offers"));
							userTable.close();
							if (SerifulStelar.guest == 0){
								UserCardsTable userCardsTable = new UserCardsTable(activity);
								userCardsTable.importGuestCards(SerifulStelar.userId);
							}
							// The flag is set before syncCards, so the sync it starts also
							// triggers the refresh. SyncSyncronizer then opens LoginActivity and
							// finishes this screen.
							SerifulStelar.updateAfterLogin = true;
							activityForExtra.syncCards();
							BannerUtils.requestBanners(activity);
						}
					} else {
						// errorMessages is read with getString, so a reply lacking it throws
						// JSONException into the outer catch and no dialog is shown.
						if (activity != null)
							activity.showError(server_response.getString("errorMessages"));
					}
				}

			/*forgot password*/
			} else if (msg.what == 3) {
				// Code 3 shows a success dialog when the server reports no error. Its OK button
				// finishes the activity fetched again from the weak reference at tap time.
				if (server_response == null){
					if (activity != null)
						activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
				} else {
					if (server_response.getBoolean("error") == false){
						if (activity != null)
						new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.succes)
							.setMessage(R.string.ti_am_trimis_pe_mail_noua_ta_parola_)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
							    public void onClick(DialogInterface dialog, int which) {
									WebServiceActivity activity = myActivity.get();
									if (activity != null)
							    	activity.finish();
							    }
							}).show();
					} else {
						if (activity != null)
							activity.showError(server_response.getString("errorMessages"));
					}
				}

			/*register*/
			} else if (msg.what == 2) {

				// Code 2 needs a live activity to read the form, so a reply that arrives after the
				// screen is gone does nothing.
				if (activity != null){
					if (server_response == null){
						if (activity != null)
							activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
					} else {
						// On success, the same email and password are sent to the login service
						// with a new handler. Its constructor shows the loader again, and its
						// reply comes back through this method as code 1.
						if (server_response.getBoolean("error") == false){
							JSONObject jsonObj = new JSONObject(); 
							try {
								jsonObj.put("username", ((EditText)activity.findViewById(R.id.email)).getText().toString());
								jsonObj.put("password", ((EditText)activity.findViewById(R.id.password)).getText().toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							String[] urls = {Constants.LOGIN_WEBSERVICE, jsonObj.toString()};
							JSONCommunicator loginJsonCommunicator = new JSONCommunicator(new ResponseHandler(activity),1);
							loginJsonCommunicator.execute(urls);
						} else {
							if (activity != null)
								activity.showError(server_response.getString("errorMessages"));
						}
					}
				}

			/*account save*/
			} else if (msg.what == 4) {
				// For code 4, password and token are optional in the payload. The global token is
				// replaced only when a token is present, and the session is saved after the table
				// update.
				if (server_response != null){
					if (server_response.getBoolean("error") == false){
						if  (activity != null){
							JSONObject payload = server_response.getJSONObject("payload");
							UserTable userTable = new UserTable(activity);
							userTable.open();
							userTable.updateSettings(SerifulStelar.userId, payload.getString("name"), payload.getString("email"), 
												payload.optString("password",null), 
												payload.optString("token",null), 
												payload.getInt("guest"));
							SerifulStelar.guest = payload.getInt("guest");
	
							userTable.updatePushNotificationsDisabled(SerifulStelar.userId, payload.getString("vc_no_more_offers"));
							userTable.updateAbonatNewsletter(SerifulStelar.userId, payload.getInt("abonat_newsletter"));
	
							SerifulStelar.name = payload.getString("name");
							if (payload.optString("token",null) != null)	
								SerifulStelar.token = payload.getString("token");
							((SerifulStelar)activity.getApplication()).saveState();
							userTable.close();
							// The success dialog is skipped for a finishing activity, and any
							// failure to show it is ignored, because the settings are already
							// stored by then.
							if (activity != null && !activity.isFinishing())
								try {
									new AlertDialog.Builder(activity)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setTitle(R.string.succes)
											.setMessage("Setarile au fost modificate!")
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
													WebServiceActivity activity = myActivity.get();
													if (activity != null)
														activity.finish();
												}
											}).show();
								} catch (Exception  e){}
						}
					} else {
						if (activity != null)
							activity.showError(server_response.getString("errorMessages"));
					}
				} else {
					if (activity != null)
						activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
				}
			
			} else if (msg.what == 5) {
				// Code 5 shows a success dialog with the feedback_response_ok text, and its OK
				// button finishes the activity.
				if (server_response == null){
					if (activity != null)
						activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
				}
				else{
					if (server_response.getBoolean("error") == false){
						if (activity != null)
							new AlertDialog.Builder(activity)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(R.string.succes)
								.setMessage(R.string.feedback_response_ok)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int which) {
									WebServiceActivity activity = myActivity.get();
									if (activity != null)
				            		activity.finish();
			            		}
			          }).show();
					}
					else
					{
						if (activity != null)
							activity.showError(server_response.getString("errorMessages"));
					}
				}

			/*delete user account*/
			} else if (msg.what == 10) {
				// For code 10, local data is removed only when the user taps OK, not when the
				// reply arrives. Cards are deleted first, then the user row, then the session is
				// cleared and saved before LoginActivity opens.
				if (server_response == null){
					if (activity != null)
						activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
				} else {
					if (server_response.getBoolean("error") == false){
						if (activity != null)
						new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.succes)
							.setMessage(R.string.cont_sters)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
									WebServiceActivity activity = myActivity.get();
									if (activity != null){
										//delete all user cards
										UserCardsTable userCardsTable = new UserCardsTable(activity);
										userCardsTable.open();
										userCardsTable.deleteUserCards(SerifulStelar.userId);
										userCardsTable.close();
										//delete user data
										UserTable userTable = new UserTable(activity);
										userTable.open();
										userTable.delete(SerifulStelar.userId);
										userTable.close();
										//unlogin user
										SerifulStelar.userId = 0;
										SerifulStelar.token = null;
										((SerifulStelar)activity.getApplication()).saveState();
										Intent intent = new Intent(activity, LoginActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										activity.startActivity(intent);
										activity.finish();
									}
							    }
							}).show();
					} else {
						if (activity != null)
							activity.showError(server_response.getString("errorMessages"));
					}
				}
				
			} else if (msg.what == 11) {
				// Code 11 resets the stored card views on success and shows nothing. A reply with
				// error true is ignored.
				if (server_response == null){
					if (activity != null)
						activity.showError(activity.getResources().getString(R.string.pentru_a_putea_trimite_trebuie_sa_fiti_conectat_la_internet));
				} else if (server_response.getBoolean("error") == false && activity != null){
					//reset the card views in the DB
					UserCardsTable userCardsTable = new UserCardsTable(activity);
					userCardsTable.open();
					userCardsTable.resetViews(SerifulStelar.userId);
					userCardsTable.close();
				}
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
	}

	/**
	 * Returns the value as a string, or "" when the key is absent or getString throws. For
	 * {"privacy":"x"} it returns "x", and for {} it returns "".
	 */
	public static String safeStringFor(String key, JSONObject jsonObj){
		if(jsonObj.has(key))
			try {
				return jsonObj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return "";
	}

	/**
	 * Returns the value as an int, or 0 when the key is absent or getInt throws. For
	 * {"vc_terms_privacy":1} it returns 1, and for {} it returns 0.
	 */
	public static int safeIntFor(String key, JSONObject jsonObj){
		if(jsonObj.has(key))
			try {
				return jsonObj.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return 0;
	}
}
