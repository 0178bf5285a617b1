package ro.daldalio.virtualcard.offline.gdpr;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ro.daldalio.virtualcard.R;

public class FragmentPP extends BaseGDPRFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores the inflated layout in the inherited rootView field, which onActivityCreated
        // searches for every view. attachToRoot is false because the fragment manager attaches the
        // view itself.
        rootView = inflater.inflate(
                R.layout.fragment_pp, container, false);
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


        // Both web views get their settings before any URL is loaded, so the settings already
        // apply to the first page.
        commonWebViewSetup(txt);
        commonWebViewSetup(txt2);

        // the preview web view swallows all touch events
        txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Both views load the same page. For a getLang value of "RO", both show
        // politica_confidentialitate_ro.html.
        txt.loadUrl(getHTMLTextFile());
        txt2.loadUrl(getHTMLTextFile());


        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                p1.setVisibility(View.GONE);
                p2.setVisibility(View.VISIBLE);
            }
        });


        // Each pair of buttons shares one listener, so exit and agree act the same whichever panel
        // is visible.
        exit1.setOnClickListener(exitListener);
        exit2.setOnClickListener(exitListener);
        next1.setOnClickListener(nextListener);
        next2.setOnClickListener(nextListener);


        exit2.setText(getString(R.string.h_exit).toUpperCase());
        next2.setText(getString(R.string.h_agree).toUpperCase());
        next1.setText(getString(R.string.h_agree).toUpperCase());
        exit1.setText(getString(R.string.h_exit).toUpperCase());


        title.setText(getString(R.string.h_pp_title).toUpperCase());
        title2.setText(getString(R.string.h_pp_title).toUpperCase());
    }


    /**
     * Sizes the buffer from available() and decodes it with the platform default charset. Any
     * exception is caught, and the empty initial string is returned.
     */
    private String readAssetFileAsString(int id_asset) {
        String test = "";
        try {
            InputStream is = getResources().openRawResource(id_asset);
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);


            test = new String(buffer); // Bytes to string
        } catch (Exception e) {
        }
        return test;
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
     * setCancelable(false) means back and outside taps do not close the dialog, so the user must
     * pick a button. The positive button, labelled R.string.no, only closes it. The negative
     * button, labelled R.string.yes, finishes the host activity.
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
     * setTextZoom(60) renders text at 60% of its normal size. DOM storage lets the loaded page use
     * window storage.
     */
    private void commonWebViewSetup(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setTextZoom(60);

        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Copies the resource one byte at a time until read returns -1, then decodes with the default
     * charset. On an IOException it prints the stack trace and returns an empty string.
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
     * Lower-cases the language before matching. "gb" and "en" map to the English page, "ro" maps
     * to the Romanian page, and anything else falls back to English. For example, "GB" becomes
     * "gb" and yields the English URL.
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

    /**
     * Uses the same mapping as getHTMLTextFile but returns a raw resource id, the form readRawFile
     * takes, instead of a URL.
     */
    public int getHTMLTextFileI() {
        String lang = getLang();
        String langU = lang.toLowerCase();
        switch (langU) {
            case "gb":
            case "en":
                return R.raw.politica_confidentialitate_en;

            case "ro":
                return R.raw.politica_confidentialitate_ro;

            default:
                return R.raw.politica_confidentialitate_en;

        }
    }
}
