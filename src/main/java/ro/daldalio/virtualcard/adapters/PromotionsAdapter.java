/*
 * Fills a list of shopping items using three row layouts chosen by item.type: promotion rows for
 * types 1 and 2, separator rows for type 4, and plain item rows otherwise. getItemViewType and
 * getViewTypeCount declare the three types, so a recycled convertView always comes from the same
 * type and is only filled, not inflated again.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.DummyShoppingListItem;

public class PromotionsAdapter extends ArrayAdapter<DummyShoppingListItem> {
	private ImageLoader imageLoader;
	
    public PromotionsAdapter(Context context, ArrayList<DummyShoppingListItem> items) {
        // The resource ids are 0 because getView inflates its own layouts.
        super(context, 0, 0, items);
    	this.imageLoader = new ImageLoader(context);
    }// PromotionsAdapter()

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// Get the data item for this position
		DummyShoppingListItem item = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch (type) {
			case 0: // promo
				convertView = inflater.inflate(R.layout.row_promotion, parent, false);
				break;
			case 1: // item
				convertView = inflater.inflate(R.layout.row_shopping_list_n, parent, false);
				// Plain item rows reuse the shopping list layout with its delete icon hidden.
				convertView.findViewById(R.id.delete).setVisibility(View.GONE);
				break;
			case 2: // sep
				convertView = inflater.inflate(R.layout.row_shopping_list_separator, parent, false);
				break;
			}
		}
		
		if (type == 0) {
			TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
			tvTitle.setText(item.name);

			// Only the first row shows the distance label; both branches set it because rows are
			// recycled.
			if (position == 0) {
				((TextView) convertView.findViewById(R.id.distance)).setVisibility(View.VISIBLE);
			} else {
				((TextView) convertView.findViewById(R.id.distance)).setVisibility(View.GONE);
			}

			// Type 2 is marked as a coupon, and the remaining promotion type 1 as an offer.
			if (item.type == 2) {
				convertView.findViewById(R.id.type).setBackgroundResource(R.color.coupon_marker);
				((TextView) convertView.findViewById(R.id.type)).setText(R.string.cupon);
			} else {
				convertView.findViewById(R.id.type).setBackgroundResource(R.color.offer_marker);
				((TextView) convertView.findViewById(R.id.type)).setText(R.string.oferta);
			}

			// INVISIBLE keeps the logo's space in the layout when there is no image.
			if (item.hasImage()) {
				convertView.findViewById(R.id.logo).setVisibility(View.VISIBLE);
				this.imageLoader.DisplayImage(item.getLogoUrl(), convertView.findViewById(R.id.logo));
			} else {
				convertView.findViewById(R.id.logo).setVisibility(View.INVISIBLE);
			}
		} else if (type == 1) {
			TextView tvTitle = (TextView) convertView.findViewById(R.id.itemName);
			tvTitle.setText(item.name);
		}

		// Return the completed view to render on screen
		return convertView;
    }// getView

	@Override
	public int getItemViewType(int position) {
		DummyShoppingListItem item = getItem(position);

		if (item.type == 2 || item.type == 1) {
			return 0;
		}
		if (item.type == 4) {
			return 2;
		}
		return 1;
	}// getItemViewType

	@Override
	public int getViewTypeCount() {
		return 3;
	}// getViewTypeCount
}// PromotionsAdapter
