/*
 * Shows two checkboxes, a continue button and a text whose terms and privacy labels are tappable
 * links. The checked-change listener turns the button orange only while both boxes are checked,
 * and the click handler acts only in that same state. It then clears "f_time_2", records terms and
 * privacy acceptance through Utils, opens LoginActivity and finishes the activity. Each link
 * builds a FragmentWebP with a locally loaded document and a fallback web address, and shows it
 * through addFragment.
 */
package ro.daldalio.virtualcard.offline.gdpr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.utils.Utils;

public class FragmentTCNEW extends BaseGDPRFragment {

    CheckBox ch1,ch2;
    TextView next;

    /**
     * Shared by both checkboxes. It only recolors the button and does not disable it, so the click
     * handler has to repeat the same check.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {


            if(ch1.isChecked()&&ch2.isChecked())
            {
                next.setBackgroundColor(Color.parseColor("#F4792E"));
            }
            else
            {
                next.setBackgroundColor(Color.parseColor("#a6a6a6"));
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tcn, container, false);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Making the root clickable consumes taps, so they don't pass through to views under this
        // fragment.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dummy
            }
        });

        ch1 = rootView.findViewById(R.id.check1);
        ch2 = rootView.findViewById(R.id.check2);

        ch1.setOnCheckedChangeListener(checkedChangeListener);
        ch2.setOnCheckedChangeListener(checkedChangeListener);

        next = rootView.findViewById(R.id.next);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps while either box is unchecked do nothing.
                if(ch1.isChecked()&&ch2.isChecked())
                {
                    if(getActivity()!=null) {
                        SharedPreferences sp = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("f_time_2",false);
                        editor.apply();
                        Utils.setUserAcceptedTerms(getActivity().getApplicationContext());
                        Utils.setUserAcceptedPrivacy(getActivity().getApplicationContext());

                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }




            }
        });

        // Any exception in this block is swallowed, so a failure leaves tx showing its layout text
        // with no links.
        try {


            TextView tx = rootView.findViewById(R.id.tx1);

            String tx1 = getString(R.string.terms_l_7);
            String tx2 = getString(R.string.terms_l_8);

            String l1 = getString(R.string.terms_l_1);
            String l2 = getString(R.string.terms_l_2);

            // Both labels are searched for in the joined text, so each one may sit in either
            // string. If a label is absent, indexOf gives -1 and setSpan throws into the catch.
            // For example, a label found at index 10 with length 5 gets the span 10 to 15.
            String txToSpan = tx1+tx2;


            int i1 = txToSpan.indexOf(l1);
            int l1s = l1.length();

            int i2 = txToSpan.indexOf(l2);
            int l2s = l2.length();

            SpannableString ss = new SpannableString(txToSpan);
            // The first label gets the span that opens the terms document, and the second gets the
            // one that opens the privacy document.
            ss.setSpan(linkSpan2, i1, i1+l1s, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ss.setSpan(linkSpan, i2, i2+l2s, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


            tx.setText(ss);
            // Without LinkMovementMethod the TextView doesn't pass taps to its ClickableSpans.
            tx.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception e)
        {}



    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; for example, 10 dp at 480 dpi gives 10 × 3 =
     * 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Field initializers run when the fragment is constructed, so both spans exist before
     * onActivityCreated attaches them.
     */
    ClickableSpan linkSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {

            // The code is the first two characters of the language string; substring throws if
            // that string is shorter. The local file name uses the lowercased code, but the web
            // address uses it as is. When the fragment is detached, htmlContent stays empty and
            // FragmentWebP loads the address instead.
            String lang = getString(R.string.language).substring(0,2);

            FragmentWebP fp = new FragmentWebP();

            if(getActivity()!=null)
            fp.htmlContent = Utils.loadFile(getActivity().getApplicationContext(),"privacypolicy"+lang.toLowerCase()+".txt");


            fp.url = "https://www.vendor-site.example/"+lang+"/privacy/";

            addFragment(fp);

        }


        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.rgb(244,121,40));
        }

    };


    /**
     * Works like linkSpan, but loads the terms file and terms page.
     */
    ClickableSpan linkSpan2 = new ClickableSpan() {
        @Override
        public void onClick(View textView) {

            String lang = getString(R.string.language).substring(0,2);

            FragmentWebP fp = new FragmentWebP();

            if(getActivity()!=null)
            fp.htmlContent = Utils.loadFile(getActivity().getApplicationContext(),"terms"+lang.toLowerCase()+".txt");


            fp.url = "https://www.vendor-site.example/"+lang+"/terms/";
            addFragment(fp);

        }


        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.rgb(244,121,40));
        }

    };
}
