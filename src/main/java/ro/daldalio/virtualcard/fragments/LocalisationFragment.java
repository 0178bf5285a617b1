/*
 * Screen for choosing the app language and one or more countries. onCreateView reads the country
 * list from countries.txt. It gives SerifulStelar.countryId a default from the network country
 * when it is empty, marks and shows the saved countries, and fills a language spinner from a fixed
 * list. The language and country pickers are added over this screen in loginMasterContainer and
 * send their results back through listeners. setLocales writes the language and a comma-separated
 * country id list to SerifulStelar, stores sync flags, applies the locale and relaunches
 * MainActivity as a new task.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.CountryObj;
import ro.daldalio.virtualcard.data.FilterObject;
import ro.daldalio.virtualcard.data.LanguageObj;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.LocaleManager;
import ro.daldalio.virtualcard.utils.Utils;

public class LocalisationFragment extends Fragment {

    View rootView;
    /**
     * Per-country flags indexed like countryArray.
     */
    boolean[] _countrySelections;
    boolean[] _tmpCountrySelections;
    ArrayList<FilterObject> countryArray;

    /**
     * Stores the language through LocaleManager, then starts MainActivity with the current task
     * cleared, so the app is rebuilt in the new language.
     */
    private boolean setNewLocale (String language, boolean restartProcess) {

        LocaleManager.setNewLocale(getActivity(), language);
        Intent i;

            i = new Intent(getActivity(), MainActivity.class);

        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return true;
    }

    /**
     * Relaunches LoginActivity with a wait extra instead, and ends the process after starting it
     * when restartProcess is true.
     */
    private boolean setNewLocaleOLD (String language, boolean restartProcess) {

        LocaleManager.setNewLocale(getActivity(), language);
        Intent i;

        i = new Intent(getActivity(), LoginActivity.class);
        i.putExtra("wait", true);

        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (restartProcess) {
            System. exit(0);
        }
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_localisation, container, false);
        // Replaced later in this method by the listener that opens the language picker.
        rootView.findViewById(R.id.languageContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getView().findViewById(R.id.languages).performClick();
            }
        });

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });


        countryArray = new ArrayList<FilterObject>();
        try {
            // Each element needs id, national_name and iso_code; on a missing resource or bad JSON
            // the error is logged and countryArray keeps whatever was parsed before it.
            JSONArray jsonArray = new JSONArray(Utils.getFileContents("countries.txt" ,getActivity()));
            for(int i2=0; i2 < jsonArray.length(); i2++){
                JSONObject reasonsObject = jsonArray.getJSONObject(i2);
                CountryObj o = new CountryObj(reasonsObject.getInt("id"), reasonsObject.getString("national_name"), reasonsObject.getString("iso_code"));
                countryArray.add(o);
            }
        } catch (Resources.NotFoundException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        // With no saved country, the current network's country ISO code is matched against
        // iso_code ignoring case, e.g. "ro" matches "RO" and stores that country's id; "1" is used
        // when nothing matches.
        if(SerifulStelar.countryId.equals("")){
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountry = tm.getNetworkCountryIso();

            Log.d("country", "country:"+networkCountry);

            for(FilterObject f : countryArray){
                if(((CountryObj)f).code.equalsIgnoreCase(networkCountry)) {
                    SerifulStelar.countryId = (f.key + "");
                    break;
                }
            }

            if(SerifulStelar.countryId.equals(""))
                SerifulStelar.countryId = "1";
        }



        String stringSelectedCountries = SerifulStelar.countryId;
        // countryId is a comma-separated id list, e.g. "1,5" gives two entries, and each is
        // compared with every country's key.
        String[] selectedCountriesArr = stringSelectedCountries.split(",");
        Log.d("SerifulStelar.countryId", ":"+ SerifulStelar.countryId + " length:"+selectedCountriesArr.length);
        _countrySelections = new boolean[countryArray.size()];
        _tmpCountrySelections = new boolean[countryArray.size()];
        String selectedCountries = "";
        for(int c=0; c < countryArray.size(); c++) {
            for(int i=0; i < selectedCountriesArr.length; i++)
            {
                Log.d("stringSelectedCountries", "j:" + i + " "+ selectedCountriesArr[i]+ "=="+countryArray.get(c).key);
                if(Integer.valueOf(selectedCountriesArr[i]) == countryArray.get(c).key)
                {
                    _tmpCountrySelections[c] = true;
                    _countrySelections[c] = true;
                    selectedCountries += countryArray.get(c).name + ", ";

                    countryArray.get(c).selected = true;
                }
            }
        }
        // Trims, then strips the final comma: "A, B, " becomes "A, B".
        selectedCountries = selectedCountries.trim().replaceAll(",$", "");
        ((TextView)rootView.findViewById(R.id.countries)).setText(selectedCountries);

        rootView.findViewById(R.id.setLocales).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                SharedPreferences settings = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                // Read from the spinner, which the language picker keeps in step with its choice.
                SerifulStelar.lang = ((LanguageObj)((Spinner)rootView.findViewById(R.id.languages)).getSelectedItem()).getISO();
                SerifulStelar.countryId = "";
                // Rebuilds the id list from the selected flags, e.g. keys 1 and 5 give "1,5," and
                // then "1,5"; no selection falls back to "1".
                for(FilterObject f : countryArray){
                    if(f.selected)
                        SerifulStelar.countryId += f.key +",";
                }

                SerifulStelar.countryId = SerifulStelar.countryId.replaceAll(",$", "");


                if(SerifulStelar.countryId.equalsIgnoreCase("")){
                    SerifulStelar.countryId = "1";
                }

                ((SerifulStelar) getActivity().getApplication()).saveState();

                SharedPreferences prefs = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor sprefs = prefs.edit();
                // Both sync flags are committed synchronously before the relaunch below.
                sprefs.putLong("lastGeneralServerSync",10);

                sprefs.putBoolean("shouldSync", true);
                sprefs.commit();


                // These steps run before setNewLocale starts MainActivity; this activity then
                // finishes.
                Locale.setDefault(new Locale(SerifulStelar.lang));

                Constants.setWSConstants();
                BannerUtils.requestBanners(getActivity());
                Log.d("locale", "SerifulStelar.lang:"+ SerifulStelar.lang +" SerifulStelar.countryId:" +SerifulStelar.countryId );

                setNewLocale(SerifulStelar.lang, false);

                getActivity().finish();
            }
        });

        ArrayList<LanguageObj> languages = new ArrayList<>();
        languages.add(new LanguageObj(2, "English", "en"));
        languages.add(new LanguageObj(4, "Deutsch", "de"));
        languages.add(new LanguageObj(3, "Français", "fr"));
        languages.add(new LanguageObj(28, "\u05e2\u05d1\u05e8\u05d9\u05ea", "iw"));
        languages.add(new LanguageObj(1, "Română", "ro"));
        languages.add(new LanguageObj(8, "Русский", "ru"));

        // 1-based, because i is incremented before the checks, hence the -1 where it is used; if
        // nothing matches it stays 1, the first entry.
        int selectedLanguageIndex = 1;
        int i = 0;

        String defaultLang = Locale.getDefault().getLanguage();

        // with no saved language, adopt the device language only if it is one of the supported ones
        for(LanguageObj language : languages){
            i++;
            if(SerifulStelar.lang == ""){
                if(!defaultLang.equalsIgnoreCase(language.getISO()))
                    continue;
                SerifulStelar.lang = defaultLang;
            }
            else if(!language.getISO().equalsIgnoreCase(SerifulStelar.lang)){
                continue;
            }
            // E.g. a saved "fr" matches the third entry, so i is 3 and the spinner shows index 2.
            selectedLanguageIndex = i;
            break;
        }

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.languages);
        ArrayAdapter<LanguageObj> spinnerArrayAdapter = new ArrayAdapter<LanguageObj>(
                getActivity(),
                android.R.layout.simple_list_item_1, languages);

        spinner.setAdapter(spinnerArrayAdapter);
        // false selects without animation.
        spinner.setSelection(selectedLanguageIndex-1, false);

        final ArrayList<LanguageObj> finalLanguages = languages;
        rootView.findViewById(R.id.languageContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker shares the same languages list, so its selected flags carry over
                // between openings; an index of -1 means nothing was tapped and changes nothing.
                LanguageFiltreFragment frag = new LanguageFiltreFragment();
                frag.langObjects = finalLanguages;
                frag.multiselect = false;
                frag.listeners = new LanguageFiltreFragment.OnSelected() {
                    @Override
                    public void onItemSelected(int itemI) {

                        if(itemI == -1)
                            return;

                        spinner.setSelection(itemI);
                        ((TextView) rootView.findViewById(R.id.languageButton)).setText(((LanguageObj)spinner.getAdapter().getItem(itemI)).getName());


                    }
                };

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Added rather than replaced, so this screen stays underneath; the host activity
                // must contain loginMasterContainer.
                ft.add(R.id.loginMasterContainer, frag);
                ft.addToBackStack("");
                ft.commitAllowingStateLoss();
            }
        });

        ((TextView) rootView.findViewById(R.id.languageButton)).setText(languages.get(selectedLanguageIndex-1).getName());



        rootView.findViewById(R.id.countryContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("countries", "show");

                showCountries(v);
            }
        });

        return rootView;
    }

    public void showCountries(View view)
    {
        // Takes a fresh copy of the current selections each time the picker opens.
        _tmpCountrySelections =  Arrays.copyOf(_countrySelections, _countrySelections.length);

        CountryFiltreFragment frag = new CountryFiltreFragment();
        // The picker gets countryArray itself; its listener puts the returned list in place of
        // countryArray and refreshes the label.
        frag.langObjects = countryArray;
        frag.multiselect = false;
        frag.listeners = new CountryFiltreFragment.OnSelected() {
            @Override
            public void onItemSelected(ArrayList<FilterObject> array) {
                countryArray = array;
                putCountries();
            }
        };

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.loginMasterContainer, frag);
        ft.addToBackStack("");
        ft.commitAllowingStateLoss();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the countries label from the selected flags; cv tracks f's index, so
     * countryArray.get(cv) is f itself.
     */
    public void putCountries(){
        String selectedCountries = "";
        int cv = 0;
        for(FilterObject f : countryArray){
            if(f.selected){
                selectedCountries += countryArray.get(cv).name + ", ";
            }
            cv++;
        }

        selectedCountries = selectedCountries.trim().replaceAll(",$", "");
        ((TextView)rootView.findViewById(R.id.countries)).setText(selectedCountries);
    }
}
