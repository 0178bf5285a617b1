/*
 * Binds cards to list cells, showing either the card's image on a background taken from the
 * image's pixel (1,1) or a text cell with the supplier name and description. Images are fetched
 * with Volley into an LMemoryCache keyed by URL, and the first large-enough bitmap is kept on the
 * card so later binds skip both. Because cells are recycled, each cell's tag holds the id of the
 * card it shows, and late network callbacks change a cell only if that tag still matches.
 * PlaceFilter narrows a kept copy of the full list by card name and swaps the visible list.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import java.util.Iterator;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.fragments.LMemoryCache;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.ImageUtils;
import ro.daldalio.virtualcard.utils.TTFaces;
import ro.daldalio.virtualcard.utils.VolleySingleton;

public class CardsListAdapterNEW extends BaseAdapter {
    private final Context mContext;
    /**
     * The list shown now; the filter replaces it with its results.
     */
    private ArrayList<Card> cards;
    /**
     * A copy made in the constructor, so filtering can always start again from the full list.
     */
    private ArrayList<Card> orig;
    ArrayList<Integer> bannersPositions;
    RequestQueue q;
    LMemoryCache mcache;


    public CardsListAdapterNEW(Context ctx, ArrayList<Card> cards, ArrayList<Banner> banners) {
        this.mContext = ctx;
        this.cards = cards;
        this.orig = new ArrayList<>(cards);
        mcache = new LMemoryCache();
        bannersPositions = new ArrayList<>();
        for (Banner banner : banners) {
            if (bannersPositions.contains((Integer) banner.getPosition())) {
            } else {
                bannersPositions.add((Integer) banner.getPosition());
            }
        }
    }

    public int getCount() {
        return this.cards.size();
    }

    public long getItemId(int position) {
        return (long) ((Card) this.cards.get(position)).getCardId();
    }

    public Card getItem(int position) {
        return (Card) this.cards.get(position);
    }

    public View getView(final int position, View cellView, final ViewGroup viewGroup) {
        if (cellView == null) {
            cellView = View.inflate(this.mContext, R.layout.cell_card, null);
        }

        final Card card = getItem(position);

        // A dark colorBK sets dark to 1; a light one leaves it at -1, so the test runs again on
        // every bind of that card.
        if (card.dark == -1) {
            boolean colorIsDark = ImageUtils.isColorDark(card.colorBK);
            if (colorIsDark) {
                card.dark = 1;
            } else {
                card.dark = -1;
            }

        }

        boolean initializedCellView;
        // A freshly inflated cell has no tag yet; only recycled cells carry a previous card's id.
        if (cellView.getTag() == null) {
            initializedCellView = true;
        } else {
            initializedCellView = false;
        }
        final int currentTag = card.id;
        // The tag is overwritten with this card's id at once, so callbacks started for an earlier
        // card see a mismatch and leave the cell alone.
        cellView.setTag(Integer.valueOf(currentTag));


        ImageView imageView1 = (ImageView) cellView.findViewById(R.id.card_img);

        ImageView imageView2 = (ImageView) cellView.findViewById(R.id.barcode);
        final View innerView = cellView.findViewById(R.id.inner_view);

        final TextView textView1 = (TextView) cellView.findViewById(R.id.title);
        final TextView textView2 = (TextView) cellView.findViewById(R.id.subtitle);

        if (initializedCellView) {
            // The typeface is set once per inflated cell, and a recycled cell keeps it.
            textView1.setTypeface(TTFaces.getRegular(this.mContext));
        }

        if (!initializedCellView) {
            // Recycled cells are cleared of the previous card's text and images, with background
            // -1, which as an ARGB int is opaque white.
            textView1.setText("");
            textView2.setText("");
            innerView.setBackgroundColor(-1);
            imageView1.setImageBitmap(null);
            imageView2.setImageBitmap(null);
        }


        // The text stays hidden unless setTitleColorLocal shows it for a text cell.
        textView1.setVisibility(View.GONE);
        textView2.setVisibility(View.GONE);


        // A bitmap already on the card is shown straight away, with the alb barcode icon on a dark
        // background and negru on a light one.
        if (card.imgBMP != null) {
            imageView1.setImageBitmap(card.imgBMP);
            innerView.setBackgroundColor(card.colorBK);
            if (ImageUtils.isColorDark(card.colorBK)) {
                imageView2.setImageResource(R.drawable.alb);
            } else {
                imageView2.setImageResource(R.drawable.negru);
            }
        } else {
            // An empty icon id means there is no image to fetch, so the card gets a text cell in
            // its own colour.
            if (card.getIconId().length() == 0) {
                setTitleColorLocal(null, innerView, card,imageView2, textView1, textView2, imageView1);
            } else {
                //               set text color and background color

                final String urlImage = String.format(Constants.BASE_URL_IMAGE, card.getIconId(), Integer.valueOf(500), Integer.valueOf(500), Integer.valueOf(1), Integer.valueOf(80));
                textView1.setText("");
                final ImageView finalImageView = imageView1;
                final View view = cellView;
                // The cache key is the full formatted URL, size and quality arguments included.
                Bitmap cachedBitmap = mcache.getBitmapFromMemCache(urlImage);
                if (cachedBitmap != null) {
                    // A bitmap whose width plus height is under 250 gets a text cell instead; for
                    // example, 120×120 sums to 240. Such a bitmap is not stored on the card, so
                    // each bind checks the cache again.
                    if ((cachedBitmap.getWidth() + cachedBitmap.getHeight()) < 250) {
                        setTitleColorLocal(cachedBitmap, innerView, card,imageView2, textView1, textView2, finalImageView);
                        return cellView;
                    }
                    // The image is stored on the card with its pixel (1,1) as the background, so
                    // later binds take the card.imgBMP branch without the cache.
                    card.colorBK = cachedBitmap.getPixel(1, 1);
                    card.imgBMP = cachedBitmap;
                    finalImageView.setImageBitmap(card.imgBMP);
                    innerView.setBackgroundColor(card.colorBK);
                    imageView2.setImageResource(ImageUtils.isColorDark(card.colorBK) ? R.drawable.alb : R.drawable.negru);
                    return cellView;
                }
                // A maximum width and height of 0 make Volley decode the image without scaling,
                // and the listener runs on the main thread.
                ImageRequest request = new ImageRequest(urlImage, new Response.Listener<Bitmap>() {
                    public void onResponse(Bitmap bitmap) {

                        // The bitmap is cached even when the cell has moved on, so the card's next
                        // bind finds it.
                        mcache.addBitmapToMemoryCache(urlImage, bitmap);
                        if (((Integer) view.getTag()).intValue() == currentTag) {
                            // Fetched bitmaps use 250 as the width-plus-height cutoff, as cached
                            // ones do. For example, 100×100 (sum 200) gets a text cell.
                            if (bitmap.getWidth() + bitmap.getHeight() < 250) {
                                setTitleColorLocal(bitmap, innerView, card,imageView2, textView1, textView2, finalImageView);
                                return;
                            }
                            card.colorBK = bitmap.getPixel(1, 1);
                            card.imgBMP = bitmap;
                            finalImageView.setImageBitmap(card.imgBMP);
                            innerView.setBackgroundColor(card.colorBK);
                            imageView2.setImageResource(ImageUtils.isColorDark(card.colorBK) ? R.drawable.alb : R.drawable.negru);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure, a text cell is built only if the cell still shows this card.
                        if (((Integer) view.getTag()).intValue() == currentTag) {
                            setTitleColorLocal(null, innerView, card,imageView2, textView1, textView2, finalImageView);
                        }
                    }
                });
                getRQueue().add(request);
            }
        }
        return cellView;
    }

    /**
     * Builds a text-only cell. Without a bitmap, the card's own colour is the background; with
     * one, pixel (1,1), or the nearest pixel in a smaller bitmap, is used and stored in
     * card.colorBK. Text and barcode icon switch between
     * white and black according to that background's darkness.
     */
    private void setTitleColorLocal(Bitmap bitmap, View view, Card card,ImageView barcodeIV, TextView textView, TextView textView2, ImageView iv) {
        iv.setImageBitmap(null);

        textView.setText("");
        if(bitmap ==null){
             view.setBackgroundColor(card.getColor(mContext));
            if (ImageUtils.isColorDark(card.colorBK)) {
                textView.setTextColor(Color.WHITE);
                barcodeIV.setImageResource(R.drawable.alb);
            } else {
                textView.setTextColor(Color.BLACK);
                barcodeIV.setImageResource(R.drawable.negru);
            }

        }else{
            // Math.min keeps the read inside very small bitmaps; for example, a 1×300 bitmap reads
            // pixel (0,1) instead of failing at x=1.
            int pixel = bitmap.getPixel(Math.min(1, bitmap.getWidth() - 1), Math.min(1, bitmap.getHeight() - 1));
            int textColor = ImageUtils.isColorDark(pixel) ? Color.WHITE : Color.BLACK;
            card.colorBK = pixel;
            view.setBackgroundColor(card.colorBK);
            textView.setTextColor(textColor);
            if (ImageUtils.isColorDark(card.colorBK)) {
                barcodeIV.setImageResource(R.drawable.alb);
            } else {
                barcodeIV.setImageResource(R.drawable.negru);
            }
        }

        textView.setVisibility(View.VISIBLE);
        textView2.setVisibility(View.VISIBLE);

        // Each single space becomes two, so "MY SHOP" shows as "MY  SHOP"; the description below
        // is lower-cased and spaced the same way.
        textView.setText(card.getSupplierName().toUpperCase().replace(" ", "  "));

        // An empty description hides the subtitle again after it was made visible above.
        if (card.getCardDescription().length() == 0) {
            textView2.setVisibility(View.GONE);
        } else {
            textView2.setText(card.getCardDescription().toLowerCase().replace(" ", "  "));
            textView2.setVisibility(View.VISIBLE);
        }

        iv.setImageBitmap(null);
    }


    /**
     * The app's one Volley queue (VolleySingleton), reused for every request.
     */
    public RequestQueue getRQueue() {
        // The queue is fetched on first use and then kept in q.
        if (this.q == null) {
            this.q = VolleySingleton.getInstance(this.mContext).getRequestQueue();
        }
        return this.q;
    }

    public Filter getFilter() {
        // A new filter is created on each call, and its results reach the adapter through
        // publishResults.
        return new PlaceFilter();
    }

    private class PlaceFilter extends Filter {
        private PlaceFilter() {
        }

        protected FilterResultsCards performFiltering(CharSequence constraint) {
            FilterResultsCards result = new FilterResultsCards();
            // A null or empty query restores a copy of the full list.
            if (constraint == null || constraint.toString().equalsIgnoreCase("")) {
                result.values = new ArrayList(CardsListAdapterNEW.this.orig);
                return result;
            }
            ArrayList<Card> newValues = new ArrayList();
            // If orig is null, the current list is used as the source.
            if (CardsListAdapterNEW.this.orig == null) {
                CardsListAdapterNEW.this.orig = CardsListAdapterNEW.this.cards;
            }
            if (CardsListAdapterNEW.this.orig != null && CardsListAdapterNEW.this.orig.size() > 0) {
                Iterator it = CardsListAdapterNEW.this.orig.iterator();
                while (it.hasNext()) {
                    Card card = (Card) it.next();
                    // A card matches when its lower-cased name contains the lower-cased query and
                    // its id is not -2; a card with id -1 is kept whatever the query. For example,
                    // query "Sh" keeps a card named "Shop".
                    if ((card.getCardName().toLowerCase().contains(constraint.toString().toLowerCase()) && card.getId() != -2) || card.getId() == -1) {
                        newValues.add(card);
                    }
                }
            }
            result.values = newValues;
            return result;
        }

        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Only this filter's result type is applied; the visible list is replaced and the view
            // refreshed.
            if (filterResults instanceof FilterResultsCards) {
                CardsListAdapterNEW.this.cards = ((FilterResultsCards) filterResults).values;
                CardsListAdapterNEW.this.notifyDataSetChanged();
            }
        }

        class FilterResultsCards extends FilterResults {
            /**
             * This values field hides the inherited Object values field. performFiltering and
             * publishResults both reach it through the FilterResultsCards type, so the base field
             * is never filled.
             */
            public ArrayList<Card> values = new ArrayList();

            FilterResultsCards() {
            }
        }
    }
}
