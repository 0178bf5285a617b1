/*
 * Shows either the privacy policy or the terms in one activity with two tabs, each rendered by a
 * new FragmentWebP placed in the container. select loads that document's text file for
 * SerifulStelar.lang and compares the version stored in the "prefsFile" preferences with the
 * current version in SerifulStelar. It shows the accept button only when they differ and tags the
 * button 0 or 1. onClick uses that tag to record acceptance through Utils, then opens the other
 * tab if it is still unaccepted, or finishes.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.offline.gdpr.BaseGDPRFragment;
import ro.daldalio.virtualcard.offline.gdpr.FragmentWebP;
import ro.daldalio.virtualcard.utils.LocaleManager;
import ro.daldalio.virtualcard.utils.Utils;

public class ActivityPPandTC extends AppCompatActivity implements View.OnClickListener
{
    /**
     * These values double as the "tab" intent extra and as the tag select puts on the accept
     * button, which onClick switches on.
     */
    public static final int TAB_PRIVACY = 0;
    public static final int TAB_TERMS = 1;

	TextView termsTab, privacyTab;
	View termsIndicator, privacyIndicator;
	AppCompatButton button;
	LinearLayout buttonRow;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// important to apply language code to the base context and not the activity
		Context ctx = LocaleManager.setLocale(newBase);
		super.attachBaseContext(ctx);
	}

	/**
	 * This overload only forwards to super; all layout and tab setup happens in the
	 * single-argument onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
	{
		super.onCreate(savedInstanceState, persistentState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gdpr_both);

		// aplicam a doua oara limba
		LocaleManager.setNewLocale(this, SerifulStelar.lang);
	 
		privacyTab = findViewById(R.id.tx1);
		termsTab = findViewById(R.id.tx2);
		privacyIndicator = findViewById(R.id.v1);
		termsIndicator = findViewById(R.id.v2);
		button = findViewById(R.id.acceptButton);
		button.setOnClickListener(this);
		buttonRow = findViewById(R.id.buttonRow);
		
		// The literal 0 and 1 passed here equal TAB_PRIVACY and TAB_TERMS.
		privacyTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select(0);
			}
		});
		
		termsTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select(1);
			}
		});

		Intent i = getIntent();
		// Without the extra the terms tab opens. Any value other than 0 also reaches the terms
		// branch of select, e.g. 5.
		int tab = i.getIntExtra("tab", TAB_TERMS);
		select(tab);
	}
	
	/**
	 * Sets the page and displays the contents
	 *
	 * @param page 0 for privacy or 1 for terms
	 */
	public void select(int page)
	{
		// Acceptance is read per language. With lang "ro" the key is "privacypolicyro", compared
		// to userPrivacyVersion.optString("ro"). org.json gives "" for a missing entry, so an
		// absent version and nothing stored compare equal and the button stays hidden.
		SharedPreferences settings = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
		FragmentWebP fragment = new FragmentWebP();
		// Is this privacy?
		if (page == TAB_PRIVACY)
		{	
			// Is it accepted?
			if (!settings.getString("privacypolicy"+SerifulStelar.lang, "").equals(SerifulStelar.userPrivacyVersion.optString(SerifulStelar.lang)))
			{
				// If not, then show the accept button
				button.setVisibility(View.VISIBLE);
				// The tag tells onClick which document the press accepts.
				button.setTag(0);
				buttonRow.setVisibility(View.VISIBLE);
			}
			else
			{
				button.setVisibility(View.GONE);
				buttonRow.setVisibility(View.GONE);
			}

			// Load the content
			fragment.htmlContent = Utils.loadFile(getApplicationContext(), "privacypolicy"+SerifulStelar.lang.toLowerCase()+".txt");
			// Only "ro" selects the Romanian page; every other language gets the English one.
			fragment.url = SerifulStelar.lang.equals("ro") ? "https://www.cards-app.example/ro/privacy/" : "https://www.cards-app.example/en/privacy/";
			// And update the tabs
			privacyTab.setTextColor(getResources().getColor(R.color.orange_text_color));
			privacyIndicator.setBackgroundColor(getResources().getColor(R.color.orange_text_color));
			termsTab.setTextColor(getResources().getColor(R.color.grey_text_color));
			termsIndicator.setBackgroundColor(getResources().getColor(android.R.color.white));
		}
		else
		{
			if (!settings.getString("termsandconds"+SerifulStelar.lang, "").equals(SerifulStelar.userTermsVersion.optString(SerifulStelar.lang)))
			{
				button.setVisibility(View.VISIBLE);
				button.setTag(1);
				buttonRow.setVisibility(View.VISIBLE);
			}
			else
			{
				button.setVisibility(View.GONE);
				buttonRow.setVisibility(View.GONE);
			}
			
			// Same as for privacy: load the content and update the tabs
			fragment.htmlContent = Utils.loadFile(getApplicationContext(), "terms"+SerifulStelar.lang.toLowerCase()+".txt");
			fragment.url = SerifulStelar.lang.equals("ro") ? "https://www.cards-app.example/ro/terms/" : "https://www.cards-app.example/en/terms/";
			termsTab.setTextColor(getResources().getColor(R.color.orange_text_color));
			termsIndicator.setBackgroundColor(getResources().getColor(R.color.orange_text_color));
			privacyTab.setTextColor(getResources().getColor(R.color.grey_text_color));
			privacyIndicator.setBackgroundColor(getResources().getColor(android.R.color.white));
		}
		
		// Each call builds a new fragment that replaces the one in the container.
		addFragment(fragment);
	}
   
    /**
	 * Shows the given fragment in the container
	 * 
	 */
    public void addFragment(BaseGDPRFragment mContent)
	{  
		try
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); 	
			transaction.replace(R.id.container, mContent);  
			// Committing with allowed state loss lets a tab switch go through even after state was
			// saved; any IllegalStateException is dropped and the container keeps its previous
			// content.
			transaction.commitAllowingStateLoss();
		}
		catch (IllegalStateException e)
		{

		}
	}

	@Override
	public void onClick(View v)
	{
		SharedPreferences settings = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);

		Object o = v.getTag();
		// Only the accept button with an Integer tag is handled, and the tag is always set by
		// select just before the button is shown.
		if (v.getId() == R.id.acceptButton && o instanceof Integer)
		{
			switch ((Integer) o)
			{
				case 0:
					// We accepted the privacy so store it and proceed
					Utils.setUserAcceptedPrivacy(getApplicationContext());
					Utils.sendUserAcceptedPrivacy(getApplicationContext());

					// After privacy is accepted, terms still unaccepted in this language opens the
					// terms tab. Example: opened on privacy with neither accepted, one press leads
					// to terms, and a second press finishes once privacy matches.
					if (!settings.getString("termsandconds"+SerifulStelar.lang, "").equals(SerifulStelar.userTermsVersion.optString(SerifulStelar.lang)))
						select(1);
					else
						finish();
					break;
				case 1:
					// We accepted the terms so store it and proceed
					Utils.setUserAcceptedTerms(getApplicationContext());
					Utils.sendUserAcceptedTerms(getApplicationContext());
					// Mirror of the privacy case: after terms, the activity returns to privacy
					// only if that key still differs from the current version, and otherwise
					// closes.
					if (!settings.getString("privacypolicy"+SerifulStelar.lang, "").equals(SerifulStelar.userPrivacyVersion.optString(SerifulStelar.lang)))
						select(0);
					else
						finish();
					break;
			}

		}
	}

 }
