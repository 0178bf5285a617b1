/*
 * Another terms screen with a preview panel and a full panel, built much like FragmentTC. Its
 * labels come from the hardcoded Romanian or English strings of getExit, getNext, getMore and
 * getTitle, each upper-cased and set in its own try block. Only txt is given the language-matched
 * HTML file. "more" swaps the preview panel for the full one. Agreeing clears "f_time_2", opens
 * LoginActivity and finishes the host activity, while exiting only finishes it.
 */
package ro.daldalio.virtualcard.offline.gdpr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.offline.LoginActivity;

public class FragmentTCSimple extends BaseGDPRFragment {

    WebView txt;
    WebView txt2;
    View p1,p2;
    View more;
    TextView next1,next2,exit1,exit2,title,title2,txmore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // rootView must be set here, because onActivityCreated reads every view from it.
        rootView = inflater.inflate(R.layout.fragment_tc_s, container, false);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        txt = rootView.findViewById(R.id.txt);
        txt2 = rootView.findViewById(R.id.txt2);

        p1 = rootView.findViewById(R.id.p1);
        p2 = rootView.findViewById(R.id.p2);

        // findViewById returns null when the layout has no view with that id, and this check
        // guards only the listener below.
        if(p1!=null)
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


        // Each label has its own try block, so a null view or any other failure for one label
        // doesn't skip the others.
        try {
            exit1.setText(getExit().toUpperCase());

        } catch (Exception e) {
        }
        try {
        exit2.setText(getExit().toUpperCase());

        } catch (Exception e) {
        }
        try {
        next1.setText(getNext().toUpperCase());

        } catch (Exception e) {
        }
        try {
        next2.setText(getNext().toUpperCase());

        } catch (Exception e) {
        }

        try {
        txmore.setText(getMore().toUpperCase());

        } catch (Exception e) {
        }
        try {
        title.setText(getTitle().toUpperCase());

        } catch (Exception e) {
        }
        try {
        title2.setText(getTitle().toUpperCase());

        } catch (Exception e) {
        }


        // Both WebViews get the same zoom and scrollbar setup, but only txt receives content
        // below.
        commonWebViewSetup(txt);
        commonWebViewSetup(txt2);


        txt.loadUrl(getHTMLTextFile());

        // Hides the preview panel and shows the full one, and nothing here switches back.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p1.setVisibility(View.GONE);
                p2.setVisibility(View.VISIBLE);
            }
        });

        // Both copies of each button share one listener, so the two panels act alike.
        exit1.setOnClickListener(exitListener);
        exit2.setOnClickListener(exitListener);

        next1.setOnClickListener(nextListener);
        next2.setOnClickListener(nextListener);


    }


    private void commonWebViewSetup(WebView txt)
    {
        // A zoom of 60 draws text at 60% of its normal size.
        txt.getSettings().setTextZoom(60);
        txt.setHorizontalScrollBarEnabled(false);
        txt.setVerticalScrollBarEnabled(false);
    }

    /**
     * Reads the raw resource byte by byte and decodes it with the default charset, returning "" on
     * a read error.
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
     * Unlike FragmentTC, the code is not lowercased here, so "RO" misses the "ro" case and gets
     * termene_en.html, and "gb" also falls to English.
     */
    public String getHTMLTextFile()
    {

        String file = "file:///android_res/raw/termene_";


        switch(getLang())
        {
            case "en":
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
     * Gives the Romanian text only for an exact "ro" and English otherwise; getMore, getNext and
     * getExit work the same way.
     */
    public String getTitle()
    {
        String l;
        switch (getLang()) {

            case "ro":
                l = "Termene si conditii";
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
     * Finishes the host activity without changing the stored flag.
     */
    public View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().finish();
        }
    };


    /**
     * Skipped when detached; otherwise it queues "f_time_2" as false, starts LoginActivity and
     * closes this activity.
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
