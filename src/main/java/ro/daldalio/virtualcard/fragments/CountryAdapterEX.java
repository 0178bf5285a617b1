/*
 * Draws FilterObject items as cell_lang rows showing the name field and an icon chosen by the
 * selected flag, so flipping selected and notifying the adapter is enough to redraw a mark.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.FilterObject;

class CountryAdapterEX extends ArrayAdapter<FilterObject> {
    public CountryAdapterEX(Context context, int resource,
                            List<FilterObject> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available; the resource id passed to the
        // constructor is ignored here.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.cell_lang, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.txt);
        ImageView shopping = (ImageView) convertView.findViewById(R.id.img);

        FilterObject obj = getItem(position);
        textView.setText(obj.name);
        // Setting the icon in both cases keeps a reused row from showing the old item's state.
        if (obj.selected)
            shopping.setImageResource(R.drawable.shopping_on);
        else
            shopping.setImageResource(R.drawable.shopping_off);
        return convertView;

    }
}
