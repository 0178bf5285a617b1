/*
 * Fills coupon rows for a list view from an ArrayAdapter, reusing inflated rows through a
 * ViewHolder kept in each row's tag. Each row shows the supplier, title, prices and an icon loaded
 * through ImageLoader. The save and delete icons carry the row position as their tag, so a shared
 * click listener can find the coupon. For saved coupons (userCouponId above zero), showDelete
 * picks between showing the delete icon with oferta, or hiding it and showing oferta_salvata.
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

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.Coupon;

public class CuponListAdapter extends ArrayAdapter<Coupon> {


    public ImageLoader imageLoader;
    View.OnClickListener listener;
    private LayoutInflater inflater = null;
    /**
     * Read on every getView, so a change shows only once the rows are redrawn; setShowDelete does
     * not request a redraw.
     */
    private boolean showDelete = true;

    public CuponListAdapter(Context context, int resource, ArrayList<Coupon> coupons, View.OnClickListener onclick) {
        super(context, resource, coupons);
        imageLoader = new ImageLoader(context);
        this.listener = onclick;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    static class ViewHolder {
        ImageView image;
        ImageView save, delete;
        TextView title;
        TextView subTitle;
        TextView price, subPrice;

    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        View vi = convertView;

        // A row is inflated only when none is recycled. The save listener is attached here alone,
        // so recycled rows keep it, and a null listener leaves save without one.
        if (vi == null) {
            vi = inflater.inflate(R.layout.row_coupon_new, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.image = vi.findViewById(R.id.logo);

            holder.title = vi.findViewById(R.id.title);
            holder.subTitle = vi.findViewById(R.id.subtitle);
            holder.price = vi.findViewById(R.id.price);
            holder.subPrice = vi.findViewById(R.id.subprice);
            holder.save = vi.findViewById(R.id.save);
            holder.delete = vi.findViewById(R.id.delete);
            if (listener != null)
                holder.save.setOnClickListener(listener);
            vi.setTag(holder);
        }
        // The blank spacer view is shown only on the first row.
        View blank = vi.findViewById(R.id.blank);
        if (position == 0)
            blank.setVisibility(View.VISIBLE);
        else
            blank.setVisibility(View.GONE);

        ViewHolder holder = (ViewHolder) vi.getTag();

        Coupon item = getItem(position);

        holder.title.setText(item.supplier.toUpperCase()); // name of add partner
        holder.subTitle.setText(item.title.toUpperCase()); // name of add
        holder.price.setText(item.final_price);
        // A literal "null" in any case is shown as empty, e.g. "NULL" lower-cases to "null" and
        // becomes "".
        String sub = item.price_initial_money_sign.toLowerCase();
        if (sub.equalsIgnoreCase("null"))
            sub = "";
        holder.subPrice.setText(sub);


        // Unsaved coupons always show save with oferta and hide delete, whatever showDelete is.
        if (item.userCouponId > 0) {

            if (showDelete) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setTag(position);

                holder.save.setVisibility(View.VISIBLE);
                holder.save.setImageResource(R.drawable.oferta);
            } else {
                holder.delete.setVisibility(View.GONE);
                holder.delete.setTag(position);

                holder.save.setImageResource(R.drawable.oferta_salvata);
                holder.save.setVisibility(View.VISIBLE);
            }

        } else {
            holder.save.setVisibility(View.VISIBLE);
            holder.save.setImageResource(R.drawable.oferta);
            holder.save.setTag(position);

            holder.delete.setVisibility(View.GONE);

        }
        // Both tags are reset after every branch, so recycled rows never keep a stale position.
        holder.save.setTag(position);
        holder.delete.setTag(position);

        imageLoader.DisplayImage(item.getIconUrl(), holder.image, false);

        return vi;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    /**
     * The id is the row position itself, so it changes whenever the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
