/*
 * Shows shopping list entries, each row with a check icon, a bar and the item name, where the icon
 * and bar reflect isChecked. Every row is tagged with its position, and its delete icon is wired
 * to the listener passed in, which handles the click.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.ShoppingListItem;

public class ShoppingListAdapter extends ArrayAdapter<ShoppingListItem> {
	private View.OnClickListener listener;
	private Context context;

    public ShoppingListAdapter(Context context, int resource, ArrayList<ShoppingListItem> items, View.OnClickListener listener) {
        super(context, resource, items);
		this.listener = listener;
		this.context = context;
    }// ShoppingListAdapter()

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		ShoppingListItem item = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_shopping_list_new, parent, false);
		}

		// Set on every call because recycled rows move between positions.
		convertView.setTag(position);

		ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
		delete.setOnClickListener(listener);

		ImageView viz = (ImageView) convertView.findViewById(R.id.check);
		View bar = convertView.findViewById(R.id.bar);
		TextView tv = (TextView) convertView.findViewById(R.id.text);

		// Both branches set the icon and the bar, so a recycled row never keeps the previous
		// item's state.
		if (item.isChecked) {
			viz.setImageResource(R.drawable.shopping_on);
			bar.setVisibility(View.VISIBLE);
		} else {
			viz.setImageResource(R.drawable.shopping_off);
			bar.setVisibility(View.GONE);
		}

		tv.setText(item.name);

		// Return the completed view to render on screen
		return convertView;
    }// getView
}// ShoppingListAdapter
