/*
 * Shows FilterObject entries as checkable rows in a ListView, setting each row's checked state
 * from the selected array at the same position and drawing the text after the item's name at 80%
 * size.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;

import ro.daldalio.virtualcard.data.FilterObject;

public class FilterAdapter extends ArrayAdapter<FilterObject> {

    Context context;
    /**
     * Indexed by row position, so it needs at least as many entries as there are items.
     */
    boolean[] selected;
    int viewId;

    public FilterAdapter(Context context, int viewId, ArrayList<FilterObject> items, boolean[] selected) {
        super(context, viewId, items);

        this.selected = selected;
        this.viewId = viewId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        FilterObject item = getItem(position);

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(viewId, parent, false);
        }

        String description = getItem(position).toString();

        // the text after the name is shown smaller
        Spannable spantext = new SpannableString( description );
        // The span runs from the name's length to the end of the text; for name "Shoes" and text
        // "Shoes 12", characters 5 to 8 are shrunk.
        spantext.setSpan(new RelativeSizeSpan(0.80f), item.name.length(), description.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ((CheckedTextView)v).setText(spantext);

        ((ListView)parent).setItemChecked(position,selected[position]);

        return v;
    }
}
