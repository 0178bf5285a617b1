/*
 * Shows one stored loyalty card: the user card id passed in the fragment arguments selects a row
 * in UserCardsTable and entries in the SerifulStelar global maps. onCreate resolves the card,
 * supplier and catalog card objects and must run before onCreateView, which reads the database
 * row, resolves an "ANY" encoding and sets up the stamp, points and scan controls. onResume then
 * builds the Barcode, shows it with spaced digits and sets the window to full brightness. The
 * options menu and the single onClick handler open terms, edit, delete, share, feedback and
 * full-screen views. A loyalty QR scan result, or a fetch from showBenefits, goes to the web
 * service through GetDataService.
 */
package ro.daldalio.virtualcard.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.ConsumerIrManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityCardFullScreen;
import ro.daldalio.virtualcard.activities.ActivityChooseBarcode;
import ro.daldalio.virtualcard.activities.ActivityChooseBarcode.Formats;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.activities.ActivityViewCardForm;
import ro.daldalio.virtualcard.activities.BarcodeScannerActivity;
import ro.daldalio.virtualcard.data.Barcode;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.SuppliersTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.EasyTracker;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.MapBuilder;
import ro.daldalio.virtualcard.utils.Sync;
import ro.daldalio.virtualcard.utils.WebServiceActivity;

/**
 * One onClick method serves every button this fragment registers itself on, telling them apart by
 * view id.
 */
public class BarcodeFragment extends Fragment implements OnClickListener
{
	/**
	 * Argument key for the local user card id; onCreate and onCreateView both read it, falling
	 * back to -1 when it is absent.
	 */
	public static final String ARG_CARD_ID = "cardId";
	/**
	 * Request code for ActivityChooseBarcode; onActivityResult matches it to take the chosen
	 * format. The loyalty QR scanner uses the separate literal 9568.
	 */
	private static final int REQUEST_CODE = 5146;
	/**
	 * Card number from the "barcode" column; a null or the text "null" is stored here as an empty
	 * string.
	 */
	private String barcodeData;
	/**
	 * Encoding from the "encoding" column; "ANY" marks a format not yet resolved, and
	 * getBarcodeFormat also returns it when nothing matches.
	 */
	private String formatString;
	private View rootView;
	private String supplier;
	private int supplierId;
	/**
	 * 1 means the card is drawn as a barcode; 0 means onResume shows only the spaced number text.
	 */
	private int has_barcode;
	private int serverCardId;
	/**
	 * Catalog card id from column c_id; a value above 0 marks a virtual card, which gets automatic
	 * format detection, view tracking and a catalog face image.
	 */
	private int supplierCardId;
	private Card userCard;
	private Supplier supplierObj;
	private TextView barcodeDataTV;
	private ImageView barcodeHolderIV;
	private Context context;
	private Barcode barcode;
	private Activity activity;
	private int userCardId;
	private Card supplierCard = null;
	private PopupWindow popupWindow = null;
	private PopupWindow infoPopupWindow = null;
	/**
	 * Created in onCreate when PowerManager is available; onPause, onStop and onDestroy each
	 * release it only while it is held.
	 */
	private WakeLock wakeLock;
	private PowerManager powerManager;
	/**
	 * Set by showBenefits when it starts its one cards refresh and cleared once the card has a
	 * server id, so repeated polls do not trigger more refreshes.
	 */
	public boolean isSync = false;
	public boolean isDestroyed = false;
	/**
	 * Captured in onCreateView; it picks the landscape layout, the text width base in setCodeSize
	 * and the card scale in setCardBackground.
	 */
	int orientation;
	ImageLoader imageLoader;

	/**
	 * Tries each Formats value in declaration order and returns the first whose constraints pass
	 * and whose Barcode renders a non-null image. For example a 12-character code fails the EAN_13
	 * and EAN_8 lengths but passes both the ITF even-length check and the UPC_A length check, so
	 * whichever of those two comes first in Formats and renders wins. Each attempt builds a full
	 * Barcode, so a miss costs one render per format.
	 */
	public String getBarcodeFormat(String code)
	{
		// An empty code skips the loop and returns "ANY", which also keeps the charAt calls below
		// away from an empty string.
		if (code.length() > 0)
		{

			for (Formats format : Formats.values())
			{
				String formatString = format.toString();
				switch (format)
				{
					case CODABAR:
						// Codabar needs a start character from CODABAR_START_CHARS at the front
						// and a stop character from CODABAR_STOP_CHARS at the end before a render
						// is tried.
						if (Arrays.asList(ActivityChooseBarcode.CODABAR_START_CHARS).contains(code.charAt(0)) && Arrays.asList(ActivityChooseBarcode.CODABAR_STOP_CHARS).contains(code.charAt(code.length() - 1)))
						{
							// continue here only if length of code > 0 and first && last chars match for codabar
							if (new Barcode(context, code, formatString).getbarcodeImage() != null)
							{
								return format.toString();
							}
						}
						break;
					case EAN_13:
						// EAN-13 requires exactly 13 characters with a valid UPC/EAN check digit
						// as computed by AppDelegate.
						if (code.length() == 13 && AppDelegate.checkStandardUPCEANChecksum(code))
						{
							if (new Barcode(context, code, formatString).getbarcodeImage() != null)
							{
								return format.toString();
							}
						}
						break;
					case EAN_8:
						// EAN-8 uses the same checksum test as EAN-13 but requires exactly 8
						// characters.
						if (code.length() == 8 && AppDelegate.checkStandardUPCEANChecksum(code))
						{
							if (new Barcode(context, code, formatString).getbarcodeImage() != null)
							{
								return format.toString();
							}
						}
						break;
					case ITF:
						// ITF only needs an even length: 10 characters go on to a render, 11 are
						// skipped.
						if (code.length() % 2 == 0)
						{
							if (new Barcode(context, code, formatString).getbarcodeImage() != null)
							{
								return format.toString();
							}
						}
						break;
					case UPC_A:
						// UPC-A accepts 11 or 12 characters without a checksum test here;
						// rendering is the only further check.
						if (code.length() == 11 || code.length() == 12)
						{
							if (new Barcode(context, code, formatString).getbarcodeImage() != null)
							{
								return format.toString();
							}
						}
						break;
					default:
						// Formats without a listed rule are decided by rendering alone, and the
						// name returned comes from the Barcode rather than from the enum constant.
						Barcode defaultb = new Barcode(context, code, formatString);
						if (defaultb.getbarcodeImage() != null)
						{
							return defaultb.getFormatString();
						}
						break;
				}
			}

		}
		return "ANY";
	}

	/**
	 * Builds the card screen and loads the card row. The stamp or points display depends on
	 * supplierObj as onCreate left it. An "ANY" encoding is resolved here for virtual cards and
	 * otherwise handed to ActivityChooseBarcode. A missing row sends the user back to
	 * MainActivity. In portrait the global objects are looked up again if onCreate did not set
	 * them, and a failed lookup finishes the host and returns null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_barcode, container, false);
		setHasOptionsMenu(true);
		rootView.findViewById(R.id.feedbackButton).setOnClickListener(this);
		orientation = getResources().getConfiguration().orientation;
		if (supplierObj != null)
		{
			// Once the points reach a positive transformCardLimit, loyalty is switched off for
			// this view. With a limit of 10 and 12 points, usesQRPoints becomes -1 and
			// loyaltyInputType 0, so no stamps, points or scan button appear. A limit of 0 never
			// triggers this.
			if (userCard != null && supplierObj.transformCardLimit > 0 && supplierObj.transformCardLimit <= userCard.getPoints())
			{
				supplierObj.usesQRPoints = -1;
				supplierObj.loyaltyInputType = 0;

			}
			// Stamp mode shows only in portrait, replacing the card container with a panel whose
			// width is the screen width minus 20dp and whose height keeps the 1.586 ratio. For
			// example, 1080 px at density 3 gives 1020 wide and 643 high.
			if (supplierObj.usesQRPoints == 2 && orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.loyaltyContainer);
				ViewGroup.LayoutParams params = vg.getLayoutParams();
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
				params.width = SerifulStelar.screenWidth - padding;
				params.height = (int) (params.width / 1.586);
				// frameBackground is stored without the leading "#", so it is added before
				// parsing.
				vg.setBackgroundColor(Color.parseColor("#" + supplierObj.frameBackground));
				rootView.findViewById(R.id.loyaltyContainer).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.cardContainer).setVisibility(View.GONE);
				showStamps();
				// Input type 1 uses the scan button set up below instead of the full-screen code
				// button.
				if (supplierObj.loyaltyInputType != 1)
				{
					rootView.findViewById(R.id.codeBtn).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.codeBtn).setOnClickListener(this);
				}
			}
			else
			{
				if (supplierObj.usesQRPoints == 1)
				{
					showPoints();
				}
			}
			// Input type 1 shows scanBtn, which leads to the loyalty QR scanner through onClick.
			if (supplierObj.loyaltyInputType == 1)
			{
				View btnHelpForm = rootView.findViewById(R.id.scanBtn);
				btnHelpForm.setVisibility(View.VISIBLE);
				btnHelpForm.setOnClickListener(this);
			}
		}
		barcodeHolderIV = (ImageView) rootView.findViewById(R.id.barcodeHolderIV);
		barcodeDataTV = (TextView) rootView.findViewById(R.id.barcodeDataTV);

		// A long press copies the number with the spaces that splitCode inserts removed, so "123
		// 456 7" is copied as "1234567".
		barcodeDataTV.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("text", barcodeDataTV.getText().toString().replace(" ", ""));
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getActivity().getApplicationContext(), "Codul cardului a fost copiat in clipboard", Toast.LENGTH_LONG).show();
				return true;
			}
		});

		// Default supplier name, replaced by the "name" column when the row is found.
		supplier = getResources().getString(R.string.empty_string);

		UserCardsTable userCardTable = new UserCardsTable(context);
		userCardTable.open();
		Cursor cursor = userCardTable.fetchCard(userCardId);
		if (cursor != null && cursor.moveToFirst())
		{
			barcodeData = cursor.getString(cursor.getColumnIndex("barcode"));
			if (barcodeData == null || barcodeData.equalsIgnoreCase("null"))
			{
				barcodeData = "";
			}
			formatString = cursor.getString(cursor.getColumnIndex("encoding"));
			supplier = cursor.getString(cursor.getColumnIndex("name"));
			has_barcode = cursor.getInt(cursor.getColumnIndex("has_barcode"));
			serverCardId = cursor.getInt(cursor.getColumnIndex("server_c_id"));
			supplierId = cursor.getInt(cursor.getColumnIndex("server_c_id"));
			supplierCardId = cursor.getInt(cursor.getColumnIndex("c_id"));

			// An unresolved encoding on a barcode card is detected and saved at once for virtual
			// cards. Other cards open ActivityChooseBarcode, and its answer arrives in
			// onActivityResult.
			if (formatString.equals("ANY"))
			{
				if (has_barcode == 1)
				{
					if (supplierCardId > 0) // virtual cards
					{
						formatString = getBarcodeFormat(barcodeData);
						if (formatString != null)
						{
							userCardTable.updateEncoding(userCardId, formatString);
							userCardTable.close();
						}
					}
					else
					{
						Intent intent = new Intent(activity, ActivityChooseBarcode.class);
						intent.putExtra("id", userCardId);
						intent.putExtra("barcode", barcodeData);
						startActivityForResult(intent, REQUEST_CODE);
					}
				}
			}
			// Each time the view is built the view count of this card goes up by one.
			userCardTable.incrementViews(userCardId);
			SuppliersTable suppliersTable = new SuppliersTable(context);
			suppliersTable.open();
			// The supplier column is parsed as an integer; only a positive id leads to a supplier
			// lookup and logo URL.
			int supp = Integer.parseInt(cursor.getString(cursor.getColumnIndex("supplier")));
			if (supp > 0)
			{
				Cursor curSupplier = suppliersTable.fetch(supp);
				if (curSupplier != null && curSupplier.moveToFirst())
				{
					// The logo address is built from s_logo_url and a fixed size suffix, then
					// passed on together with the supplier name.
					String logoUrl = "http://images.cards.example/" + curSupplier.getString(curSupplier.getColumnIndex("s_logo_url")) + "/100/100/1/80";
					SerifulStelar.getPictureBasedOnOldUrlOrName(logoUrl, supplier);
				}
				curSupplier.close();
			}
			suppliersTable.close();
			// The rotate button works only when the user card row has has_barcode above 0 and is
			// hidden otherwise. For virtual cards this check runs only if the catalog row also
			// exists.
			if (supplierCardId > 0)
			{
				CardsTable cardsTable = new CardsTable(context);
				cardsTable.open();
				Cursor cursorCard = cardsTable.fetchCard(supplierCardId);
				if (cursorCard != null && cursorCard.moveToFirst())
				{
					int val = cursor.getInt(cursor.getColumnIndex("has_barcode"));
					if (val > 0)
					{
						rootView.findViewById(R.id.rotateButton).setOnClickListener(this);
					}
					else
					{
						rootView.findViewById(R.id.rotateButton).setVisibility(View.INVISIBLE);
					}
				}
				if (cursorCard != null)
				{
					cursorCard.close();
				}
				cardsTable.close();
			}
			else
			{
				int val = cursor.getInt(cursor.getColumnIndex("has_barcode"));
				if (val > 0)
				{
					rootView.findViewById(R.id.rotateButton).setOnClickListener(this);
				}
				else
				{
					rootView.findViewById(R.id.rotateButton).setVisibility(View.INVISIBLE);
				}
			}
		}
		else
		{
			// With no row for this id the fragment cannot show anything, so it returns to
			// MainActivity with the activity stack above it cleared.
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		cursor.close();
		userCardTable.close();
		// Landscape is the enlarged view: feedback, code and scan buttons are hidden, the rotate
		// button becomes a close button on a white background, and the card face is drawn.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			rootView.findViewById(R.id.feedbackButton).setVisibility(View.GONE);
			rootView.findViewById(R.id.rotateButton).setBackgroundResource(R.drawable.close3);
			rootView.findViewById(R.id.app_bg).setBackgroundColor(getResources().getColor(android.R.color.white));
			rootView.findViewById(R.id.codeBtn).setVisibility(View.GONE);
			rootView.findViewById(R.id.scanBtn).setVisibility(View.GONE);
			setCardBackground();
		}
		else
		{
			if (userCard == null)
			{
				userCardId = getArguments().getInt(ARG_CARD_ID, -1);
				try
				{
					userCard = SerifulStelar.userCards.get(userCardId);
					supplierObj = SerifulStelar.suppliers.get(userCard.getSupplierId());
					supplierCard = SerifulStelar.supplierCards.get(userCard.getCardId());

				}
				catch (Exception e)
				{
					getActivity().finish();
					return null;
				}

			}
			// Cards without a barcode show the card face image in portrait instead of an empty
			// barcode area.
			if (userCard.hasBarcode() <= 0)
			{
				setCardBackground();
			}
		}
		if (supplierObj != null)
		{
			((Button) rootView.findViewById(R.id.feedbackButton)).setText(getResources().getString(R.string.trimite_feedback_catre_) + " " + supplierObj.name);
		}

		return rootView;
	}

	/**
	 * Redraws loyalty progress from the current userCard: mode 1 shows points, mode 2 shows
	 * stamps, and any other mode changes nothing. It needs rootView, so onCreateView must already
	 * have run.
	 */
	public void updateLoyalty()
	{
		if (supplierObj.usesQRPoints == 1)
		{
			showPoints();
		}
		else
		{
			if (supplierObj.usesQRPoints == 2)
			{
				showStamps();
			}
		}
	}

	public void showPoints()
	{
		TextView points = (TextView) rootView.findViewById(R.id.points);
		// The count comes straight from userCard.getPoints() followed by the localized points
		// label.
		points.setText(userCard.getPoints() + " " + getString(R.string.points));
	}

	/**
	 * Looks up the 15 views stamp0 to stamp14 by resource name and fills the first getPoints() of
	 * them with loyaltyImage, the rest with loyaltyImageDefault. With 4 points, stamp0 to stamp3
	 * are filled and stamp4 to stamp14 stay default; 15 or more points fill all of them.
	 */
	public void showStamps()
	{
		final Resources resources = getResources();
		for (int i = 0; i < 15; i++)
		{
			ImageView img = (ImageView) rootView.findViewById(resources.getIdentifier("stamp" + i, "id", getActivity().getPackageName()));
			if (i < userCard.getPoints())
			{
				imageLoader.DisplayImage(supplierObj.loyaltyImage, img, false);
			}
			else
			{
				imageLoader.DisplayImage(supplierObj.loyaltyImageDefault, img, false);
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * Resolves context, the card id and the user card, supplier and catalog card objects from the
	 * global maps before any view exists. Any exception from these lookups, such as getSupplierId
	 * on a missing user card, finishes the host activity and returns early. In that case
	 * imageLoader and wakeLock stay unset.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		activity = getActivity();
		context = getActivity();
		userCardId = getArguments().getInt(ARG_CARD_ID, -1);
		try
		{
			userCard = SerifulStelar.userCards.get(userCardId);
			supplierObj = SerifulStelar.suppliers.get(userCard.getSupplierId());
			supplierCard = SerifulStelar.supplierCards.get(userCard.getCardId());
		}
		catch (Exception e)
		{
			getActivity().finish();
			return;
		}
		imageLoader = new ImageLoader(context);
		powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null)
		{
			// A full wake lock keeps the screen on at full brightness while it is held; it is
			// released in the pause, stop and destroy callbacks.
			wakeLock = powerManager
					.newWakeLock(PowerManager.FULL_WAKE_LOCK, "virtualcards:CODE_LAND");
		}
	}

	/**
	 * Fits the number text into 75% of the horizontal screen size, which is screenHeight in
	 * landscape, so 1080 px gives 810 px. It starts at the card_barcode_text size and lowers the
	 * paint size by 1 px per step.
	 */
	private void setCodeSize()
	{
		float containerWidth = orientation == Configuration.ORIENTATION_LANDSCAPE ? SerifulStelar.screenHeight : SerifulStelar.screenWidth;
		containerWidth = containerWidth * 0.75f;
		float textSize = getResources().getDimension(R.dimen.card_barcode_text);
		barcodeDataTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		CharSequence ellipsizedTitle = barcodeDataTV.getText();
		TextPaint textPaint = barcodeDataTV.getPaint();
		// shrink the text until it fits the available width
		while (ellipsizedTitle != TextUtils.ellipsize(ellipsizedTitle, textPaint, containerWidth, null))
		{
			textSize--;
			textPaint.setTextSize(textSize);
		}
	}

	/**
	 * Sizes the card container to the largest 1.586 width-to-height box that fits the display,
	 * using 75% of it in landscape. A 1080x1920 portrait display gives 1080x680, and a 1920x1080
	 * landscape display scales to 1440x810, which is wider than 1.586, so it becomes 1284x810. The
	 * requested image is capped at 900x567 when wider than 900, as in both examples.
	 */
	private void setCardBackground()
	{
		LinearLayout lyt = (LinearLayout) rootView.findViewById(R.id.cardContainer);
		ViewGroup.LayoutParams params = lyt.getLayoutParams();
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		int height = display.getHeight(); // deprecated
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			width = (int) (width * 0.75);
			height = (int) (height * 0.75);
		}
		if ((float) width / height > 1.586)
		{
			params.height = height;
			params.width = (int) (params.height * 1.586);
		}
		else
		{
			params.width = width;
			params.height = (int) (params.width / 1.586);
		}
		int maxWidth = 900;
		int maxHeight = (int) (maxWidth / 1.586);
		int imageWidth = params.width;
		int imageHeight = params.height;
		if (params.width > maxWidth)
		{
			imageWidth = maxWidth;
			imageHeight = maxHeight;
		}
		CardsTable cardsTable = new CardsTable(activity);
		cardsTable.open();
		Cursor cursor = cardsTable.fetchCard(supplierCardId);
		if (cursor != null && cursor.moveToFirst())
		{
			// The face image address combines the catalog face_id with the capped image size, and
			// the result is loaded as the container background.
			String url = "http://images.cards.example/" + cursor.getString(cursor.getColumnIndex("face_id")) + "/" + imageWidth
					+ "/" + imageHeight + "/2/80";
			String fullUrl = SerifulStelar.getPictureBasedOnOldUrlOrName(url, cursor.getString(cursor.getColumnIndex("c_name")));
			imageLoader.DisplayImage(fullUrl, rootView.findViewById(R.id.cardContainer), false);
		}
		cursor.close();
		cardsTable.close();
	}

	/**
	 * Logs only: whether an IR emitter exists and each carrier frequency range it reports. It
	 * changes no state and returns nothing.
	 */
	public void checkIR()
	{
		Log.d("IR", "start");
		Log.d("IR", "sdk>19");
		ConsumerIrManager mCIR = (ConsumerIrManager) getActivity().getSystemService(Context.CONSUMER_IR_SERVICE);
		if (mCIR != null && mCIR.hasIrEmitter())
		{
			Log.d("IR", "service exists");
			ConsumerIrManager.CarrierFrequencyRange[] freqs = mCIR.getCarrierFrequencies();
			for (ConsumerIrManager.CarrierFrequencyRange rangeItem : freqs)
			{
				Log.d("IR", "rangeItem:[" + rangeItem.getMinFrequency() + ":" + rangeItem.getMaxFrequency() + "]");
			}
		}
	}

	/**
	 * Reloads the row only when neither barcode nor format is set yet. A resolved format on a
	 * barcode card builds the Barcode; a rendered image is shown with spaced text and full screen
	 * brightness. Cards without a barcode show only the text. A barcode card still on "ANY" with a
	 * number is detected, rendered and its encoding saved.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (formatString == null && barcodeData == null)
		{
			UserCardsTable userCardTable = new UserCardsTable(context);
			userCardTable.open();
			Cursor cursor = userCardTable.fetchCard(userCardId);
			if (cursor != null && cursor.moveToFirst())
			{
				barcodeData = cursor.getString(cursor.getColumnIndex("barcode"));
				if (barcodeData == null || barcodeData.equalsIgnoreCase("null"))
				{
					barcodeData = "";
				}
				formatString = cursor.getString(cursor.getColumnIndex("encoding"));
				supplier = cursor.getString(cursor.getColumnIndex("name"));
				has_barcode = cursor.getInt(cursor.getColumnIndex("has_barcode"));
				serverCardId = cursor.getInt(cursor.getColumnIndex("server_c_id"));
				supplierId = cursor.getInt(cursor.getColumnIndex("server_c_id"));
				supplierCardId = cursor.getInt(cursor.getColumnIndex("c_id"));
			}
			else
			{
				Intent intent = new Intent(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			cursor.close();
		}
		if (!formatString.equals("ANY"))
		{
			if (has_barcode == 1)
			{
				barcode = new Barcode(context, barcodeData, formatString);
			}
		}
		// The instanceof test is also false while barcode is null, so this covers both "not built"
		// and "built but not rendered".
		if (barcode instanceof Barcode && barcode.getbarcodeImage() != null)
		{
			barcodeHolderIV.setImageBitmap(barcode.getbarcodeImage());
			barcodeDataTV.setText(splitCode(barcode.getBarcodeData(), 3));
			setCodeSize();
			WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
			// The brightness override applies to this window only, through its layout attributes.
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getActivity().getWindow().setAttributes(lp);
		}
		else
		{
			if (has_barcode == 0)
			{
				barcodeHolderIV.setVisibility(View.INVISIBLE);
				barcodeDataTV.setText(splitCode(barcodeData, 3));
				setCodeSize();
			}
			else
			{
				if (barcodeData != null && barcodeData.length() != 0)
				{
					// Fallback detection: the result is written back to UserCardsTable so later
					// openings skip this step.
					formatString = getBarcodeFormat(barcodeData);
					barcode = new Barcode(context, barcodeData, formatString);
					barcodeHolderIV.setImageBitmap(barcode.getbarcodeImage());
					barcodeDataTV.setText(splitCode(barcode.getBarcodeData(), 3));
					setCodeSize();
					UserCardsTable userCardTable = new UserCardsTable(activity);
					userCardTable.open();
					userCardTable.updateEncoding(userCardId, formatString);
					userCardTable.close();
				}
				else
				{
					barcodeDataTV.setText("");
				}
			}
		}
		// In landscape the text under the code is replaced by SerifulStelar.name after any value
		// set above, then resized to fit.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			barcodeDataTV.setText(SerifulStelar.name);
			setCodeSize();
		}
	}

	/**
	 * Only virtual cards send a view_card event; the label joins "view_card" with the user id and
	 * the value is the catalog card id.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (supplierCardId > 0)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			String s = "view_card" + " " + SerifulStelar.userId;
			long v = 0;
			v = this.supplierCardId;
			Long.valueOf(v);
			easyTracker.send(MapBuilder.createEvent("cards", "view_card", // Event action (verb)
					s, // Event label
					v) // Event value
					.build());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The isHeld guard lets all three lifecycle callbacks run this release without releasing
		// the same lock twice.
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	/**
	 * Returns code unchanged if it already contains a space; otherwise it appends each step-sized
	 * chunk followed by a space. With step 3, "12345678" gives "123 456 78 ", and "123456789"
	 * gives "123 456 789" followed by two spaces, because the last pass appends an empty chunk. An
	 * empty code gives a single space.
	 */
	private String splitCode(String code, int step)
	{
		String result = "";
		if (code.contains(" "))
		{
			return code;
		}
		int len = code.length();
		len = len / step;

		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i <= len; i++)
		{
			int startIndex = i * step;
			int lastIndex = startIndex + step;
			if (lastIndex >= code.length())
			{
				lastIndex = code.length();
			}
			stringBuilder.append(code.substring(startIndex, lastIndex));
			stringBuilder.append(" ");
		}
		result = stringBuilder.toString();
		return result;
	}

	/**
	 * A result for REQUEST_CODE only replaces formatString in memory; onResume then renders with
	 * it. A 9568 result carries the scanned QR text, which is sent with the token and server card
	 * id to the loyalty scan service. A loader is then stored on the host, which must be a
	 * GeneralActionBarActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (requestCode == REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				formatString = data.getExtras().getString("formatString");
			}
		}
		else
		{
			if (requestCode == 9568) // loyalty qr code
			{
				if (resultCode == Activity.RESULT_OK)
				{
					String obj = data.getStringExtra("scan_result");
					String scanUrlParam = "cmd_loyalty_program_scan";
					String scanUrl = Constants.WS_LOYALTY_PROGRAM_SCAN + SerifulStelar.token + "&id="
							+ userCard.getServerCardId() + "&qr=" + obj;
					GetDataService.getUrlContents(scanUrlParam, scanUrl, null, getActivity());
					((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
				}
			}
		}
	}

	/**
	 * Reads the card's form data from UserCardsTable each time the menu is built; non-empty data
	 * selects the menu variant with the form item. Share, terms and the wallet item are hidden
	 * when supplier or catalog card is missing. The wallet item is also hidden when
	 * getSendToHuaweiWallet returns -1, and edit is hidden for instant cards.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		UserCardsTable userCardTable = new UserCardsTable(context);
		userCardTable.open();
		userCard.formData = userCardTable.getUserData(userCardId);
		userCardTable.close();
		if (userCard.formData != null)
		{
			if (userCard.formData.length() > 0)
			{
				inflater.inflate(R.menu.card_details_menu_pd, menu);
			}
			else
			{
				inflater.inflate(R.menu.card_details_menu, menu);
			}
		}
		else
		{
			inflater.inflate(R.menu.card_details_menu, menu);
		}
		if (supplierObj == null || supplierCard == null)
		{
			menu.findItem(R.id.shareCard).setVisible(false);
			menu.findItem(R.id.terms).setVisible(false);
			menu.findItem(R.id.huaweiWallet).setVisible(false);
		}
		else
		{
			if (supplierCard != null && supplierCard.getSendToHuaweiWallet() == -1)
			{
				MenuItem item = menu.findItem(R.id.huaweiWallet);
				item.setVisible(false);
			}
		}
		if (userCard.isCardInstant())
		{
			MenuItem itm = menu.findItem(R.id.editCard);
			itm.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int i = item.getItemId();
		// Terms shows the saved form through ActivityViewCardForm when form data exists. Otherwise
		// it shows the terms text of the catalog card read from CardsTable.
		if (i == R.id.terms)
		{
			if (userCard.formData != null && userCard.formData.length() > 0)
			{
				Intent in = new Intent(getActivity(), ActivityViewCardForm.class);
				in.putExtra("id", userCard.getCardId());
				in.putExtra("uid", userCard.getCardId());
				in.putExtra("formdata", userCard.formData);
				startActivity(in);
			}
			else
			{
				CardsTable cardsTable = new CardsTable(getActivity());
				Card card = cardsTable.fetchCardObject(supplierCard.getCardId());
				cardsTable.close();
				Intent intent = new Intent(getActivity(), ActivityTerms.class);
				intent.putExtra("terms", card.getTerms());
				startActivity(intent);
			}
			return true;
		}
		else
		{
			if (i == R.id.editCard)
			{
				editCard(null);
				return true;
			}
			else
			{
				if (i == R.id.deleteCard)
				{
					// updateMyCardsList is set as soon as the confirmation dialog opens, before
					// the user confirms or cancels.
					deleteCard(null);
					SerifulStelar.updateMyCardsList = true;
					return true;
				}
				else
				{
					if (i == R.id.shareCard)
					{
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						// The shared text is the formatted recommendation for the supplier
						// followed directly by the catalog card id.
						sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomand_cardul_pentru_cele_mai_bune_oferte, supplier)
								+ supplierCardId);
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_prin)));
						return true;
					}
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the loader, then fetches the loyalty program. A card without a server id (0) gets one
	 * refresh, which isSync keeps from starting twice. It is then re-checked every 500 ms until an
	 * id appears or the fragment leaves its activity.
	 */
	public void showBenefits()
	{
		// A loader is created only if the host has none or its current one is not showing, so
		// repeated polls do not stack dialogs.
		if (((GeneralActionBarActivity) getActivity()).pd != null)
		{
			if (!((GeneralActionBarActivity) getActivity()).pd.isShowing())
			{
				((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
			}
		}
		else
		{
			((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
		}
		userCard = SerifulStelar.userCards.get(userCardId);
		if (userCard.getServerCardId() == 0)
		{
			if (!this.isSync)
			{
				this.isSync = true;
				SerifulStelar.updateAfterLogin = false;
				Sync.TriggerRefreshCards(true);
			}
			// The card is read again from the global map on each retry, so the server id set by
			// the refresh ends the polling on a later pass.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					if (getActivity() != null)
						showBenefits();
				}
			}, 500);
			return;
		}
		// Cleared so that a later card without a server id can start a fresh refresh.
		this.isSync = false;
		String scanUrlParam = "cmd_loyalty_program";
		String scanUrl = Constants.WS_LOYALTY_PROGRAM + SerifulStelar.token + "&id=" + userCard.getServerCardId();
		GetDataService.getUrlContents(scanUrlParam, scanUrl, null, getActivity());
	}

	/**
	 * Edit and delete go to their helpers and feedback opens ActivityFeedback with the server card
	 * id as text. The code button opens the full-screen barcode, and rotate closes landscape or
	 * opens the full-screen card face in portrait. Scan needs a server id first.
	 */
	@Override
	public void onClick(View v)
	{
		int i = v.getId();
		if (i == R.id.editCard)
		{
			editCard(v);
			return;
		}
		else
		{
			if (i == R.id.deleteCard)
			{
				deleteCard(v);
				SerifulStelar.updateMyCardsList = true;
				return;
			}
			else
			{
				if (i == R.id.feedbackButton)
				{
					Intent intent = new Intent(activity, ActivityFeedback.class);
					intent.putExtra("server_card_id", serverCardId + "");
					startActivity(intent);
					EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
					easyTracker.send(MapBuilder.createEvent("card", "feedback", "feedback", new Long(1)).build());
					return;
				}
			}
		}
		if (v.getId() == R.id.share)
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomand_cardul_pentru_cele_mai_bune_oferte, supplier) + supplierCardId);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share prin ..."));
		}
		else
		{
			if (v.getId() == R.id.codeBtn)
			{
				Intent updateIntent = new Intent(getActivity(), ActivityCardFullScreen.class);
				updateIntent.putExtra("cardId", userCardId);
				updateIntent.putExtra("barcode", true);
				startActivity(updateIntent);
			}
			else
			{
				if (v.getId() == R.id.rotateButton)
				{
					if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						getActivity().finish();
					}
					else
					{
						Intent updateIntent = new Intent(getActivity(), ActivityCardFullScreen.class);
						updateIntent.putExtra("cardId", userCardId);
						updateIntent.putExtra("barcode", false);
						startActivity(updateIntent);
					}
				}
				else
				{
					if (v.getId() == R.id.scanBtn)
					{
						// A card without a server id, shown in a host whose class name contains
						// ActivityCardDetailsContainer, first syncs through SyncSyncronizer. That
						// task opens the scanner itself once an id exists.
						if (userCard.getServerCardId() == 0
								&& (getActivity().getClass().getName().contains("ActivityCardDetailsContainer")))
						{
							new SyncSyncronizer().execute(new String[]{""});
						}
						else
						{
							Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
							intent.putExtra("vc_language_key", SerifulStelar.lang);
							startActivityForResult(intent, 9568);
						}
					}
				}
			}
		}
	}

	/**
	 * Asks for confirmation first. A card already on the server is only marked deleted, the
	 * shouldSync preference is set and the card leaves the global map. A local-only card is
	 * deleted outright. Either way MainActivity is reopened with edit_id and the activity stack
	 * above it cleared.
	 */
	public void deleteCard(View view)
	{
		if (popupWindow != null)
		{
			popupWindow.dismiss();
		}
		AlertDialog.Builder adb = new AlertDialog.Builder(activity).setTitle(supplier).setMessage(getResources().getString(R.string.confirmDelete))
														.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																// Card delete called
																UserCardsTable cardTable = new UserCardsTable(context);
																cardTable.open();
																if (serverCardId > 0)
																{
																	cardTable.setDeleted(userCardId);
																	SharedPreferences settings = activity.getSharedPreferences("prefsFile",
																														Context.MODE_PRIVATE);
																	SharedPreferences.Editor editor = settings.edit();
																	editor.putBoolean("shouldSync", true);
																	editor.commit();
																	SerifulStelar.userCards.remove(Integer.valueOf(userCardId));
																}
																else
																{
																	cardTable.delete(userCardId);
																}
																cardTable.close();
																Intent intent = new Intent(activity, MainActivity.class);
																intent.putExtra("edit_id", userCardId);
																intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(intent);
															}
														}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																// Do nothing.
															}
														});
		AlertDialog ad = adb.create();
		ad.show();
	}

	/**
	 * Any open popup is dismissed, then ActivityScanCard opens in edit mode for this card through
	 * edit_id.
	 */
	public void editCard(View view)
	{
		if (popupWindow != null)
		{
			popupWindow.dismiss();
		}
		Intent intent = new Intent(activity, ActivityScanCard.class);
		intent.putExtra("edit_id", userCardId);
		startActivity(intent);
	}

	/**
	 * Runs the cards update and global data reload off the main thread behind a loader. The host
	 * must be a WebServiceActivity for the cast in doInBackground to work.
	 */
	private class SyncSyncronizer extends AsyncTask<String, Void, String>
	{
		ProgressDialog pd;

		@Override
		protected void onPreExecute()
		{
			pd = SerifulStelar.showLoader(getActivity());
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			((WebServiceActivity) getActivity()).updateUserCards();
			SerifulStelar.populateGlobalData(getActivity());
			return null;
		}

		@Override
		protected void onPostExecute(String content)
		{
			SerifulStelar.hideLoader(pd);
			try
			{
				// If the lookup throws, the previous userCard object stays in place and the server
				// id check below uses it.
				userCard = SerifulStelar.userCards.get(userCardId);
			}
			catch (Exception e)
			{

			}
			// Still no server id after syncing means the stamp cannot be granted, so an error is
			// shown instead of the scanner; otherwise the scanner opens with request code 9568.
			if (userCard.getServerCardId() == 0)
			{
				SerifulStelar.showError(getActivity(), "Atentie! Este necesar sa ai conexiune la internet pentru a primi stampila pe card.");
			}
			else
			{
				Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
				intent.putExtra("vc_language_key", SerifulStelar.lang);
				startActivityForResult(intent, 9568);
			}
		}
	}
}
