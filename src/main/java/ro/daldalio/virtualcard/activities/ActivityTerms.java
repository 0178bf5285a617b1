/*
 * Shows terms text under a toolbar, taking the text and an optional title from the "terms" and
 * "title" extras, and falling back to the app's own terms and title when no text is given.
 */
package ro.daldalio.virtualcard.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.LocaleManager;

public class ActivityTerms extends GeneralActionBarActivity {

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the locale from LocaleManager, so resources such as the
		// default terms load in that language.
		super.attachBaseContext(LocaleManager.setLocale(base));
	}
    
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		TextView txTerms = (TextView) findViewById(R.id.terms);

		String termsStr = null;
		Bundle b = this.getIntent().getExtras();

		if (b != null) {
			termsStr = b.getString("terms");
			if (b.getString("title") != null)
				getSupportActionBar().setTitle(b.getString("title"));
		}
		// Missing or empty text uses the bundled terms and replaces any passed title. Given text
		// is parsed as HTML only if it contains "<br" or "<p>", so "a<br>b" renders on two lines
		// while text without those tags shows exactly as written.
		if (termsStr == null || termsStr.isEmpty()) {
			getSupportActionBar().setTitle(R.string.termeni_si_conditii);
			termsStr = getString(R.string.terms);
			txTerms.setText(Html.fromHtml(termsStr));
		} else if (termsStr.contains("<br") || termsStr.contains("<p>")) {
			txTerms.setText(Html.fromHtml(termsStr));
		} else {
			txTerms.setText(termsStr);
		}

	}

}
