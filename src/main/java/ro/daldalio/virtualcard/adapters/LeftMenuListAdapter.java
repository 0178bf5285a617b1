package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ro.daldalio.virtualcard.R;

/**
 * The type Left menu list adapter.
 */
public class LeftMenuListAdapter extends ArrayAdapter<Map<String, String>> {

	/**
	 * The Source.
	 */
	public ArrayList<Map<String, String>> source;

	private Context context;

	/**
	 * Instantiates a new Left menu list adapter.
	 *
	 * @param context  the context
	 * @param layoutId the layout id
	 * @param source   the source
	 */
	public LeftMenuListAdapter(Context context, int layoutId, ArrayList<Map<String, String>> source) {
		super(context, layoutId, source);
		this.source = source;
		this.context = context;
	}

	/**
	 * Gets selected.
	 *
	 * @param position the position
	 * @return the selected
	 */
	public Map<String, String> getSelected(int position) {
		// Reads the same list given to the super class; an out-of-range position throws.
		return source.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the layout params set on the cell's root in XML are not
			// applied.
			view = inflater.inflate(R.layout.left_menu_cell, null);
		}
		final ImageView menuImage = (ImageView) view.findViewById(R.id.menuImage);
		// The "icon" value must hold a drawable resource id as decimal text; a missing or
		// non-numeric value throws NumberFormatException.
		menuImage.setImageResource(Integer.parseInt(source.get(position).get("icon")));
		final TextView menuText = (TextView) view.findViewById(R.id.menuText);
		menuText.setText(source.get(position).get("content"));
		return view;
	}
}
