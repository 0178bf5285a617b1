/*
 * Drives a card list that mixes ordinary card rows, category headers, invisible invite rows and
 * dismissible banners, telling them apart by card id (-3 banner, -2 header, -1 invite, anything
 * else a card). The constructor inserts banner placeholder cards at their configured positions,
 * keeps an unfiltered copy in orig, and builds the fast-scroll section letters. getView inflates
 * one of four layouts by view type. It loads card icons from local files through Picasso or from
 * the network through the shared Volley queue, and binds banner colors, text and buttons. The
 * filter searches orig and swaps mCards for its result, which is why add, remove and clear update
 * mCards and orig alongside the ArrayAdapter list.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.text.Collator;
import java.util.ArrayList;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.utils.TTFaces;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.VolleySingleton;

public class CardsListAdapter extends ArrayAdapter<Card> implements SectionIndexer {

    /**
     * The list being shown. It starts as the same list given to ArrayAdapter, and the filter
     * replaces it with a new list.
     */
    private ArrayList<Card> mCards;
    /**
     * Unfiltered copy, banners included, that the filter searches and restores.
     */
    private ArrayList<Card> orig;
    Context context;
    private View.OnClickListener itemClickListener;
    private ArrayList<Banner> banners;
    /**
     * One character per run of consecutive cards sharing a first letter, in list order; cards
     * "Ana", "Avis", "Bio" give "AB".
     */
    private String sections = "";

    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_ADD_ITEM = 1;
    private static final int ITEM_TYPE_CATEGORY_HEADER = 2;
    private static final int ITEM_TYPE_BANNER = 3;
    /**
     * Four types; ListView only hands getView a convertView that was inflated for the same type.
     */
    private static final int ITEM_TYPE_COUNT = ITEM_TYPE_BANNER + 1;

    private Drawable defaultCardImage;

    public CardsListAdapter(Context context, int layoutResourceId, ArrayList<Card> objects, View.OnClickListener itemClickListener, ArrayList<Banner> banners) {
        super(context, layoutResourceId, objects);
        this.imageLoader = new ImageLoader(context);
        this.itemClickListener = itemClickListener;
        this.context = context;
        this.banners = banners;
        this.mCards = objects;
        this.orig = new ArrayList<Card>(objects);
        positionBanners();
        // Shown when a card's stored image name is empty or "null", and as the Picasso
        // placeholder.
        defaultCardImage = context.getResources().getDrawable(R.drawable.ic_vc_logo);
        String section = "";
        Collator collator = Collator.getInstance();
        collator.setDecomposition(Collator.NO_DECOMPOSITION);
        String lastSection = "";
        for (Card supplier : mCards) {
            // Banner placeholders are skipped so their descriptions add no letters; headers and
            // invite rows still count.
            if(supplier.getId()==-3){continue;}
            section = supplier.toString().toUpperCase().substring(0, 1) + "";
            // A letter is added only when it differs from the previous one, so a letter that
            // returns later is added again: "Ana", "Bio", "Avis" give "ABA".
            if (collator.compare(section, lastSection) != 0) {
                sections = sections + section;
                lastSection = section;
            }
            Log.d("letter", supplier.toString().substring(0, 1) + " " + section + " " + lastSection);
        }
        Log.d("letter", sections);

    }

    /**
     * Inserts one placeholder card per banner, with id -3, the banner description as name and the
     * banner id in supplierId, which getView uses to find the banner again. Banners are inserted
     * in list order, and each position counts banners already inserted: positions 2 and 5 in a
     * ten-card list land at indexes 2 and 5 of the growing list. A position past the end is
     * skipped. An empty card list or null banners inserts nothing.
     */
    public void positionBanners() {
        if (mCards.size() > 0 && banners != null) {
            for (Banner bnr : banners) {

                Card c = new Card(-3, bnr.getDescription());
                c.setSupplierId(bnr.getId());
                if (bnr.getPosition() <= mCards.size()) {
                    mCards.add(bnr.getPosition(), c);
                }
            }
        }
        // Rebuilt so the filter's unfiltered copy contains the banner placeholders.
        orig = new ArrayList<Card>(mCards);
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the sentinel ids to view types. A null item falls through to the bare block below
        // and is typed as an invite row.
        Card mCard = getItem(position);
        if (mCard != null) {

            int itemId = mCard.getId();
            if (itemId == -3) { //BANNER
                return ITEM_TYPE_BANNER;
            } else if (itemId == -2) { //HEADER
                return ITEM_TYPE_CATEGORY_HEADER;
            } else if (itemId == -1) { //INVITE
                return ITEM_TYPE_ADD_ITEM;
            } else
                return ITEM_TYPE_ITEM;
        }{
            return ITEM_TYPE_ADD_ITEM;
        }


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View rowView = convertView;
        // A row is inflated only when ListView has none to recycle. A recycled row already matches
        // viewType, so the binding below reuses its child views.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater the method returns null, since convertView is null on this path.
            if (inflater == null) {
                return convertView;
            } else {
                switch (viewType) {
                    case ITEM_TYPE_ADD_ITEM: {

                        // Invite rows get a bare empty View with no content, and nothing is bound
                        // to them below.
                        rowView = new View(getContext());

                    }
                    break;
                    case ITEM_TYPE_BANNER: {
                        rowView = inflater.inflate(R.layout.list_cell_banner, parent, false);
                    }
                    break;
                    case ITEM_TYPE_CATEGORY_HEADER: {
                        rowView = inflater.inflate(R.layout.row_category, parent, false);
                    }
                    break;
                    case ITEM_TYPE_ITEM: {
                        rowView = inflater.inflate(R.layout.cards_list_cell, parent, false);
                    }
                    break;
                }

            }
        }

        Card mCard = getItem(position);
        if (mCard == null) {
            return rowView;
        }

        if (viewType == ITEM_TYPE_ITEM) {
            TextView offers = rowView.findViewById(R.id.offers);
            View bottom_view = rowView.findViewById(R.id.bottom_v);
            ImageView pen = rowView.findViewById(R.id.pen);
            // The bottom divider closes a group. It shows on the last row and on any card followed
            // directly by a header, and is hidden otherwise.
            if (position == getCount() - 1) {
                bottom_view.setVisibility(View.VISIBLE);
            } else if (getItemViewType(position + 1) == ITEM_TYPE_CATEGORY_HEADER) {
                bottom_view.setVisibility(View.VISIBLE);
            } else {
                bottom_view.setVisibility(View.GONE);
            }

            // Offers show only for a saved card with positive id and supplier and at least one
            // offer. The row position goes in the tag so the shared click listener can find the
            // card. Banner action buttons reach the same listener with a Banner tag instead.
            if (mCard.getSupplierId() <= 0 || mCard.getId() <= 0 || mCard.getOffersAggregate() <= 0) {
                offers.setVisibility(View.GONE);
            } else {
                int totalO = mCard.getOffersAggregate();
                offers.setTag(position);
                offers.setOnClickListener(itemClickListener);

                offers.setVisibility(View.VISIBLE);
                offers.setText(totalO + " " + context.getString(R.string.oferte));
            }

            if (mCard.canApply()) pen.setVisibility(View.VISIBLE);
            else pen.setVisibility(View.GONE);
            TextView businessTextView = rowView.findViewById(R.id.name);
            businessTextView.setText(mCard.getCardName());

            final ImageView picture = (ImageView) rowView.findViewById(R.id.logo);
            final TextView title = (TextView) rowView.findViewById(R.id.title);
            // Clears text and image left by a recycled row. The tag then marks this card so late
            // image callbacks can tell whether the view still shows it.
            title.setText("");
            picture.setImageBitmap(null);
            picture.setTag(mCard);
            final Card mC = mCard;
            // An empty icon id means no remote icon. A stored file name is loaded through Picasso,
            // a null name gives a colored initial tile, and an empty or "null" name shows the
            // default logo.
            if (mCard.getIconId().equalsIgnoreCase("")) {
                String imgName = mCard.getCardImageName(true);

                if (imgName != null) {

                    if (!imgName.equals("") && !imgName.equals("null")) {
                        String imgLink = "file://" + SerifulStelar.getCardPicturePath() + imgName;
                        // Picasso scales the file to fit inside 200 by 200 and shows the default
                        // logo until it loads.
                        Picasso.get().load(imgLink).resize(200, 200).centerInside().placeholder(defaultCardImage).into(picture);

                    } else {
                        picture.setImageDrawable(defaultCardImage);
                    }

                } else {
                    setTitleColorLocal(null, mCard, title, picture);
                }
            } else {
                // The remote icon address is built from the icon id, then passed through
                // SerifulStelar.getPictureBasedOnOldUrlOrName with the supplier name before the
                // request.
                String link = "http://tbmaster.virtualcardsapp.com/" + mCard.getIconId() + "/100/100/1/80";
                link = SerifulStelar.getPictureBasedOnOldUrlOrName(link, mCard.getSupplierName());

                // maxWidth/maxHeight 0 decode the icon at full size. The callbacks write into the
                // views captured at bind time only while those views still show this card.
                ImageRequest pictureRequest = new ImageRequest(link,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                if (picture.getTag() != mC) return;
                                // The background color is read once from pixel (1, 1) of the first
                                // downloaded icon, saved on the card, and reused on later binds.
                                if (mC.colorBK > 0) {
                                    picture.setBackgroundColor(mC.colorBK);
                                } else {
                                    mC.colorBK = bitmap.getPixel(1, 1);
                                    mC.saveColor(context);
                                    picture.setBackgroundColor(mC.colorBK);
                                }
                                picture.setImageBitmap(bitmap);
                            }
                        }, 0, 0, null, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        if (picture.getTag() != mC) return;
                        // A failed download falls back to the colored initial tile.
                        setTitleColorLocal(null, mCard, title, picture);
                    }
                });
                // The app's one Volley queue (VolleySingleton).
                getRQueue().add(pictureRequest);

            }

            return rowView;
        }
        else
            if (viewType == ITEM_TYPE_BANNER) {
            //  BANNER CELL
            Banner b = null;
            // Finds the banner whose id equals the placeholder's supplierId. If none matches, the
            // banner cell is hidden below.
            boolean shouldShow = false;
            for (int i = 0; i < banners.size(); i++) {
                b = banners.get(i);
                if (b == null) continue;
                if (mCard.getSupplierId() == b.getId()) {
                    shouldShow = true;
                    break;
                }
            }

            if (shouldShow) {
                rowView.findViewById(R.id.bannerCell).setVisibility(View.VISIBLE);
                rowView.setOnClickListener(null);
                rowView.setTag(b);
                CardView bnrCard = rowView.findViewById(R.id.bannerCell);
                // Color.parseColor accepts strings such as "#RRGGBB" and throws
                // IllegalArgumentException on anything it cannot read.
                if (b.getBackgroundColor() != null) {
                    bnrCard.setCardBackgroundColor(Color.parseColor(b.getBackgroundColor()));
                }

                final ImageView logoBnr = rowView.findViewById(R.id.logo);
                CardView logoContent = rowView.findViewById(R.id.logoContent);

                logoBnr.setImageBitmap(null);
                logoBnr.setTag(mCard);
                if (b.getImageId() == null || b.getImageId().isEmpty()) {
                    logoBnr.setVisibility(View.GONE);
                    logoContent.setVisibility(View.GONE);
                } else {

                    logoBnr.setVisibility(View.VISIBLE);
                    logoContent.setVisibility(View.VISIBLE);
                    // The decoded banner image is cached on the placeholder card, so rebinding the
                    // row sends no new request.
                    if (mCard.imgBMP != null) {
                        logoBnr.setImageBitmap(mCard.imgBMP);
                    } else {
                        String link = "http://tbmaster.virtualcardsapp.com/" + b.getImageId() + "/100/100/1/80";
                        link = SerifulStelar.getPictureBasedOnOldUrlOrName(link, "banner" + b.getId());

                        ImageRequest pictureRequest = new ImageRequest(link,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        // Cached before the tag check, so the image is kept even
                                        // when the view now belongs to another row.
                                        mCard.imgBMP = bitmap;
                                        if (logoBnr.getTag() != mCard) return;
                                        logoBnr.setImageBitmap(bitmap);
                                    }
                                }, 100, 100, ImageView.ScaleType.FIT_XY, null, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                if (logoBnr.getTag() != mCard) return;
                                // A failed banner image hides the logo and its frame instead of
                                // leaving an empty box.
                                logoBnr.setVisibility(View.GONE);
                                logoContent.setVisibility(View.GONE);
                            }
                        });
                        getRQueue().add(pictureRequest);
                    }
                }

                TextView textBnr = rowView.findViewById(R.id.content);
                Spanned sp = HtmlCompat.fromHtml(b.getDescription(), HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS | HtmlCompat.FROM_HTML_MODE_COMPACT);
                // Cuts the spanned text to the length of its string without trailing whitespace.
                // This drops the newlines fromHtml appends, and keeps the spans.
                textBnr.setText(sp.subSequence(0, sp.toString().replaceAll("\\s+$", "").length()));

                if (b.getDescriptionTextColor() != null) {
                    textBnr.setTextColor(Color.parseColor(b.getDescriptionTextColor()));
                }

                FloatingActionButton cancelBnr = rowView.findViewById(R.id.cancel);
                if (b.getCancelBackgroundColor() != null) {
                    cancelBnr.setBackgroundColor(Color.parseColor(b.getCancelBackgroundColor()));
                    cancelBnr.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(b.getCancelBackgroundColor())));
                    cancelBnr.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(b.getCancelBackgroundColor())));
                }
                if (b.getCancelTextColor() != null) {
                    cancelBnr.setSupportImageTintList(ColorStateList.valueOf(Color.parseColor(b.getCancelTextColor())));
                }
                // The row position is stored at bind time. On click, the banner is recorded as
                // closed in BannersTable under the banner id held in supplierId. The placeholder
                // is then removed from every list so the row disappears.
                cancelBnr.setTag(position);
                cancelBnr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag() != null) {
                            int pos = (Integer) view.getTag();
                            BannersTable datasource = new BannersTable(context);
                            datasource.open();
                            datasource.setBannerClose(mCards.get(pos).getSupplierId());
                            datasource.close();
                            remove(mCards.get(pos));
                            notifyDataSetChanged();
                        }
                    }
                });

                AppCompatButton actionBnr = (AppCompatButton) rowView.findViewById(R.id.action);
                LinearLayoutCompat buttonsZone = (LinearLayoutCompat) rowView.findViewById(R.id.buttonsZone);
                if (b.getActionText() == null || b.getActionText().isEmpty()) {
                    actionBnr.setVisibility(View.GONE);
                    buttonsZone.setVisibility(View.GONE);
                } else {
                    actionBnr.setVisibility(View.VISIBLE);
                    buttonsZone.setVisibility(View.VISIBLE);
                    Spanned sp2 = HtmlCompat.fromHtml(b.getActionText(), HtmlCompat.FROM_HTML_MODE_COMPACT);
                    // Cuts the spanned action text to the length of its trimmed string, keeping
                    // the spans.
                    actionBnr.setText(sp2.subSequence(0, sp2.toString().trim().length()));
                    actionBnr.setSingleLine(false);

                    if (b.getActionBackgroundColor() != null) {
                        actionBnr.setBackgroundColor(Color.parseColor(b.getActionBackgroundColor()));
                    }
                    if (b.getActionTextColor() != null) {
                        actionBnr.setTextColor(Color.parseColor(b.getActionTextColor()));
                    }
                    // The Banner goes in the tag so the shared itemClickListener knows which
                    // banner was acted on.
                    actionBnr.setTag(b);
                    actionBnr.setOnClickListener(itemClickListener);
                }

            } else {
                rowView.findViewById(R.id.bannerCell).setVisibility(View.GONE);
            }
        } else if (viewType == ITEM_TYPE_CATEGORY_HEADER) {
            ((TextView) rowView).setText(mCard.getCardName());
        }
        return rowView;
    }

    /**
     * Draws a letter tile. With no bitmap, the background comes from mCard.getColor, and the text
     * is white or black depending on whether mCard.colorBK is dark. With a bitmap, its pixel (1,
     * 1) becomes the saved background. The tile shows the supplier name's first letter in upper
     * case, which needs a non-empty supplier name. The image is cleared so the color shows
     * through. Every call shown passes a null bitmap.
     */
    private void setTitleColorLocal(Bitmap bitmap, Card mCard, TextView title, ImageView picture) {
        int color_text = Color.WHITE;
        if (bitmap == null) {

            picture.setBackgroundColor(mCard.getColor(context));  // single color here
            if (Utils.isColorDark(mCard.colorBK)) {
                color_text = Color.WHITE;
            } else {
                color_text = Color.BLACK;
            }
        } else {
            int color_book = bitmap.getPixel(1, 1);

            if (Utils.isColorDark(color_book)) {
                color_text = Color.WHITE;
            } else {
                color_text = Color.BLACK;
            }
            mCard.colorBK = color_book;

            mCard.saveColor(context);
            picture.setBackgroundColor(mCard.colorBK);  // single color here
        }

        title.setTextColor(color_text);
        title.setVisibility(View.VISIBLE);
        title.setText(mCard.getSupplierName().toUpperCase().substring(0, 1));
        title.setTypeface(TTFaces.getRegular(context));
        picture.setImageBitmap(null);

    }

    public ImageLoader imageLoader;
    private RequestQueue q;

    /**
     * Fetches the app-wide Volley queue from VolleySingleton on first use and caches it in q.
     */
    private RequestQueue getRQueue() {
        if (q == null) {
            q = VolleySingleton.getInstance(context).getRequestQueue();
        }
        return q;
    }


    @Override
    public Card getItem(int position) {
        return mCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when filtering or removal shifts rows.
        return position;
    }

    @Override
    public int getCount() {
        if (mCards != null) {
            return mCards.size();
        }
        return 0;
    }

    /**
     * Also empties mCards and orig. orig is always a separate list, and mCards becomes one after
     * filtering.
     */
    public void clear() {
        super.clear();
        if (mCards != null)
            mCards.clear();
        if (orig != null)
            orig.clear();
    }

    /**
     * After filtering, mCards is no longer the ArrayAdapter's list. Comparing sizes detects that
     * case and adds the card to mCards too. The card always goes into orig so it survives clearing
     * the filter.
     */
    public void add(Card card) {
        int before = mCards.size();
        super.add(card);
        if (mCards.size() == before) mCards.add(card);
        orig.add(card);

    }

    @Override
    public void remove(Card object) {
        // Removes the card from the ArrayAdapter's list, the shown list and the unfiltered copy.
        super.remove(object);
        mCards.remove(object);
        orig.remove(object);

    }

    @Override
    public Filter getFilter() {
        return new PlaceFilter();
    }

    private class PlaceFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            // A null or empty query restores a copy of the whole unfiltered list, banners and
            // headers included.
            if (constraint != null && !constraint.toString().equalsIgnoreCase("")) {
                ArrayList<Card> tempList = new ArrayList<Card>();
                if (orig == null) orig = mCards;
                if (orig != null && orig.size() > 0) {
                    // constraint is the text to filter against; banners and headers are skipped
                    for (Card cd : orig) {
                        // Invite rows (id -1) are always kept whatever their name, so "sh" keeps
                        // "Pet Shop" and any invite row but drops "Bakery".
                        if ((cd.getCardName().toLowerCase().contains(constraint.toString().toLowerCase()) &&
                                cd.getId() != -3 && cd.getId() != -2) ||
                                (cd.getId() == -1)) {
                            tempList.add(cd);
                        }

                    }
                }
                filterResults.values = tempList;
            } else {
                filterResults.values = new ArrayList<Card>(orig);

            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Swaps the shown list for the result. The ArrayAdapter's own list is untouched, which
            // is why getItem and getCount read mCards.
            mCards = (ArrayList<Card>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public Object[] getSections() {
        // Each section letter becomes a one-character string, in the order held in sections.
        String[] sectionsObj = new String[sections.length()];
        for (int i = 0; i < sections.length(); i++)
            sectionsObj[i] = "" + sections.charAt(i);
        return sectionsObj;
    }

    /**
     * Overload taking the letter itself. It returns the first row whose text starts with that
     * letter in upper case, or 0 when none does.
     */
    public int getPositionForSection(char letter) {
        for (int i = 0; i < getCount(); i++) {
            Card card = getItem(i);
            if (card == null) continue;
            char firstChar = card.toString().charAt(0);
            if (Character.toUpperCase(firstChar) == letter) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public int getPositionForSection(int letterNo) {
        // Reads the letter at index letterNo of sections, which must be below sections.length().
        // It returns the first row starting with that letter in either case, or 0; with sections
        // "AB" and letterNo 1, that is the first row starting with "B" or "b".
        for (int i = 0; i < getCount(); i++) {
            Card card = getItem(i);
            if (card == null) continue;
            char firstChar = card.toString().charAt(0);
            if (Character.toUpperCase(firstChar) == sections.charAt(letterNo)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Covers the four ITEM_TYPE values, 0 through 3.
        return ITEM_TYPE_COUNT;
    }
}
