/*
 * Binds each Receipt to a recycled cell_receipt row and fills the row's image slot through
 * showImage, which is public and static so it can be called with any ImageView and size limit.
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
import ro.daldalio.virtualcard.data.Receipt;
import ro.daldalio.virtualcard.data.ReceiptImage;
import ro.daldalio.virtualcard.utils.ImageSaver;

/**
 * Rows of a card's receipts: date, details and the first image (the local file, else the
 * server copy).
 */
public class ReceiptsAdapter extends ArrayAdapter<Receipt> {

    /**
     * The list passed in becomes the adapter's data, and getItem reads rows from it by position.
     */
    public ReceiptsAdapter(Context context, int resource, ArrayList<Receipt> receipts) {
        super(context, resource, receipts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a new one is inflated, with attachToRoot false
        // because the list attaches it itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_receipt, parent, false);
        }
        Receipt receipt = getItem(position);
        ((TextView) convertView.findViewById(R.id.time)).setText(receipt.data);
        ((TextView) convertView.findViewById(R.id.message)).setText(receipt.getDetails());

        ImageView img = (ImageView) convertView.findViewById(R.id.img);
        // Clearing first matters for recycled rows: without it, a receipt with no images would
        // keep the picture of the receipt that last used this row.
        img.setImageBitmap(null);
        if (receipt.images != null && receipt.images.size() > 0) {
            // Only the first image appears in the row, with 200 as the size limit.
            showImage(getContext(), receipt.images.get(0), img, 200);
        }
        return convertView;
    }

    /**
     * Shows a receipt image from its local file, or from its server url when there is none.
     */
    public static void showImage(Context context, ReceiptImage image, ImageView view, int maxSize) {
        // A non-empty imgName wins even when urlRemote is also set, and the file is read as
        // imgName plus .png from the images directory with the external flag on; with both empty
        // or null the view is left as it is.
        if (image.imgName != null && !image.imgName.isEmpty()) {
            view.setImageBitmap(new ImageSaver(context).setExternal(true).setDirectoryName("images")
                    .setFileName(image.imgName + ".png").load(maxSize));
        } else if (image.urlRemote != null && !image.urlRemote.isEmpty()) {
            new ImageLoader(context).DisplayImage(image.urlRemote, view);
        }
    }
}
