/*
 * Shows a language-specific HTML page in a web view, with two panels and the same exit and agree
 * buttons as FragmentPP, but touches on the web view are not blocked. Only txt is given a URL,
 * chosen by getHTMLTextFile from the language reported by getLang. The title is written twice in
 * onActivityCreated, and the later value, from getTitle, is the one that stays. Agreeing passes a
 * new FragmentPermissions to addFragment. Exiting asks for confirmation before finishing the host
 * activity.
 */
package ro.daldalio.virtualcard.offline.gdpr;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ro.daldalio.virtualcard.R;

public class FragmentPPSimple extends BaseGDPRFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates fragment_pp_s into rootView, which must be non-null when onActivityCreated
        // looks up views.
        rootView = inflater.inflate(
                R.layout.fragment_pp_s, container, false);
        return rootView;
    }


    WebView txt;
    WebView txt2;
    TextView exit1;
    TextView exit2;
    TextView next1;
    TextView next2;
    TextView title;
    TextView title2;
    TextView txmore;

    View more;
    View p1;
    View p2;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        txt = (WebView) rootView.findViewById(R.id.txt);
        txt2 = (WebView) rootView.findViewById(R.id.txt2);

        p1 = rootView.findViewById(R.id.p1);
        p2 = rootView.findViewById(R.id.p2);

        // consume clicks on the first panel
        p1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        more = (View) rootView.findViewById(R.id.more);


        exit1 = (TextView) rootView.findViewById(R.id.exit);
        exit2 = (TextView) rootView.findViewById(R.id.exit2);
        next1 = (TextView) rootView.findViewById(R.id.next);
        next2 = (TextView) rootView.findViewById(R.id.next2);
        title = (TextView) rootView.findViewById(R.id.title);
        title2 = (TextView) rootView.findViewById(R.id.title2);
        txmore = (TextView) rootView.findViewById(R.id.tx_more);

        title.setText(getString(R.string.h_pp_title).toUpperCase());
        title2.setText(getString(R.string.h_pp_title).toUpperCase());


        // Both web views render text at 60% size with the scroll bars hidden. Hiding the bars does
        // not stop the content from scrolling.
        commonWebViewSetup(txt);
        commonWebViewSetup(txt2);

        txt.loadUrl(getHTMLTextFile());


        // Tapping more hides p1 and shows p2. Nothing in this class switches them back.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                p1.setVisibility(View.GONE);
                p2.setVisibility(View.VISIBLE);
            }
        });


        // Each pair of buttons shares one listener, so both panels behave the same.
        exit1.setOnClickListener(exitListener);
        exit2.setOnClickListener(exitListener);
        next1.setOnClickListener(nextListener);
        next2.setOnClickListener(nextListener);


        exit2.setText(getString(R.string.h_exit).toUpperCase());
        next2.setText(getString(R.string.h_agree).toUpperCase());
        next1.setText(getString(R.string.h_agree).toUpperCase());
        exit1.setText(getString(R.string.h_exit).toUpperCase());


        // Overwrites the resource title set above with the upper-cased text from getTitle. title2
        // keeps the resource text.
        title.setText(getTitle().toUpperCase());
    }


    public View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showExitDialog();
        }
    };
    public View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addFragment(new FragmentPermissions());
        }
    };

    /**
     * Back and outside taps cannot close the dialog. The button labelled R.string.no only closes
     * it, and the one labelled R.string.yes finishes the host activity.
     */
    public void showExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.h_pop)).setCancelable(false)
                .setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * This switch is case-sensitive and has no "gb" case, unlike getHTMLTextFile. "ro" gives the
     * Romanian title. "RO" or "gb" fall to the default and get "Privacy notice".
     */
    public String getTitle() {
        String lang = getLang();
        switch (lang) {
            case "en":
                return "Privacy notice";
            case "ro":
                return "Politica de confidentialitate";
            default:
                return "Privacy notice";
        }
    }

    private void commonWebViewSetup(WebView webView) {
        webView.getSettings().setTextZoom(60);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Reads byte by byte until -1 and decodes with the default charset. On an IOException it
     * prints the trace and returns "".
     */
    public String readRawFile(int id) {
        InputStream inputStream = getResources().openRawResource(id);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Lower-cases the language first. "gb" and "en" give the English page, "ro" gives the Romanian
     * one, and anything else gives English.
     */
    public String getHTMLTextFile() {
        String lang = getLang();
        String langU = lang.toLowerCase();
        switch (langU) {
            case "gb":
            case "en":
                return "file:///android_res/raw/politica_confidentialitate_en.html";

            case "ro":
                return "file:///android_res/raw/politica_confidentialitate_ro.html";

            default:
                return "file:///android_res/raw/politica_confidentialitate_en.html";

        }
    }
}
