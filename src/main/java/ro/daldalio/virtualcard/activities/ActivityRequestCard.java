/*
 * Shows the request form for one catalogue card, chosen by the int extra "id", and on save stores
 * a new user card built from the answers. onCreate loads the card and the user's previously saved
 * form JSON into userFormData. It then builds the header picture and description, one input view
 * per FormField (each prefilled from userFormData), and the consent checkboxes. Those checkboxes
 * rewrite the card's requests_permissions_* flags. On save, onClick validates formFields, which
 * lines up by index with fields, and copies every tagged value into userFormData. It then requires
 * the terms checkbox, inserts a UserCardsTable row, saves the form data and hands over to
 * cardAdded for navigation.
 */
package ro.daldalio.virtualcard.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.City;
import ro.daldalio.virtualcard.data.FormField;
import ro.daldalio.virtualcard.data.Location;
import ro.daldalio.virtualcard.data.SupplierCategory;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.CitiesTable;
import ro.daldalio.virtualcard.database.LocationsTable;
import ro.daldalio.virtualcard.database.SuppliersTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.utils.LocaleManager;
import ro.daldalio.virtualcard.utils.Sync;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * Serves as the click listener for the form background, the advantages view and both save buttons;
 * onClick tells them apart by view id.
 */
public class ActivityRequestCard extends AppCompatActivity implements View.OnClickListener {
    /**
     * MORE_LIMIT is the description length in characters above which the collapsed text plus a
     * "more..." link is shown; IMAGE_W and IMAGE_H are written into the thumbnail URL path.
     */
    public final static int MORE_LIMIT = 100, IMAGE_W = 600, IMAGE_H = 600;
    /**
     * Holds the input view of each field (EditText, TextView or Spinner), not its wrapper layout,
     * in the same order as fields, so onClick can use one index i for both lists.
     */
    private ArrayList<View> formFields = new ArrayList<>();
    /**
     * Catalogue card loaded in onCreate; initCardFooter and the checkbox listeners overwrite its
     * requests_permissions_* flags, and the save step reads them back.
     */
    private Card card;
    ArrayList<SupplierCategory> data;
    /**
     * Form definition taken from card.getFormFields(); if reading it fails or it is null, the
     * activity finishes before any field is built.
     */
    ArrayList<FormField> fields;
    /**
     * Row id returned by UserCardsTable.insert; cardAdded uses it to reload and cache the new
     * card.
     */
    int newCardId;
    /**
     * Volley queue created in initCardHeader for the header picture and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * The json data from user form.
     */
    private JSONObject userFormData = new JSONObject();

    /**
     * Stays true only while every field built so far is required; at save it picks between the
     * "all fields are required" and "marked fields are required" messages.
     */
    boolean areJustMandatoryFields = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager so that every getString in this activity
        // resolves in that locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    /**
     * Builds the whole screen. The intent must carry an int extra "id" naming the card in
     * CardsTable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_card);
        ////get user data (filled in previous card request forms)
        UserTable userTable = new UserTable(ActivityRequestCard.this);
        userTable.open();
        // Loads the JSON saved by earlier requests so fields can be prefilled; if the column is
        // null or the JSON does not parse, userFormData stays an empty object and every field
        // starts blank.
        Cursor cursorUserData = userTable.fetchFormData(SerifulStelar.userId);
        if (cursorUserData != null && cursorUserData.moveToFirst()) {
            String json = null;
            try {
                json = cursorUserData.getString(cursorUserData.getColumnIndex("form_data"));
                if (json != null) {
                    userFormData = new JSONObject(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursorUserData.close();

        // Keeps the soft keyboard closed when the form first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        card = new CardsTable(ActivityRequestCard.this).fetchCardObject(getIntent().getExtras().getInt("id"));
        TextView saveButton = ((TextView) findViewById(R.id.saveButton));
        saveButton.setText(saveButton.getText().toString().toUpperCase());
        saveButton.setOnClickListener(this);
        TextView saveButton1 = ((TextView) findViewById(R.id.saveButton1));
        saveButton1.setText(saveButton1.getText().toString().toUpperCase());
        saveButton1.setOnClickListener(this);
        // A tap on the form background reaches onClick, which hides the keyboard.
        findViewById(R.id.formContainer).setOnClickListener(ActivityRequestCard.this);

        findViewById(R.id.advantages).setOnClickListener(ActivityRequestCard.this);
        // Link span over the terms phrase: opens ActivityTerms with the card's terms text and
        // draws the phrase in orange without an underline.
        ClickableSpan terms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(ActivityRequestCard.this, ActivityTerms.class);
                intent.putExtra("terms", card.getTerms());
                ActivityRequestCard.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.rgb(244, 121, 40));
            }
        };
        // Same as the terms span, but passes card.privacy to ActivityTerms.
        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(ActivityRequestCard.this, ActivityTerms.class);
                intent.putExtra("terms", card.privacy);
                ActivityRequestCard.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.rgb(244, 121, 40));
            }
        };
        // Non-link span that draws its range black without an underline and does nothing on click;
        // it is laid over the plain words of the sentence.
        ClickableSpan orange = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.rgb(0, 0, 0));
            }

            @Override
            public void onClick(View widget) {

            }
        };
        String acord = getString(R.string.sunt_de_acord);
        String f_termenii = getString(R.string.cu_termenii_si_conditiile_de_utilizare);
        String si = getString(R.string.w_si);
        String f_privacy = getString(R.string.w_politicadeconfidentialitate);

        // The agreement sentence is built from four strings. Example with lengths acord 10, terms
        // 20, "si" 3 and privacy 15, formatted as "%s%s %s %s": total length 50. The terms link
        // covers 10..30, "si" covers 31..34 and the privacy link covers the last 15 characters,
        // 35..50.
        Spannable st = new SpannableString(String.format("%s%s", acord, f_termenii));
        // The privacy link is added only when vc_terms_privacy is -1 and the card has privacy
        // text; otherwise the sentence ends after the terms phrase.
        if (card.vc_terms_privacy == -1 && card.privacy.length() > 0) {
            st = new SpannableString(String.format("%s%s %s %s", acord, f_termenii, si, f_privacy));

            // setSpan throws on offsets outside the text, so each span is wrapped and the sentence
            // still renders without that span.
            try {
                st.setSpan(terms, acord.length(), acord.length() + f_termenii.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
            }
            try {
                st.setSpan(privacy, st.length() - f_privacy.length(), st.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
            }
            try {
                st.setSpan(orange, acord.length() + f_termenii.length() + 1, acord.length() + f_termenii.length() + 1 + si.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
            try {
                st.setSpan(orange, 0, acord.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
            st.setSpan(orange, 0, acord.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        } else {
            // Short form of the sentence: only the terms phrase is clickable, and the prefix is
            // drawn black.
            st = new SpannableString(String.format("%s%s", acord, f_termenii));
            st.setSpan(terms, acord.length(), acord.length() + f_termenii.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            st.setSpan(orange, 0, acord.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }


        ((TextView) findViewById(R.id.checkTOS_tx)).setLineSpacing(1.2f, 1.2f);
        ((TextView) findViewById(R.id.checkTOS_tx)).setText(st);
        ((TextView) findViewById(R.id.checkTOS_tx)).setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ////card's details
        initCardHeader(card);
        initCardContents(card);
        initCardFooter(card);
        ((TextView) findViewById(R.id.cardName)).setText(card.getCardName());
        if (card.hasDescription()) {
            ((TextView) findViewById(R.id.cardDescription)).setText(card.getCardDescription());
        }
        // Only saveButton gets the "request card" label for non-instant cards; saveButton1 keeps
        // its upper-cased layout text.
        if (!card.isCardInstant()) {
            ((TextView) findViewById(R.id.saveButton)).setText(R.string.solicita_card);
        }
    }

    /**
     * Maps the card's consent flags to visible rows and starting values. On entry 1 means the
     * option is offered. On exit a shown option holds -1 (unchecked), and a hidden mail, phone,
     * whatsapp or socialmedia option holds 2; sms and newsletter become 2 only when all six came
     * in as -1. Example: sms=1, mail=1, the rest -1. The footer and row 2 show, row 1 hides, row 3
     * shows with mail=-1, phone/whatsapp/socialmedia=2, and sms drops from 1 to -1.
     */
    private void initCardFooter(final Card card) {
        View parent_footer = findViewById(R.id.parent_footer);
        View parent_1 = findViewById(R.id.parent_1);
        View parent_2 = findViewById(R.id.parent_2);
        View parent_3 = findViewById(R.id.parent_3);
        View parent_4 = findViewById(R.id.parent_4);
        View parent_5 = findViewById(R.id.parent_5);
        View parent_6 = findViewById(R.id.parent_6);
        // The sms/newsletter block hides only when neither flag is -1-free, that is when both are
        // exactly -1; each row then shows only for a flag equal to 1.
        if (card.requests_permissions_sms == -1 && card.requests_permissions_newsletter == -1) {
            parent_footer.setVisibility(View.GONE);
        } else {
            parent_footer.setVisibility(View.VISIBLE);
            if (card.requests_permissions_newsletter == 1) {
                parent_1.setVisibility(View.VISIBLE);
            } else {
                parent_1.setVisibility(View.GONE);
            }
            if (card.requests_permissions_sms == 1) {
                parent_2.setVisibility(View.VISIBLE);
            } else {
                parent_2.setVisibility(View.GONE);
            }
        }
        // When none of the four contact options is offered, all four rows hide and their flags
        // become 2.
        if (card.requests_permissions_mail == -1 && card.requests_permissions_phone == -1 && card.requests_permissions_whatsapp == -1 && card.requests_permissions_socialmedia == -1) {
            parent_3.setVisibility(View.GONE);
            parent_4.setVisibility(View.GONE);
            parent_5.setVisibility(View.GONE);
            parent_6.setVisibility(View.GONE);
            card.requests_permissions_mail = 2;
            card.requests_permissions_phone = 2;
            card.requests_permissions_whatsapp = 2;
            card.requests_permissions_socialmedia = 2;
            if (card.requests_permissions_sms == -1 && card.requests_permissions_newsletter == -1) {
                parent_footer.setVisibility(View.GONE);
                card.requests_permissions_sms = 2;
                card.requests_permissions_newsletter = 2;
            } else {
                card.requests_permissions_sms = -1;
                card.requests_permissions_newsletter = -1;
            }
        } else {
            // Each offered contact option shows its row and starts at -1 to match an unchecked
            // box; any other value hides the row and stores 2.
            if (card.requests_permissions_mail == 1) {
                parent_3.setVisibility(View.VISIBLE);
                card.requests_permissions_mail = -1;
            } else {
                parent_3.setVisibility(View.GONE);
                card.requests_permissions_mail = 2;
            }
            if (card.requests_permissions_phone == 1) {
                parent_4.setVisibility(View.VISIBLE);
                card.requests_permissions_phone = -1;
            } else {
                parent_4.setVisibility(View.GONE);
                card.requests_permissions_phone = 2;
            }
            if (card.requests_permissions_whatsapp == 1) {
                parent_5.setVisibility(View.VISIBLE);
                card.requests_permissions_whatsapp = -1;
            } else {
                parent_5.setVisibility(View.GONE);
                card.requests_permissions_whatsapp = 2;
            }
            if (card.requests_permissions_socialmedia == 1) {
                parent_6.setVisibility(View.VISIBLE);
                card.requests_permissions_socialmedia = -1;
            } else {
                parent_6.setVisibility(View.GONE);
                card.requests_permissions_socialmedia = 2;
            }
        }
        // Brings any flag still at 1 down to -1, so after this method 1 can only come from a user
        // ticking a box.
        if (card.requests_permissions_sms == 1) {
            card.requests_permissions_sms = -1;
        }
        if (card.requests_permissions_newsletter == 1) {
            card.requests_permissions_newsletter = -1;
        }
        if (card.requests_permissions_mail == 1) {
            card.requests_permissions_mail = -1;
        }
        if (card.requests_permissions_phone == 1) {
            card.requests_permissions_phone = -1;
        }
        if (card.requests_permissions_whatsapp == 1) {
            card.requests_permissions_whatsapp = -1;
        }
        if (card.requests_permissions_socialmedia == 1) {
            card.requests_permissions_socialmedia = -1;
        }

        // check1 to check6 pair with parent_1 to parent_6: newsletter, sms, mail, phone, whatsapp
        // and socialmedia.
        CheckBox check1 = (CheckBox) findViewById(R.id.check1);
        CheckBox check2 = (CheckBox) findViewById(R.id.check2);
        CheckBox check3 = (CheckBox) findViewById(R.id.check3);
        CheckBox check4 = (CheckBox) findViewById(R.id.check4);
        CheckBox check5 = (CheckBox) findViewById(R.id.check5);
        CheckBox check6 = (CheckBox) findViewById(R.id.check6);
        // Each listener writes 1 for checked and -1 for unchecked into its flag. The save step
        // treats 1 as consent given: it makes the matching contact fields mandatory and passes the
        // flags to the new card row.
        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                card.requests_permissions_sms = getIdxOnChecked(isChecked);
            }
        });
        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                card.requests_permissions_newsletter = getIdxOnChecked(isChecked);
            }
        });
        check3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                card.requests_permissions_mail = getIdxOnChecked(isChecked);
            }
        });
        check4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                card.requests_permissions_phone = getIdxOnChecked(isChecked);
            }
        });
        check5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                card.requests_permissions_whatsapp = getIdxOnChecked(isChecked);
            }
        });
        check6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                card.requests_permissions_socialmedia = getIdxOnChecked(isChecked);
            }
        });
    }

    /**
     * Inflates one row per FormField into fieldsContainer, picking the widget by the field's hash.
     * "magazin" gets a store spinner, "localitate" a city spinner when cities exist (otherwise
     * text), "sex" a two-entry spinner, "data_nasterii" a tap-to-pick date text, and anything else
     * an EditText. A second pass sets input types, and a third pass prefills text from
     * userFormData.
     */
    private void initCardContents(Card card) {
        LinearLayout parent = findViewById(R.id.fieldsContainer);
        try {
            // A failure here or a null result is reported to Crashlytics with the card id and
            // closes the activity instead of showing an empty form.
            fields = card.getFormFields();
        } catch (Exception e) {
            Log.e("card problem", "" + e, e);
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Cardul curent nu poate fi creat, exceptie la getFields. id:" + getIntent().getExtras().getInt("id")));
            finish();
            return;
        }
        if (fields == null) {
            Toast.makeText(getApplicationContext(), R.string.momentan_acest_card_nu_poate_fi_adaugat, Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Cardul curent nu poate fi creat, getFields a intors null. id:" + getIntent().getExtras().getInt("id")));
            finish();
            return;
        }

        for (int i = 0; i < fields.size(); i++) {
            LayoutInflater inf;
            View the_layout = null;
            View theTxt = null;
            // Store picker for the card's supplier. Position 0 is a placeholder Location with id 0
            // and the "magazin" label, so at save position 0 counts as nothing chosen.
            if (fields.get(i).getHash().equalsIgnoreCase("magazin")) {
                inf = getLayoutInflater();
                the_layout = inf.inflate(R.layout.input_edit_text_n_spinner, parent, false);
                theTxt = the_layout.findViewById(R.id.txt);
                the_layout.setTag(fields.get(i).getHash());
                theTxt.setTag(fields.get(i).getHash());
                //set up it's contents
                ArrayList<Location> locationsArray = new LocationsTable(ActivityRequestCard.this).fetchLocationsArray(card.getSupplierId());
                locationsArray.add(0, new Location(0, getString(R.string.magazin), "", 0d, 0d));
                ((Spinner) theTxt).setAdapter(new ArrayAdapter<Location>(ActivityRequestCard.this, R.layout.spinner_txt_n, locationsArray));

            } else if (fields.get(i).getHash().equalsIgnoreCase("localitate")) {
                inf = getLayoutInflater();
                the_layout = inf.inflate(R.layout.input_edit_text_n, parent, false);
                theTxt = the_layout.findViewById(R.id.txt);
                ((EditText) theTxt).setHint(Utils.ucFirst(fields.get(i).getName()));
                theTxt.setTag(fields.get(i).getHash());
                ((EditText) theTxt).setSingleLine(true);


                SuppliersTable sTable = new SuppliersTable(ActivityRequestCard.this);
                sTable.open();
                Cursor sCursor = sTable.fetch(card.getSupplierId());
                if (sCursor != null && sCursor.moveToFirst()) {
                    CitiesTable cTable = new CitiesTable(ActivityRequestCard.this);
                    cTable.open();
                    ArrayList<City> citiesArray = cTable.fetchByCountryArray(sCursor.getInt(sCursor.getColumnIndex("country_id")));
                    if (citiesArray.size() > 0) {
                        citiesArray.add(0, new City(0, Utils.ucFirst(fields.get(i).getName()), 0, 0, ""));
                        inf = getLayoutInflater();
                        the_layout = inf.inflate(R.layout.input_edit_text_n_spinner, parent, false);
                        theTxt = the_layout.findViewById(R.id.txt);
                        theTxt.setTag(fields.get(i).getHash());
                        ((Spinner) theTxt).setAdapter(new ArrayAdapter<City>(ActivityRequestCard.this, R.layout.spinner_txt_n, citiesArray));
                        // The tag is set to the lower-case literal, which the save step matches
                        // case-insensitively when it reads the City name.
                        theTxt.setTag("localitate");
                    }
                    cTable.close();
                }
                if (sCursor != null) {
                    sCursor.close();
                }
                sTable.close();
            } else if (fields.get(i).getHash().equalsIgnoreCase("sex")) {
                inf = getLayoutInflater();
                final View sexLayout = inf.inflate(R.layout.input_sex_n_spinner, parent, false);
                the_layout = sexLayout;

                theTxt = the_layout.findViewById(R.id.txt);
                ArrayList<String> sex = new ArrayList<>();
                sex.add(getString(R.string.femeie));
                sex.add(getString(R.string.barbat));
                ((Spinner) theTxt).setAdapter(new ArrayAdapter<String>(ActivityRequestCard.this, R.layout.spinner_txt_n, sex));
                ((Spinner) theTxt).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Spinner calls onItemSelected once for its initial selection, and firstTime
                    // skips that call. The "ew" view inside this layout hides only after a later,
                    // user-made selection.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (!firstTime) {
                            sexLayout.findViewById(R.id.ew).setVisibility(View.GONE);
                        }
                        firstTime = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                theTxt.setTag("sex");

                //from local data:
                try {
                    // getString throws when "sex" was never saved; the exception is swallowed and
                    // the spinner keeps position 0.
                    if (userFormData.getString("sex").equalsIgnoreCase("f")) {
                        ((Spinner) theTxt).setSelection(0);
                    } else {
                        ((Spinner) theTxt).setSelection(1);
                    }
                } catch (Exception e) {
                }

            } else if (fields.get(i).getHash().equalsIgnoreCase("data_nasterii")) {
                inf = getLayoutInflater();
                the_layout = inf.inflate(R.layout.input_text_n, parent, false);
                theTxt = the_layout.findViewById(R.id.txt);
                ((TextView) theTxt).setHint(Utils.ucFirst(fields.get(i).getName()));
                theTxt.setTag(fields.get(i).getHash());
                ((TextView) theTxt).setSingleLine(true);

                ///from local data:
                try {
                    String val = userFormData.getString("data_nasterii");
                    ((TextView) theTxt).setText(val);
                } catch (Exception e) {
                }
            } else {
                inf = getLayoutInflater();
                the_layout = inf.inflate(R.layout.input_edit_text_n, parent, false);
                theTxt = the_layout.findViewById(R.id.txt);
                ((EditText) theTxt).setHint(Utils.ucFirst(fields.get(i).getName()));
                theTxt.setTag(fields.get(i).getHash());
                ((EditText) theTxt).setSingleLine(true);
            }
            // Second pass: sets the keyboard type from the hash or the FormField type. Type 3 is
            // treated as email, 4 as phone, 2 as a date and 5 as a number.
            if (fields.get(i).getHash().equalsIgnoreCase("nume")) {
                ((EditText) theTxt).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);

                //from local data:
                try {
                    String val = userFormData.getString("nume");
                    ((TextView) theTxt).setText(val);
                } catch (Exception e) {
                }
            } else if (fields.get(i).getHash().equalsIgnoreCase("prenume")) {
                ((EditText) theTxt).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);

                //from local data:
                try {
                    String val = userFormData.getString("prenume");
                    ((TextView) theTxt).setText(val);
                } catch (Exception e) {
                }
            } else if (fields.get(i).getHash().equalsIgnoreCase("email") || fields.get(i).getType() == 3) {
                ((EditText) theTxt).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

                //from local data:
                try {
                    String val = userFormData.getString("email");
                    ((TextView) theTxt).setText(val);
                } catch (Exception e) {
                }
            } else if (fields.get(i).getHash().equalsIgnoreCase("telefon") || fields.get(i).getType() == 4) {
                ((EditText) theTxt).setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (fields.get(i).getHash().equalsIgnoreCase("telefon_mobil") || fields.get(i).getType() == 4) {
                ///from local data:
                try {
                    String val = userFormData.getString("telefon_mobil");
                    ((TextView) theTxt).setText(val);
                } catch (Exception e) {
                }
                ((EditText) theTxt).setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (fields.get(i).getHash().equalsIgnoreCase("localitate") && theTxt instanceof EditText) {
                ((EditText) theTxt).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
            } else if (fields.get(i).getHash().equalsIgnoreCase("data_nasterii") || fields.get(i).getType() == 2) {
                // The date view needs a unique id because DatePickerFragment finds it again
                // through findViewById with the id passed in its "viewId" argument.
                theTxt.setId(SerifulStelar.generateViewId());
                theTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePickerDialog(v);
                    }
                });
            } else if (fields.get(i).getType() == 5) {
                ((EditText) theTxt).setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // Third pass: it runs last, so the text it sets is what the user finally sees.
            // optString yields "" for a missing key, which leaves unsaved fields empty.
            Log.d("convertDate", "field:" + theTxt.getTag());
            // Spinner is not a TextView, so spinners are skipped here and keep only the selection
            // set when they were built.
            if (theTxt instanceof EditText) {
                Log.d("convertDate", "fieldType:EditText");
                if (fields.get(i).getHash().equalsIgnoreCase("nume") || fields.get(i).getHash().equalsIgnoreCase("prenume")) {
                    ((EditText) theTxt).setText(Utils.ucFirst(userFormData.optString(fields.get(i).getHash())));
                } else {
                    ((EditText) theTxt).setText(userFormData.optString(fields.get(i).getHash()));
                }
            } else if (theTxt instanceof TextView) {
                Log.d("convertDate", "fieldType:TextView");
                // The stored birth date is normalised through convertDate to dd-mm-yyyy, the
                // format showDatePickerDialog parses; a value that doesn't match shows as empty.
                if (((String) theTxt.getTag()).equalsIgnoreCase("data_nasterii")) {
                    Log.d("convertDate", "convertDate:should start");

                    ((TextView) theTxt).setText(convertDate(userFormData.optString(fields.get(i).getHash())));
                } else {
                    ((TextView) theTxt).setText(userFormData.optString(fields.get(i).getHash()));
                }
            }


            // opt_mark is the required marker in the row layout. Any optional field switches
            // areJustMandatoryFields to false for the whole form.
            View opt = the_layout.findViewById(R.id.opt_mark);
            if (fields.get(i).isrequired()) {
                if (opt != null) {
                    opt.setVisibility(View.VISIBLE);
                }
            } else {
                areJustMandatoryFields = false;
                if (opt != null) {
                    opt.setVisibility(View.GONE);
                }
            }
            // Exactly one entry is added to formFields per field, which keeps formFields and
            // fields aligned by index for the save loop.
            if (the_layout != null) {
                fields.get(i).isrequired();
                formFields.add(theTxt);
                parent.addView(the_layout);
            } else {
                fields.get(i).isrequired();
                formFields.add(theTxt);
                parent.addView(theTxt);
            }

        }
    }

    /**
     * Builds the thumbnail URL from the icon id and IMAGE_W/IMAGE_H, and lets
     * SerifulStelar.getPictureBasedOnOldUrlOrName choose the final URL using the supplier name.
     * Max width and height 0 ask Volley not to scale the bitmap; on error the app logo is shown
     * instead.
     */
    private void initCardHeader(Card card) {
        String img = SerifulStelar.getPictureBasedOnOldUrlOrName("http://thumbs.example/" + card.getIconId() + "/" + IMAGE_W + "/" + IMAGE_H + "/1/80", card.getSupplierName());
        final ImageView poza = ((ImageView) findViewById(R.id.img));
        ImageRequest pictureRequest = new ImageRequest(
                img,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        poza.setImageBitmap(response);
                        // The background takes the colour of pixel (1,1), so the area around the
                        // picture matches its edge; this needs a bitmap of at least 2x2.
                        int aux = response.getPixel(1, 1);
                        poza.setBackgroundColor(aux);
                    }
                }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                poza.setImageResource(R.drawable.logo_home);
            }
        });
        requestQueue = Volley.newRequestQueue(ActivityRequestCard.this);
        requestQueue.add(pictureRequest);

        //initialize benefits layout
        final TextView benTitle = (TextView) findViewById(R.id.ben_title);
        final TextView shortTxt = (TextView) findViewById(R.id.ben_1);
        final TextView fullTxt = (TextView) findViewById(R.id.ben_2);
        final TextView benMore = (TextView) findViewById(R.id.ben_more);
        benTitle.setVisibility(View.GONE);
        shortTxt.setVisibility(View.GONE);
        fullTxt.setVisibility(View.GONE);
        benMore.setVisibility(View.GONE);
        benTitle.setText(getString(R.string.beneficiu_card).toUpperCase());
        benMore.setText(getString(R.string.h_more).toLowerCase() + "...");
        String description = card.getCardDescription();
        if (description != null && description.length() > 0) {
            benTitle.setVisibility(View.VISIBLE);
            shortTxt.setText(description);
            fullTxt.setText(description);
            // Example: a 150-character description shows shortTxt plus "more..."; tapping swaps in
            // fullTxt and hides the link. An 80-character description shows fullTxt directly.
            if (description.length() > MORE_LIMIT) {
                benMore.setVisibility(View.VISIBLE);
                fullTxt.setVisibility(View.GONE);
                shortTxt.setVisibility(View.VISIBLE);
                benMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        benMore.setVisibility(View.GONE);
                        shortTxt.setVisibility(View.GONE);
                        fullTxt.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                benMore.setVisibility(View.GONE);
                shortTxt.setVisibility(View.GONE);
                fullTxt.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.formContainer) {
            SerifulStelar.hideKeyboard(ActivityRequestCard.this);
            return;
        }
        if (v.getId() == R.id.checkTOS) {
            ((CheckBox) v).setChecked(!((CheckBox) v).isChecked());
            return;
        }
        if (v.getId() == R.id.advantages) {
            Intent i = new Intent(ActivityRequestCard.this, ActivityCardOffers.class);
            i.putExtra("cardId", card.getCardId());
            startActivity(i);
            return;
        }
        // Save flow. Validate every field in order, storing each value in userFormData; if any is
        // bad, focus the first bad one, show a message and stop. Otherwise persist the form data,
        // require the terms checkbox, insert the user card, mark shouldSync, persist again and
        // move on.
        if (v.getId() == R.id.saveButton || v.getId() == R.id.saveButton1) {

            try {
                // Integer.MAX_VALUE means no bad field yet; isErrSet records that at least one
                // error was an empty field rather than a badly formatted one.
                int firstBad = Integer.MAX_VALUE;
                String error = null;
                boolean isErrSet = false;

                for (int i = 0; i < formFields.size(); i++) {
                    boolean isBadElement = false;
                    // validation message of this element, shown only if it is the first bad one
                    String elementError = null;
                    View theElement = formFields.get(i);
                    Object tag = theElement.getTag();
                    // Views without a tag are skipped, so nothing is stored for them in
                    // userFormData.
                    if (tag == null) {
                        continue;
                    }
                    String field = tag.toString();
                    String value = "";
                    // This branch also covers EditText. Colours reset to black first so highlights
                    // from an earlier failed save are cleared.
                    if (theElement instanceof TextView) {
                        value = ((TextView) theElement).getText().toString();
                        ((TextView) theElement).setHintTextColor(getResources().getColor(android.R.color.black));
                        ((TextView) theElement).setTextColor(getResources().getColor(android.R.color.black));
                        // An empty required field is always bad. An empty optional field becomes
                        // bad when a ticked consent needs it: newsletter needs email,
                        // sms/phone/whatsapp need a phone, mail needs the address parts, and
                        // socialmedia needs names and email. Example: sms ticked (1) and an
                        // optional "telefon" left empty gives a bad field with isErrSet true.
                        if (value.length() < 1 && fields.get(i).isrequired()) {
                            isBadElement = true;
                            isErrSet = true;
                        } else if (value.length() < 1) {
                            if (
                                    card.requests_permissions_newsletter == 1 && field.equalsIgnoreCase("email") ||
                                            (card.requests_permissions_sms == 1 || card.requests_permissions_phone == 1 || card.requests_permissions_whatsapp == 1) && (field.equalsIgnoreCase("telefon_mobil") || field.equalsIgnoreCase("telefon")) ||
                                            card.requests_permissions_mail == 1 && (field.equalsIgnoreCase("localitate") || field.equalsIgnoreCase("strada") || field.equalsIgnoreCase("numar") || field.equalsIgnoreCase("bloc") || field.equalsIgnoreCase("scara")
                                                    || field.equalsIgnoreCase("apartament") || field.equalsIgnoreCase("judet_sector") || field.equalsIgnoreCase("cod_postal") || field.equalsIgnoreCase("adresa")
                                            ) ||
                                            card.requests_permissions_socialmedia == 1 && (field.equalsIgnoreCase("nume") || field.equalsIgnoreCase("prenume") || field.equalsIgnoreCase("email"))
                            ) {
                                isBadElement = true;
                                isErrSet = true;
                            } else {

                            }
                        } else if (value.length() > 0) {
                            // Format checks on non-empty values set only elementError, not
                            // isErrSet, so their message shows only when no empty-field error was
                            // found.
                            if (field.equalsIgnoreCase("email")) {
                                if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                                    isBadElement = true;
                                    elementError = getString(R.string.adresa_de_mail_introdusa_este_invalida);
                                }
                            } else if (field.equalsIgnoreCase("telefon_fix") || field.equalsIgnoreCase("telefon_mobil") || field.equalsIgnoreCase("telefon")) {
                                if (!SerifulStelar.isPhoneNumber(value)) {
                                    isBadElement = true;
                                    elementError = getString(R.string.numarul_de_telefon_este_invalid);
                                }
                            } else if (field.equalsIgnoreCase("cnp")) {
                                if (!Utils.isValidCNP(value)) {
                                    isBadElement = true;
                                    elementError = getString(R.string.cnp_ul_introdus_este_invalid_);
                                }
                            }

                        }
                        // The hint always turns orange; the text turns orange only when there is
                        // text to colour or the field is optional.
                        if (isBadElement) {
                            ((TextView) theElement).setHintTextColor(getResources().getColor(R.color.orange_request_text_color));
                            if (value.length() >= 1 || !fields.get(i).isrequired()){
                                ((TextView) theElement).setTextColor(getResources().getColor(R.color.orange_request_text_color));
                            }
                        }
                    } else if (theElement instanceof Spinner) {
                        // A required spinner left on the placeholder at position 0 is bad, unless
                        // its items are Strings, as in the sex spinner, which therefore never
                        // fails here.
                        Object obj = ((Spinner) theElement).getSelectedItem();
                        if (fields.get(i).isrequired() && !(obj instanceof String) && ((Spinner) theElement).getSelectedItemPosition() == 0) {
                            isErrSet = true;
                            isBadElement = true;
                            value = "";
                        } else {
                            // Stored values: "magazin" saves the Location id, "localitate" the
                            // City name, and "sex" 'f' when the selected text equals "femeie",
                            // else 'm'. Any other spinner stores "".
                            if (field.equalsIgnoreCase("magazin")) {
                                if (((Spinner) theElement).getSelectedItemPosition() <= 0 || !(obj instanceof Location)) {
                                    value = "";
                                } else {
                                    value = "" + ((Location) obj).getId();
                                }
                            } else if (field.equalsIgnoreCase("localitate")) {
                                if (((Spinner) theElement).getSelectedItemPosition() <= 0 || !(obj instanceof City)) {
                                    value = "";
                                } else {
                                    value = "" + ((City) obj).getName();
                                }
                            } else if (field.equalsIgnoreCase("sex")) {
                                value = "" + ((obj.toString().equalsIgnoreCase(getString(R.string.femeie)) ? 'f' : 'm'));
                            } else value = "";
                        }
                        if (isBadElement) {
                            ((TextView) ((Spinner) theElement).getSelectedView()).setTextColor(getResources().getColor(R.color.orange_request_text_color));
                        }
                    }
                    // i only grows, so the first bad index is kept; its message may be null when
                    // the problem was an empty field.
                    if (isBadElement && firstBad > i) {
                        firstBad = i;
                        error = elementError;
                    }
                    //add field to group data:
                    userFormData.put(field, value);


                }
                if (Integer.MAX_VALUE != firstBad) {
                    View toScroll = formFields.get(firstBad);
                    // If the first bad view already has focus, focus moves to a neighbour first so
                    // the requestFocus below is a real focus change that brings it into view.
                    if (toScroll.hasFocus() && formFields.size() > 1) {
                        View nextToFocus = formFields.get(firstBad > 0 ? firstBad - 1 : firstBad + 1);
                        nextToFocus.requestFocus();
                    }

                    toScroll.requestFocus();
                    // Empty-field errors take priority over format errors when choosing the single
                    // message shown.
                    if (isErrSet) {
                        if (areJustMandatoryFields) {
                            SerifulStelar.showError(ActivityRequestCard.this, getString(R.string.toate_campurile_sunt_obligatorii));
                        } else {
                            SerifulStelar.showError(ActivityRequestCard.this, getString(R.string.toate_campurile_marcate_sunt_obligatorii));
                        }
                    } else if (error != null) {
                        SerifulStelar.showError(ActivityRequestCard.this, error);
                    }
                    return;
                }
                ///all is ok. Note the data
                UserTable userTable = new UserTable(ActivityRequestCard.this);
                userTable.open();
                userTable.updateFormData(SerifulStelar.userId, userFormData.toString());
                userTable.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The terms checkbox is checked only after the fields pass validation.
            if (!((CheckBox) findViewById(R.id.checkTOS)).isChecked()) {
                SerifulStelar.showError(ActivityRequestCard.this, getString(R.string.agree_terms_msg));
                return;
            }

            UserCardsTable userCardsTable = new UserCardsTable(ActivityRequestCard.this);
            userCardsTable.open();
            JSONObject userData = new JSONObject();
            // userData keeps only this card's field hashes; a hash that was never stored makes
            // getString throw, and that field is left out.
            for (FormField field : fields) {
                try {
                    userData.put(field.getHash(), userFormData.getString(field.getHash()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Turns the card's server barcode type and encoding into the local barcode format
            // stored with the new row.
            final String localBarcodeFormat = ActivityChooseBarcode.server2localBarcodeFormat(card.getInstantBarcode(), card.getEncoding());
            // The action is INSTANT_NEW or NEW depending on the card. The six consent flags go in
            // as initCardFooter and the checkboxes left them: 1 ticked, -1 unticked, 2 not
            // offered.
            newCardId = (int) userCardsTable.insert(card.getCardId(), 0, SerifulStelar.userId, card.getCardName(), "" + card.getSupplierId(),
                    card.getInstantBarcode(),
                    localBarcodeFormat, -1, card.isCardInstant() ? UserCardsTable.CARD_ACTION_INSTANT_NEW : UserCardsTable.CARD_ACTION_NEW, "",
                    card.hasBarcode(), 0, 0, 0, card.isCardInstant() ? 1 : -1, 1, card.requests_permissions_newsletter, card.requests_permissions_sms, card.requests_permissions_mail, card.requests_permissions_phone, card.requests_permissions_whatsapp, card.requests_permissions_socialmedia, userData.toString());
            // The new row also gets the full userFormData, which includes keys from other cards'
            // forms, while insert received only this card's fields.
            userCardsTable.setUserData(newCardId, userFormData.toString());
            SharedPreferences sharedPref = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Sets the boolean shouldSync in the private "prefsFile" preferences; apply() writes
            // it in the background.
            editor.putBoolean("shouldSync", true);
            editor.apply();
            userCardsTable.close();

            UserTable userTable = new UserTable(ActivityRequestCard.this);
            userTable.open();
            userTable.updateFormData(SerifulStelar.userId, userFormData.toString());
            userTable.close();


            // Instant cards continue at once; requests first show a confirmation dialog whose OK
            // button continues, and the dialog is not shown if the activity is already finishing.
            if (card.isCardInstant()) {
                cardAdded();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRequestCard.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.atentie)
                        .setMessage(R.string.solicitarea_a_fost_adaugata)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cardAdded();
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }

        }
    }

    /**
     * Reloads the new row and caches it in SerifulStelar.userCards when the row comes back as a
     * card. Instant cards then raise the list-refresh flags, trigger Sync.TriggerRefreshCards and
     * open the card's details. Requests return to LoginActivity. Both paths close this activity.
     */
    private void cardAdded() {
        UserCardsTable userCardsTable = new UserCardsTable(ActivityRequestCard.this);
        userCardsTable.open();
        Card card = userCardsTable.fetchCardObj(newCardId);
        // A card without a code yet (a request) is not listed, so it is not cached either.
        if (card != null)
            SerifulStelar.userCards.put(newCardId, card);
        userCardsTable.close();
        // The local variable card shadows the field, so the catalogue card is reached through
        // ActivityRequestCard.this.
        if (ActivityRequestCard.this.card.isCardInstant()) {
            SerifulStelar.updateMyCardsList = true;
            SerifulStelar.updateHomeCardsList = true;
            SerifulStelar.inviteToRegister = true;
            SerifulStelar.updateAfterLogin = false;
            Sync.TriggerRefreshCards(true);
            Intent intent = new Intent(ActivityRequestCard.this, ActivityCardDetailsContainer.class);
            intent.putExtra("card_id", newCardId);
            intent.putExtra("supplier_id", ActivityRequestCard.this.card.getSupplierId());
            startActivity(intent);
            finish();
        } else {
            Intent i = new Intent(ActivityRequestCard.this, LoginActivity.class);
            // CLEAR_TOP removes the activities above an existing LoginActivity in the task, so the
            // user lands back on it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
        SerifulStelar.inviteToRegister = true;

    }

    //convert dateText to dd-mm-yyyy
    private String convertDate(String dateText) {
        // Accepts day-month-year or year-month-day with the first separator found among "-", ".",
        // "/" and space. Example: "1990-05-07" parses as day 1990 and year 7, gets swapped, and
        // gives "07-05-1990"; "7.5.1990" also gives "07-05-1990". Anything else returns "".
        Log.d("convertDate", "convertDate:start");
        if (dateText.length() > 0) {
            String splitChar = null;
            dateText = dateText.trim();
            Log.d("convertDate", "dateText.length:" + dateText.length());
            if (dateText.contains("-")) {
                splitChar = "-";
            } else if (dateText.contains(".")) {
                splitChar = ".";
            } else if (dateText.contains("/")) {
                splitChar = "/";
            } else if (dateText.contains(" ")) {
                splitChar = " ";
            }
            if (splitChar != null) {
                Log.d("convertDate", "splitChar:" + splitChar);
                // split takes a regex, so the separator is quoted; an unquoted "." would match
                // every character.
                String[] dateParts = dateText.split(Pattern.quote(splitChar));
                Log.d("convertDate", "dateParts.length:" + dateParts.length);

                if (dateParts.length == 3) {
                    // A part that isn't an integer makes parseInt throw NumberFormatException,
                    // which this method does not catch.
                    int year = Integer.parseInt(dateParts[2]);
                    int month = Integer.parseInt(dateParts[1]);// No need to subtract before...it is correct
                    int day = Integer.parseInt(dateParts[0]);

                    // When the first part holds the larger number it is taken as the year, which
                    // handles the year-first order.
                    if (year < day) {
                        Log.d("convertDate", "switch year day:");
                        int aux = year;
                        year = day;
                        day = aux;
                    }
                    // Out-of-range values (year outside 1900..2100, day outside 1..31, month
                    // outside 1..12) fall through to the "no match" result.
                    if (year < 1900 || year > 2100 || day > 31 || day <= 0 || month <= 0 || month > 12) {

                    } else {
                        Log.d("convertDate", ":");
                        return String.format("%02d", day) + "-" + String.format("%02d", month) + "-" + year;
                    }

                }
            }

        }
        Log.d("convertDate", "no match");
        return "";
    }

    /**
     * Opens the picker on the date already shown when it parses as dd-mm-yyyy; otherwise it opens
     * on today's date. Example: "07-05-1990" gives year 1990, month 4 and day 7, so the dialog
     * opens on 7 May 1990.
     */
    public void showDatePickerDialog(View v) {
        String dateText = ((TextView) v).getText().toString();
        if (dateText.length() > 0) {
            String splitChar = null;
            if (dateText.contains("-")) {
                splitChar = "-";
            }
            if (splitChar != null) {
                String[] dateParts = dateText.split(splitChar);
                if (dateParts.length == 3) {
                    int year, month, day;
                    try {
                        year = Integer.parseInt(dateParts[2]);
                        // Calendar months are 0-based, so the shown month is reduced by one here,
                        // and onDateSet adds it back.
                        month = Integer.parseInt(dateParts[1]) - 1;
                        day = Integer.parseInt(dateParts[0]);
                    } catch (NumberFormatException e) {
                        year = 0;
                        month = -1;
                        day = 0;
                    }

                    if (year < day) {
                        int aux = year;
                        year = day;
                        day = aux;
                    }
                    if (year < 1900 || year > 2014 || day > 31 || day <= 0 || month < 0 || month >= 12) {

                    } else {
                        // DialogFragment will show date picker dialog
                        DialogFragment dialogFragment = DatePickerFragment.getInstance(year, month, day, v.getId());
                        dialogFragment.show(getSupportFragmentManager(),
                                "datePicker");
                        return;
                    }
                }
            }
        }
        // Passing zeros makes getInstance store no date, so onCreateDialog uses today's date.
        DialogFragment dialogFragment = ActivityRequestCard.DatePickerFragment.getInstance(0, 0, 0, v.getId());
        dialogFragment.show(getSupportFragmentManager(),
                "datePicker");
    }

    // DialogFragment used to pick a date
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * The dialog created in onCreateDialog, returned by getDialogP.
         */
        DatePickerDialog dialog;

        public DatePickerDialog getDialogP(){
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

            // Use the current date as the default date in the date picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);
            // Stored arguments replace today's date only when getInstance put them there;
            // otherwise the Calendar values are kept.
            year = getArguments().getInt("year", year);
            month = getArguments().getInt("month", month);
            day = getArguments().getInt("day", day);

            // Create a new instance of DatePickerDialog and return it
            dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // The latest pickable date is today minus 16 years.
            Calendar cMax = Calendar.getInstance();
            cMax.add(Calendar.YEAR, -16);
            dialog.getDatePicker().setMaxDate(cMax.getTimeInMillis());
            return dialog;
        }

        /**
         * Checks the chosen date again against today minus 16 years: a date not before that limit
         * gives an "Invalid Date" toast and leaves the view unchanged. Otherwise the view gets
         * dd-mm-yyyy; for example day 3, month 0 and year 1995 give "03-01-1995".
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {

            Calendar userAge = Calendar.getInstance();
            userAge.set(Calendar.YEAR, year);
            userAge.set(Calendar.MONTH, month);
            userAge.set(Calendar.DAY_OF_MONTH, day);

            long milliSeconds= userAge.getTimeInMillis();
            Calendar today18 = Calendar.getInstance();
            today18.add(Calendar.YEAR, -16);
            long todayMilliSeconds = today18.getTimeInMillis();

            long diff = todayMilliSeconds - milliSeconds;
            if (diff <= 0)
            {
                Toast.makeText(getActivity(), "Invalid Date", Toast.LENGTH_SHORT).show();
            }
            else{
                ////// format  dd-mm-yyyy
                ((TextView) getActivity().findViewById(getArguments().getInt("viewId"))).setText(String.format("%02d", day) + "-" + String.format("%02d", (month + 1)) + "-" + year);
            }

        }


        /**
         * The date is stored only when year > 0, month >= 0 and day > 0 all hold, so (0, 0, 0)
         * opens on today. viewId is always stored.
         */
        public static DatePickerFragment getInstance(int year, int month, int dayOfMonth, int viewId) {
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle args = new Bundle();
            if (year > 0 && month >= 0 && dayOfMonth > 0) {
                args.putInt("year", year);
                args.putInt("month", month);
                args.putInt("day", dayOfMonth);
            }
            args.putInt("viewId", viewId);
            fragment.setArguments(args);
            return fragment;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops the dispatcher threads of the queue created in initCardHeader.
     */
    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Read and cleared by the sex spinner's listener to ignore the spinner's first, automatic
     * selection callback.
     */
    boolean firstTime = true;

    /**
     * Returns requested parameter value based on check value.
     *
     * @param isChecked Checked bool value
     * @return 1 if true or -1 otherwise
     */
    public int getIdxOnChecked(boolean isChecked) {
        // Same 1/-1 encoding that initCardFooter starts from and that the save step tests with "==
        // 1".
        return isChecked ? 1 : -1;
    }
}
