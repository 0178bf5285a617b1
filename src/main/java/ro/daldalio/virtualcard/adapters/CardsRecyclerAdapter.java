/*
 * Shows a list of cards in a RecyclerView, with promotional banners spliced in as placeholder Card
 * entries whose id is -3 and whose supplier id holds the banner id. The constructor inserts those
 * placeholders and getItemViewType picks the card or banner layout from the id. onBindViewHolder
 * fills each row, taking images from the Card itself, then the memory cache, then the shared
 * Volley queue. The adapter keeps two lists: cards is what the RecyclerView shows, and orig is the
 * unfiltered copy that PlaceFilter searches and that remove and the banner close button also
 * update. A scroll listener logs a view for banners that become fully visible, and the context
 * menu records the long-pressed row for getPosition.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.BannerActionsLogTable;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.fragments.LMemoryCache;
import ro.daldalio.virtualcard.utils.TTFaces;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.VolleySingleton;

public class CardsRecyclerAdapter extends RecyclerView.Adapter {
    /**
     * View types returned by getItemViewType; onCreateViewHolder inflates the banner layout for
     * any type other than ITEM_TYPE_ITEM.
     */
    public static final int ITEM_TYPE_ITEM = 0;
    public static final int ITEM_TYPE_BANNER = 3;
    final private View.OnClickListener itemClickListener;
    private ArrayList<Card> cards, orig;
    private LMemoryCache mcache;
    /**
     * Adapter position of the row whose context menu item was last clicked; it stays null until a
     * menu item is clicked.
     */
    private Integer position;
    private Context mContext;
    private RequestQueue requestQueue;
    /**
     * The constructor rewrites the positions of these banners, and onBindViewHolder searches this
     * list by banner id.
     */
    private ArrayList<Banner> banners;

    /**
     * Mutates both arguments: the caller's card list gets the banner placeholders inserted, and
     * the banners get their positions bumped. When the card list is empty, nothing is inserted and
     * no banner is changed.
     */
    public CardsRecyclerAdapter(Context _mContext, ArrayList<Card> _arrayList, View.OnClickListener itemClickListener, ArrayList<Banner> _banners) {
        this.mContext = _mContext;
        this.itemClickListener = itemClickListener;
        this.banners = _banners;
        // bc counts the banners inserted so far, so parity is checked on the position shifted by
        // the earlier insertions.
        int bc = 0;
        if (_arrayList.size() > 0) {
            for (Banner b : this.banners) {
                // A shifted position that is odd moves one slot later. Example with 5 cards and
                // banners at 1 and 4: (1+0) is odd, so the first banner goes to 2 and the list
                // grows to 6; (4+1) is odd, so the second goes to 5.
                if (((b.getPosition() + bc) % 2) > 0) b.setPosition(b.getPosition() + 1);
                // A position past the end is skipped and bc does not grow; a position equal to the
                // size appends the banner.
                if (b.getPosition() > _arrayList.size()) continue;
                Card c = new Card(-3, b.getDescription());
                c.setSupplierId(b.getId());
                _arrayList.add(b.getPosition(), c);
                bc++;
            }
        }
        this.cards = _arrayList;
        // orig is a separate list, so the filter can replace cards without losing entries; it
        // already includes the banner placeholders.
        this.orig = new ArrayList<>(_arrayList);
        this.mcache = new LMemoryCache();
    }

    @NonNull
    @Override
    public MyCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;
        if (viewType == ITEM_TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_card, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_banner, parent, false);
        }
        // The gutter is 4dp in pixels, e.g. 8px at density 2.0. The height is forced to wrap
        // content whatever the layout file says.
        float density = v.getContext().getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(layoutParams);
        int gutter = (int) (4 * density);
        v.setPadding(gutter, gutter, gutter, gutter);
        // The banner layout also pads its inner CardView, so banners get the gutter twice.
        if (viewType != ITEM_TYPE_ITEM) {
            ((CardView) v.findViewById(R.id.bannerCell)).setPadding(gutter, gutter, gutter, gutter);
        }
        return new MyCardHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final MyCardHolder vh = ((MyCardHolder) holder);// - get element from your data set at this position
        // - replace the contents of the view with that element
        final Card item = cards.get(position);
        // Banner placeholder rows are matched back to their Banner through the supplier id that
        // the constructor stored.
        if (item.getId() == -3) {
            // Handle banner
            Banner bannerItem = null;
            boolean found = false;
            // If no banner has that id, found stays false and the banner cell is hidden.
            for (int ih = 0; ih < banners.size(); ih++) {
                bannerItem = banners.get(ih);
                if (bannerItem != null && (item.getSupplierId() == bannerItem.getId())) {
                    found = true;
                    break;
                }
            }
            if (found) {
                vh.bannerCell.setVisibility(View.VISIBLE);
                // Clears the click listener that MyCardHolder set, so only the action and cancel
                // buttons react on banner rows.
                vh.itemView.setOnClickListener(null);
                if (bannerItem.getBackgroundColor() != null)
                    vh.bannerCell.setCardBackgroundColor(Color.parseColor(bannerItem.getBackgroundColor()));
                // Clearing the bitmap and tag before loading makes responses from a request
                // started for an earlier binding of this recycled holder fail the tag checks in
                // the listeners below.
                vh.logo.setImageBitmap(null);
                vh.logo.setTag(null);
                if (bannerItem.getImageId() != null && !bannerItem.getImageId().isEmpty()) {
                    vh.logo.setVisibility(View.VISIBLE);
                    vh.logoContent.setVisibility(View.VISIBLE);
                    // The lookup order is the bitmap kept on the Card, then the memory cache, then
                    // a 100x100 FIT_XY network request.
                    if (item.imgBMP != null) vh.logo.setImageBitmap(item.imgBMP);
                    else {
                        final String urlImage = SerifulStelar.getPictureBasedOnOldUrlOrName(
                                "http://images.example/" + bannerItem.getImageId() + "/100/100/1/80",
                                "banner" + bannerItem.getId()
                        );
                        Bitmap cacheBitmap = mcache.getBitmapFromMemCache(urlImage);
                        if (cacheBitmap != null) {
                            item.imgBMP = cacheBitmap;
                            vh.logo.setImageBitmap(item.imgBMP);
                        } else {
                            ImageRequest imageRequest = new ImageRequest(
                                    urlImage,
                                    new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap bitmap) {
                                            // The bitmap is cached and kept on the Card even when
                                            // the holder has moved on, so the next bind of this
                                            // banner needs no request.
                                            mcache.addBitmapToMemoryCache(urlImage, bitmap);
                                            item.imgBMP = bitmap;
                                            if (urlImage.equals(vh.logo.getTag()))
                                                vh.logo.setImageBitmap(item.imgBMP);
                                        }
                                    },
                                    100, 100,
                                    ImageView.ScaleType.FIT_XY,
                                    null,
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On failure the logo is hidden only if this holder is
                                            // still waiting for the same URL.
                                            if (urlImage.equals(vh.logo.getTag())) {
                                                vh.logo.setVisibility(View.GONE);
                                                vh.logoContent.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                            );
                            // The tag is set before the request is queued so both listeners can
                            // compare against it.
                            vh.logo.setTag(urlImage);
                            getRQueue().add(imageRequest);
                        }
                    }
                } else {
                    vh.logo.setVisibility(View.GONE);
                    vh.logoContent.setVisibility(View.GONE);
                }
                Spanned sp = HtmlCompat.fromHtml(bannerItem.getDescription(), HtmlCompat.FROM_HTML_MODE_COMPACT | HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS);
                String stringSp = sp.toString().replaceAll("\\s+$", "");
                // Keeps the spans but cuts the trailing whitespace that fromHtml leaves.
                vh.content.setText(sp.subSequence(0, stringSp.length()));
                if (bannerItem.getDescriptionTextColor() != null)
                    vh.content.setTextColor(Color.parseColor(bannerItem.getDescriptionTextColor()));
                // The cancel button remembers the position at bind time, and its listener uses
                // that index into cards and orig.
                vh.cancel.setTag(position);
                vh.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing persists the closure for the banner id in BannersTable, removes
                        // the entry at that index from both lists, and redraws the whole list.
                        if (view.getTag() != null) {
                            BannersTable bt = new BannersTable(mContext);
                            bt.open();
                            bt.setBannerClose(cards.get((int) view.getTag()).getSupplierId());
                            bt.close();
                            cards.remove((int) view.getTag());
                            orig.remove((int) view.getTag());
                            notifyDataSetChanged();
                        }
                    }
                });
                // The cancel colour is applied through the plain background, the background tint
                // and the support tint, all with the same parsed colour.
                if (bannerItem.getCancelBackgroundColor() != null) {
                    vh.cancel.setBackgroundColor(Color.parseColor(bannerItem.getCancelBackgroundColor()));
                    vh.cancel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(bannerItem.getCancelBackgroundColor())));
                    vh.cancel.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(bannerItem.getCancelBackgroundColor())));
                }
                if (bannerItem.getCancelTextColor() != null) {
                    vh.cancel.setSupportImageTintList(ColorStateList.valueOf(Color.parseColor(bannerItem.getCancelTextColor())));
                }
                // The action button and its zone appear only when the action text is non-empty;
                // the text is cut to its trimmed length while keeping the HTML spans.
                if (bannerItem.getActionText() != null && !bannerItem.getActionText().isEmpty()) {
                    vh.action.setVisibility(View.VISIBLE);
                    vh.buttonsZone.setVisibility(View.VISIBLE);
                    sp = HtmlCompat.fromHtml(bannerItem.getActionText(), HtmlCompat.FROM_HTML_MODE_COMPACT);
                    stringSp = sp.toString().trim();
                    CharSequence actionText = sp.subSequence(0, stringSp.length());
                    vh.action.setText(actionText);
                    vh.action.setSingleLine(false);
                    if (bannerItem.getActionBackgroundColor() != null)
                        vh.action.setBackgroundColor(Color.parseColor(bannerItem.getActionBackgroundColor()));
                    if (bannerItem.getActionTextColor() != null)
                        vh.action.setTextColor(Color.parseColor(bannerItem.getActionTextColor()));

                    // The action button carries the Banner as its tag, so the shared
                    // itemClickListener receives the banner itself; card rows carry their card id
                    // on the item view instead.
                    vh.action.setTag(bannerItem);
                    vh.action.setOnClickListener(itemClickListener);
                } else {
                    vh.action.setVisibility(View.GONE);
                    vh.buttonsZone.setVisibility(View.GONE);
                }
            } else {
                vh.bannerCell.setVisibility(View.GONE);
            }
            // The scroll listener reads this tag to decide whether to log a banner view.
            vh.itemView.setTag(bannerItem);
        } else {
            // The menu header is the card name. Each string in listViewContextMenu becomes an
            // entry whose id and order equal its index, and instant cards skip index 0, so their
            // menu starts at id 1.
            vh.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                                                ContextMenu.ContextMenuInfo menuInfo) {


                    menu.setHeaderTitle(item.getCardName());
                    String[] menuItems = mContext.getResources().getStringArray(R.array.listViewContextMenu);
                    for (int i = 0; i < menuItems.length; i++) {
                        // instant cards get no first menu entry
                        if (item.isCardInstant() && i == 0) continue;
                        menu.add(Menu.NONE, i, i, menuItems[i])
                                .setOnMenuItemClickListener(
                                        new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem menuItem) {
                                                // The clicked row is recorded for getPosition.
                                                // Returning false does not consume the click, so
                                                // normal context item handling still runs.
                                                setPosition(vh.getAdapterPosition());
                                                return false;
                                            }
                                        }
                                );
                    }
                }
            });
            // A dark value of -1 means not yet computed; the result of isColorDark on colorBK is
            // cached on the Card as 1 or 0.
            if (item.dark == -1) {
                if (Utils.isColorDark(item.colorBK))
                    item.dark = 1;
                else item.dark = 0;
            }
            // The item view is tagged with the card id, and currentTag captures it so the async
            // listeners change the holder only if it still shows this card.
            vh.itemView.setTag(item.id);
            final int currentTag = item.id;
            vh.title.setTypeface(TTFaces.getRegular(mContext));
            // Title and subtitle start hidden; only the text tile from setTitleColorLocal shows
            // them.
            vh.title.setVisibility(View.GONE);
            vh.subtitle.setVisibility(View.GONE);
            // A Card that already holds a bitmap reuses it with its stored colour. The barcode
            // uses alb on dark backgrounds and negru otherwise.
            if (item.imgBMP != null) {
                vh.img.setImageBitmap(item.imgBMP);
                vh.background.setBackgroundColor(item.colorBK);
                if (item.dark == 1) vh.barcode.setImageResource(R.drawable.alb);
                else vh.barcode.setImageResource(R.drawable.negru);
            } else {
                // With no icon id, no request is made and the card shows as a text tile in its
                // stored colour.
                if (item.getIconId().length() == 0) {
                    setTitleColorLocal(null, vh.background, item, vh.barcode, vh.title, vh.subtitle, vh.img);
                } else {
                    final String urlImage = SerifulStelar.getPictureBasedOnOldUrlOrName(
                            "http://images.example/" + item.getIconId() + "/500/500/1/80",
                            item.getSupplierName()
                    );
                    vh.title.setText("");
                    Bitmap cacheBitmap = mcache.getBitmapFromMemCache(urlImage);
                    if (cacheBitmap != null) {
                        // A small cached image (width plus height under 250) becomes a text tile
                        // coloured from its pixel (1,1). A larger one is shown, and that pixel is
                        // saved as the background colour.
                        if ((cacheBitmap.getWidth() + cacheBitmap.getHeight()) < 250) {
                            setTitleColorLocal(cacheBitmap, vh.background, item, vh.barcode, vh.title, vh.subtitle, vh.img);
                        } else {
                            item.colorBK = cacheBitmap.getPixel(1, 1);
                            item.saveColor(mContext);
                            // Only large bitmaps are kept on the Card, so later binds of a
                            // small-image card go through the cache again.
                            item.imgBMP = cacheBitmap;
                            vh.img.setImageBitmap(item.imgBMP);
                            vh.background.setBackgroundColor(item.colorBK);
                        }
                    } else {
                        ImageRequest imageRequest = new ImageRequest(
                                urlImage,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        // The bitmap is cached before the tag check, so a
                                        // scrolled-away row still benefits on its next bind.
                                        mcache.addBitmapToMemoryCache(urlImage, bitmap);
                                        if ((int) vh.itemView.getTag() == currentTag) {
                                            // A downloaded image whose width plus height is under
                                            // 250 (e.g. 100x100 = 200) is shown as a text tile.
                                            if ((bitmap.getWidth() + bitmap.getHeight()) < 250) {
                                                setTitleColorLocal(bitmap, vh.background, item, vh.barcode, vh.title, vh.subtitle, vh.img);
                                            } else {
                                                item.colorBK = bitmap.getPixel(1, 1);
                                                item.saveColor(mContext);
                                                item.imgBMP = bitmap;
                                                vh.img.setImageBitmap(item.imgBMP);
                                                vh.background.setBackgroundColor(item.colorBK);
                                            }
                                        }
                                    }
                                },
                                0, 0,
                                null,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // On a failed download, the row falls back to a text tile
                                        // in the card's stored colour.
                                        if ((int) vh.itemView.getTag() == currentTag) {
                                            setTitleColorLocal(null, vh.background, item, vh.barcode, vh.title, vh.subtitle, vh.img);
                                        }
                                    }
                                }
                        );
                        getRQueue().add(imageRequest);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (cards.get(position).getId() == -3) {
            return ITEM_TYPE_BANNER;
        } else return ITEM_TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
        // The listener is added only for a LinearLayoutManager with items present at attach time;
        // an adapter that is empty when attached never logs banner views.
        if (layout instanceof LinearLayoutManager && getItemCount() > 0) {
            final LinearLayoutManager llm = (LinearLayoutManager) layout;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only completely visible rows count; both calls return -1 when none is, which
                    // skips the loop.
                    int visiblePosition = llm.findFirstCompletelyVisibleItemPosition();
                    int lastVisiblePosition = llm.findLastCompletelyVisibleItemPosition();
                    if (visiblePosition > -1) {
                        for (int i = visiblePosition; i <= lastVisiblePosition; i++) {
                            // The size check guards against cards having shrunk through filtering
                            // or closing a banner.
                            if (i < cards.size() && cards.get(i).getId() == -3) {
                                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(i);
                                if (holder != null) {
                                    Object tag = holder.itemView.getTag();
                                    if (tag instanceof Banner) {
                                        Banner b = (Banner) tag;
                                        // The viewed flag lives on the Banner object, so each
                                        // Banner triggers at most one updateOrInsert "view" call
                                        // while the flag stays set.
                                        if (!b.getViewed()) {
                                            BannerActionsLogTable tbl = new BannerActionsLogTable(mContext);
                                            tbl.open();
                                            tbl.updateOrInsert(b.getId(), b.getRenderType(), "view");
                                            tbl.close();
                                        }
                                        b.setViewed(true);
                                        holder.itemView.setTag(b);
                                    }
                                }
                            }
                        }
                    }

                }
            });
        }
    }

    private void setPosition(Integer integer) {
        this.position = integer;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Draws a text tile instead of a logo. With no bitmap, the colours come from the card;
     * otherwise they come from pixel (1,1) of the bitmap, which is then saved as the card colour.
     */
    private void setTitleColorLocal(
            Bitmap cacheBitmap,
            View background,
            Card item,
            ImageView barcode,
            TextView title,
            TextView subtitle,
            ImageView img
    ) {
        img.setImageBitmap(null);
        title.setText("");
        int color = 0;
        // The background comes from getColor, while the title and barcode contrast are chosen from
        // colorBK.
        if (cacheBitmap == null) {
            background.setBackgroundColor(item.getColor(mContext));
            if (Utils.isColorDark(item.colorBK)) {
                title.setTextColor(Color.WHITE);
                barcode.setImageResource(R.drawable.alb);
            } else {
                title.setTextColor(Color.BLACK);
                barcode.setImageResource(R.drawable.negru);
            }
        } else {
            // The title is white on a dark pixel and black on a light one, and the pixel is stored
            // and saved as colorBK.
            int pixel = cacheBitmap.getPixel(1, 1);
            color = Color.WHITE;
            if (!Utils.isColorDark(pixel)) {
                color = Color.BLACK;
            }
            item.colorBK = pixel;
            item.saveColor(mContext);
            background.setBackgroundColor(item.colorBK);
            title.setTextColor(color);
            if (Utils.isColorDark(item.colorBK))
                barcode.setImageResource(R.drawable.alb);
            else barcode.setImageResource(R.drawable.negru);
        }
        title.setVisibility(View.VISIBLE);
        subtitle.setVisibility(View.VISIBLE);
        // Spaces are doubled after changing case, e.g. a supplier "Green Shop" shows as "GREEN
        // SHOP"; the description is lower-cased the same way and hidden when empty.
        title.setText(item.getSupplierName().toUpperCase().replace(" ", "  "));
        if (item.getCardDescription().length() == 0) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setText(item.getCardDescription().toLowerCase().replace(" ", "  "));
            subtitle.setVisibility(View.VISIBLE);
        }
        img.setImageBitmap(null);
    }

    /**
     * The app's one Volley queue (VolleySingleton).
     */
    private RequestQueue getRQueue() {
        // The queue is fetched once, on first use, and reused for every image request.
        if (requestQueue == null) {
            requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
        }
        return requestQueue;
    }

    /**
     * Each call returns a new PlaceFilter; its results replace cards, while orig is left as it
     * was.
     */
    public Filter getFilter() {
        return new PlaceFilter();
    }

    public Card getItem(Integer p) {
        return cards.get(p);
    }

    public void remove(Integer p) {
        // get(p) is used first because remove(Integer) would be treated as remove(Object). orig
        // loses the card too, so clearing a filter does not bring it back.
        orig.remove(cards.get(p));
        cards.remove(cards.get(p));
        notifyDataSetChanged();
    }

    /**
     * One holder type serves both layouts; views missing from the inflated layout stay null, which
     * the bind code relies on by view type. The click listener is attached once per holder, and
     * banner rows clear it when bound.
     */
    public class MyCardHolder extends RecyclerView.ViewHolder {
        View background, border;
        TextView title;
        TextView subtitle;
        ImageView barcode, img;
        CardView bannerCell, logoContent;
        ImageView logo;
        TextView content;
        FloatingActionButton cancel;
        AppCompatButton action;
        LinearLayoutCompat buttonsZone;

        MyCardHolder(View view) {
            super(view);
            this.border = (View) view.findViewById(R.id.border);
            this.img = (ImageView) view.findViewById(R.id.card_img);
            this.barcode = (ImageView) view.findViewById(R.id.barcode);
            this.background = (View) view.findViewById(R.id.inner_view);
            this.title = (TextView) view.findViewById(R.id.title);
            this.subtitle = (TextView) view.findViewById(R.id.subtitle);
            this.bannerCell = (CardView) view.findViewById(R.id.bannerCell);
            this.logo = (ImageView) view.findViewById(R.id.logo);
            this.logoContent = (CardView) view.findViewById(R.id.logoContent);
            this.content = (TextView) view.findViewById(R.id.content);
            this.cancel = (FloatingActionButton) view.findViewById(R.id.cancel);
            this.action = (AppCompatButton) view.findViewById(R.id.action);
            this.buttonsZone = (LinearLayoutCompat) view.findViewById(R.id.buttonsZone);
            view.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Searches orig by card name. By the Filter contract performFiltering runs on a worker thread
     * and publishResults on the UI thread.
     */
    private class PlaceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults result = new FilterResults();
            // A null or empty constraint restores a fresh copy of orig.
            if (constraint != null && !constraint.toString().equalsIgnoreCase("")) {
                ArrayList<Card> filteredItems = new ArrayList<>();
                if (orig == null) orig = cards;
                // Since && binds tighter than ||, entries with id -1 are always kept, while
                // banners (-3) and -2 entries are dropped. Example: "caf" keeps "Corner Cafe" but
                // never a banner placeholder.
                if (orig != null && orig.size() > 0)
                    for (Card g : orig)
                        if (g.getCardName().toLowerCase().contains(constraint.toString().toLowerCase())
                            && g.getId() != -3 && g.getId() != -2 || g.getId() == -1)
                            filteredItems.add(g);
                result.values = filteredItems;
            } else {
                // set original items if no filter
                result.values = new ArrayList<>(orig);
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list becomes the displayed list directly, and the whole RecyclerView is
            // redrawn.
            cards = (ArrayList<Card>) results.values;
            notifyDataSetChanged();
        }
    }
}
