/*
 * Binds Supplier items to list rows that show a logo and a name, and filters them by a
 * case-insensitive name prefix, optionally limited to one category. Two lists are kept. mCards is
 * what getCount, getItem and getView read. orig is the unfiltered set that the filter reads. add,
 * remove and clear update both lists so a later filter sees the changes. A filter run replaces
 * mCards with its result and notifies observers, so setCategoryId must be called before filtering
 * if the category is to apply.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Supplier;

public class SuppliersListAdapter extends ArrayAdapter<Supplier> {
    /**
     * Starts as the very list passed to the constructor, which the parent adapter also holds,
     * until a filter result replaces it.
     */
    ArrayList<Supplier> mCards;
    /**
     * A separate copy, so that replacing or clearing the filtered list never shrinks the set the
     * filter searches.
     */
    ArrayList<Supplier> orig;
    /**
     * 0 means no category restriction in the filter.
     */
    int categoryId;
    
    public SuppliersListAdapter(Context context, int textViewResourceId,
            ArrayList<Supplier> objects) {
        super(context, textViewResourceId, objects);
        imageLoader = new ImageLoader(context);
        mCards = objects;
        orig = new ArrayList<>(objects);
    }
    
    public void setCategoryId(int id) {
    	this.categoryId = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when no recycled view is given; a reused view has its logo
            // and name overwritten below.
            v = vi.inflate(R.layout.cards_list_cell, null);

        }
        ImageView iv = (ImageView) v.findViewById(R.id.logo);

        // The image address is built from the supplier's icon id plus fixed size segments, then
        // handed with the name to getPictureBasedOnOldUrlOrName, and the loader shows that result
        // in the logo view.
        imageLoader.DisplayImage(SerifulStelar.getPictureBasedOnOldUrlOrName("http://images.example/" + getItem(position).getIconId() + "/" + "100" + "/" + "100" + "/1/80", getItem(position).name), iv);

        TextView cName = (TextView) v.findViewById(R.id.name);
        cName.setText(getItem(position).name);
        return v;

    }

    /**
     * Reads mCards rather than the parent's storage, so positions follow the current filtered
     * list.
     */
    public Supplier getItem(int i) {
        return mCards.get(i);
    }
    public  ImageLoader imageLoader;

    @Override
    public int getCount() {
        if (mCards != null) {
            return mCards.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across filtering.
        return position;
    }
    
    @Override
    public void clear() {
    	super.clear();
    	if(mCards != null) {
    		mCards.clear();
    	}
    	if(orig != null) {
    		orig.clear();
    	}
    }
    
    @Override
    public void add(Supplier object) {
    	int before = mCards.size();
    	super.add(object);
    	// mCards may be the very list held by the parent adapter, which already received the item.
    	if (mCards.size() == before) {
    		mCards.add(object);
    	}
    	// orig always receives the item, so it shows up after a filter run with a null constraint
    	// even while mCards is a filtered copy.
    	orig.add(object);
    }
    
    @Override
    public void remove(Supplier object) {
    	super.remove(object);
    	mCards.remove(object);
    	orig.remove(object);
    }
    
    @Override
    public Filter getFilter() {
        // A new filter is made on each call; it keeps no state and reads orig and categoryId from
        // the adapter.
        return new PlaceFilter();
    }
    
    private class PlaceFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint,
                Filter.FilterResults results) {
            // When the constraint was null, values is null, so mCards becomes a copy of the full
            // list.
            mCards = results.values != null ? (ArrayList<Supplier>) results.values
                    : new ArrayList<>(orig);
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            ArrayList<Supplier> filteredArrayLocations = new ArrayList<>();
            // Falls back to the displayed list if the unfiltered copy is unset.
            if (orig == null) {
                orig = mCards;
            }
            if (constraint != null) {
                if (orig != null && orig.size() > 0) {
                    for (Supplier x : orig) {
                        // Example: constraint "ca" matches "Cafe Alpha" but not "Big Cafe"; with
                        // categoryId 3, only suppliers whose categoryId is 3 pass as well.
                        if (x.name.toLowerCase().startsWith(constraint.toString().toLowerCase())
                        		&& (categoryId == 0 || x.categoryId == categoryId)) {
                            filteredArrayLocations.add(x);
                        }
                    }
                }
                // A non-null constraint always yields a list, which may be empty. An empty
                // constraint matches every name, because every string starts with "".
                result.values = filteredArrayLocations;
            }
            return result;
        }

    }
    
}
