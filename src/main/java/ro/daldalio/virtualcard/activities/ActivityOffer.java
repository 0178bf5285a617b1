/*
 * Shows one offer, passed in as JSON under the "offerDetails" extra, and lets the user save it,
 * reach the supplier by web, phone, Facebook or store locator, give feedback, share it or open its
 * image. Saving and deleting both send the same save-toggle request through GetDataService. The
 * answer comes back as a local broadcast with command "cmd_offer_save_toggle", which
 * OfferDataReceiver handles while the activity is resumed. The receiver flips offer.saved and
 * swaps the save button and the delete menu item, and finish() hands the final saved value back to
 * the caller.
 */
package ro.daldalio.virtualcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.StoreLocatorActivity;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Offer;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.Utils;

public class ActivityOffer extends GeneralActionBarActivity implements OnClickListener {

	/**
	 * Created once with the activity, but registered only between onResume and onPause, so
	 * save-toggle answers that arrive while paused are not delivered here.
	 */
	OfferDataReceiver mMessageReceiver = new OfferDataReceiver();
	/**
	 * Kept from onCreateOptionsMenu so the receiver can show or hide the delete item later; it
	 * stays null until the menu has been created, which the receiver checks.
	 */
	Menu mOptionsMenu;

	@Override
	protected void onResume() {
		super.onResume();
		// Listens only for the save-toggle command, the same name passed to GetDataService when a
		// save or delete is requested.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cmd_offer_save_toggle");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the same instance that onResume registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

	}

	View rl_b_1, rl_b_2, rl_b_3;
	TextView text_b_1, text_b_2, text_b_3;
	/**
	 * Parsed from the intent in onCreate; every click handler, the menu, the receiver and finish
	 * read it.
	 */
	Offer offer;

	@Override
	public void finish() {
		// Hands back offer.saved under "saved", which the receiver sets to 1 or 0, so the opener
		// learns whether the offer ended up saved; the default back key also goes through finish.
		Intent t = new Intent();
		t.putExtra("saved", offer.saved);
		setResult(Activity.RESULT_OK, t);
		super.finish();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_offer);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				// The shared text is a localized sentence followed directly by the offer id.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mi_se_pare_interesanta_oferta)+ offer.id);
				sharingIntent.setType("text/plain");
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_prin)));
			}
		});

		findViewById(R.id.rl_b_3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(ActivityOffer.this, ActivityFeedback.class);
				// The feedback screen receives the supplier id as a string, not an int.
				intent.putExtra("supplier_id", offer.supplierId + "");
				startActivity(intent);

			}
		});

		rl_b_1 = findViewById(R.id.rl_b_1);
		text_b_1 = (TextView) findViewById(R.id.text_b_1);

		rl_b_2 = findViewById(R.id.rl_b_3);
		text_b_2 = (TextView) findViewById(R.id.text_b_3);

		rl_b_3 = findViewById(R.id.rl_b_4);
		text_b_3 = (TextView) findViewById(R.id.text_b_4);

		// The offer must arrive as a JSON string under "offerDetails"; every later step in this
		// method reads it.
		offer = new Gson().fromJson(getIntent().getExtras().getString("offerDetails"), Offer.class);

		ActionBar ab = getSupportActionBar();
		// The title is the supplier's name from the shared SerifulStelar.suppliers map. If that
		// fails, for example when no supplier is loaded for this id, the title stays unset and
		// only a Crashlytics log line records which part was missing.
		try {
			ab.setTitle(SerifulStelar.suppliers.get(offer.supplierId).name);
		}catch (Exception ex){

			String msg = "Offer details :";
			if (ab == null || ab == null) {
				msg += "ab is null";
			} else if (offer == null) {
				msg += "offer is null";
			} else if (SerifulStelar.suppliers.get(offer.supplierId) == null) {
				msg += "supplier is null id:" + offer.supplierId;
			}
			FirebaseCrashlytics.getInstance().log(msg);

		}
		((TextView) findViewById(R.id.offerTitle)).setText(offer.title);

		TextView textView = ((TextView) findViewById(R.id.offerDetails));
		textView.setText(offer.description);
		Linkify.addLinks(textView, Utils.MY_PHONE, "tel:", Utils.sMyPhoneNumberMatchFilter, Utils.sMyPhoneNumberTransformFilter);
		Linkify.addLinks(textView, Utils.MY_WEB_URL, "http://", Linkify.sUrlMatchFilter, null);


		findViewById(R.id.rl_b_1).setOnClickListener(this);

		TextView text = (TextView) findViewById(R.id.internet);
		text.setOnClickListener(this);
		ImageView icon = (ImageView) findViewById(R.id.web_icon);

		if (offer.url != null && offer.url.length() > 3) {
			text.setText(offer.url.replace("https://", "").replace("http://", ""));
			text.setTag(offer.link + "&token=" + SerifulStelar.token);

			icon.setOnClickListener(this);
			icon.setImageResource(R.drawable.icon_www_orange);
		} else {
			text.setVisibility(View.GONE);
			icon.setAlpha(0.5f);
		}
		text = (TextView) findViewById(R.id.phone);
		// The listener is set whatever the number, but without a phone of at least three
		// characters the text is hidden and only a dimmed icon without a listener remains.
		text.setOnClickListener(this);
		icon = (ImageView) findViewById(R.id.phone_icon);
		if (offer.phone != null && offer.phone.length() > 2) {
			text.setText(offer.phone);
			text.setTag("tel:" + offer.phone);
			icon.setOnClickListener(this);
			icon.setImageResource(R.drawable.phone1_green);
		} else {
			icon.setAlpha(0.5f);
			text.setVisibility(View.GONE);
		}


		icon = (ImageView) findViewById(R.id.facebook);
		// The Facebook icon becomes clickable only with a URL longer than three characters;
		// otherwise it is just dimmed.
		if (offer.fb_url != null && offer.fb_url.length() > 3) {

			icon.setTag(offer.fb_url);
			icon.setOnClickListener(this);
			icon.setImageResource(R.drawable.fb_blue);
		} else {
			icon.setAlpha(0.5f);
		}

		ImageLoader imgLoader = new ImageLoader(this);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// The image is requested at the screen's pixel width, so the server can size it for this
		// device. The URL is also stored as the view's tag, where the full-screen viewer reads it.
		int width = displaymetrics.widthPixels;

		String url = "http://images.example/" + offer.imageId + "/" + width + "/0/1/80";

		imgLoader.DisplayImage(url, findViewById(R.id.offerImage), true);
		findViewById(R.id.offerImage).setTag(url);
		final Activity act = this;
		// Opens ActivityImageView with the URL read from the tag of the clicked view.
		OnClickListener viewImageClicker = new OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = view.getTag().toString();
				if (url != null) {
					Intent intent = new Intent(act, ActivityImageView.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}

			}
		};
		findViewById(R.id.offerImage).setOnClickListener(viewImageClicker);

		// A saved offer hides the save button. An unsaved offer tied to a card (cardId above 0)
		// while cardsNumber is 0 gets the fa_ti_card label on that button instead.
		if (offer.saved > 0) {
			findViewById(R.id.rl_b_1).setVisibility(View.GONE);
		} else {
			if (offer.cardsNumber == 0 && offer.cardId > 0) {
				((TextView) findViewById(R.id.text_b_1)).setText(R.string.fa_ti_card);
			}
		}
		// The store locator button shows only when the supplier is known and has at least one
		// location.
		Supplier s = SerifulStelar.suppliers.get(offer.supplierId);
		if (s == null || s.locationsNumber <= 0) {
			findViewById(R.id.rl_b_4).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.rl_b_4).setOnClickListener(this);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.offer_menu, menu);
		// The delete item is offered only for saved offers; the menu is kept so the receiver can
		// toggle it later.
		if (offer.saved == 0)
			menu.findItem(R.id.delete).setVisible(false);
		mOptionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.share) {
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mi_se_pare_interesanta_oferta)+ offer.id);
			sharingIntent.setType("text/plain");
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_prin)));

			return true;
		} else if (id == R.id.feedback) {
			Intent intent = new Intent(this, ActivityFeedback.class);
			intent.putExtra("supplier_id", offer.supplierId + "");
			startActivity(intent);

			return true;
		} else if (id == R.id.delete) {
			// Delete asks for confirmation first. OK sends the same toggle request used for saving
			// and shows a loader that the receiver hides; a result of -1 then restores the unsaved
			// state.
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.atentie)
					.setMessage(getResources().getString(R.string.confirmDelete))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							String url = (Constants.WS_OFFER_SAVE_TOGGLE + offer.id + "&token=" + SerifulStelar.token);
							((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
							GetDataService.getUrlContents("cmd_offer_save_toggle", url, null, getActivity());
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.create().show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.rl_b_1) {
			// Looks up the local card row for the offer's card id. If the user already holds a
			// card whose id matches that row's c_id in SerifulStelar.userCards, its details open
			// instead of saving; when several match, the scan keeps the last one.
			UserCardsTable db = new UserCardsTable(this);
			db.open();
			Cursor c = db.fetchCardBySupplierCardId(offer.cardId);
			if (c != null && c.moveToFirst()) {
				int supplierCardId = c.getInt(c.getColumnIndex("c_id"));

				int userCardId = 0;
				Card userCard = null;
				for (Integer key : SerifulStelar.userCards.keySet()) {
					Card card = SerifulStelar.userCards.get(key);
					if (card != null && card.getCardId() == supplierCardId) {
						userCard = card;
						userCardId = key;
					}
				}
				if (userCard != null) {
					Intent intent = new Intent(this, ActivityCardDetailsContainer.class);
					intent.putExtra("card_id", userCardId);
					intent.putExtra("supplier_id", c.getInt(c.getColumnIndex("supplier")));
					startActivity(intent);
					c.close();
					db.close();
					return;
				}
			}
			c.close();
			db.close();

			// Otherwise the outcome depends on the supplier card: with none known, the offer is
			// saved if it is not already; with one that canApply, the card request screen opens;
			// else an error is shown and the card id is reported to Crashlytics.
			Card card = SerifulStelar.supplierCards.get(offer.cardId);
			if (card == null) {
				if (offer.saved==0) {
					String url = (Constants.WS_OFFER_SAVE_TOGGLE + offer.id + "&token=" + SerifulStelar.token);
					((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
					GetDataService.getUrlContents("cmd_offer_save_toggle", url, null, getActivity());
				}
			} else if (card != null && card.canApply()) {
				Intent intent = new Intent(getActivity(), ActivityRequestCard.class);
				intent.putExtra("id", offer.cardId);
				startActivity(intent);
			} else {
				SerifulStelar.showError(getActivity(), getString(R.string.momentan_nu_pot_fi_create_carduri_instant_la_acest_comerciant));
				FirebaseCrashlytics.getInstance().recordException(new Exception("Codurile de la cardul "+offer.cardId+" s-au epuizat"));
			}

		} else if (id == R.id.phone_icon || id == R.id.phone) {

			try {
				// ACTION_DIAL only opens the dialer with the number filled in, so no call
				// permission is involved; the catch covers devices without a dialer.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + offer.phone));
				startActivity(callIntent);
			} catch (ActivityNotFoundException activityException) {
				SerifulStelar.showError(getActivity(), getString(R.string.dispozitivul_dumneavoastra_nu_poate_apela_numere_de_telefon));
			}

		} else if (id == R.id.facebook) {
			try {

				// Opens the Facebook URL as stored, with no scheme check; any exception, such as
				// no app to handle it, is caught and nothing is shown.
				String url = (String) offer.fb_url;
				Log.d("openUrl", url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {
			}
		} else if (id == R.id.internet || id == R.id.web_icon) {
			try {
				String url = offer.link + "&token=" + SerifulStelar.token;
				if (!url.contains("http://") && !url.contains("https://"))
					url = "http://" + url;
				// the token is kept out of the log
				Log.d("openUrl", String.valueOf(offer.link));
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {
			}
		} else if (id == R.id.rl_b_4) {
			// The store locator gets the supplier id under "sid".
			Intent intent = new Intent(this, StoreLocatorActivity.class);
			intent.putExtra("sid", offer.supplierId);

			startActivity(intent);

		}

	}

	/**
	 * Inner class, so it reads and changes the activity's offer, views and menu directly.
	 */
	class OfferDataReceiver extends BroadcastReceiver {

		public OfferDataReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String jSON = intent.getStringExtra("message");

			String type = intent.getStringExtra("cmd");
			((GeneralActionBarActivity) getActivity()).hideProgressDialog();
			int result = intent.getIntExtra("result", 0);

			try {
				// Expects a "response" object holding "result". A result of 1 means the offer is
				// now saved and -1 means it was removed; any other value, a missing response, or a
				// different command changes nothing.
				JSONObject json = new JSONObject(jSON);
				JSONObject o = json.optJSONObject("response");
				if (o != null) {
					if (type.equalsIgnoreCase("cmd_offer_save_toggle")) {
						if (o.optInt("result") == 1) {
							offer.saved = 1;
							View b = findViewById(R.id.rl_b_1);
							b.setVisibility(View.GONE);
							if (mOptionsMenu != null) {
								mOptionsMenu.findItem(R.id.delete).setVisible(true);
								// Runs menu preparation again so the change in delete visibility
								// is applied.
								onPrepareOptionsMenu(mOptionsMenu);
							}
							Toast.makeText(getBaseContext(), "Oferta a fost salvata.", Toast.LENGTH_SHORT).show();
						} else if (o.optInt("result") == -1) {
							offer.saved = 0;
							View b = findViewById(R.id.rl_b_1);
							b.setVisibility(View.VISIBLE);
							if (mOptionsMenu != null) {
								mOptionsMenu.findItem(R.id.delete).setVisible(false);
								onPrepareOptionsMenu(mOptionsMenu);
							}
						}
					} else {

						JSONObject err = json.optJSONObject("error");

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

}
