/*
 * Shows one document in a WebView, taken either from an HTML string or from a URL. Callers set the
 * public fields htmlContent and url after construction and before the fragment reaches
 * onActivityCreated, which reads them once. A non-empty htmlContent takes priority, and url is
 * loaded otherwise. Only the txt view of the shared fragment_tc_s layout is used, and the other
 * helpers and listeners repeat those of FragmentTCSimple.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.offline.LoginActivity;

public class FragmentWebP extends BaseGDPRFragment {

    WebView txt;
    /**
     * Starts empty, so if neither field is set, loadUrl receives an empty string.
     */
    public String url = "";
    /**
     * Used in place of url when it is non-null and non-empty.
     */
    public String htmlContent= "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tc_s, container, false);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        txt = rootView.findViewById(R.id.txt);

        if(htmlContent!=null && !htmlContent.isEmpty())
        {
            // A null base URL gives relative links in the content no site to resolve against. The
            // zoom and scrollbar setup is applied only in the URL branch, so inline content keeps
            // the default text size and scrollbars.
            txt.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        }
        else {
            commonWebViewSetup(txt);

            // url is read only at this point, so changing it after onActivityCreated has no
            // effect.
            txt.loadUrl(url);
        }
    }


    private void commonWebViewSetup(WebView txt)
    {
        // A zoom of 60 draws text at 60% of its normal size.
        txt.getSettings().setTextZoom(60);
        txt.setHorizontalScrollBarEnabled(false);
        txt.setVerticalScrollBarEnabled(false);

    }

    /**
     * Byte-by-byte copy of a raw resource, decoded with the default charset; it returns "" if
     * reading fails.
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
     * Picks termene_<code>.html for a listed, exact-case code, and the English file for any other
     * code.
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
     * Romanian text only for an exact "ro", English for everything else; getMore, getNext and
     * getExit behave the same.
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


    public View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the host activity and stores nothing.
            getActivity().finish();
        }
    };


    /**
     * When attached, it queues "f_time_2" as false, opens LoginActivity and finishes the current
     * activity.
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
