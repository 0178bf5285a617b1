/*
 * Backs a list of supplier checkboxes that a text search can narrow. Rows come from mSupplier, the
 * caller's own list, which filter rewrites in place, while orig is a copy taken at construction
 * that filter draws from. Both lists hold the same item objects, so a checked flag set through
 * modifyChecked survives refiltering.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Locale;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.NotificationSuppliers;

public class NotificationSettingsAdapter extends ArrayAdapter<NotificationSuppliers> {
	Context context;

	ArrayList<NotificationSuppliers> mSupplier;
	ArrayList<NotificationSuppliers> orig;

	public NotificationSettingsAdapter(Context context, int textViewResId, ArrayList<NotificationSuppliers> objects) {
		// The super list starts empty, so getCount and getItem are overridden to read mSupplier
		// instead.
		super(context, textViewResId);

		this.context = context;
		this.mSupplier = objects;
		this.orig = new ArrayList<NotificationSuppliers>(mSupplier);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_notification_settings, parent, false);
		}

		// The cast needs row_notification_settings to have a CheckBox as its root view.
		final CheckBox checkBox = (CheckBox) view;
		checkBox.setText(getItem(position).name);
		checkBox.setChecked(getItem(position).checked);

		return view;
	}

	@Override
	public NotificationSuppliers getItem(int position) {
		return mSupplier.get(position);
	}

	/**
	 * This indexes the unfiltered list, so while a filter is active a position here need not match
	 * the same position in getItem.
	 */
	public NotificationSuppliers getOriginalItem(int position) {
		return orig.get(position);
	}

	@Override
	public int getCount() {
		return mSupplier != null ? mSupplier.size() : 0;
	}

	public int getOriginalCount() {
		return orig != null ? orig.size() : 0;
	}

	@Override
	public void add(NotificationSuppliers mSupplier) {
		// The lists change first, so the change notice that super sends finds the new count.
		this.mSupplier.add(mSupplier);
		this.orig.add(mSupplier);
		super.add(mSupplier);
	}

	@Override
	public void remove(NotificationSuppliers mSupplier) {
		this.mSupplier.remove(mSupplier);
		this.orig.remove(mSupplier);
		super.remove(mSupplier);
	}

	public void modifyChecked(int position, boolean checked) {
		final NotificationSuppliers mSupplierItem = mSupplier.get(position);
		mSupplierItem.checked = checked;
	}

	public void filter(String charText) {
		// Matching is a case-insensitive substring test in the default locale: "STO" becomes "sto"
		// and matches a name such as "Mega Store". Empty text puts every item from orig back.
		charText = charText.toLowerCase(Locale.getDefault());
		mSupplier.clear();
		if (charText.length() == 0) {
			mSupplier.addAll(orig);
		} else {
			for (NotificationSuppliers s : orig) {
				if (s.name.toLowerCase(Locale.getDefault()).contains(charText)) {
					mSupplier.add(s);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
