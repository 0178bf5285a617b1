/*
 * Shows offers as cards, optionally preceded by two blank header rows. When with_header_zone is
 * set, getCount adds two and getItem shifts positions by two, returning null for the blank rows,
 * which getView inflates from row_offer_blank. Each offer's title is measured once against
 * maxTitleWidth and the result is cached on the Offer. The photo view is sized from the offer's
 * stored dimensions before the image loader fills it. One click listener serves both the action
 * and share buttons, which carry the row position in their tags.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.Offer;

public class OffersAdapter extends ArrayAdapter<Offer> {
	private final LayoutInflater mLayoutInflater;
	RequestQueue requestQueue;
	ImageLoader imageLoader;

	private final int widthMeasureSpec, heightMeasureSpec;

	private TextView measureView;
	private View.OnClickListener listener;
	int padding;
	int constantSizeText;
	private boolean showDelete = false;
	private boolean with_header_zone = true;

	public OffersAdapter(Context context, int resource, ArrayList<Offer> objects, int maxTitleWidth, View.OnClickListener listener) {
		super(context, resource, objects);
		this.listener = listener;
		mLayoutInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);

		measureView = new TextView(context);
		measureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Converts 5 dp to pixels for the current screen. At a density of 2.0 this gives 10 px,
		// used as padding on both the measuring view and each row.
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
		constantSizeText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		measureView.setPadding(padding, padding, padding, padding);

		// AT_MOST caps a title's width at maxTitleWidth pixels; the UNSPECIFIED height gives
		// the title's full wrapped height.
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxTitleWidth, View.MeasureSpec.AT_MOST);
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	}

	public void setWithHeaderZone(boolean withheader) {
		with_header_zone = withheader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < 2 && with_header_zone) {
			View view = mLayoutInflater.inflate(R.layout.row_offer_blank, parent, false);
			// A null tag marks a blank row, so when it comes back later as convertView it is not
			// taken for an offer row.
			view.setTag(null);
			return view;
		}

		final Offer offer = getItem(position);
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.row_offer, parent, false);

			holder = new ViewHolder();
			holder.imgView = (ImageView) view.findViewById(R.id.imgView);
			holder.textView = (TextView) view.findViewById(R.id.titleText);
			holder.supplierText = (TextView) view.findViewById(R.id.supplierText);
			holder.actionButton = (Button) view.findViewById(R.id.actionButton);
			holder.actionButton.setOnClickListener(listener);
			holder.shareButton = (ImageView) view.findViewById(R.id.shareButton);
			holder.shareButton.setOnClickListener(listener);

			view.setTag(holder);
		} else if (view.getTag() == null) {
			view = mLayoutInflater.inflate(R.layout.row_offer, parent, false);

			holder = new ViewHolder();
			holder.imgView = (ImageView) view.findViewById(R.id.imgView);
			holder.textView = (TextView) view.findViewById(R.id.titleText);
			holder.supplierText = (TextView) view.findViewById(R.id.supplierText);
			holder.actionButton = (Button) view.findViewById(R.id.actionButton);
			holder.actionButton.setOnClickListener(listener);
			holder.shareButton = (ImageView) view.findViewById(R.id.shareButton);
			holder.shareButton.setOnClickListener(listener);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		view.findViewById(R.id.header).setVisibility(View.GONE);

		// Zero means the title has not been measured yet. The shared measureView lays it out once
		// within the AT_MOST width, and later calls reuse the stored height and width.
		if (offer.titleRealHeight == 0) {
			measureView.setText(offer.title, TextView.BufferType.SPANNABLE);
			measureView.measure(widthMeasureSpec, heightMeasureSpec);
			offer.titleRealHeight = measureView.getMeasuredHeight();
			offer.titleRealWidth = measureView.getMeasuredWidth();
		}

		ViewGroup.LayoutParams lp = holder.imgView.getLayoutParams();
		lp.width = offer.photoRealWidth;
		lp.height = offer.photoRealHeight;
		holder.imgView.setLayoutParams(lp);

		// Clears any bitmap left from a recycled row before the loader shows this offer's photo.
		holder.imgView.setImageBitmap(null);
		view.setPadding(padding, padding, padding, padding);

		final String url = offer.getPhotoUrl();
		imageLoader.DisplayImage(url, holder.imgView, false);

		holder.textView.setText(offer.title);
		holder.supplierText.setText(offer.supplierName.toUpperCase());
		// The tag is the adapter position, which counts the header rows when they are on, so
		// getItem(tag) yields this offer.
		holder.actionButton.setTag(position);
		// With no cards and a positive cardId the label is fa_ti_card. Otherwise a saved offer
		// reads sterge when showDelete is set or salvat when it is not, and an offer with saved 0
		// or cardId -1 reads salveaza.
		if (offer.cardsNumber == 0 && offer.cardId > 0) {
			holder.actionButton.setText(R.string.fa_ti_card);
		} else {
			if (offer.saved > 0) {
				if (showDelete) {
					holder.actionButton.setText(R.string.sterge);
				} else {
					holder.actionButton.setText(R.string.salvat);
				}
			} else if (offer.saved == 0 || offer.cardId == -1) {
				holder.actionButton.setText(R.string.salveaza);
			}
		}

		holder.shareButton.setTag(position);

		return view;
	}

	public RequestQueue getRQueue() {
		if (requestQueue == null) {
			// The queue is created on the first call and reused afterwards, bound to the adapter's
			// context.
			requestQueue = Volley.newRequestQueue(getContext());
		}
		return requestQueue;
	}

	public void setShowDelete(boolean showDelete) {
		this.showDelete = showDelete;
	}

	@Override
	public int getCount() {
		return super.getCount() + (with_header_zone ? 2 : 0);
	}

	@Override
	public Offer getItem(int position) {
		if (with_header_zone) {
			// Positions 0 and 1 are the blank rows and map to null, and position 2 returns the
			// first offer of the underlying list.
			if (position <= 1) {
				return null;
			}
			return getCount() >= 2 ? super.getItem(position - 2) : null;
		} else {
			return super.getItem(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// Position 0 gets id 0, and other positions go to ArrayAdapter, which returns the position
		// itself.
		if (position < 1) {
			return 0;
		}
		return getCount() >= 2 ? super.getItemId(position) : 0;
	}

	static class ViewHolder {
		ImageView imgView;
		TextView textView, supplierText;
		Button actionButton;
		ImageView shareButton;
	}

}
