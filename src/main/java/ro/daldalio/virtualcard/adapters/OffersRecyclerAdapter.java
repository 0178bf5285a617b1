/*
 * Shows a list of offers in a RecyclerView, mixed with banner rows and an optional blank header
 * row, all kept as Offer entries in one list. addBanners inserts the header (id -4) and one row
 * per banner (id -3, with cardId holding the banner id) at each banner's position. getItemViewType
 * maps those ids to view types, so onCreateViewHolder and onBindViewHolder pick the matching
 * layout and filling. Banner positions change as rows are inserted or closed, and
 * originalBannersPositions keeps their starting values so clear can restore them before the next
 * add. Row and button clicks go to one shared listener that reads the tags set during binding, and
 * a scroll listener logs each fully visible banner once as viewed.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Offer;
import ro.daldalio.virtualcard.database.BannerActionsLogTable;
import ro.daldalio.virtualcard.database.BannersTable;

public class OffersRecyclerAdapter extends RecyclerView.Adapter {
    private ImageLoader imageLoader;
    /**
     * Screen density factor used to turn dp values into pixels; for example 5 dp becomes 10 px at
     * density 2.
     */
    private float density;
    private int padding;
    private TextView tv;
    /**
     * Defaults to true and is read by addBanners, which already runs in the constructor, so the
     * header row is inserted before setWithHeaderZone can be called; a later change only affects
     * following addBanners calls.
     */
    private boolean with_header_zone = true;
    private Context mContext;
    /**
     * Holds the real offers plus the synthetic header (id -4) and banner (id -3) rows, so indexes
     * into it are adapter positions.
     */
    private ArrayList<Offer> offers;
    private View.OnClickListener itemClickListener;
    /**
     * Each banner's position is an index into offers and is shifted as rows are inserted or
     * removed.
     */
    private ArrayList<Banner> banners;
    private boolean showDelete = false;
    private ArrayList<Integer> originalBannersPositions; //asta salveaza pozitiile originale ale bannerelor astfel incat sa se revina la ele

    /**
     * View type codes returned by getItemViewType; only these three are used.
     */
    private final static int ITEM_TYPE_ITEM = 0;
    private final static int ITEM_TYPE_BANNER = 3;
    private final static int ITEM_TYPE_HEADER = 4;

    /**
     * One holder type serves all three layouts; findViewById returns null for ids the inflated
     * layout lacks, so some of these fields stay null depending on the row type.
     */
    public class MyCardHolder extends RecyclerView.ViewHolder {
        ImageView imgView;
        TextView textView;
        TextView supplierText;
        Button actionButton;
        ImageView shareButton;

        LinearLayoutCompat bannerRow;

        CardView bannerCell;
        ImageView logo;
        CardView logoContent;

        TextView content;
        FloatingActionButton cancel;
        AppCompatButton action;
        LinearLayoutCompat buttonsZone;

        MyCardHolder(View itemView) {
            super(itemView);
            imgView = (ImageView) itemView.findViewById(R.id.imgView);
            textView = (TextView) itemView.findViewById(R.id.titleText);
            supplierText = (TextView) itemView.findViewById(R.id.supplierText);

            actionButton = (Button) itemView.findViewById(R.id.actionButton);
            // Guarded because a layout may lack these buttons, and setting a listener on null
            // would throw.
            if (actionButton != null) {
                actionButton.setOnClickListener(itemClickListener);
            }
            shareButton = (ImageView) itemView.findViewById(R.id.shareButton);
            if (shareButton != null) {
                shareButton.setOnClickListener(itemClickListener);
            }

            bannerRow = (LinearLayoutCompat) itemView.findViewById(R.id.bannerRow);

            bannerCell = (CardView) itemView.findViewById(R.id.bannerCell);
            logo = (ImageView) itemView.findViewById(R.id.logo);
            logoContent = (CardView) itemView.findViewById(R.id.logoContent);
            content = (TextView) itemView.findViewById(R.id.content);
            cancel = (FloatingActionButton) itemView.findViewById(R.id.cancel);
            action = (AppCompatButton) itemView.findViewById(R.id.action);

            buttonsZone = (LinearLayoutCompat) itemView.findViewById(R.id.buttonsZone);
            // Every row starts with the shared listener; banner rows drop it again in
            // onBindViewHolder.
            itemView.setOnClickListener(itemClickListener);
        }// MyCardHolder
    }

    public OffersRecyclerAdapter(Context context, ArrayList<Offer> offers, View.OnClickListener itemClickListener, ArrayList<Banner> banners) {
        mContext = context;
        this.itemClickListener = itemClickListener;
        this.banners = banners;
        // Positions are copied before addBanners runs because addBanners shifts them; clear later
        // restores them by index.
        originalBannersPositions = new ArrayList<>();
        for (int i = 0; i < banners.size(); i++) {
            originalBannersPositions.add(banners.get(i).getPosition());
        }

        this.offers = offers;
        addBanners();

        imageLoader = new ImageLoader(context);

        // adaugare padding
        density = context.getResources().getDisplayMetrics().density;
        // 5 dp of padding, for example 10 px at density 2, used on the scratch TextView and on
        // every offer row in onBindViewHolder.
        padding = (int) (5 * density);

        tv = new TextView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setPadding(padding, padding, padding, padding);
    }// OffersRecyclerAdapter()

    /**
     * Only takes effect on the next addBanners call, which comes from add; rows already in offers
     * are not changed.
     */
    public void setWithHeaderZone(boolean with_header_zone){
        this.with_header_zone = with_header_zone;
    }// setWithHeaderZone

    @Override
    public MyCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView;
        // Header rows use a blank layout and keep its own size, while banner and offer rows are
        // made wrap-content with 4 dp padding.
        if (viewType == ITEM_TYPE_BANNER) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_banner, parent, false);
        } else if (viewType == ITEM_TYPE_HEADER) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_offer_blank, parent, false);
        } else {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_offer, parent, false);
        }

        if (viewType != ITEM_TYPE_HEADER) {
            ViewGroup.LayoutParams lp = rowView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rowView.setLayoutParams(lp);
            rowView.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));

            // Only the banner layout is looked up for a bannerCell card here, which gets the same
            // inner padding.
            if (viewType != ITEM_TYPE_ITEM) {
                CardView bannerCell = (CardView) rowView.findViewById(R.id.bannerCell);
                bannerCell.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
            }
        }

        MyCardHolder holder = new MyCardHolder(rowView);
        return holder;
    }// onCreateViewHolder

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MyCardHolder myCardHolder = (MyCardHolder) holder;
        // The Offer's id selects the branch: -4 is the header, -3 a banner, anything else a real
        // offer.
        Offer offer = offers.get(position);
        // id -4 = zona de header, id -3 = banner
        if (offer.id == -4) {
            // The header spans every column; the cast assumes a StaggeredGridLayoutManager, as the
            // banner branch does too.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);

            // The header carries no tag, unlike offer rows (a position) and banner rows (a
            // Banner).
            myCardHolder.itemView.setTag(null);
            return;

        } else if (offer.id == -3) {
            // Finds the banner whose id equals the row's cardId; the row itself stores only the
            // banner's description and span flag.
            boolean exists = false;
            Banner banner = null;
            for (int i = 0; i < banners.size(); i++) {
                banner = banners.get(i);
                if (banner != null) {
                    if (offer.cardId == banner.getId()) {
                        exists = true;
                        break;
                    }
                }
            }

            if (exists) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                // Full-span banners cover the whole grid width; the others take one column.
                layoutParams.setFullSpan(banner.getFullSpan());
                // Both branches add and remove rules because holders are recycled between wide and
                // narrow banners: a wide banner places the text block right of the logo at the
                // top, a narrow one centres the logo and puts the text below it.
                if (banner.getFullSpan()) {

                    RelativeLayout.LayoutParams mainRowLPParams = (RelativeLayout.LayoutParams) myCardHolder.bannerRow.getLayoutParams();
                    mainRowLPParams.addRule(RelativeLayout.RIGHT_OF, R.id.logoContent);
                    mainRowLPParams.addRule(RelativeLayout.END_OF, R.id.logoContent);
                    mainRowLPParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    mainRowLPParams.removeRule(RelativeLayout.BELOW);
                    mainRowLPParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mainRowLPParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    myCardHolder.bannerRow.setLayoutParams(mainRowLPParams);

                    RelativeLayout.LayoutParams logoContentLPParams = (RelativeLayout.LayoutParams) myCardHolder.logoContent.getLayoutParams();
                    logoContentLPParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    logoContentLPParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    logoContentLPParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    myCardHolder.logoContent.setLayoutParams(logoContentLPParams);
                } else {
                    RelativeLayout.LayoutParams mainRowLPParams = (RelativeLayout.LayoutParams) myCardHolder.bannerRow.getLayoutParams();
                    mainRowLPParams.removeRule(RelativeLayout.RIGHT_OF);
                    mainRowLPParams.removeRule(RelativeLayout.END_OF);
                    mainRowLPParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    mainRowLPParams.addRule(RelativeLayout.BELOW, R.id.logoContent);
                    mainRowLPParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mainRowLPParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    myCardHolder.bannerRow.setLayoutParams(mainRowLPParams);

                    RelativeLayout.LayoutParams logoContentLPParams = (RelativeLayout.LayoutParams) myCardHolder.logoContent.getLayoutParams();
                    logoContentLPParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    logoContentLPParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    logoContentLPParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    myCardHolder.logoContent.setLayoutParams(logoContentLPParams);
                }

                myCardHolder.bannerCell.setVisibility(View.VISIBLE);
                // Removes the shared row listener set in MyCardHolder, so on banner rows only the
                // cancel and action buttons react.
                myCardHolder.itemView.setOnClickListener(null);

                // Colour strings go through Color.parseColor, which throws
                // IllegalArgumentException on an unknown format; a null colour keeps whatever the
                // recycled view had.
                if (banner.getBackgroundColor() != null) {
                    myCardHolder.bannerCell.setCardBackgroundColor(Color.parseColor(banner.getBackgroundColor()));
                }

                // Cleared first so a recycled holder does not show the previous banner's logo
                // while the new image loads.
                myCardHolder.logo.setImageBitmap(null);
                if (banner.getImageId() != null && !banner.getImageId().isEmpty()) {
                    myCardHolder.logo.setVisibility(View.VISIBLE);
                    myCardHolder.logoContent.setVisibility(View.VISIBLE);

                    // The URL is built from the banner's image id and passed with a per-banner
                    // name to SerifulStelar, whose result is what the loader fetches.
                    String themeServerName = "http://images.example/" + banner.getImageId() + "/100/100/1/80";
                    String picName = "banner" + banner.getId();
                    String url = SerifulStelar.getPictureBasedOnOldUrlOrName(themeServerName, picName);
                    imageLoader.DisplayImage(url, myCardHolder.logo, false);
                } else {
                    myCardHolder.logo.setVisibility(View.GONE);
                    myCardHolder.logoContent.setVisibility(View.GONE);
                }

                String textContent = banner.getDescription();
                Spanned result = HtmlCompat.fromHtml(textContent, HtmlCompat.FROM_HTML_MODE_COMPACT | HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS);

                // fromHtml can end with trailing newlines from block tags; the regex trims the
                // plain copy and subSequence cuts the styled text to that length, keeping its
                // spans. For example "Hi" followed by two newlines, length 4, becomes length 2.
                String processedString = result.toString();
                processedString = processedString.replaceAll("\\s+$", "");
                CharSequence chars = result.subSequence(0, processedString.length());

                myCardHolder.content.setText(chars);

                if (banner.getDescriptionTextColor() != null) {
                    myCardHolder.content.setTextColor(Color.parseColor(banner.getDescriptionTextColor()));
                }

                // The tag holds the adapter position at bind time; it stays correct only because
                // every removal calls notifyDataSetChanged, which rebinds all rows and resets
                // these tags.
                myCardHolder.cancel.setTag(position);
                myCardHolder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag() != null) {
                            // Persists the close under the row's cardId, which is the banner id.
                            BannersTable bt = new BannersTable(mContext);
                            bt.open();
                            bt.setBannerClose(offers.get((int) view.getTag()).cardId);
                            bt.close();
                            // Must run before the row is removed, because forgetClosedBanner reads
                            // offers at this position to find the banner id.
                            forgetClosedBanner((int) view.getTag());
                            offers.remove(((int) view.getTag()));
                            notifyDataSetChanged();
                        }
                    }
                });

                // The same colour is applied as background and as both tint lists, parsed once for
                // each.
                if (banner.getCancelBackgroundColor() != null) {
                    myCardHolder.cancel.setBackgroundColor(Color.parseColor(banner.getCancelBackgroundColor()));
                    myCardHolder.cancel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(banner.getCancelBackgroundColor())));
                    myCardHolder.cancel.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(banner.getCancelBackgroundColor())));
                }
                if (banner.getCancelTextColor() != null) {
                    myCardHolder.cancel.setSupportImageTintList(ColorStateList.valueOf(Color.parseColor(banner.getCancelTextColor())));
                }

                // Without action text the button and its zone are hidden; otherwise the text is
                // trimmed the same way as the description.
                if (banner.getActionText() != null && !banner.getActionText().isEmpty()) {
                    myCardHolder.action.setVisibility(View.VISIBLE);
                    myCardHolder.buttonsZone.setVisibility(View.VISIBLE);

                    Spanned res = HtmlCompat.fromHtml(banner.getActionText(), HtmlCompat.FROM_HTML_MODE_COMPACT);
                    processedString = res.toString();
                    processedString = processedString.replaceAll("\\s+$", "");
                    chars = res.subSequence(0, processedString.length());

                    myCardHolder.action.setText(chars);
                    myCardHolder.action.setSingleLine(false);

                    if (banner.getActionBackgroundColor() != null) {
                        myCardHolder.action.setBackgroundColor(Color.parseColor(banner.getActionBackgroundColor()));
                    }
                    if (banner.getActionTextColor() != null) {
                        myCardHolder.action.setTextColor(Color.parseColor(banner.getActionTextColor()));
                    }
                    // Unlike offer rows, the action button carries the Banner itself as its tag,
                    // so the shared listener receives a Banner rather than a position.
                    myCardHolder.action.setTag(banner);
                    myCardHolder.action.setOnClickListener(itemClickListener);
                } else {
                    myCardHolder.action.setVisibility(View.GONE);
                    myCardHolder.buttonsZone.setVisibility(View.GONE);
                }
            } else {
                // No banner in the list matches this cardId, so the cell is hidden and the row
                // shows nothing.
                myCardHolder.bannerCell.setVisibility(View.GONE);
            }
            myCardHolder.itemView.setTag(banner);

            return;
        }// end of banner

        tv.setText(offer.title, TextView.BufferType.SPANNABLE);

        // Offer rows are tagged with their position for the shared listener; actionButton and
        // shareButton get the same tag below.
        myCardHolder.itemView.setTag(position);

        // The image view is sized to the stored photo dimensions before loading, so the row's size
        // is set before the bitmap arrives.
        ViewGroup.LayoutParams lp = myCardHolder.imgView.getLayoutParams();
        lp.width = offer.photoRealWidth;
        lp.height = offer.photoRealHeight;
        myCardHolder.imgView.setLayoutParams(lp);

        myCardHolder.imgView.setImageBitmap(null);

        // Overrides the 4 dp padding set in onCreateViewHolder with the 5 dp value.
        myCardHolder.itemView.setPadding(padding, padding, padding, padding);

        String url = offer.getPhotoUrl();
        imageLoader.DisplayImage(url, myCardHolder.imgView, false);

        myCardHolder.textView.setText(offer.title);
        // supplierName must be non-null here, since toUpperCase is called on it.
        myCardHolder.supplierText.setText(offer.supplierName.toUpperCase());


        myCardHolder.actionButton.setTag(position);
        // The first matching case decides the label: zero cards with a positive card id gives the
        // get-card text, a saved offer shows delete or saved depending on showDelete, and an
        // unsaved offer or card id -1 shows save.
        if (offer.cardsNumber == 0 && offer.cardId > 0) { //are cupon si are card
            myCardHolder.actionButton.setText(R.string.fa_ti_card);
        } else if (offer.saved > 0) {
            if (showDelete) {
                myCardHolder.actionButton.setText(R.string.sterge);
            } else {
                myCardHolder.actionButton.setText(R.string.salvat);
            }
        } else if (offer.saved == 0 || offer.cardId == -1) { //asta sau card -1 (adica nu e in lista de sugestii)
            myCardHolder.actionButton.setText(R.string.salveaza);
        }

        myCardHolder.shareButton.setTag(position);
    }// onBindViewHolder

    @Override
    public int getItemCount() {
        return offers.size();
    }// getItemCount()

    @Override
    public int getItemViewType(int position) {
        // Uses the same sentinel ids as onBindViewHolder, so both must stay in step.
        if (offers.get(position).id == -3) {
            return ITEM_TYPE_BANNER;
        } else if (offers.get(position).id == -4) {
            return ITEM_TYPE_HEADER;
        }

        return ITEM_TYPE_ITEM;
    }// getItemViewType()

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        final RecyclerView.LayoutManager llm;
        RecyclerView.LayoutManager m = recyclerView.getLayoutManager();

        // The scroll listener is registered once, and only if the layout manager is a
        // LinearLayoutManager (or a subclass) or a StaggeredGridLayoutManager. It reads offers
        // live, so rows added after the attach are covered.
        if (m instanceof LinearLayoutManager || m instanceof StaggeredGridLayoutManager) {
            llm = m;

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    // Only completely visible rows count, so a banner is logged once it is fully
                    // on screen.
                    int firstVisible = visibleEdge(llm, true);
                    int lastVisible = visibleEdge(llm, false);
                    if (firstVisible > -1) {
                        for (int i = firstVisible; i <= lastVisible; i++) {
                            // Guards against reported positions beyond offers, which shrinks when
                            // a banner is closed.
                            if (i < offers.size()) {
                                Offer offer = offers.get(i);
                                if (offer.id == -3) {
                                    RecyclerView.ViewHolder viewHolder = rv.findViewHolderForLayoutPosition(i);
                                    if (viewHolder != null) {
                                        // The tag set in onBindViewHolder is the Banner, so the
                                        // viewed flag lives on the shared Banner object and later
                                        // rebinds of the same banner are not logged again.
                                        Object tag = viewHolder.itemView.getTag();
                                        if (tag instanceof Banner) {
                                            Banner b = (Banner) tag;
                                            if (!b.getViewed()) { // se afiseaza bannerul
                                                BannerActionsLogTable table = new BannerActionsLogTable(mContext);
                                                table.open();
                                                // Records a view action for this banner id and
                                                // render type.
                                                table.updateOrInsert(b.getId(), b.getRenderType(), "view");
                                                table.close();
                                            }
                                            b.setViewed(true);
                                            viewHolder.itemView.setTag(b);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }// onAttachedToRecyclerView

    /**
     * Returns the first or last completely visible adapter position, or -1 when there is none. For
     * a staggered grid each span reports its own position; the smallest first or largest last is
     * kept, skipping -1 entries. For example first positions {3, 2} give 2, and last positions {7,
     * -1} give 7.
     */
    private static int visibleEdge(RecyclerView.LayoutManager m, boolean first) {
        if (m instanceof LinearLayoutManager) {
            LinearLayoutManager l = (LinearLayoutManager) m;
            return first ? l.findFirstCompletelyVisibleItemPosition() : l.findLastCompletelyVisibleItemPosition();
        }
        StaggeredGridLayoutManager s = (StaggeredGridLayoutManager) m;
        int[] spans = first ? s.findFirstCompletelyVisibleItemPositions(null) : s.findLastCompletelyVisibleItemPositions(null);
        int edge = -1;
        for (int p : spans) {
            if (p > -1 && (edge == -1 || (first ? p < edge : p > edge))) {
                edge = p;
            }
        }
        return edge;
    }// visibleEdge

    /**
     * Walks backwards so removing an entry does not skip the next index. The matching banner and
     * its original position are removed together to keep both lists paired, and every banner below
     * the closed row moves up one, for example from 7 to 6 when row 3 closes.
     */
    private void forgetClosedBanner(int rowPosition) {
        for (int i = banners.size() - 1; i >= 0; i--) {
            Banner b = banners.get(i);
            if (b != null && offers.get(rowPosition).cardId == b.getId()) {
                banners.remove(i);
                originalBannersPositions.remove(i);
            } else if (b != null && b.getPosition() > rowPosition) {
                b.setPosition(b.getPosition() - 1);
            }
        }
    }// forgetClosedBanner

    /**
     * Replaces offers without notifying the view, and restores each banner's starting position so
     * the next add rebuilds the header and banner rows from scratch.
     */
    public void clear() {
        // resetare valorilor initiale ale bannerelor pentru data urmatoare cand se apeleaza addBanners
        this.offers = new ArrayList<Offer>();
        for (int i = 0; i < banners.size(); i++) { // reseteaza pozitiile bannerelor inainte de punerea in offers
            // Relies on banners and originalBannersPositions keeping the same order and size. The
            // two lists are paired by index.
            banners.get(i).setPosition(originalBannersPositions.get(i));
        }
    }// clear

    /**
     * addBanners runs over all banners again; banners whose description already sits at their
     * position are skipped, and the rest are inserted into the grown list.
     */
    public void add(Offer newItem) {
        this.offers.add(newItem);
        addBanners();
        notifyDataSetChanged();
    }// add

    /**
     * intValue forces List.remove(int); passing the Integer would call remove(Object) and search
     * for an equal element instead. Null or out-of-range positions still trigger a refresh.
     */
    public void remove(Integer positon) {
        if (positon != null && positon >= 0 && positon < this.offers.size()) {
            this.offers.remove(positon.intValue());
        }
        notifyDataSetChanged();
    }// remove

    /**
     * Removes by equality and, unlike the index version, does not call notifyDataSetChanged.
     */
    public void remove(Offer offer) {
        offers.remove(offer);
    }// remove

    /**
     * Does nothing on an empty list, so banners appear only once at least one offer is present.
     */
    private void addBanners() {
        if (offers.size() > 0) {
            // The header is inserted only once, and every banner position moves down one because
            // the header now takes index 0.
            if (with_header_zone && offers.get(0).id != -4) {
                Offer newOffer = new Offer(-4, 0, 0, "", null,
                        null, 0, 2, 0);
                this.offers.add(0, newOffer);

                for (Banner banner: banners) { // in cazul in care avem banner sub header
                    banner.setPosition(banner.getPosition() + 1);
                }
            }

            int counter = 0; // pana in prezent este cate banner items am adaugat
            for (Banner banner : banners) {
                // Banners beyond the end wait for a later call when more offers have arrived; a
                // position equal to the size is allowed and appends.
                if (banner.getPosition() > offers.size()){
                    continue;
                }

                if (banner.getPosition() < offers.size()) {
                    Offer possibleBanner = offers.get(banner.getPosition());
                    // A banner row is already here. If it shows the same description, this banner
                    // was inserted before and is skipped; if it is another full-span banner
                    // (cardsNumber 2), this one moves one place further.
                    if (possibleBanner.id == -3) { // e banner deja acolo
                        if (!possibleBanner.title.equals(banner.getDescription())) {
                            if (possibleBanner.cardsNumber == 2) { // e full span
                                banner.setPosition(banner.getPosition() + 1);
                            }
                        } else { // acelasi banner e deja pe aceasta pozitie
                            continue;
                        }
                    }
                }

                // A full-span banner is pushed one place whenever its position plus counter, minus
                // one when there is a header, is odd. For example with a header and no banners
                // added yet, position 4 gives 4 + 0 - 1 = 3, odd, so it moves to 5.
                if (banner.getFullSpan() && ((banner.getPosition() + counter + (with_header_zone ? -1 : 0)) % 2) > 0) {
                    banner.setPosition(banner.getPosition() + 1);
                }

                // o sa fac un form de tip ITEM in offer cu un id special
                Offer newOffer = new Offer(-3, 0, 0,
                        banner.getDescription(), null, null, 0,
                        (banner.getFullSpan() ? 2 : 1),
                        banner.getId());
                // This position can reach the size after the shifts above, and then the row is
                // appended and the banner keeps its real position.
                if (banner.getPosition() < offers.size()) {
                    offers.add(banner.getPosition(), newOffer);
                } else { //de exemplu cand mai sunt doar banneruri disponibile
                    banner.setPosition(offers.size());
                    offers.add(newOffer);
                }
                // counter counts rows inserted in this pass and feeds the parity check above.
                counter++;
            }
        }
    }// addBanners

    /**
     * Returns any row, including header and banner rows.
     */
    public Offer getItem(Integer position) {
        return this.offers.get(position);
    }// getItem

    /**
     * Takes effect at the next bind; nothing is refreshed here.
     */
    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }
}// OffersRecyclerAdapter
