/*
 * Builds grid cells for a list of cards. Each cell shows either the card's image on a background
 * colour taken from that image, or the supplier name and description as text on the card's colour.
 * getView resets a reused cell and then takes the image from the card object, from an in-memory
 * cache, or from a Volley download. The cell's tag holds the card id, so a download that finishes
 * after the cell has moved to another card is dropped. The image pixel at (1,1) becomes the card's
 * saved background colour and decides between a light or dark barcode drawable, while PlaceFilter
 * swaps the shown list for a filtered copy of orig.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.utils.TTFaces;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.VolleySingleton;

class CardsListAdapterNEW extends BaseAdapter {
    private Context mContext;
    private ArrayList<Card> cards;
    /**
     * Copy of the list taken at construction; the filter always starts from it, so narrowing the
     * search more than once does not compound.
     */
    private ArrayList<Card> orig;
    private ArrayList<Banner> banners;
    /**
     * Distinct banner positions in the order first seen, e.g. banners at 3, 3 and 7 give [3, 7].
     */
    ArrayList<Integer> bannersPositions;

    RequestQueue requestQueue;
    LMemoryCache mcache;


    public CardsListAdapterNEW(Context c, ArrayList<Card> cards, ArrayList<Banner> banners) {
        mContext = c;
        this.cards = cards;
        orig = new ArrayList<>(cards);
        mcache = new LMemoryCache();
        this.banners = banners;

        bannersPositions = new ArrayList<>();
        for (Banner b: this.banners) {
            if (!bannersPositions.contains(b.getPosition()))
                bannersPositions.add(b.getPosition());

        }
    }

    /**
     * Counts only cards; the banners do not add cells.
     */
    public int getCount() {
        return cards.size();

    }

    public long getItemId(int position) {
        return cards.get(position).getCardId();
    }

    public Card getItem(int position) {
        return cards.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View grid;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {

            grid = inflater.inflate(R.layout.cell_card, null);

        } else {
            grid = convertView;
        }

        final Card item = getItem(position);


        // A value of -1 means the darkness is not known yet. It is worked out once from colorBK
        // and then stored on the card.
        if (item.dark==-1) {
            if (Utils.isColorDark(item.colorBK))
                item.dark = 1;
            else
                item.dark = 0;
        }

        boolean initial = false;

        // A null tag marks a freshly inflated cell. Only such a cell gets the typeface set; a
        // reused cell is cleared of the previous card's text, colour and images below.
        if (grid.getTag() == null)
            initial = true;

        // The card id stored as the tag is what the asynchronous callbacks compare against to spot
        // a cell that has been recycled.
        final int tag = item.id;
        grid.setTag(tag);

        final View border = grid.findViewById(R.id.border);
        final ImageView img = (ImageView) grid.findViewById(R.id.card_img);
        final ImageView barcode = (ImageView) grid.findViewById(R.id.barcode);
        final View background = grid.findViewById(R.id.inner_view);

        final TextView title = (TextView) grid.findViewById(R.id.title);
        final TextView subtitle = (TextView) grid.findViewById(R.id.subtitle);
        if (initial) {
            title.setTypeface(TTFaces.getRegular(mContext));
        }
        if (!initial) {
            title.setText("");
            subtitle.setText("");
            background.setBackgroundColor(0xFFFFFFFF);
            img.setImageBitmap(null);
            barcode.setImageBitmap(null);
        }
        // Text stays hidden on the image path; only setTitleColorLocal makes it visible.
        title.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);

        boolean  test = item.getSupplierName().toLowerCase().contains("bata");

        // Cards that already hold an image from an earlier large download skip both the cache and
        // the network.
        if (item.imgBMP != null) {

            img.setImageBitmap(item.imgBMP);
            background.setBackgroundColor(item.colorBK);
            if (item.dark==1) {
                barcode.setImageResource(R.drawable.alb);
            }
            else
                barcode.setImageResource(R.drawable.negru);
        } else {

            // With no icon id there is nothing to fetch, so the cell is shown as text on the
            // card's stored colour.
            if (item.getIconId().length() == 0) {

                setTitleColorLocal(null, background, item, barcode, title, subtitle, img);
            } else {

                // Equals item.id, just written as the tag; it is captured so the callbacks can
                // tell whether the cell still belongs to this card.
                final int currentTag = (Integer) grid.getTag();

                final String urlImage = SerifulStelar.getPictureBasedOnOldUrlOrName("http://images.example/" +
                        item.getIconId() +
                        "/500/500/1/80", item.getSupplierName());

                title.setText("");


                final View gridView = grid;

                // The cache is keyed by the full image URL, so two cards with the same URL share
                // one entry.
                Bitmap bmp = mcache.getBitmapFromMemCache(urlImage);

                if (bmp != null) {

                    // Small-image rule: if width + height is under 250, the card is shown as text.
                    // For example, 100×100 gives 200, so text is used; 300×200 gives 500, so the
                    // image is used. A small image is not stored in item.imgBMP, so this branch
                    // runs again each time the cell is shown.
                    if (bmp.getWidth() + bmp.getHeight() < 250) {
                        setTitleColorLocal(bmp, background, item, barcode, title, subtitle, img);
                    } else {

                        // The pixel at (1,1), next to the top-left corner, becomes the card's
                        // background colour and is saved. The image must be at least 2×2 pixels.
                        item.colorBK = bmp.getPixel(1, 1);
                        item.saveColor(mContext);
                        item.imgBMP = bmp;
                        item.dark = Utils.isColorDark(item.colorBK) ? 1 : 0;
                        barcode.setImageResource(item.dark == 1 ? R.drawable.alb : R.drawable.negru);

                        img.setImageBitmap(item.imgBMP);
                        background.setBackgroundColor(item.colorBK);
                    }
                } else {

                    // Maximum width and height of 0 let Volley decode the image at full size.
                    ImageRequest imageRequest = new ImageRequest(urlImage,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    // Cached even when the cell has since been recycled, so the
                                    // next getView for this card finds it without downloading.
                                    mcache.addBitmapToMemoryCache(urlImage, response);
                                    final Bitmap imgBMP = response;
                                    int newTag = (Integer) gridView.getTag();
                                    // A different tag means the cell now shows another card, so
                                    // the result must not be drawn into it.
                                    if (newTag != currentTag)
                                        return;
                                    // Downloaded images use the same small-image limit as
                                    // cached ones: width + height under 250.
                                    if (imgBMP.getWidth() + imgBMP.getHeight() < 250) {
                                        if (newTag == currentTag) {
                                            setTitleColorLocal(imgBMP, background, item, barcode, title, subtitle, img);
                                        }
                                    } else {

                                        // Same colour, save and darkness steps as the cache path.
                                        // The card is updated even though only the tag check
                                        // guards the view changes.
                                        int color = imgBMP.getPixel(1, 1);
                                        item.colorBK = color;
                                        item.saveColor(mContext);
                                        item.imgBMP = imgBMP;
                                        item.dark = Utils.isColorDark(item.colorBK) ? 1 : 0;

                                        if (newTag == currentTag) {
                                            img.setImageBitmap(item.imgBMP);
                                            background.setBackgroundColor(item.colorBK);
                                            barcode.setImageResource(item.dark == 1 ? R.drawable.alb : R.drawable.negru);
                                        }
                                    }
                                }
                            }, 0, 0, null,

                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    int newTag = (Integer) gridView.getTag();
                                    // On failure, the cell falls back to text on the stored
                                    // colour, but only if it still shows this card.
                                    if (newTag == currentTag) {
                                        setTitleColorLocal(null, background, item, barcode, title, subtitle, img);
                                    }
                                }
                            });
                    getRQueue().add(imageRequest);

                }
            }
        }




        return grid;

    }

    /**
     * Renders a card as text. With no bitmap, the background comes from item.getColor, while the
     * text and barcode colour follow item.colorBK. With a bitmap, its (1,1) pixel is saved as
     * colorBK and drives all three colours.
     */
    private void setTitleColorLocal(Bitmap object, View background, Card item, ImageView barcode, TextView title, TextView subtitle, ImageView img) {

        img.setImageBitmap(null);
        title.setText("");



        int color;
        int text;
        if (object == null) {
            background.setBackgroundColor(item.getColor(mContext));
            if (Utils.isColorDark(item.colorBK)) {
                title.setTextColor(0xFFFFFFFF);
                barcode.setImageResource(R.drawable.alb);
            }
            else {
                title.setTextColor(0xFF000000);
                barcode.setImageResource(R.drawable.negru);
            }
        }
        else {
            color = object.getPixel(1, 1);
            if (!Utils.isColorDark(color))
                text = 0xFF000000;
            else
                text = 0xFFFFFFFF;
            item.colorBK = color;
            item.saveColor(mContext);
            background.setBackgroundColor(item.colorBK);
            title.setTextColor(text);

            if (Utils.isColorDark(item.colorBK)) {
                barcode.setImageResource(R.drawable.alb);
            }
            else
                barcode.setImageResource(R.drawable.negru);
        }

        title.setVisibility(View.VISIBLE);
        subtitle.setVisibility(View.VISIBLE);

        // Upper-cases the supplier name and doubles each space for wider spacing, e.g. "abc shop"
        // becomes "ABC  SHOP".
        title.setText(item.getSupplierName().toUpperCase().replace(" ", "  "));
        // An empty description hides the subtitle, so only the title is shown.
        if (item.getCardDescription().length() == 0) {
            subtitle.setVisibility(View.GONE);
        }
        else {

            String description = item.getCardDescription();
            subtitle.setText(description.toLowerCase().replace(" ", "  "));
            subtitle.setVisibility(View.VISIBLE);
        }

        img.setImageBitmap(null);

    }

    /**
     * The app's one Volley queue (VolleySingleton).
     */
    public RequestQueue getRQueue() {
        // Fetched lazily on the first request, then kept for later cells.
        if (requestQueue == null)
            requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
        return requestQueue;
    }

    public Filter getFilter() {
        // Returns a new filter object on each call; each one reads and replaces this adapter's
        // lists.
        return new PlaceFilter();
    }

    private class PlaceFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // A null or empty constraint restores a full copy of orig.
            if (constraint == null || constraint.toString().equalsIgnoreCase("")) {
                results.values = new ArrayList<Card>(orig);
                return results;
            }
            ArrayList<Card> newList = new ArrayList<Card>();
            if (orig == null)
                orig = cards;
            if (constraint != null) {
                if (orig != null && orig.size() > 0) {
                    for (final Card g : orig) {
                        // Because && binds tighter than ||, a card is kept if its name contains
                        // the constraint ignoring case and its id is not -2, or if its id is -1.
                        // So id -1 is always kept and id -2 is never kept. For example, "AB" keeps
                        // a card named "Xaby".
                        if (g.getCardName().toLowerCase()
                                .contains(constraint.toString().toLowerCase()) && g.getId() != -2 || g.getId() == -1)
                            newList.add(g);
                    }
                }
                results.values = newList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only cards is replaced; orig stays the full list for the next filter pass.
            cards = (ArrayList<Card>) results.values;
            notifyDataSetChanged();
        }
    }
}
