/*
 * Hosts the home screen behind a navigation drawer and handles the launch intent: shared card
 * links open a card screen at once, while shared offer and coupon links become web requests whose
 * broadcast replies open the offer or coupon screen. onCreate only records the offer or coupon
 * request and the launch extras. onResume registers both local broadcast receivers first and only
 * then sends that request and processes those extras, and onPause unregisters both receivers. Each
 * resume also compares the terms and privacy versions the user accepted for the current language
 * with the current ones, queuing background workers when none is stored or asking for acceptance
 * of newer ones. onStart paces a register prompt for guests and a rating prompt, with their
 * timestamps kept in the "prefsFile" preferences.
 */
package ro.daldalio.virtualcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.analytics.HiAnalyticsTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityChooseAddCard;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityOffer;
import ro.daldalio.virtualcard.activities.ActivityRequestCard;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.fragments.ActionDialogFragment;
import ro.daldalio.virtualcard.fragments.ActivityPPandTC;
import ro.daldalio.virtualcard.fragments.HomeTabsFragment;
import ro.daldalio.virtualcard.fragments.NavigationDrawerFragment;
import ro.daldalio.virtualcard.offline.RegisterActivity;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.sync.PrivacyPolicyWorker;
import ro.daldalio.virtualcard.sync.TermsAndCondWorker;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.GeofenceManager;
import ro.daldalio.virtualcard.utils.NotificationDataReceiver;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * Receives drawer selections from NavigationDrawerFragment and button clicks from the
 * ActionDialogFragment dialogs it shows, telling those dialogs apart by their fragment tag.
 */
public class MainActivity extends GeneralActionBarActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, ActionDialogFragment.ActionDialogListner {

	/**
	 * Intent extra key read in onNavigationDrawerItemSelected to pick the HomeTabsFragment
	 * section, which defaults to 1.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;
	/**
	 * Built once by askForRating and reused by ratingResponse; while it shows, onResume holds back
	 * the terms and privacy dialogs so the two don't stack.
	 */
	private Dialog ratingDialog;
	
	/**
	 * Section numbers; 1 matches the default section used when the launch intent carries no
	 * ARG_SECTION_NUMBER.
	 */
	public static final int ARG_SECTION_NUMBER_VALUES_MY_CARDS = 1;
	public static final int ARG_SECTION_NUMBER_VALUES_OFFERS = 2;
	public static final int ARG_SECTION_NUMBER_VALUES_CUPONS = 3;
	public static final int ARG_SECTION_NUMBER_VALUES_SHOPPING_LIST = 4;

	
	/**
	 * Both analytics clients are obtained in onCreate.
	 */
	private	HiAnalyticsInstance HuaweiAnalytics;
   private FirebaseAnalytics mFirebaseAnalytics;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		 setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		HiAnalyticsTools.enableLog();
		HuaweiAnalytics = HiAnalytics.getInstance(this);
		SerifulStelar.updateAfterLogin = false;
		
		// The locator service starts only when the saved "ch_h_1" flag is true; a missing flag
		// counts as false.
		if (getSharedPreferences("prefsFile", MODE_PRIVATE).getBoolean("ch_h_1", false))
			AppDelegate.startLocatorService(this);
		// The static flag lets GeofenceManager be created at most once per process, and only while
		// beacon search is enabled; it is given the application context rather than this activity.
		if(!SerifulStelar.geofencesAquired && SerifulStelar.shouldSearchForBeacons){
			new GeofenceManager(getApplicationContext());
			SerifulStelar.geofencesAquired = true;
		}
	      
	   
		// The drawer fragment comes from the layout, so setContentView must run before this
		// lookup.
		mNavigationDrawerFragment = (NavigationDrawerFragment)
            	getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		mTitle = getTitle();
		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				mDrawerLayout);
		
		// Created here but registered only in onResume, for the push-notification actions.
		mMessageReceiverPush = new NotificationDataReceiver((GeneralActionBarActivity) getActivity());
		//process the incoming share links for cards, offers and coupons
		Bundle extras = getIntent().getExtras();
		// Any exception in this block, such as a non-numeric card id or a link with too few path
		// segments, is logged and also skips saving pushExtras, so such a launch processes no push
		// data.
		if (extras != null) {
			try {
				Uri external = (Uri) extras.get("externalUrl");
				Log.d("hornet1234", "external = " +external);

				if (external != null) {
					// A link is handled when its host is one of three known hosts, compared
					// ignoring case, or its scheme is "virtualcards"; its path must then start
					// with "share" followed by card, oferta or cupon.
					if (external.getHost() != null && (external.getHost().equalsIgnoreCase("app.loyalty-one.example") 
							|| external.getHost().equalsIgnoreCase("app.loyalty-two.example") || external.getHost().equalsIgnoreCase("crm.loyalty-two.example")) || external.getScheme().equalsIgnoreCase("virtualcards")) {
						List<String> paths = external.getPathSegments();
						Log.d("hornet1", "data:" + external);
						if (paths.get(0).equalsIgnoreCase("share")) {
							
							if (paths.get(1).equalsIgnoreCase("card")) {
								// Example: a link ending in /share/card/42 looks up supplier card
								// 42, first among the user's own cards.
								int supplierCardId = Integer.parseInt(external.getLastPathSegment());
								UserCardsTable cardsTable = new UserCardsTable(this);
								cardsTable.open();
								Cursor c = cardsTable.fetchCardBySupplierCardId(supplierCardId);
								// An owned card opens its details screen with its local row id and
								// its supplier.
								if (c != null && c.moveToFirst()) {
									Intent intentCard = new Intent(this, ActivityCardDetailsContainer.class);
									intentCard.putExtra("card_id", c.getInt(c.getColumnIndex("id")));
									intentCard.putExtra("supplier_id", c.getInt(c.getColumnIndex("supplier")));
									startActivity(intentCard);
								} else {
									// Otherwise the catalogue card picks the screen: applicable
									// and accepting existing cards goes to the choose screen,
									// applicable only goes to the request screen, and any other
									// card goes to the scan screen. An unknown id opens nothing.
									CardsTable cTable = new CardsTable(this);
									cTable.open();
									Card card = cTable.fetchCardObject(supplierCardId);
									if (card != null) {
										Intent intentCard;
										if (card.canApply()){
											if (card.canAddExistingCards()) {
												intentCard = new Intent(this, ActivityChooseAddCard.class);
												intentCard.putExtra("id", card.getCardId());
											}else{
												intentCard = new Intent(this, ActivityRequestCard.class);
												intentCard.putExtra("id", card.getCardId());
											}
										}else{
											intentCard = new Intent(this, ActivityScanCard.class);
											intentCard.putExtra("id", card.getCardId());
										}
										startActivity(intentCard);
									}

								}
								// The cursor is closed in both branches, after its values have
								// been read.
								if (c != null) c.close();
							} else if (paths.get(1).equalsIgnoreCase("oferta")) {
								// The last path segment and the session token are appended to the
								// base URL. The request is sent in onResume, once the receiver of
								// its reply (a broadcast whose action is the key below) listens.
								String url = Constants.WS_OFFER_DETAILS + external.getLastPathSegment() + "&token=" + SerifulStelar.token;
								((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
								StringBuilder key = new StringBuilder("cmd_share_offer");
								shareRequest = new String[]{key.toString(), url};
							} else if (paths.get(1).equalsIgnoreCase("cupon")) {
								// Same flow as the offer link, with the coupon base URL and the
								// key cmd_share_coupon.
								String url = Constants.WS_COUPON + external.getLastPathSegment() + "&token=" + SerifulStelar.token;
								((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
								StringBuilder key = new StringBuilder("cmd_share_coupon");
								shareRequest = new String[]{key.toString(), url};
							}
							
						}
					}
				}
				Log.e("hornet1234", "process2");
				// Sent in onResume, once the receiver of its reply listens.
				pushExtras = extras;
			} catch (Exception e) {
				Log.e("notif err", ""+e, e);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Receivers are registered before the pending request is sent so its reply broadcast is
		// not missed.
		IntentFilter f = new IntentFilter();
		f.addAction("cmd_share_coupon");
		f.addAction("cmd_share_offer");
		LocalBroadcastManager.getInstance(getActivity()).
						registerReceiver(mMessageReceiver, f);
		// Clearing the field after sending keeps later resumes from repeating the request.
		if (shareRequest != null) {
			GetDataService.getUrlContents(shareRequest[0], shareRequest[1], null, getActivity());
			shareRequest = null;
		}

		IntentFilter fp = new IntentFilter();
		fp.addAction("cmd_offer_pn");
		fp.addAction("cmd_coupon_pn");
		fp.addAction("cmd_notif_del");
		fp.addAction("cmd_feedback");
		fp.addAction("cmd_notif_feed");
		fp.addAction("cmd_notif_cards");
		LocalBroadcastManager.getInstance(getActivity()).
				registerReceiver(mMessageReceiverPush, fp);
		// Launch extras go to the push handler once; on failure it is logged and the extras are
		// still dropped.
		if (pushExtras != null) {
			try {
				Utils.processPushNotification(this, pushExtras);
			} catch (Exception e) {
				Log.e("notif err", ""+e, e);
			}
			pushExtras = null;
		}
		
		SharedPreferences settings = getSharedPreferences("prefsFile",Context.MODE_PRIVATE);
		// Accepted versions are stored per language, for example under key "privacypolicyro" when
		// lang is "ro".
		String privacyuseracceptedversion = settings.getString("privacypolicy" + SerifulStelar.lang, null);
		String termsuseracceptedversion = settings.getString("termsandconds" + SerifulStelar.lang, null);
		// With either version missing, no dialog shows; each missing one gets a worker queued to
		// run once a network connection exists. Unique names with REPLACE make a later resume swap
		// the pending request instead of adding another.
		if (termsuseracceptedversion == null || privacyuseracceptedversion == null) {
			Constraints constraints = new Constraints.Builder()
					.setRequiredNetworkType(NetworkType.CONNECTED)
					.build();
			if (termsuseracceptedversion == null) {
				OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(TermsAndCondWorker.class)
						.setConstraints(constraints)
						.build();

				WorkManager
						.getInstance()
						.enqueueUniqueWork("termsAndCondsWork", ExistingWorkPolicy.REPLACE, uploadWorkRequest);
			}

			if (privacyuseracceptedversion == null) {
				OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(PrivacyPolicyWorker.class)
						.setConstraints(constraints)
						.build();

				WorkManager
						.getInstance()
						.enqueueUniqueWork("PrivacyPolicyWork", ExistingWorkPolicy.REPLACE, uploadWorkRequest);
			}
		} else {
			// The combined dialog needs both stored versions to differ from the current ones; if
			// only one differs, one of the branches below shows its own dialog. Example: stored
			// terms "2" and privacy "5" against current "3" and "5" lead to the terms-only dialog.
			if (!privacyuseracceptedversion.equals(SerifulStelar.userPrivacyVersion.optString(SerifulStelar.lang)) && !termsuseracceptedversion.equals(SerifulStelar.userTermsVersion.optString(SerifulStelar.lang))) {
				// Skipped while the rating dialog shows; the check runs again on the next resume.
				if (ratingDialog == null || !ratingDialog.isShowing()) {
					DialogFragment dialog = new ActionDialogFragment();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.draga_utilizator));
					args.putString("message", getResources().getString(R.string.draga_utilizator_te_anuntam_ca_este_disponibila_o_noua_versiune_a_termenelor_si_conditiilor_si_a_politici_de_confidentialitate));
					args.putString("buttonPositiveText", getResources().getString(R.string.accepta));
					args.putString("buttonNeutralText", getResources().getString(R.string.citeste));
					args.putBoolean("cancelable", false);
					dialog.setArguments(args);
					// The tag tells onDialogPositiveClick and onDialogNeutralClick which documents
					// this dialog covers.
					dialog.show(getSupportFragmentManager(), "TermsPrivacyDialog");
				}

			} else if (!termsuseracceptedversion.equals(SerifulStelar.userTermsVersion.optString(SerifulStelar.lang))) {
				if (ratingDialog == null || !ratingDialog.isShowing()) {
					DialogFragment dialog = new ActionDialogFragment();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.draga_utilizator));
					args.putString("message", getResources().getString(R.string.draga_utilizator_te_anuntam_ca_este_disponibila_o_noua_versiune_a_termenelor_si_conditiilor));
					args.putString("buttonPositiveText", getResources().getString(R.string.accepta));
					args.putString("buttonNeutralText", getResources().getString(R.string.citeste));
					args.putBoolean("cancelable", false);
					dialog.setArguments(args);
					dialog.show(getSupportFragmentManager(), "TermsDialog");
				}

			} else if (!privacyuseracceptedversion.equals(SerifulStelar.userPrivacyVersion.optString(SerifulStelar.lang))) {
				if (ratingDialog == null || !ratingDialog.isShowing()) {
					DialogFragment dialog = new ActionDialogFragment();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.draga_utilizator));
					args.putString("message", getResources().getString(R.string.draga_utilizator_te_anuntam_ca_este_disponibila_o_noua_versiune_a_politici_de_confidentialitate));
					args.putString("buttonPositiveText", getResources().getString(R.string.accepta));
					args.putString("buttonNeutralText", getResources().getString(R.string.citeste));
					args.putBoolean("cancelable", false);
					dialog.setArguments(args);
					dialog.show(getSupportFragmentManager(), "PrivacyDialog");
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Removes the two receivers registered in onResume, so each registration is paired with
		// one removal.
		LocalBroadcastManager.getInstance(getActivity()).
			unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).
			unregisterReceiver(mMessageReceiverPush);
	}
	
	BroadcastReceiver mMessageReceiver = new ShareDataReceiver();
	BroadcastReceiver mMessageReceiverPush;
	Bundle pushExtras;
	/** The shared offer or coupon link's request (key, url), kept from onCreate until onResume sends it. */
	String[] shareRequest;
	
	/**
	 * Delivers the results of the share-link requests sent in onResume. It first hides the loader
	 * shown in onCreate. A reply without a "response" object, or one that is not valid JSON, opens
	 * nothing.
	 */
	class ShareDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String results = intent.getStringExtra("message");
			String cmd = intent.getStringExtra("cmd");
			
			((GeneralActionBarActivity) getActivity()).hideProgressDialog();
			
			intent.getIntExtra("result", 0);

			try {
				JSONObject responseJSON = new JSONObject(results);
				JSONObject resJSON = responseJSON.optJSONObject("response");
				
				if (resJSON != null) {
					// cmd is compared with the same two actions the filter in onResume listens
					// for; the inner response object is passed on as a JSON string.
					if (cmd.equalsIgnoreCase("cmd_share_offer")) {
						Intent i = new Intent(MainActivity.this.getActivity(), ActivityOffer.class);
						i.putExtra("offerDetails", resJSON.toString());
						MainActivity.this.startActivity(i);
					}else if (cmd.equalsIgnoreCase("cmd_share_coupon")) {
						Intent i = new Intent(MainActivity.this.getActivity(), ActivityCuponView.class);
						i.putExtra("cupon", resJSON.toString());
						MainActivity.this.startActivity(i);
					}
				}

			} catch (JSONException e) {
			}
		}
	}
	
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// The listed drawer items open nothing here; any other selection shows HomeTabsFragment
		// with the section from the launch intent.
		switch (position) {
			
		
				case R.id.drawerNotifications:
				case R.id.drawerNotificationsSettings:
				case R.id.drawerTutorial:
				case R.id.drawerSettings:
				case R.id.drawerFeedback:
				case R.id.drawerLogout:
					break;
				default:
					int drawerSectionNumber = 1;
					Intent i = getIntent();
					if (i != null) {
						if (i.hasExtra(ARG_SECTION_NUMBER)){
							drawerSectionNumber = i.getIntExtra(ARG_SECTION_NUMBER, 1);
						}
					}

					// replace swaps out whatever fragment the container held, so repeated
					// selections leave one home fragment.
					HomeTabsFragment f = HomeTabsFragment.newInstance(drawerSectionNumber);
					
					fragmentManager
							.beginTransaction()
							.replace(R.id.container,f )
							.commit();
					
			break;
		}
	}

	/**
	 * Numbers other than 1 to 3 leave mTitle unchanged.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
		case 1:
			mTitle = "Section 1";
			break;
		case 2:
			mTitle = "Section 2";
			break;
		case 3:
			mTitle = "Section 3";
			break;
		}
	}

	/**
	 * Relies on the toolbar set as action bar in onCreate; it shows standard navigation with an
	 * empty title.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With the drawer closed it restores the bar and returns true without calling super, so no
		// menu is added here; while the drawer is open, super decides.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Guests invited to register see the prompt at most once per 24 hours (86,400,000 ms),
		// measured from the time saved under "rregisterReq12"; clearing inviteToRegister also
		// stops it while that static flag stays false.
		if (SerifulStelar.guest > 0 && SerifulStelar.inviteToRegister) {

			if ((System.currentTimeMillis() - 24 * 60 * 60 * 1000) > getLastRegisterPrompt() ){
				// The time is saved before the dialog shows, so dismissing it still counts as a
				// prompt.
				setLastRegisterPrompt(System.currentTimeMillis());
				SerifulStelar.inviteToRegister = false;


				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_2btns);

				TextView tv = (TextView) dialog.findViewById(R.id.title);
				TextView btt = (TextView) dialog.findViewById(R.id.text);
				TextView b1t = (TextView) dialog.findViewById(R.id.bt1);
				TextView b2t = (TextView) dialog.findViewById(R.id.bt2);
				tv.setText(R.string.atentie);
				btt.setText(R.string.inca_nu_ai_cont_creaza_ti_unul_si_cardurile_tale_vor_fi_pastrate_in_siguranta_ulterior_vei_putea_sa_le_accesezi_de_pe_orice_dispozitiv_cu_acces_la_internet_);
				b1t.setText(R.string.mai_tarziu);
				b2t.setText(R.string.imi_fac_cont);
				b1t.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				b2t.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), RegisterActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		}
		SharedPreferences settings = getSharedPreferences("prefsFile",Context.MODE_PRIVATE);
		long ratingRequest = settings.getLong("ratingRequestTime", 0);

		// A first start only stores the current time; the prompt comes once the stored time is
		// more than 3 days old (259,200,000 ms, within int range). Example: stored on day 0, a
		// start on day 4 asks.
		if (ratingRequest == 0){
			setLastRatingRequest(System.currentTimeMillis());
		} else if (ratingRequest < (System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000))) {
			askForRating();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// The tag set in onResume selects which acceptance is saved locally and then sent; the
		// combined dialog records both.
		String fragmentTAG = dialog.getTag();
		if (fragmentTAG != null) {
			if (fragmentTAG.equals("TermsDialog")) {
				Utils.setUserAcceptedTerms(getApplicationContext());
				Utils.sendUserAcceptedTerms(getApplicationContext());
			} else if (fragmentTAG.equals("PrivacyDialog")) {
				Utils.setUserAcceptedPrivacy(getApplicationContext());
				Utils.sendUserAcceptedPrivacy(getApplicationContext());
			} else if (fragmentTAG.equals("TermsPrivacyDialog")) {
				Utils.setUserAcceptedTerms(getApplicationContext());
				Utils.setUserAcceptedPrivacy(getApplicationContext());
				Utils.sendUserAcceptedTerms(getApplicationContext());
				Utils.sendUserAcceptedPrivacy(getApplicationContext());
			}
		}
	}

	@Override
	public void onDialogNeutralClick(DialogFragment dialog) {
		// Terms, alone or combined with privacy, open ActivityPPandTC on tab 1; privacy alone
		// opens tab 0.
		if (dialog.getTag().equals("TermsDialog") || dialog.getTag().equals("TermsPrivacyDialog")) {
			Intent intent = new Intent(getActivity(), ActivityPPandTC.class);
			intent.putExtra("tab", 1);
			startActivity(intent);
		} else if (dialog.getTag().equals("PrivacyDialog")) {
			Intent intent = new Intent(getActivity(), ActivityPPandTC.class);
			intent.putExtra("tab", 0);
			startActivity(intent);
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	/**
	 * The dialog is built and shown only while ratingDialog is null; nothing in this class clears
	 * it, so it appears at most once per activity instance.
	 */
	protected void askForRating() {
		if (ratingDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ratingDialog = builder.setIcon(R.drawable.scaneaza)
					.setTitle(R.string.iti_place_virtualcards_)
					.setMessage(R.string.dorim_sa_aflam_parerea_ta_despre_aplicatia_noastra_)
					.setView(getLayoutInflater().inflate(R.layout.rating, null))
					.create();
			ratingDialog.show();
		}

	}

	/**
	 * commit writes synchronously, so the timestamp is stored before onStart next reads it.
	 */
	public void setLastRatingRequest(Long time) {
		SharedPreferences settings = getSharedPreferences("prefsFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("ratingRequestTime", time);
		editor.commit();
	}

	public void setLastRegisterPrompt(Long time) {
		SharedPreferences settings = getSharedPreferences("prefsFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("rregisterReq12", time);
		editor.commit();
	}


	/**
	 * Returns 0 when no prompt has been recorded, which lets the 24-hour check pass.
	 */
	public long getLastRegisterPrompt() {
		SharedPreferences settings = getSharedPreferences("prefsFile",Context.MODE_PRIVATE);
		return settings.getLong("rregisterReq12", 0);
	}

	/**
	 * Handles a click in the rating layout, chosen by view id; ratingDialog must already exist
	 * from askForRating. Each choice sets the next rating time: now for "later" or "not now", so
	 * the prompt returns after 3 days, and now plus 1200 days for a review, feedback or "don't
	 * show".
	 */
	public void ratingResponse(View view){

		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert);

		ratingDialog.show();

		switch (view.getId()) {
			case R.id.suntMultumit: {
				builder.setTitle(R.string.doresti_sa_ne_dai_un_review_);
				builder.setPositiveButton(R.string.da, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String appPackageName = getPackageName();
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (ActivityNotFoundException e) {
							Log.e("rating", "" + e, e);
						}
						// 1200 days is 103,680,000,000 ms, beyond int range, hence the long
						// literal 1200L; with that time stored, the 3-day check in onStart fails
						// for about 1203 days.
						MainActivity.this.setLastRatingRequest(System.currentTimeMillis() + 1200L * 24 * 60 * 60 * 1000);
					}
				});

				builder.setNegativeButton(R.string.nu_acum, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.setLastRatingRequest(System.currentTimeMillis());
					}
				});
				builder.show();
				break;
			}
			case R.id.nuSuntMultumit: {
				builder.setTitle(R.string.doresti_sa_ne_dai_feedback_);
				builder.setPositiveButton(R.string.da, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = null;
						// If no app handles SENDTO, it retries with ACTION_SEND. A second failure
						// is only logged.
						try{
							emailIntent = new Intent(Intent.ACTION_SENDTO);
							emailIntent.setData(Uri.parse("mailto:"));
							emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@loyalty-one.example" });
							startActivity(emailIntent);
						}
						catch(ActivityNotFoundException e) {
							emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@loyalty-one.example" });
							try {
								startActivity(emailIntent);
							} catch (ActivityNotFoundException e2) {
								Log.e("feedback", "" + e2, e2);
							}
						}
						MainActivity.this.setLastRatingRequest(System.currentTimeMillis() + 1200L * 24 * 60 * 60 * 1000);
					}
				});

				builder.setNegativeButton(R.string.nu_acum, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.setLastRatingRequest(System.currentTimeMillis());
					}
				});
				builder.show();
				break;
			}
			case R.id.maiTarziu:
				MainActivity.this.setLastRatingRequest(System.currentTimeMillis());
				break;
			case R.id.nuAfisa:
				MainActivity.this.setLastRatingRequest(System.currentTimeMillis() + 1200L * 24 * 60 * 60 * 1000);
				break;
		}

		// The rating dialog is dismissed whatever was clicked; the follow-up question dialog, if
		// any, stays open.
		ratingDialog.dismiss();
	}
}
