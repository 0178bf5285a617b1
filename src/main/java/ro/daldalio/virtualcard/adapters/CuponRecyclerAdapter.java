/*
 * Feeds a RecyclerView one list of Coupon rows in which id -4 marks a blank header row and id -3
 * marks a banner placeholder, so coupons, banners and the header share one position space.
 * addBanners, run by the constructor and by add, inserts a placeholder for each Banner at its
 * position and shifts positions as rows go in. Binding matches a placeholder back to its Banner
 * through userCouponId, styles it from the banner's colors and HTML, and tags the row with the
 * Banner. A scroll listener reads those tags to log one view per banner, and the close button
 * records the close in BannersTable and removes the row.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Coupon;
import ro.daldalio.virtualcard.database.BannerActionsLogTable;
import ro.daldalio.virtualcard.database.BannersTable;

public class CuponRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * View types returned by getItemViewType; each type inflates its own layout, so a recycled
     * holder only binds rows of its own kind.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_BANNER = 3;
    private static final int ITEM_TYPE_HEADER = 4;

    public ImageLoader imageLoader;
    private Context mContext;
    private View.OnClickListener itemClickListener;
    private ArrayList<Coupon> coupons;
    private ArrayList<Banner> banners;
    /**
     * Snapshot of each banner's position taken before addBanners moves them, kept index-aligned
     * with banners so clear can restore positions and closing a banner drops the entry at the same
     * index.
     */
    private ArrayList<Integer> originalBannersPositions;
    /**
     * Read only inside addBanners, so changing it after construction affects only later insertions
     * and never removes a header already added.
     */
    private boolean with_header_zone = true;
    private boolean showDelete = true;
    private float density;

    public CuponRecyclerAdapter(Context context, ArrayList<Coupon> data, View.OnClickListener itemClickListener, ArrayList<Banner> banners) {
        mContext = context;
        this.itemClickListener = itemClickListener;

        this.banners = banners;

        // Positions are copied before addBanners runs, because addBanners shifts them for the
        // header, for overlap and for parity.
        originalBannersPositions = new ArrayList<Integer>();
        for(int i=0; i<banners.size(); i++){
            originalBannersPositions.add(banners.get(i).getPosition());
        }

        this.coupons = data;
        // Needs coupons set first; with an empty list nothing is inserted until the first add.
        addBanners();

        imageLoader = new ImageLoader(context);
        density = mContext.getResources().getDisplayMetrics().density;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v;

        if(viewType == ITEM_TYPE_BANNER){
            // create a new view
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_cell_banner, parent, false);
        }else if(viewType == ITEM_TYPE_HEADER){
            // create a new view
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_offer_blank, parent, false);
        }else{
            // create a new view
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_coupon_new, parent, false);
        }

        if(viewType == ITEM_TYPE_BANNER) {

            // Banner rows size to their content; 4dp becomes (int)(4*density) pixels, e.g. 8 at
            // density 2.0 and 10 at density 2.625, since the cast truncates 10.5.
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(layoutParams);

            v.setPadding((int)(4*density), (int)(4*density), (int)(4*density), (int)(4*density));

            CardView bannerCell = v.findViewById(R.id.bannerCell);
            bannerCell.setPadding((int)(4*density), (int)(4*density), (int)(4*density), (int)(4*density));
        }

        return new MyCardHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
        MyCardHolder holder = (MyCardHolder) vHolder;
        Coupon row_pos = coupons.get(position);

        // Header rows carry no data; the null tag makes the scroll listener skip them.
        if(row_pos.id == -4){

            holder.itemView.setTag(null);
            return;
        }else if(row_pos.id == -3){
            Banner row_banner = null;
            boolean bannerFound = false;

            for(int i=0; i < banners.size(); i++){
                row_banner = banners.get(i);

                if(null != row_banner && row_pos.userCouponId == row_banner.getId()){
                    bannerFound = true;
                    break;
                }
            }

            if(bannerFound) {
                holder.bannerCell.setVisibility(View.VISIBLE);
                // Removes the listener set in MyCardHolder, so tapping the banner body does
                // nothing and only the action button reports taps.
                holder.itemView.setOnClickListener(null);

                // Each color is applied only when present; Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse.
                if (null != row_banner.getBackgroundColor()) {
                    holder.bannerCell.setCardBackgroundColor(Color.parseColor(row_banner.getBackgroundColor()));
                }

                // Clears the old bitmap so a recycled holder does not show another banner's
                // picture while loading or when this banner has none.
                holder.image.setImageBitmap(null);

                if(row_banner.getImageId() != null && !row_banner.getImageId().isEmpty()) {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.logoContent.setVisibility(View.VISIBLE);

                    String imageUrl = "http://banners.example/" + row_banner.getImageId() + "/100/100/1/80";
                    String newImageUrl = SerifulStelar.getPictureBasedOnOldUrlOrName(imageUrl, "banner" + row_banner.getId());
                    imageLoader.DisplayImage(newImageUrl, holder.image, false);
                }else{
                    holder.image.setVisibility(View.GONE);
                    holder.logoContent.setVisibility(View.GONE);
                }

                // fromHtml can leave trailing line breaks; the plain text with trailing whitespace
                // stripped gives the length to keep, and subSequence keeps the styling. For "Hi"
                // followed by two newlines, s has length 2, so only the first 2 characters are
                // shown.
                Spanned sp = HtmlCompat.fromHtml(row_banner.getDescription(), HtmlCompat.FROM_HTML_MODE_COMPACT | HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS);
                String s = sp.toString().replaceAll("\\s+$", "");
                holder.content.setText(sp.subSequence(0, s.length()));

                if (null != row_banner.getDescriptionTextColor()) {
                    holder.content.setTextColor(Color.parseColor(row_banner.getDescriptionTextColor()));
                }

                // The tag holds the adapter position at bind time; notifyDataSetChanged after a
                // removal rebinds every row, so the tags get the new positions.
                holder.cancel.setTag(position);
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (null != view.getTag()) {

                            BannersTable bannersTable = new BannersTable(mContext);
                            bannersTable.open();
                            bannersTable.setBannerClose(coupons.get((int) view.getTag()).userCouponId);
                            bannersTable.close();

                            // Walks backwards so removing an entry does not shift those not yet
                            // visited, and removes from both lists at the same index to keep them
                            // aligned.
                            for (int i = banners.size() - 1; i >= 0; i--) {
                                if (null != banners.get(i) && banners.get(i).getId() == coupons.get((int) view.getTag()).userCouponId) {
                                    banners.remove(i);
                                    originalBannersPositions.remove(i);
                                }
                            }

                            // The row is removed last because the steps above still read it
                            // through the tag position.
                            coupons.remove((int) view.getTag());
                            notifyDataSetChanged();
                        }
                    }
                });

                if (null != row_banner.getCancelBackgroundColor()) {
                    holder.cancel.setBackgroundColor(Color.parseColor(row_banner.getCancelBackgroundColor()));
                    holder.cancel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(row_banner.getCancelBackgroundColor())));
                    holder.cancel.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(row_banner.getCancelBackgroundColor())));
                }

                if(null != row_banner.getCancelTextColor()) {
                    holder.cancel.setSupportImageTintList(ColorStateList.valueOf(Color.parseColor(row_banner.getCancelTextColor())));
                }

                if(row_banner.getActionText() != null && !row_banner.getActionText().isEmpty()) {
                    holder.action.setVisibility(View.VISIBLE);
                    holder.buttonsZone.setVisibility(View.VISIBLE);

                    Spanned sp1 = HtmlCompat.fromHtml(row_banner.getActionText(), HtmlCompat.FROM_HTML_MODE_COMPACT);
                    // trim gives the length of the text without surrounding whitespace, and
                    // subSequence keeps the HTML styling up to that length.
                    String s1 = sp1.toString().trim();
                    holder.action.setText(sp1.subSequence(0, s1.length()));

                    holder.action.setSingleLine(false);

                    if (null != row_banner.getActionBackgroundColor()) {
                        holder.action.setBackgroundColor(Color.parseColor(row_banner.getActionBackgroundColor()));
                    }

                    if (null != row_banner.getActionTextColor()) {
                        holder.action.setTextColor(Color.parseColor(row_banner.getActionTextColor()));
                    }

                    // The Banner as tag lets the shared click listener tell which banner's action
                    // was tapped.
                    holder.action.setTag(row_banner);
                    holder.action.setOnClickListener(itemClickListener);
                }else{
                    holder.action.setVisibility(View.GONE);
                    holder.buttonsZone.setVisibility(View.GONE);
                }
            }else{
                holder.bannerCell.setVisibility(View.GONE);
            }

            holder.itemView.setTag(row_banner);
            return;
        }

        // The row view handed to the shared click listener carries this position.
        holder.itemView.setTag(position);

        holder.title.setText(row_pos.supplier.toUpperCase());
        holder.subTitle.setText(row_pos.title.toUpperCase());
        holder.price.setText(row_pos.final_price);
        String moneySign = row_pos.price_initial_money_sign.toLowerCase();
        if (moneySign.equalsIgnoreCase("null")) moneySign = "";
        holder.subPrice.setText(moneySign);

        // A positive userCouponId shows the save icon, and showDelete chooses between a visible
        // delete button with the oferta image and a hidden one with the oferta_salvata image.
        if(row_pos.userCouponId > 0) {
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
        }else{
            holder.save.setVisibility(View.VISIBLE);
            holder.save.setImageResource(R.drawable.oferta);
            holder.save.setTag(position);
            holder.delete.setVisibility(View.GONE);
        }

        // Both buttons are tagged with the position on every path, so clicks report the current
        // row even on recycled holders.
        holder.save.setTag(position);
        holder.delete.setTag(position);

        imageLoader.DisplayImage(row_pos.getIconUrl(), holder.image, false);
    }

    @Override
    public int getItemCount()
    {
        return coupons.size();
    }

    @Override
    public int getItemViewType(int position) {

        if(coupons.get(position).id == -3) return ITEM_TYPE_BANNER;

        if(coupons.get(position).id == -4) return ITEM_TYPE_HEADER;

        return ITEM_TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        final RecyclerView.LayoutManager layoutMgr = recyclerView.getLayoutManager();

        // The listener is added only if a LinearLayoutManager is already set at attach time.
        // After that it reads coupons live, so later rows are covered.
        if (layoutMgr instanceof LinearLayoutManager)
        {
            final LinearLayoutManager llm = (LinearLayoutManager) layoutMgr;

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                    // log a "view" action for every banner that becomes fully visible for the first time
                    int first = llm.findFirstCompletelyVisibleItemPosition();
                    int last = llm.findLastCompletelyVisibleItemPosition();

                    // Both finders return -1 when no row is fully visible; the size check skips
                    // positions past the current list end.
                    if (first > -1) {
                        for (int i = first; i <= last; i++) {

                            if (i >= coupons.size() || coupons.get(i).id != -3) continue;

                            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(i);

                            if (null != holder) {
                                Object o = holder.itemView.getTag();

                                // The tag is the same Banner object held in banners, so the viewed
                                // flag persists across rebinds and a banner is logged only while
                                // the flag is still false.
                                if (o instanceof Banner) {
                                    Banner banner = (Banner) o;
                                    if(!banner.getViewed()){

                                        BannerActionsLogTable bannerActionsLogTable = new BannerActionsLogTable(mContext);
                                        bannerActionsLogTable.open();
                                        bannerActionsLogTable.updateOrInsert( banner.getId(), banner.getRenderType(), "view");
                                        bannerActionsLogTable.close();
                                    }
                                    banner.setViewed(true);
                                    holder.itemView.setTag(banner);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public void clear() {
        // Replaces the list rather than emptying it, so the list held before is left as is; banner
        // positions go back to the snapshot, and banners are inserted again only on the next add.
        coupons = new ArrayList<>();
        for(int i=0; i<banners.size(); i++){
            banners.get(i).setPosition(originalBannersPositions.get(i));
        }
        notifyDataSetChanged();
    }

    public void add(Coupon feed) {
        // Each add reruns addBanners over the whole list; placeholders already in place are
        // skipped by their description, so a banner whose position was past the end is appended
        // once the list reaches it.
        coupons.add(feed);
        addBanners();
        notifyDataSetChanged();
    }

    public Coupon getItem(Integer position) {
        return coupons.get(position);
    }

    public void setShowDelete(boolean showDelete){
        this.showDelete = showDelete;
    }

    public void setWithHeaderZone(boolean with_header_zone){
        this.with_header_zone = with_header_zone;
    }

    private void addBanners(){

        // With the header on, coupons [A] and one banner at position 2: the header gives [H, A]
        // and moves the banner to 3, past size 2, so it waits; after add(B) the list is [H, A, B],
        // 3 equals size, and the banner is appended at 3.
        if(coupons.size() > 0) {

            // daca nu exista pe prima pozitie un element blank il adaugam
            if (with_header_zone == true && coupons.get(0).id != -4) {

                Coupon cp = new Coupon();
                cp.id = -4;
                coupons.add(0, cp);

                // mutam toti bannerii cu o pozitie mai jos
                for(Banner b: banners){
                    b.setPosition(b.getPosition() + 1);
                }
            }

            int bannersAdded = 0;
            for(Banner b: banners){

                // Positions above size wait for later adds; a position equal to size is allowed
                // and appends.
                if(b.getPosition() > coupons.size()) continue;

                // verificam daca in aceasta pozitie e deja un banner
                if(b.getPosition() < coupons.size()){
                    // When the target row already holds a placeholder, an equal description means
                    // this banner is already there, and a different full-span placeholder pushes
                    // this banner one row down.
                    Coupon cp = coupons.get(b.getPosition());
                    if(cp.id == -3){
                        if(cp.title.equals(b.getDescription())){
                            continue;
                        }
                        if(cp.couponType == 2) b.setPosition(b.getPosition() + 1);
                    }
                }

                // A full-span banner moves one row when its position plus banners already added,
                // less one with the header, is odd. With the header on, position 4 and none added:
                // 4+0-1=3 is odd, so it moves to 5.
                if(b.getFullSpan() && (b.getPosition()+bannersAdded+((with_header_zone == true)?-1:0)) % 2 > 0){

                    b.setPosition(b.getPosition()+1);
                }

                Coupon cp = new Coupon();
                cp.id = -3;
                cp.title = b.getDescription();
                cp.couponType = (b.getFullSpan())?2:1;
                cp.userCouponId = b.getId();

                if(b.getPosition() < coupons.size()) coupons.add(b.getPosition(), cp);
                else {
                    // The position is set to the index the banner really got, so later runs find
                    // its placeholder there and skip it.
                    b.setPosition(coupons.size());
                    coupons.add(cp);
                }

                bannersAdded++;
            }
        }
    }

    /**
     * Holds views from any of the three layouts; lookups for views a layout lacks return null, and
     * each bind path touches only the views its layout has.
     */
    public class MyCardHolder extends RecyclerView.ViewHolder
    {
        ImageView image, save, delete;
        TextView price, subPrice;
        TextView title;
        TextView subTitle;
        CardView bannerCell;
        CardView logoContent;
        TextView content;
        FloatingActionButton cancel;
        AppCompatButton action;
        LinearLayoutCompat buttonsZone;

        MyCardHolder(View view) {
            super(view);
            image = view.findViewById(R.id.logo);
            price = view.findViewById(R.id.price);
            subPrice = view.findViewById(R.id.subprice);
            title = view.findViewById(R.id.title);
            subTitle = view.findViewById(R.id.subtitle);

            save = view.findViewById(R.id.save);
            // save and delete exist only in some layouts, so their listeners are set only when
            // found.
            if(save != null){
                save.setOnClickListener(itemClickListener);
            }
            delete = view.findViewById(R.id.delete);
            if(delete != null) {
                delete.setOnClickListener(itemClickListener);
            }
            bannerCell = view.findViewById(R.id.bannerCell);
            logoContent = view.findViewById(R.id.logoContent);

            content = view.findViewById(R.id.content);
            cancel = view.findViewById(R.id.cancel);
            action = view.findViewById(R.id.action);

            buttonsZone = view.findViewById(R.id.buttonsZone);

            view.setOnClickListener(itemClickListener);
        }
    }
}
