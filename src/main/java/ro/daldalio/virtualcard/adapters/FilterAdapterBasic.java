/*
 * Lists FilterObject items, each row built from the cell_lang layout with the item's text and an
 * on or off shopping icon chosen from the selection array at the same position.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.FilterObject;

public class FilterAdapterBasic extends ArrayAdapter<FilterObject> {
    /**
     * Set by the caller before any row is drawn, with one entry for every list position; getView
     * reads it by position.
     */
    public boolean[] selection;
    public FilterAdapterBasic(Context context, int resource, int textViewResourceId, ArrayList<FilterObject> list) {
        super(context, resource, textViewResourceId, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so only a row without a view to reuse is inflated.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.cell_lang, null);

        }

        TextView textView = convertView.findViewById(R.id.txt);
        ImageView imageView = convertView.findViewById(R.id.img);

        FilterObject filterObject = getItem(position);
        if(filterObject != null) {
            textView.setText(filterObject.toString());
        }else{
            textView.setText("");
        }

        if (selection[position]) {
            imageView.setImageResource(R.drawable.shopping_on);
        } else {
            imageView.setImageResource(R.drawable.shopping_off);
        }

        return convertView;
    }
}
