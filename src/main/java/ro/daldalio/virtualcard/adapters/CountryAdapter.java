/*
 * Array adapter for a list of languages: each row shows the item's name and an icon that is on for
 * a selected item and off otherwise.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.LanguageObj;

public class CountryAdapter extends ArrayAdapter<LanguageObj>  {


    public CountryAdapter(Context context, int resource, List<LanguageObj> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {

        // A recycled row is reused, and only a missing one is inflated.
        if (cellView == null) {
            cellView = View.inflate(getContext(), R.layout.cell_lang, null);
        }

        TextView txt = (TextView) cellView.findViewById(R.id.txt);
        ImageView shopping = (ImageView) cellView.findViewById(R.id.img);
        LanguageObj country = getItem(position);


        // A null item leaves the text unchanged, so a recycled row keeps its previous name while
        // its icon is still reset to off.
        if (country!=null) {
            txt.setText(country.getName());
        }
        if (country!=null&&country.selected) {
            shopping.setImageResource( R.drawable.shopping_on);
        }else{
            shopping.setImageResource( R.drawable.shopping_off);
        }


        return cellView;
    }
}
