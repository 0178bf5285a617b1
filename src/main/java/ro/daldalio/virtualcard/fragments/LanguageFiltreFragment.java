/*
 * Full-screen single-choice picker over a LanguageObj list that the caller assigns before the view
 * is created. Tapping a row makes it the only selected entry. The chosen index goes to the
 * listener in onDestroy, so it is delivered whether the picker is closed by apply (back-stack pop)
 * or by the back button; it is -1 when no row was tapped.
 */
package ro.daldalio.virtualcard.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.LanguageObj;

public class LanguageFiltreFragment extends Fragment {




    public boolean multiselect;
    public ArrayList<LanguageObj> langObjects;
    public OnSelected listeners;
    /**
     * -1 means no row was tapped while the picker was open; it is passed to the listener as it is.
     */
    int lastSelectedIndex = -1;
    ListView list;
    View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filtre, container, false);
        list = (ListView) rootView.findViewById(R.id.list);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallow clicks so they don't reach views underneath
            }
        });
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The adapter works directly on langObjects, so the selected flags set below show up after
        // notifyDataSetChanged.
        list.setAdapter(new CountryAdapter(getActivity(), 0, langObjects));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears every flag first so that only the tapped row stays selected; this changes
                // the caller's own list.
                for(LanguageObj o : langObjects){
                    o.selected = false;
                }
                langObjects.get(i).selected = true;
                ((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
                lastSelectedIndex = i;
            }
        });

        rootView.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Apply only closes the picker; the result is delivered from onDestroy.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // A null listener means no result is delivered.
        if(listeners!=null){
            listeners.onItemSelected(lastSelectedIndex);
        }
        super.onDestroy();
    }

    public interface OnSelected{
        void onItemSelected(int itemI);
    }

}
