/*
 * Shows Card objects as suggestions for an autocomplete text field, one autocomplete_cell row per
 * card name. The constructor keeps two lists. source is the live list handed to ArrayAdapter, and
 * sourceClone is a shallow copy taken once. The filter always searches sourceClone, so widening a
 * query can bring back cards that an earlier, narrower query removed. Matches are published
 * through the adapter's clear() and add(), which rewrite the same list that getView and
 * getSelected read.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.Card;

public class AutocompleteAdapter extends ArrayAdapter<Card> {
    /**
     * Snapshot of the cards at construction. Later add() or clear() calls on the adapter never
     * change it, so filtering ignores them.
     */
    private ArrayList<Card> sourceClone;
    public ArrayList<Card> source;
    private Context context;
    
    public AutocompleteAdapter(Context context, int layoutResourceId, ArrayList<Card> objects) {
        super(context, layoutResourceId, objects);
        this.source = objects;
        this.context = context;
        this.sourceClone = (ArrayList<Card>) objects.clone();

    }
    /**
     * Indexes the currently shown, filtered list, so a dropdown position maps to the card the user
     * saw.
     */
    public Card getSelected(int location)
    {
        return source.get(location);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.autocomplete_cell, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(source.get(position).getCardName());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter placeFilter = new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, which publishResults handles
                // as no match.
                if (constraint != null) {
                    ArrayList<Card> tempList = new ArrayList<Card>();
                    try {
                        // constraint is the text to filter against; the unfiltered copy is searched
                        for (Card cd : sourceClone) {
                            // Case-insensitive substring test: the query "ar" keeps "Card" and
                            // "Star" but drops "Bonus".
                            if (cd.getCardName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                tempList.add(cd);
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                ArrayList<Card> filteredList = (ArrayList<Card>) results.values;
                // With no match, the shown list is left as it was and observers are told the data
                // is invalid, rather than the list being emptied.
                if (results != null && results.count > 0) {
                    clear();
                    for (Card c : filteredList) {
                        add(c);
                    }
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return placeFilter;
    }

}
