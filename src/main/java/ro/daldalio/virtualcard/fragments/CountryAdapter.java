/*
 * Shows each LanguageObj as a cell_lang row holding its name and a shopping_on or shopping_off
 * icon that follows its selected flag.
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
import ro.daldalio.virtualcard.data.LanguageObj;

class CountryAdapter extends ArrayAdapter<LanguageObj> {
	public CountryAdapter(Context context, int resource,
			List<LanguageObj> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the list offers one; the resource id given to the
		// constructor is never used for rows.
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.cell_lang, null);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.txt);
		ImageView shopping = (ImageView) convertView.findViewById(R.id.img);


		LanguageObj obj = getItem(position);
		textView.setText(obj.getName());
		// Both branches set the icon, so a recycled row never keeps the previous item's mark.
		if (obj.selected)
			shopping.setImageResource(R.drawable.shopping_on);
		else
			shopping.setImageResource(R.drawable.shopping_off);
		return convertView;

	}
}
