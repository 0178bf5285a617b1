/*
 * Lets the user tick filter entries and hands the whole list back when the fragment is destroyed.
 * The caller fills langObjects, and optionally listeners, before the view is built. onCreateView
 * sorts the entries and binds them through CountryAdapterEX, and each tap flips an entry's
 * selected flag in place. Back and apply both leave the screen, and onDestroy then passes the same
 * list, with its flags, to listeners.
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
import java.util.Collections;
import java.util.Comparator;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.FilterObject;

public class CountryFiltreFragment extends Fragment {
    View rootView;
    ListView list;

    public interface OnSelected {
        void onItemSelected(ArrayList<FilterObject> lang);
    }

    /**
     * Must be set before onCreateView runs; sorting and toggling change this very list, so whoever
     * holds it sees the new order and flags.
     */
    public ArrayList<FilterObject> langObjects;
    public boolean multiselect;
    public OnSelected listeners;
    int lastSelectedIndex = -1;

    public CountryFiltreFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filtre, container, false);
        list = (ListView) rootView.findViewById(R.id.list);

        // selected entries first
        Collections.sort(langObjects, new Comparator<FilterObject>() {
            @Override
            public int compare(FilterObject filterObject, FilterObject t1) {
                // Returns -1 when only the first entry is selected and 1 when only the second is,
                // so ticked entries come first; Collections.sort is stable, so each group keeps
                // its earlier order.
                return -(filterObject.selected ? 1 : 0) + (t1.selected ? 1 : 0);
            }
        });
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        list.setAdapter(new CountryAdapterEX(getActivity(), 0, langObjects));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Toggles rather than sets, so a second tap clears the mark, and the adapter
                // refresh redraws it.
                langObjects.get(i).selected = !langObjects.get(i).selected;
                ((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
                lastSelectedIndex = i;
            }
        });

        rootView.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is reported from onDestroy, not here.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return rootView;
    }


    @Override
    public void onDestroy() {
        // With no listener the report is skipped, though the flags stay changed in langObjects.
        if (listeners != null) {
            listeners.onItemSelected(langObjects);
        }
        super.onDestroy();
    }

}
