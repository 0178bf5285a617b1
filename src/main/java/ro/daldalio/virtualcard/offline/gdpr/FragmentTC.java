/*
 * Shows the terms text in two WebViews, a short preview panel and a full panel, and lets the user
 * either exit or agree. onCreateView inflates the layout into rootView, and onActivityCreated then
 * looks up the views, sets upper-cased labels from string resources, loads the language-matched
 * HTML file into both WebViews and wires the buttons. The "more" view hides the preview panel p1
 * and shows the full panel p2. Agreeing clears the "f_time_2" flag in the "prefsFile" preferences,
 * opens LoginActivity and finishes the host activity, while exiting only finishes it.
 */
package ro.daldalio.virtualcard.offline.gdpr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.offline.LoginActivity;

public class FragmentTC extends BaseGDPRFragment {

    /**
     * WebView in panel p1; it swallows every touch (see below), so it can't be scrolled.
     */
    WebView txt;
    /**
     * WebView in panel p2, which becomes visible through "more" and shows the same file as txt.
     */
    WebView txt2;
    View p1,p2;
    View more;
    TextView next1,next2,exit1,exit2,title,title2,txmore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // rootView lives in the base class, and onActivityCreated reads every view from it, so it
        // must be set here first.
        rootView = inflater.inflate(R.layout.fragment_tc, container, false);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        txt = rootView.findViewById(R.id.txt);
        txt2 = rootView.findViewById(R.id.txt2);

        p1 = rootView.findViewById(R.id.p1);
        p2 = rootView.findViewById(R.id.p2);

        // An empty listener makes the preview panel clickable, so taps on it are consumed instead
        // of reaching views beneath it.
        p1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dummy
            }
        });

        more = rootView.findViewById(R.id.more);



        exit1 = rootView.findViewById(R.id.exit);
        exit2 = rootView.findViewById(R.id.exit2);
        next1 = rootView.findViewById(R.id.next);
        next2 = rootView.findViewById(R.id.next2);
        title = rootView.findViewById(R.id.title);
        title2 = rootView.findViewById(R.id.title2);
        txmore = rootView.findViewById(R.id.tx_more);


        exit1.setText(getString(R.string.h_exit).toUpperCase());
        exit2.setText(getString(R.string.h_exit).toUpperCase());

        title.setText(getString(R.string.h_t_title).toUpperCase());
        title2.setText(getString(R.string.h_t_title).toUpperCase());
        next1.setText(getString(R.string.h_agree).toUpperCase());
        next2.setText(getString(R.string.h_agree).toUpperCase());


        commonWebViewSetup(txt);
        commonWebViewSetup(txt2);

        // Returning true consumes every touch, so the preview WebView can't be scrolled and its
        // links can't be followed; the full text is read in the p2 panel.
        txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        txt.loadUrl(getHTMLTextFile());
        txt2.loadUrl(getHTMLTextFile());

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p1.setVisibility(View.GONE);
                p2.setVisibility(View.VISIBLE);
            }
        });

        // Each button exists once per panel, and both copies share one listener so the preview and
        // full panels behave the same.
        exit1.setOnClickListener(exitListener);
        exit2.setOnClickListener(exitListener);

        next1.setOnClickListener(nextListener);
        next2.setOnClickListener(nextListener);


    }


    private void commonWebViewSetup(WebView txt)
    {
        // A zoom of 60 draws text at 60% of its normal size, fitting more of the terms into the
        // panel.
        txt.getSettings().setTextZoom(60);
        txt.setHorizontalScrollBarEnabled(false);
        txt.setVerticalScrollBarEnabled(false);
    }

    /**
     * Copies the raw resource into memory one byte at a time and decodes it with the platform
     * default charset. On a read error it prints the trace and returns an empty string.
     */
    public String readRawFile(int resource)
    {
        InputStream inputStream= getResources().openRawResource(resource);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1)
            {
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
     * Builds a WebView URL that points at a raw resource by file name. The code is lowercased
     * first, so "GB" becomes "gb" and maps to termene_en.html, just like "en". Any unlisted code,
     * such as "it", also falls back to the English file.
     */
    public String getHTMLTextFile()
    {

        String file = "file:///android_res/raw/termene_";


        switch(getLang().toLowerCase())
        {
            case "en":
            case "gb":
                file+="en.html";
                break;
            case "ro":
                file+="ro.html";
                break;
            case "ru":
                file+="ru.html";
                break;

            case "he":
                file+="he.html";
                break;

            case "de":
                file+="de.html";
                break;




            case "fr":
                file+="fr.html";
                break;
            default:
                file+="en.html";
                break;
        }



        return file;
    }

    /**
     * Returns the Romanian text only when getLang() is exactly "ro", with no lowercasing here, and
     * the English text for every other value; getMore, getNext and getExit follow the same rule.
     */
    public String getTitle()
    {
        String l;
        switch (getLang()) {

            case "ro":
                l = "Termeni si conditii";
                break;
            default:
                l = "Terms and conditions";
        }

        return l;

    }

    public String getMore()
    {
        String l;
        switch (getLang()) {

            case "ro":
                l = "vezi mai mult";
                break;
            default:
                l = "see more";
        }

        return l;

    }


    public String getNext()
    {
        String l;
        switch (getLang()) {

            case "ro":
                l = "sunt de acord";
                break;
            default:
                l = "i agree";
        }

        return l;

    }

    public  String getExit()
    {
        String l;
        switch (getLang()) {

            case "ro":
                l = "iesi din aplicatie";
                break;
            default:
                l = "exit app";
        }

        return l;

    }


    /**
     * Ends the host activity without writing anything, so the "f_time_2" flag keeps its old value.
     */
    public View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().finish();
        }
    };


    /**
     * Does nothing when the fragment is detached. apply() saves the flag asynchronously, and the
     * write is queued before LoginActivity starts and this activity finishes.
     */
    public View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(getActivity()!=null) {
                SharedPreferences sp = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                sp.edit().putBoolean("f_time_2",false).apply();

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }
    };


}
