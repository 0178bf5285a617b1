/*
 * Draws FilterObject items as cell_lang rows with their toString text, taking each tick from the
 * public selection array instead of the items, so callers change selection and refresh the adapter
 * to move the marks.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.FilterObject;

class FilterAdapterBasic extends ArrayAdapter<FilterObject> {
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.cell_lang, null);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.txt);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.img);


		FilterObject obj = getItem(position);
		textView.setText(obj.toString());
		// selection is null until a caller assigns it and needs an entry for every position, or
		// drawing a row throws.
		if (selection[position])
			imageView.setImageResource(R.drawable.shopping_on);
		else
			imageView.setImageResource(R.drawable.shopping_off);
		return convertView;
	}

	/**
	 * Parallel to the items by index: selection[2] drives the icon of the third row.
	 */
	public boolean[] selection;

	public FilterAdapterBasic(Context context, int resource,
					 int textViewResourceId, ArrayList<FilterObject> objects) {
		super(context, resource, textViewResourceId, objects);

	}
}
