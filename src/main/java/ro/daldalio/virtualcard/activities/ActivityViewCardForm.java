/*
 * Shows the stored contents of a card the user already holds. onCreate loads the user's saved card
 * (by the "uid" extra) and the card definition (by the "id" extra) from local tables. It then
 * builds the terms/privacy footer, requests the header image, and lists the form values parsed
 * from the "formdata" extra. It also sets the consent checkboxes, which stay disabled, so nothing
 * on the screen can be edited. The order matters: the checkbox views and both cards must exist
 * before the init helpers run. A date picker fragment and parsing helpers exchange dates as
 * dd-MM-yyyy text with a 0-based month inside the dialog.
 */
package ro.daldalio.virtualcard.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.FormField;
import ro.daldalio.virtualcard.data.SupplierCategory;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.utils.LocaleManager;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.VolleySingleton;

public class ActivityViewCardForm extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Width and height put into the thumbnail URL path in initCardHeader.
	 */
	public static final int IMAGE_W = 600;
	public static final int IMAGE_H = 600;

	public static final int MORE_LIMIT = 100;

	/**
	 * Card definition from CardsTable. The footer spans, the header image and the offers link all
	 * read it.
	 */
	private Card card;
	/**
	 * The user's own copy of the card. Its requests_permissions_* values decide the state of the
	 * six consent rows.
	 */
	private Card uCard;

	/**
	 * In order, these boxes stand for newsletter, SMS, mail, phone, WhatsApp and social media, as
	 * mapped in initCardContents.
	 */
	CheckBox check1;
	CheckBox check2;
	CheckBox check3;
	CheckBox check4;
	CheckBox check5;
	CheckBox check6;

	/**
	 * Row containers for check1..check6, hidden as a whole when the matching permission value is
	 * 2.
	 */
	View parent_1;
	View parent_2;
	View parent_3;
	View parent_4;
	View parent_5;
	View parent_6;

	ArrayList<SupplierCategory> data;

	/**
	 * Collects the value TextViews that initCardContents creates, one per shown field.
	 */
	private ArrayList<View> formFields = new ArrayList<>();

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context before any resources are read, so strings and layouts resolve in
		// the locale LocaleManager picks.
		super.attachBaseContext(LocaleManager.setLocale(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_card);


		UserCardsTable ucDH = new UserCardsTable(this);
		ucDH.open();
		// The extras must be present and carry "uid". A missing bundle throws here.
		uCard = ucDH.fetchCardObj(getIntent().getExtras().getInt("uid"));
		ucDH.close();

		check1 = (CheckBox)findViewById(R.id.check1);
		check2 = (CheckBox)findViewById(R.id.check2);
		check3 = (CheckBox)findViewById(R.id.check3);
		check4 = (CheckBox)findViewById(R.id.check4);
		check5 = (CheckBox)findViewById(R.id.check5);
		check6 = (CheckBox)findViewById(R.id.check6);
		parent_1 = findViewById(R.id.parent_1);
		parent_2 = findViewById(R.id.parent_2);
		parent_3 = findViewById(R.id.parent_3);
		parent_4 = findViewById(R.id.parent_4);
		parent_5 = findViewById(R.id.parent_5);
		parent_6 = findViewById(R.id.parent_6);

		// The boxes only reflect stored consent and cannot be toggled.
		check1.setEnabled(false);
		check2.setEnabled(false);
		check3.setEnabled(false);
		check4.setEnabled(false);
		check5.setEnabled(false);
		check6.setEnabled(false);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		CardsTable dbHandler = new CardsTable(this);
		// Must run before initfooter, which reads card.privacy to decide which links to draw.
		card = dbHandler.fetchCardObject(getIntent().getExtras().getInt("id"));
		// footer fields
		initfooter();

		TextView saveButton = (TextView)findViewById(R.id.saveButton);
		saveButton.setText(saveButton.getText().toString().toUpperCase());
		saveButton.setOnClickListener(this);

		TextView more = (TextView)findViewById(R.id.saveButton1);
		more.setText(more.getText().toString().toUpperCase());
		more.setOnClickListener(this);

		findViewById(R.id.formContainer).setOnClickListener(this);
		findViewById(R.id.advantages).setOnClickListener(this);

		// header
		initCardHeader(card);
		// Runs after the checkbox and row views are bound and uCard is loaded, because it sets
		// their state.
		initCardContents(getIntent().getExtras().getString("formdata"));
		// footer
		initCardFooter(card);

		TextView header = (TextView)findViewById(R.id.cardName);
		header.setText(card.getCardName());
		if(card.hasDescription()) {
			TextView tv = (TextView) findViewById(R.id.cardDescription);
			tv.setText(card.getCardDescription());
		}

		// get user form data
		UserTable userDB = new UserTable(this);
		userDB.open();
		// Reads the stored form_data JSON of the current user. If it is absent or not valid JSON,
		// userFormData keeps its empty initial object.
		Cursor user = userDB.fetchFormData(SerifulStelar.userId);
		if(user != null && user.moveToFirst()) {
			try {
				String formData = user.getString(user.getColumnIndex("form_data"));
				if(formData != null) {
					userFormData = new JSONObject(formData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		user.close();
		dbHandler.close();

		// Cards that are not instant relabel the main button with the request text.
		if(!card.isCardInstant()) {
			TextView sb = (TextView)findViewById(R.id.saveButton);
			sb.setText(R.string.solicita_card);
		}
	}

	/**
	 * A span whose click does nothing. It forces black, non-underlined text on the plain parts of
	 * the footer sentence.
	 */
	ClickableSpan plainSpan = new ClickableSpan() {
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(Color.rgb(0, 0, 0));
		}

		@Override
		public void onClick(View widget) {
		}
	};

	/**
	 * Opens ActivityTerms with the card's terms, drawn in orange without an underline.
	 */
	ClickableSpan termsSpan = new ClickableSpan() {
		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(ActivityViewCardForm.this, ActivityTerms.class);
			intent.putExtra("terms", card.getTerms());
			startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(Color.rgb(244, 121, 40));
		}
	};

	/**
	 * Same as termsSpan but passes the card's privacy value.
	 */
	ClickableSpan privacySpan = new ClickableSpan() {
		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(ActivityViewCardForm.this, ActivityTerms.class);
			intent.putExtra("terms", card.privacy);
			startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(Color.rgb(244, 121, 40));
		}
	};

	private void initfooter()
    {
        TextView tv = (TextView)findViewById(R.id.d_pers);
        SpannableString spannableString;
        // A privacy value of five characters or fewer counts as absent, and the footer then links
        // only the terms.
        boolean noPrivacyUrl = card.privacy == null || card.privacy.length() <= 5;

        String dpers = getResources().getString(R.string.h_date_pers);
        String pp = getResources().getString(R.string.h_pp_title);
        String and = getResources().getString(R.string.w_si);
        String terms = getResources().getString(R.string.h_t_title);

        // Example: dpers "A", pp "BB", and "c", terms "DD" give "A BB c DD". privacySpan covers
        // 2..4 ("BB"), the "and" span 5..6 ("c"), and termsSpan 7..9 ("DD"), since every piece is
        // separated by one space.
        if(noPrivacyUrl)
            spannableString = new SpannableString(String.format("%s %s", dpers, terms));
        else
            spannableString = new SpannableString(String.format("%s %s %s %s", dpers, pp, and, terms));

        if(!noPrivacyUrl) {
            spannableString.setSpan(privacySpan, dpers.length() + 1, dpers.length() + pp.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(termsSpan, spannableString.length() - terms.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // and
            spannableString.setSpan(plainSpan, dpers.length() + pp.length() + 2, dpers.length() + pp.length() + 2 + and.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // dpers
            spannableString.setSpan(plainSpan, 0, dpers.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        else {
            spannableString.setSpan(termsSpan, spannableString.length() - terms.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(plainSpan, 0, dpers.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        tv.setText(spannableString);
        // Without LinkMovementMethod, taps never reach the spans' onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

	/**
	 * Accepts two shapes of form data, matching case-insensitively against the card's field
	 * hashes. With an object, each key that is a known hash and holds a string has its value
	 * shown: {"abc":"Ana"} with hash "ABC" shows "Ana". With an array, each element whose "value"
	 * equals a hash shows that hash. If neither shape parses, nothing is listed.
	 */
	private void initCardContents(String cardFormString) {
		ArrayList<FormField> fields = card.getFormFields();

		// field container
		LinearLayout fieldContainer = (LinearLayout)findViewById(R.id.fieldsContainer);

		ArrayList<String> hashes = new ArrayList<>();

		try {
			JSONObject jsonObject = new JSONObject(cardFormString);
			Iterator<?> keys = jsonObject.keys();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				// Non-string values, such as nested objects or numbers, are skipped.
				if (jsonObject.get(key) instanceof String) {
					boolean good = false;

					for(FormField field : fields)
						if(field.getHash().equalsIgnoreCase(key))
							good = true;

					if(good) {
						String value = jsonObject.getString(key);
						hashes.add(value);
					}
				}
			}
		}
		catch (Exception e) {
			// the form data may also come as an array of objects holding the field hash in "value"
			try {
				JSONArray arrayObject = new JSONArray(cardFormString);
				for(int i=0; i < arrayObject.length(); i++) {
					JSONObject object = arrayObject.getJSONObject(i);

					boolean good = false;

					for(FormField field : fields)
						if(field.getHash().equalsIgnoreCase(object.getString("value")))
							good = true;

					if(good)
						hashes.add(object.getString("value"));
				}
			}
			catch (JSONException exArray) {
				// neither an object nor an array: no fields are shown
			}
		}

		// Each kept value gets its own inflated row, first letter uppercased and kept to one line,
		// in the order collected.
		for(int k=0; k<hashes.size(); k++) {
			String text = hashes.get(k);
			View v = getLayoutInflater().inflate(R.layout.input_edit_text_n_e, fieldContainer, false);
			TextView field = v.findViewById(R.id.txt);
			field.setText(Utils.ucFirst(text));
			field.setSingleLine(true);
			if (v != null) {
				formFields.add(field);
				fieldContainer.addView(v);
			}
			else {
				formFields.add(field);
				fieldContainer.addView(field);
			}
		}

		// permisiuni:
		if(uCard.requests_permissions_newsletter == 1)
			check1.setChecked(true);
		if(uCard.requests_permissions_sms == 1)
			check2.setChecked(true);
		if(uCard.requests_permissions_mail == 1)
			check3.setChecked(true);
		if(uCard.requests_permissions_phone == 1)
			check4.setChecked(true);
		if(uCard.requests_permissions_whatsapp == 1)
			check5.setChecked(true);
		if(uCard.requests_permissions_socialmedia == 1)
			check6.setChecked(true);

		// A value of 2 hides the whole row, while a value of 1 ticks the box. Any other value
		// leaves a visible, unchecked box.
		if(uCard.requests_permissions_newsletter == 2)
			parent_1.setVisibility(View.GONE);
		if(uCard.requests_permissions_sms == 2)
			parent_2.setVisibility(View.GONE);
		if(uCard.requests_permissions_mail == 2)
			parent_3.setVisibility(View.GONE);
		if(uCard.requests_permissions_phone == 2)
			parent_4.setVisibility(View.GONE);
		if(uCard.requests_permissions_whatsapp == 2)
			parent_5.setVisibility(View.GONE);
		if(uCard.requests_permissions_socialmedia == 2)
			parent_6.setVisibility(View.GONE);
	}

	private void initCardFooter(Card card) {

	}

	/**
	 * Starts as an empty object so it is never null even when no stored form data is found.
	 */
	private JSONObject userFormData = new JSONObject();

	private void initCardHeader(Card card) {
		String soid = card.getIconId();
		// The icon id and the 600x600 size go into the thumbnail path. The helper's return value
		// is the URL actually requested.
		String url = SerifulStelar.getPictureBasedOnOldUrlOrName("http://thumbs.example/"+soid+"/"+IMAGE_W+"/"+IMAGE_H+"/1/80", card.getSupplierName());
		final ImageView img = (ImageView)findViewById(R.id.img);

		// Max width and height of 0 make Volley decode the bitmap without scaling, and a null
		// config uses its default. On any error the home logo is shown instead.
		ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				img.setImageBitmap(bitmap);
			}
		}, 0, 0, null, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				img.setImageResource(R.drawable.logo_home);
			}
		});

		VolleySingleton.getInstance(this).addToRequestQueue(imageRequest);
	}

	/**
	 * Shared listener for the views registered in onCreate. The advantages view opens the card's
	 * offers, and tapping the form area hides the keyboard.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.checkTOS: {
				CheckBox cb = (CheckBox)v;
				cb.setChecked(!cb.isChecked());
			}
			break;
			case R.id.advantages: {
				Intent intent = new Intent(this, ActivityCardOffers.class);
				intent.putExtra("cardId", card.getCardId());
				startActivity(intent);
			}
			break;
			case R.id.formContainer: {
				SerifulStelar.hideKeyboard(this);
			}
			break;
		}
	}
	/**
	 * Normalizes a date to dd-MM-yyyy or returns "". The separator is the first of "-", ".", "/"
	 * or space found. Pattern.quote keeps "." literal in split. Every part must be numeric, or
	 * parseInt throws. Example: "2001.5.7" gives year 7 and day 2001, which swap to "07-05-2001".
	 * Day is only checked as 1..31, so "31-02-2000" passes.
	 */
	private String convertDate(String date) {
		Log.d("convertDate", "convertDate:start");
		if(date.length() > 0)
		{
			date = date.trim();
			Log.d("convertDate", "dateText.length:"+date.length());

			String regex = null;
			if(date.contains("-"))
				regex = "-";
			else if(date.contains("."))
				regex = ".";
			else if(date.contains("/"))
				regex = "/";
			else if(date.contains(" "))
				regex = " ";

			if(regex != null) {
				Log.d("convertDate", "splitChar:"+regex);
				String[] dateA = date.split(Pattern.quote(regex));

				Log.d("convertDate", "dateParts.length:"+dateA.length);
				if(dateA.length == 3)
				{
					int year = Integer.parseInt(dateA[2]);
					int mon = Integer.parseInt(dateA[1]);
					int day = Integer.parseInt(dateA[0]);
					if(year < day)
					{
						Log.d("convertDate", "switch year day:");
						day = year;
						year = Integer.parseInt(dateA[0]);
					}
					if(year >= 1900 && year <= 2100 && day <= 31 && day > 0 && mon > 0 && mon <= 12)
					{
						// valid day
						Log.d("convertDate", ":");
						return String.format("%02d", day)+"-"+String.format("%02d", mon)+"-"+year;
					}
				}
			}
		}
		Log.d("convertDate", "no match");

		return "";
	}

	/**
	 * Date dialog that starts from the date in its arguments, or today, and writes the picked date
	 * into the activity view whose id is stored under "viewId".
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// The getInt defaults fall back to today when getInstance stored no date.
			year = getArguments().getInt("year", year);
			month = getArguments().getInt("month", month);
			day = getArguments().getInt("day", day);
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			Activity act = getActivity();
			TextView input = (TextView)act.findViewById(getArguments().getInt("viewId"));
			// DatePicker months are 0-based, so one is added to produce the dd-MM-yyyy text that
			// showDatePickerDialog parses back.
			input.setText(String.format("%02d", day)+"-"+String.format("%02d", month+1)+"-"+year);
		}

		public static DatePickerFragment getInstance(int year, int month, int day, int viewId) {
			DatePickerFragment frag = new DatePickerFragment();

			Bundle bun = new Bundle();
			// Stores a date only when all parts look valid. Passing zeros makes the dialog open on
			// today.
			if(year > 0 && month >= 0 && day > 0) {
				// se incearca pe o afisare a zilei de dob, anterioara
				bun.putInt("year", year);
				bun.putInt("month", month);
				bun.putInt("day", day);
			}
			bun.putInt("viewId", viewId);
			frag.setArguments(bun);

			return frag;
		}
	}

	/**
	 * Opens the picker on the date already typed in the tapped view, if that text parses as
	 * dd-mm-yyyy with "-" separators. Example: "07-05-2001" gives day 7, month 4 (0-based) and
	 * year 2001. Reversed yyyy-mm-dd text is swapped as in convertDate.
	 */
	public void showDatePickerDialog(View v) {
		TextView tv = (TextView)v;
		String date = tv.getText().toString();
		int year, month, day;
		if(date.length() > 0)
		{
			String regex = null;
			if(date.contains("-"))
				regex = "-";

			if(regex != null) {
				String[] dateA = date.split(regex);

				if(dateA.length == 3)
				{
					year = Integer.parseInt(dateA[2]);
					month = Integer.parseInt(dateA[1]) - 1;
					day = Integer.parseInt(dateA[0]);
					if(year < day)
					{
						day = year;
						year = Integer.parseInt(dateA[0]);
					}
					if(year >= 1900 && year <= 2100 && day <= 31 && day > 0 && month >= 0 && month < 12)
					{
						final DatePickerFragment frag = DatePickerFragment.getInstance(year, month, day, v.getId());
						frag.show(getSupportFragmentManager(), "datePicker");
						return;
					}
				}
			}
		}

		// Reached for empty, differently separated or out-of-range text, so the dialog starts on
		// today.
		final DatePickerFragment frag = DatePickerFragment.getInstance(0, 0, 0, v.getId());
		frag.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
