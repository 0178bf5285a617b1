/*
 * Shows the privacy policy and the terms as two tabs and collects acceptance of whichever one is
 * out of date for the current language. select fills a new FragmentWebP with a locally loaded text
 * file and a web address for the chosen tab, colours the tab headers, and shows the accept button
 * only when the version saved in "prefsFile" differs from the one held in SerifulStelar. The
 * button's tag records which document it accepts. onClick records and sends that acceptance, then
 * either finishes or switches to the other tab if that document still needs accepting.
 */
package ro.daldalio.virtualcard.activities;

import android.content.Context;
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

public class ActivityPPandTC extends AppCompatActivity implements View.OnClickListener {
   /**
    * Tab indices, also used as the "tab" extra and as the accept button's tag.
    */
   public static final int TAB_PRIVACY = 0;
    public static final int TAB_TERMS = 1;
    TextView privacyText;
    TextView termsText;
    View privacyIndicator;
    View termsIndicator;
    AppCompatButton button;
    LinearLayout buttonRow;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the saved locale before super is called, so resources
        // for this activity resolve in that language.
        Context context = LocaleManager.setLocale(newBase);
        super.attachBaseContext(context);
    }


    @Override
    public void onCreate(Bundle saveInstanceState, PersistableBundle persistentState) {
        super.onCreate(saveInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_gdpr_both);
        // The same SerifulStelar.lang also picks the files, addresses and saved-version keys in
        // select.
        LocaleManager.setNewLocale(this, SerifulStelar.lang);

        privacyText = (TextView) findViewById(R.id.tx1);
        termsText = (TextView) findViewById(R.id.tx2);
        privacyIndicator = findViewById(R.id.v1);
        termsIndicator = findViewById(R.id.v2);
        button = (AppCompatButton) findViewById(R.id.acceptButton);
        button.setOnClickListener(this);

        buttonRow = (LinearLayout) findViewById(R.id.buttonRow);

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(TAB_PRIVACY);
            }
        });


        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(TAB_TERMS);
            }
        });

        // select tests only for TAB_PRIVACY, so a missing extra or any value other than 0 opens
        // the terms tab.
        int tabIdx=getIntent().getIntExtra("tab",TAB_TERMS);
        select(tabIdx);

    }

    /**
     * Each call builds a new fragment and replaces the container's content, so switching tabs
     * reloads the text.
     */
    public void select(int index) {


        // Saved versions are keyed by document and language; for example, language "ro" reads
        // "privacypolicyro" and "termsandcondsro".
        SharedPreferences settings = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
         BaseGDPRFragment frag = new FragmentWebP();


        if (index == TAB_PRIVACY) {

            String acceptedVersion = null;
            // A non-string value under the key throws ClassCastException and leaves
            // acceptedVersion null, which hides the button as if the document were accepted.
            try {
                acceptedVersion = settings.getString("privacypolicy" + SerifulStelar.lang, "");
            } catch (ClassCastException e) {
            }

            // The button appears only when the saved version differs from the current one for this
            // language; tag 0 tells onClick that it accepts the privacy policy.
            if (acceptedVersion == null || acceptedVersion.equals(SerifulStelar.userPrivacyVersion.optString(SerifulStelar.lang))) {
                button.setVisibility(View.GONE);
                buttonRow.setVisibility(View.GONE);
             } else {
                button.setTag(0);
                button.setVisibility(View.VISIBLE);
                buttonRow.setVisibility(View.VISIBLE);

                 }


            ((FragmentWebP) frag).htmlContent = Utils.loadFile(getApplicationContext(), "privacypolicy" + SerifulStelar.lang.toLowerCase() + ".txt");
            ((FragmentWebP) frag).url = SerifulStelar.lang.equals("ro") ? "https://www.company.example/ro/privacy/" : "https://www.company.example/en/privacy/";

            // The selected tab gets orange text and an orange indicator; the other tab gets grey
            // text and a white indicator.
            privacyText.setTextColor(getResources().getColor(R.color.orange_text_color));
            privacyIndicator.setBackgroundColor(getResources().getColor(R.color.orange_text_color));
            termsText.setTextColor(getResources().getColor(R.color.grey_text_color));
            termsIndicator.setBackgroundColor(getResources().getColor(android.R.color.white));

        } else {

            String acceptedVersion = null;
            try {
                acceptedVersion = settings.getString("termsandconds" + SerifulStelar.lang, "");
            } catch (ClassCastException e) {
            }

            // The same test is run for the terms, against SerifulStelar.userTermsVersion; tag 1
            // marks the terms.
            if (acceptedVersion == null || acceptedVersion.equals(SerifulStelar.userTermsVersion.optString(SerifulStelar.lang))) {
                button.setVisibility(View.GONE);
                buttonRow.setVisibility(View.GONE);

            } else {

                button.setTag(1);
                button.setVisibility(View.VISIBLE);
                buttonRow.setVisibility(View.VISIBLE);
            }

            ((FragmentWebP) frag).htmlContent = Utils.loadFile(getApplicationContext(), "terms" + SerifulStelar.lang.toLowerCase() + ".txt");
            ((FragmentWebP) frag).url = SerifulStelar.lang.equals("ro") ? "https://www.company.example/ro/terms/" : "https://www.company.example/en/terms/";

            termsText.setTextColor(getResources().getColor(R.color.orange_text_color));
            termsIndicator.setBackgroundColor(getResources().getColor(R.color.orange_text_color));
            privacyText.setTextColor(getResources().getColor(R.color.grey_text_color));
            privacyIndicator.setBackgroundColor(getResources().getColor(android.R.color.white));
        }


        addFragment(frag);
    }


    public void addFragment(BaseGDPRFragment frag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace swaps out whichever fragment is in R.id.container. commitAllowingStateLoss
            // lets this run even after state is saved, and any IllegalStateException is swallowed,
            // so the old content stays.
            transaction.replace(R.id.container, frag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onClick(View v) {

        SharedPreferences settings = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);

        Object tag = v.getTag();
        // Only the accept button with an Integer tag acts, and select sets that tag each time it
        // shows the button.
        if (v.getId() == R.id.acceptButton && tag instanceof Integer) {

            if ((int) tag == ActivityPPandTC.TAB_PRIVACY) {
                // After the privacy acceptance is recorded and sent, the terms are checked the
                // same way select checks them: current terms close the screen, otherwise the terms
                // tab opens for acceptance.
                Utils.setUserAcceptedPrivacy(getApplicationContext());
                Utils.sendUserAcceptedPrivacy(getApplicationContext());
                String acceptedVersion = null;
                try {
                    acceptedVersion = settings.getString("termsandconds" + SerifulStelar.lang, "");
                } catch (ClassCastException e) {
                }
                if (acceptedVersion == null || acceptedVersion.equals(SerifulStelar.userTermsVersion.optString(SerifulStelar.lang))) {
                    finish();
                } else {
                    select(ActivityPPandTC.TAB_TERMS);
                }
            }

            // tag is the object read at the start of the click. So after the privacy branch retags
            // the button to 1, this block still sees 0 and does not run in the same click.
            if ((int) tag == ActivityPPandTC.TAB_TERMS) {
                Utils.setUserAcceptedTerms(getApplicationContext());
                Utils.sendUserAcceptedTerms(getApplicationContext());
                String acceptedVersion = null;
                try {
                    acceptedVersion = settings.getString("privacypolicy" + SerifulStelar.lang, "");
                } catch (ClassCastException e) {
                }
                if (acceptedVersion == null || acceptedVersion.equals(SerifulStelar.userPrivacyVersion.optString(SerifulStelar.lang))) {
                    finish();
                } else {
                    select(ActivityPPandTC.TAB_PRIVACY);
                }

            }


        }
    }
}
