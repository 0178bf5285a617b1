/*
 * Looks up one user card row for its barcode text, encoding and has_barcode flag. It lays the card
 * content out sized to the long side of the screen and turns it a quarter turn. The barcode image
 * is encoded at that unturned size, so after the turn it spans the screen. The host window is set
 * to full brightness, and the close button finishes the host activity.
 */
package ro.daldalio.virtualcard.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.fragments.BarcodeFragmentNEW;
import ro.daldalio.virtualcard.utils.AppDelegate;

/**
 * The barcode of one user card (argument "cardId") drawn across the whole screen, turned a quarter
 * so the code runs along the long side; the close button ends the host activity.
 */
public class BarcodeFragmentFullscreen extends Fragment {

    public static final String ARG_CARD_ID = "cardId";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_barcode_full, container, false);
        final Activity activity = getActivity();

        // The defaults apply when no row is found: empty text, no format and no barcode image.
        String barcodeData = "";
        String formatString = null;
        int hasBarcode = 0;
        UserCardsTable ucTable = new UserCardsTable(activity);
        ucTable.open();
        Cursor c = ucTable.fetchCard(getArguments().getInt(ARG_CARD_ID));
        if (c != null) {
            if (c.moveToFirst()) {
                barcodeData = c.getString(c.getColumnIndex("barcode"));
                // A stored text of "null", in any case, is treated like a missing barcode.
                if (barcodeData == null || barcodeData.equalsIgnoreCase("null")) {
                    barcodeData = "";
                }
                formatString = c.getString(c.getColumnIndex("encoding"));
                hasBarcode = c.getInt(c.getColumnIndex("has_barcode"));
            }
            c.close();
        }
        ucTable.close();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 1080x2340 portrait screen, longSide is 2340 and shortSide 1080.
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);

        // The content is laid out long side across, then turned 90 degrees about its centre.
        View content = rootView.findViewById(R.id.cardContainer);
        // In the example the content is 2340 wide and 1080 high, centred; after the turn it fills
        // the 1080x2340 screen.
        content.setLayoutParams(new FrameLayout.LayoutParams(longSide, shortSide, android.view.Gravity.CENTER));
        // The view turns about its centre, the default pivot, so the centred content stays
        // centred.
        content.setRotation(90);

        ImageView barcodeHolderIV = rootView.findViewById(R.id.barcodeHolderIV);
        TextView barcodeDataTV = rootView.findViewById(R.id.barcodeDataTV);
        barcodeDataTV.setText(barcodeData);

        Bitmap bitmap = null;
        // The image is drawn only when the card is flagged as having a barcode and the text is
        // non-empty; otherwise only the text remains.
        if (hasBarcode == 1 && barcodeData.length() > 0) {
            // A null or "ANY" encoding is replaced by the format
            // BarcodeFragmentNEW.getBarcodeFormat picks from the data.
            if (formatString == null || formatString.equals("ANY")) {
                formatString = BarcodeFragmentNEW.getBarcodeFormat(barcodeData, activity);
            }
            try {
                // The bitmap is encoded at the unturned size, longSide by shortSide, to match the
                // content it sits in.
                bitmap = AppDelegate.encodeAsBitmap(barcodeData, formatString, longSide, shortSide, false);
            } catch (Exception e) {
                // An encoding failure is treated like no barcode, so the image view is hidden
                // below.
                bitmap = null;
            }
        }
        if (bitmap != null) {
            barcodeHolderIV.setImageBitmap(bitmap);
        } else {
            barcodeHolderIV.setVisibility(View.GONE);
        }

        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
        // A screenBrightness of 1 is full brightness for this window only.
        layout.screenBrightness = 1F;
        activity.getWindow().setAttributes(layout);

        rootView.findViewById(R.id.rotateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment.
                activity.finish();
            }
        });
        return rootView;
    }
}
